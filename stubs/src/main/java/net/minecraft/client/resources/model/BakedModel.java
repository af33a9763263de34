// Stand-in for Minecraft's BakedModel (with NeoForge's applyTransform): a model ready to draw.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;

public interface BakedModel {
    /** True when the item is drawn by its BlockEntityWithoutLevelRenderer instead of from the model. */
    boolean isCustomRenderer();

    /** Applies the model's display transform for the context and returns the model to draw; these models have none. */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean leftHand) {
        return this;
    }
}
