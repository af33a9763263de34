// Stand-in for Minecraft's ServerLevel: the overworld's saved data and its map data.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server) {
        super(false, OVERWORLD);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT).resolve("data"));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The next map id, counted in the world's saved map data so ids stay unique across starts. */
    public MapId getFreeMapId() {
        int id = 0;
        while (dataStorage.exists("map_" + id)) {
            id++;
        }
        return new MapId(id);
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        dataStorage.set("map_" + id.id(), data);
    }
}
