// Stand-in for Minecraft's BuiltInRegistries: the registries the mod reads or fills, found by their keys.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;

public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new HashMap<>();

    /**
     * Only four registries exist here, with no vanilla items; Minecraft's BuiltInRegistries has
     * many more, filled with vanilla entries.
     */
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER);

    static {
        // The vanilla sounds the phone's tones name.
        for (String sound : List.of("block.note_block.pling", "block.note_block.chime", "block.note_block.banjo",
                "block.note_block.bell", "block.note_block.harp", "block.amethyst_block.resonate",
                "entity.experience_orb.pickup")) {
            // Just these seven sounds are registered here; Minecraft registers every vanilla
            // sound.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", sound);
            SOUND_EVENT.register(id, new SoundEvent(id));
        }
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new MappedRegistry<>();
        BY_KEY.put(key, registry);
        return registry;
    }

    /** The registry a key names, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) BY_KEY.get(key);
    }
}
