// Stand-in for Minecraft's Registry: ids to registered objects.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** The object under this id, or null. */
    T get(ResourceLocation id);

    /** The id an object was registered under, or null. */
    ResourceLocation getKey(T value);

    void register(ResourceLocation id, T value);

    Set<ResourceLocation> keySet();
}
