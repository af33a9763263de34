/*
 * Holds theme colors as "#RRGGBB" or "#AARRGGBB" strings. Blank entries stand for "use BUNDLED".
 * The constructor normalizes and checks each entry, resolved() fills blanks from BUNDLED, and the
 * *Argb accessors turn the resolved string into a packed int.
 */
package com.dalrovio.voxelphone.theme;

import java.util.Locale;
import java.util.regex.Pattern;

public record PhoneThemePalette(String outerFrame, String body, String panel,
        String header, String row, String primaryText, String mutedText, String accent) {
    /**
     * Accepts 6 or 8 hex digits after '#', so only lengths 7 and 9 pass.
     */
    private static final Pattern HEX = Pattern.compile("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?");
    public static final PhoneThemePalette BUNDLED = new PhoneThemePalette(
            "#FF111111", "#FF3E415B", "#FF171C2A", "#FF24304A", "#FF080A10",
            "#FFFFFFFF", "#FFC7D5EE", "#FF5B8FA6");

    /**
     * Null or blank becomes "" and valid hex is upper-cased, so equal colors compare equal
     * regardless of input case.
     */
    public PhoneThemePalette {
        outerFrame = checked(outerFrame);
        body = checked(body);
        panel = checked(panel);
        header = checked(header);
        row = checked(row);
        primaryText = checked(primaryText);
        mutedText = checked(mutedText);
        accent = checked(accent);
    }

    private static String checked(String color) {
        if (color == null || color.isBlank()) {
            return "";
        }
        // A bad value throws, so a theme with one malformed color is never built.
        if (color.length() > 9 || !HEX.matcher(color).matches()) {
            throw new IllegalArgumentException("Theme colors must be #RRGGBB or #AARRGGBB");
        }
        return color.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns a new palette with no blank entries, taking each missing color from BUNDLED.
     */
    public PhoneThemePalette resolved() {
        return new PhoneThemePalette(
                value(outerFrame, BUNDLED.outerFrame), value(body, BUNDLED.body),
                value(panel, BUNDLED.panel), value(header, BUNDLED.header),
                value(row, BUNDLED.row), value(primaryText, BUNDLED.primaryText),
                value(mutedText, BUNDLED.mutedText), value(accent, BUNDLED.accent));
    }

    private static String value(String override, String fallback) {
        return override.isBlank() ? fallback : override;
    }

    /**
     * Each accessor calls resolved() again, so a blank entry always yields the bundled color.
     */
    public int outerFrameArgb() { return argb(resolved().outerFrame); }
    public int bodyArgb() { return argb(resolved().body); }
    public int panelArgb() { return argb(resolved().panel); }
    public int headerArgb() { return argb(resolved().header); }
    public int rowArgb() { return argb(resolved().row); }
    public int primaryTextArgb() { return argb(resolved().primaryText); }
    public int mutedTextArgb() { return argb(resolved().mutedText); }
    public int accentArgb() { return argb(resolved().accent); }

    /**
     * Parses the digits after '#' as a long and keeps the low 32 bits. "#3E415B" (length 7) gets
     * alpha added: 0x3E415B | 0xFF000000 = 0xFF3E415B. "#80FFFFFF" keeps its own alpha and becomes
     * 0x80FFFFFF, a negative int.
     */
    private static int argb(String value) {
        return (int) Long.parseLong(value.substring(1), 16) | (value.length() == 7 ? 0xFF000000 : 0);
    }
}
