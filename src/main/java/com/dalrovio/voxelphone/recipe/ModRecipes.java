/*
 * Registers the phone dye recipe serializer under the "voxelphone" namespace through a deferred
 * register. PhoneDyeRecipe.getSerializer reads PHONE_DYE, so the holder must be resolvable before
 * that recipe is used.
 */
package com.dalrovio.voxelphone.recipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "voxelphone");

    /**
     * SimpleCraftingRecipeSerializer builds each recipe from its crafting book category through
     * the PhoneDyeRecipe constructor.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<PhoneDyeRecipe>> PHONE_DYE =
            RECIPE_SERIALIZERS.register("phone_dye", () -> new SimpleCraftingRecipeSerializer<>(PhoneDyeRecipe::new));

    private ModRecipes() {
    }
}
