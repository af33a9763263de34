// Stand-in for Minecraft's DimensionDataStorage: one SavedData per name, kept as <name>.dat in a data folder.
package net.minecraft.world.level.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);

    private final Path dataDir;
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * The data kept under this name: the instance already in use, else the one saved in
     * {@code <name>.dat}, else a fresh one from the factory.
     */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        @SuppressWarnings("unchecked")
        T existing = (T) cache.get(name);
        if (existing != null) {
            return existing;
        }
        T data = read(factory, name);
        if (data == null) {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    /** Keeps this data under the name (replacing any other); it is written on save when dirty. */
    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Whether data is kept under this name, in use or saved. */
    public boolean exists(String name) {
        return cache.containsKey(name) || Files.isRegularFile(fileFor(name));
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = fileFor(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return factory.deserializer().apply(CompoundTag.readFrom(in), registries);
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Error loading saved data: {}", file, failure);
            return null;
        }
    }

    /** Writes every dirty data to {@code <dataDir>/<name>.dat} and marks it clean; a failed write stays dirty. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty() && write(name, data.save(new CompoundTag(), registries))) {
                data.setDirty(false);
            }
        });
    }

    private boolean write(String name, CompoundTag tag) {
        Path file = fileFor(name);
        Path temporary = null;
        try {
            Files.createDirectories(dataDir);
            temporary = Files.createTempFile(dataDir, name, ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                tag.write(out);
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException failure) {
            LOGGER.error("Could not save data {}", file, failure);
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // the leftover temporary file does no harm
                }
            }
            return false;
        }
    }

    private Path fileFor(String name) {
        return dataDir.resolve(name + ".dat");
    }
}
