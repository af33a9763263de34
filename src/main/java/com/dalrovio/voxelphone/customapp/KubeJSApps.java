/*
 * Script entry points that build a CustomPhoneApp from plain arguments and pass it to
 * CustomPhoneApps.register. The command overloads pass a null callback, and the callback overloads
 * pass an empty command template, so each app has exactly one action, as register's validation
 * requires. Overloads without a category or description fall back to "default" and an empty
 * description.
 */
package com.dalrovio.voxelphone.customapp;

import java.util.ArrayList;
import java.util.List;

/** Script-facing helpers for registering custom phone apps. */
public final class KubeJSApps {
    private KubeJSApps() {
    }

    /**
     * A null groups list becomes an empty list; otherwise the list is copied first, so later
     * changes to the script's list do not reach the app.
     */
    public static void register(String id, String name, String author, String version, String iconUrl, boolean appStoreVisible, boolean global, List<String> groups, boolean opOnly, String commandTemplate) {
        CustomPhoneApps.register(new CustomPhoneApp(id, name, author, version, iconUrl, appStoreVisible, global, groups == null ? List.of() : new ArrayList<>(groups), opOnly, commandTemplate, null, null));
    }

    /**
     * Takes an explicit category and description, though a null or blank category still becomes
     * "default".
     */
    public static void register(String id, String name, String author, String version, String iconUrl, String category, String description, boolean appStoreVisible, boolean global, List<String> groups, boolean opOnly, String commandTemplate) {
        CustomPhoneApps.register(new CustomPhoneApp(id, name, author, version, iconUrl, category, description, appStoreVisible, global, groups == null ? List.of() : new ArrayList<>(groups), opOnly, commandTemplate, null, null));
    }

    /**
     * Registers a callback app that has no eligibility check.
     */
    public static void registerCallback(String id, String name, String author, String version, String iconUrl, boolean appStoreVisible, boolean global, List<String> groups, boolean opOnly, CustomPhoneAppAction callback) {
        CustomPhoneApps.register(new CustomPhoneApp(id, name, author, version, iconUrl, appStoreVisible, global, groups == null ? List.of() : new ArrayList<>(groups), opOnly, "", callback, null));
    }

    public static void registerCallback(String id, String name, String author, String version, String iconUrl, String category, String description, boolean appStoreVisible, boolean global, List<String> groups, boolean opOnly, CustomPhoneAppAction callback) {
        CustomPhoneApps.register(new CustomPhoneApp(id, name, author, version, iconUrl, category, description, appStoreVisible, global, groups == null ? List.of() : new ArrayList<>(groups), opOnly, "", callback, null));
    }

    /**
     * The eligibility check is stored on the app and exposed later through
     * KubeJSPhoneApp.eligibility().
     */
    public static void registerCallbackWithEligibility(String id, String name, String author, String version, String iconUrl, boolean appStoreVisible, boolean global, List<String> groups, boolean opOnly, CustomPhoneAppAction callback, CustomPhoneAppEligibility eligibility) {
        CustomPhoneApps.register(new CustomPhoneApp(id, name, author, version, iconUrl, appStoreVisible, global, groups == null ? List.of() : new ArrayList<>(groups), opOnly, "", callback, eligibility));
    }

    public static void registerCallbackWithEligibility(String id, String name, String author, String version, String iconUrl, String category, String description, boolean appStoreVisible, boolean global, List<String> groups, boolean opOnly, CustomPhoneAppAction callback, CustomPhoneAppEligibility eligibility) {
        CustomPhoneApps.register(new CustomPhoneApp(id, name, author, version, iconUrl, category, description, appStoreVisible, global, groups == null ? List.of() : new ArrayList<>(groups), opOnly, "", callback, eligibility));
    }
}
