/*
 * An immutable description of one custom phone app, holding its metadata, icon URL, visibility
 * flags, a command template or callback, and an optional eligibility check.
 */
package com.dalrovio.voxelphone.customapp;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public record CustomPhoneApp(
        String id,
        String name,
        String author,
        String version,
        String iconUrl,
        String category,
        String description,
        boolean appStoreVisible,
        boolean global,
        List<String> groups,
        boolean opOnly,
        String commandTemplate,
        CustomPhoneAppAction callback,
        CustomPhoneAppEligibility eligibility
) {
    /**
     * List.copyOf makes groups unmodifiable and rejects a null list or null entries; a null or
     * blank category becomes "default".
     */
    public CustomPhoneApp {
        groups = List.copyOf(groups);
        category = category == null || category.isBlank() ? "default" : category;
        description = description == null ? "" : description;
    }

    /**
     * A shorter form that uses the default category and an empty description.
     */
    public CustomPhoneApp(String id, String name, String author, String version, String iconUrl, boolean appStoreVisible, boolean global, List<String> groups, boolean opOnly, String commandTemplate, CustomPhoneAppAction callback, CustomPhoneAppEligibility eligibility) {
        this(id, name, author, version, iconUrl, "default", "", appStoreVisible, global, groups, opOnly, commandTemplate, callback, eligibility);
    }

    /**
     * Operator-only apps need permission level 2 or higher.
     */
    public boolean visibleTo(ServerPlayer player) {
        return !opOnly || player.hasPermissions(2);
    }
}
