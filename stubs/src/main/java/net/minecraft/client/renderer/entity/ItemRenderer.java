// Stand-in for Minecraft's ItemRenderer: draws baked item models; a model has no quads here, so it is noted in the frame.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    private final Minecraft minecraft;

    public ItemRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Draws the model as posed, without its display transform; the frame keeps {@code item model <model>}. */
    public void renderModelLists(BakedModel model, ItemStack stack, int packedLight, int packedOverlay,
                                 PoseStack poseStack, VertexConsumer consumer) {
        minecraft.lastFrame().record("item model " + model);
    }
}
