// Stand-in for Minecraft's LevelResource: a path inside the world folder ("." for the folder itself).
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** The path relative to the world folder. */
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
