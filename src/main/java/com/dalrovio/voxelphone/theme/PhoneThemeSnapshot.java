/*
 * Groups a theme's metadata with its archive hash and palette.
 */
package com.dalrovio.voxelphone.theme;

public record PhoneThemeSnapshot(String id, String name, String author,
        String version, String description, String previewIcon, String hash,
        PhoneThemePalette palette) { }
