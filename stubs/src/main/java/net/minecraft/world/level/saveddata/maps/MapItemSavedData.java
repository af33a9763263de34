// Stand-in for Minecraft's MapItemSavedData: a map's centre, scale, dimension, lock and 128x128 colour ids.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    private static final int SIZE = 128;

    /** Packed map colour ids, row by row: colors[x + y * 128]. */
    public byte[] colors = new byte[SIZE * SIZE];

    private final int centerX;
    private final int centerZ;
    private final byte scale;
    private final boolean trackingPosition;
    private final boolean unlimitedTracking;
    private final boolean locked;
    private final ResourceKey<Level> dimension;

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition,
            boolean unlimitedTracking, boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
        this.dimension = dimension;
    }

    /**
     * A blank map whose area (128 blocks wide at scale 0, doubling per scale step) is the grid cell
     * containing x, z; the centre is that cell's middle.
     */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition,
            boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int width = SIZE * (1 << scale);
        int cellX = (int) Math.floor((x + SIZE / 2.0) / width);
        int cellZ = (int) Math.floor((z + SIZE / 2.0) / width);
        int centerX = cellX * width + width / 2 - SIZE / 2;
        int centerZ = cellZ * width + width / 2 - SIZE / 2;
        return new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    /** A locked copy of this map (same area, a copy of its colours). */
    public MapItemSavedData locked() {
        MapItemSavedData copy = new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking,
                true, dimension);
        copy.colors = colors.clone();
        return copy;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("dimension", dimension.location().toString());
        tag.putInt("xCenter", centerX);
        tag.putInt("zCenter", centerZ);
        tag.putInt("scale", scale);
        tag.putBoolean("trackingPosition", trackingPosition);
        tag.putBoolean("unlimitedTracking", unlimitedTracking);
        tag.putBoolean("locked", locked);
        tag.putByteArray("colors", colors);
        return tag;
    }
}
