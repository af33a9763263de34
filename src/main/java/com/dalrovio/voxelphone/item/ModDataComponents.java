/*
 * Registers four item data components under the voxelphone namespace, two holding strings and two
 * holding integers. Each is declared persistent, so its value is saved with the item stack through
 * the given codec and comes back when the world loads.
 */
package com.dalrovio.voxelphone.item;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    /**
     * Nothing declared here exists in the game until this register is attached to the mod event
     * bus; each holder below resolves only after registration has run.
     */
    public static final DeferredRegister.DataComponents DATA_COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "voxelphone");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> PHONE_ID = DATA_COMPONENTS
            .registerComponentType("phone_id", builder -> builder.persistent(Codec.STRING));
    /**
     * Stored as a plain integer, with no range check applied here.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> GENERATION = DATA_COMPONENTS
            .registerComponentType("generation", builder -> builder.persistent(Codec.INT));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> PHONE_NUMBER = DATA_COMPONENTS
            .registerComponentType("phone_number", builder -> builder.persistent(Codec.STRING));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> BODY_COLOR = DATA_COMPONENTS
            .registerComponentType("body_color", builder -> builder.persistent(Codec.INT));

    private ModDataComponents() {
    }
}
