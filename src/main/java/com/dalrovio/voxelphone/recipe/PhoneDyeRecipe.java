/*
 * Shapeless crafting where a grid holding exactly one phone and at least one dye yields the phone
 * recolored. matches and assemble both scan the grid with findPhoneAndDyes. blend mixes the
 * phone's current body color with each dye's firework color.
 */
package com.dalrovio.voxelphone.recipe;

import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.item.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shapeless crafting: one phone + one or more dyes blends the phone's body
 * colour with the dye colour(s). The result is a copy of the phone with only
 * the body colour changed.
 */
public final class PhoneDyeRecipe extends CustomRecipe {

    public PhoneDyeRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return findPhoneAndDyes(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        PhoneAndDyes found = findPhoneAndDyes(input);
        if (found == null) {
            return ItemStack.EMPTY;
        }
        ItemStack result = found.phone().copy();
        // A phone without a body color component blends from 0x3E415B, which is the RGB part of
        // the bundled palette's body color.
        int current = found.phone().getOrDefault(ModDataComponents.BODY_COLOR.get(), 0x3E415B);
        result.set(ModDataComponents.BODY_COLOR.get(), blend(current, found.dyes()));
        return result;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // A phone plus one dye needs at least two slots.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.PHONE_DYE.get();
    }

    private static PhoneAndDyes findPhoneAndDyes(CraftingInput input) {
        ItemStack phone = ItemStack.EMPTY;
        List<DyeItem> dyes = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // Only the first phone is kept. A later phone fails this test and is kept only if its
            // item is a DyeItem; otherwise the whole grid is rejected.
            if (stack.is(ModItems.VOXEL_PHONE.get()) && phone.isEmpty()) {
                phone = stack;
            } else if (stack.getItem() instanceof DyeItem dye) {
                dyes.add(dye);
            } else {
                // Any other item makes the grid invalid, so the recipe does not match.
                return null;
            }
        }
        // A grid of only dyes, or only a phone, returns null, which makes matches false and
        // assemble return EMPTY.
        return phone.isEmpty() || dyes.isEmpty() ? null : new PhoneAndDyes(phone, dyes);
    }

    /** Averages the channels, then rescales them to the mean brightness of the operands. */
    private static int blend(int existingColor, List<DyeItem> dyes) {
        int red = existingColor >> 16 & 0xFF;
        int green = existingColor >> 8 & 0xFF;
        int blue = existingColor & 0xFF;
        int brightness = Math.max(red, Math.max(green, blue));
        for (DyeItem dye : dyes) {
            int dyeColor = dye.getDyeColor().getFireworkColor();
            red += dyeColor >> 16 & 0xFF;
            green += dyeColor >> 8 & 0xFF;
            blue += dyeColor & 0xFF;
            brightness += Math.max(dyeColor >> 16 & 0xFF, Math.max(dyeColor >> 8 & 0xFF, dyeColor & 0xFF));
        }
        int operands = dyes.size() + 1;
        red /= operands;
        green /= operands;
        blue /= operands;
        int average = Math.max(red, Math.max(green, blue));
        // An all-black mix would make the division below divide by zero, so it returns black
        // directly.
        if (average == 0) {
            return 0;
        }
        float correction = (float) brightness / operands / average;
        // Scaling can push a channel above 255, so each channel is clamped before packing.
        return Math.min(255, Math.round(red * correction)) << 16
                | Math.min(255, Math.round(green * correction)) << 8
                | Math.min(255, Math.round(blue * correction));
    }

    private record PhoneAndDyes(ItemStack phone, List<DyeItem> dyes) {
    }
}
