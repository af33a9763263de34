// Stand-in for Minecraft's MappedRegistry: a registry kept in two maps; an id or object registers once.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    @Override
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public void register(ResourceLocation id, T value) {
        // No frozen state is kept, so late registrations pass; Minecraft's MappedRegistry throws
        // once it is frozen.
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration: " + id);
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byId.keySet();
    }
}
