/*
 * Exposes app and theme registration to server scripts. Each call rejects an id that is already
 * known and otherwise passes every field to the KubeJS-backed registry. The short overloads fill
 * in defaults and delegate to the full forms, so the duplicate check sits in one place per kind. A
 * call returns true only when it registered something.
 */
package com.dalrovio.voxelphone.kubejs;

import com.dalrovio.voxelphone.customapp.CustomPhoneApps;
import com.dalrovio.voxelphone.customapp.KubeJSApps;
import com.dalrovio.voxelphone.theme.KubeJSThemes;
import com.dalrovio.voxelphone.theme.PhoneThemes;

import java.util.List;

public final class VoxelPhoneKubeJSBinding {
    /**
     * Package-private so that only the plugin in this package can hand it to scripts.
     */
    static final VoxelPhoneKubeJSBinding INSTANCE = new VoxelPhoneKubeJSBinding();

    private VoxelPhoneKubeJSBinding() {
    }

    public boolean registerApp(String id, String name, String author, String version, String description, String commandTemplate) {
        // Defaults are no icon URL, category "default", visible in the store, global, no groups
        // and not operator-only.
        return registerApp(id, name, author, version, "", "default", description, true, true, List.of(), false, commandTemplate);
    }

    public boolean registerApp(String id, String name, String author, String version, String iconUrl, String category, String description, boolean appStoreVisible, boolean global, List<String> groups, boolean opOnly, String commandTemplate) {
        if (CustomPhoneApps.get(id).isPresent()) {
            return false;
        }
        // Only the icon URL is turned from null into an empty string; every other field is passed
        // through unchanged.
        KubeJSApps.register(id, name, author, version, iconUrl == null ? "" : iconUrl, category, description, appStoreVisible, global, groups, opOnly, commandTemplate);
        return true;
    }

    public boolean registerTheme(String id, String name, String author, String version, String description, String previewIcon, String source, String outerFrame, String body, String panel, String header, String row, String primaryText, String mutedText, String accent) {
        if (PhoneThemes.get(id).isPresent()) {
            return false;
        }
        KubeJSThemes.register(id, name, author, version, description, previewIcon, source, outerFrame, body, panel, header, row, primaryText, mutedText, accent);
        return true;
    }

    public boolean registerTheme(String id, String name, String author, String version, String description, String source, String outerFrame, String body, String panel, String header, String row, String primaryText, String mutedText, String accent) {
        return registerTheme(id, name, author, version, description, "", source, outerFrame, body, panel, header, row, primaryText, mutedText, accent);
    }
}
