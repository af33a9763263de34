// Stand-in for Minecraft's ItemColor: gives the tint of an item stack's model layer.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** ARGB tint for the layer tintIndex of the stack's model. */
    int getColor(ItemStack stack, int tintIndex);
}
