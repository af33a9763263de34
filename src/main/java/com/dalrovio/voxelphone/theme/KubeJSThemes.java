/*
 * Registers phone themes from plain string arguments by building PhoneTheme records and passing
 * them to PhoneThemes.register. The short overload leaves the palette empty. The long one builds a
 * palette, whose constructor throws on malformed colors; register throws on invalid metadata or a
 * duplicate id.
 */
package com.dalrovio.voxelphone.theme;

public final class KubeJSThemes {
    private KubeJSThemes() { }

    public static void register(String id, String name, String author, String version,
            String description, String previewIcon, String source) {
        PhoneThemes.register(new PhoneTheme(id, name, author, version, description,
                previewIcon, source));
    }

    public static void register(String id, String name, String author, String version,
            String description, String previewIcon, String source, String outerFrame,
            String body, String panel, String header, String row, String primaryText,
            String mutedText, String accent) {
        PhoneThemes.register(new PhoneTheme(id, name, author, version, description,
                previewIcon, source, new PhoneThemePalette(outerFrame, body, panel, header,
                        row, primaryText, mutedText, accent)));
    }
}
