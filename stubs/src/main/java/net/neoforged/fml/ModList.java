// Stand-in for FML's ModList: the loaded mods, by id.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Internal: the launcher adds each mod it found. */
    public void add(ModContainer mod) {
        if (mods.putIfAbsent(mod.getModId(), mod) != null) {
            throw new IllegalStateException("Duplicate mod id " + mod.getModId());
        }
    }
}
