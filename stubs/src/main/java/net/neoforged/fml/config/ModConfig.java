// Stand-in for FML's ModConfig: here only the kinds of config a mod registers.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        /** Per world: read from <world>/serverconfig/<modid>-server.toml. */
        SERVER
    }
}
