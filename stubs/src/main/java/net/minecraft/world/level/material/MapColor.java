// Stand-in for Minecraft's MapColor: a small table of approximate base colours, each in four shades.
package net.minecraft.world.level.material;

public final class MapColor {
    /** Base colours as 0xRRGGBB; index 0 is "no colour" (transparent). Approximate, not the game's table. */
    private static final int[] BASE_COLORS = {
        0x000000, // none
        0x7EB252, // grass
        0xF2E6A4, // sand
        0xC6C6C6, // wool
        0xF80C0C, // fire
        0x9CA4F8, // ice
        0xA4A4A8, // metal
        0x0A780A, // plant
        0xFAFAFA, // snow
        0x9EA6B6, // clay
        0x94684A, // dirt
        0x6E6E6E, // stone
        0x3C48F0, // water
        0x8A6E46, // wood
        0xFAF6EE, // quartz
        0xD47E32, // orange
        0xAE52D2, // magenta
        0x6A96D4, // light blue
        0xE2E234, // yellow
        0x7EC41C, // lime
        0xEC7EA2, // pink
        0x4E4E4E, // grey
        0x969696, // light grey
        0x4E7E96, // cyan
        0x7E3EAE, // purple
        0x2E4EAE, // blue
        0x664630, // brown
        0x667632, // green
        0x962E2E, // red
        0x1A1A1A, // black
        0xF6D644, // gold
        0x5AD6CE, // diamond
        0x4A76F4, // lapis
        0x0AD444, // emerald
    };

    /** Brightness of the four shades, in 1/256: darker, normal, brightest, darkest. */
    private static final int[] SHADES = {180, 220, 256, 136};

    private MapColor() {
    }

    /**
     * The colour of a packed map colour id (base id * 4 + shade) as 0xAABBGGRR, or 0 (fully
     * transparent) for base id 0 and ids outside the table.
     */
    public static int getColorFromPackedId(int packedId) {
        int id = packedId & 0xFF;
        int base = id >> 2;
        if (base == 0 || base >= BASE_COLORS.length) {
            return 0;
        }
        int rgb = BASE_COLORS[base];
        int shade = SHADES[id & 3];
        int red = Math.min(255, ((rgb >> 16) & 0xFF) * shade / 256);
        int green = Math.min(255, ((rgb >> 8) & 0xFF) * shade / 256);
        int blue = Math.min(255, (rgb & 0xFF) * shade / 256);
        return 0xFF000000 | blue << 16 | green << 8 | red;
    }
}
