/*
 * Holds one app's display data, turning a null icon URL, icon hash or version into an empty string
 * while leaving every other field as passed.
 */
package com.dalrovio.voxelphone.network;

public record PhoneModAppSnapshot(String appId, String modId, String label, String iconPath, String author, String category, String description, int color, boolean appStoreVisible, String iconUrl, String iconHash, String version) {
    public PhoneModAppSnapshot {
        iconUrl = iconUrl == null ? "" : iconUrl;
        iconHash = iconHash == null ? "" : iconHash;
        version = version == null ? "" : version;
    }
}
