// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer: draws items whose model asks for a custom renderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
    /** The game's own draws block-entity items (chests, banners...); there are none here, so mods override this. */
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffers, int packedLight, int packedOverlay) {
    }
}
