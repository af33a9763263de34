/*
 * Holds a theme's metadata, source and palette. The short constructor supplies an all-empty
 * palette, so every color resolves to the bundled default.
 */
package com.dalrovio.voxelphone.theme;

public record PhoneTheme(String id, String name, String author, String version,
        String description, String previewIcon, String source, PhoneThemePalette palette) {
    public PhoneTheme(String id, String name, String author, String version,
            String description, String previewIcon, String source) {
        this(id, name, author, version, description, previewIcon, source,
                new PhoneThemePalette("", "", "", "", "", "", "", ""));
    }
}
