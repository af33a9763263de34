package com.dalrovio.voxelphone.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dalrovio.voxelphone.client.cache.PhoneItemScreenCache;
import com.dalrovio.voxelphone.item.ModDataComponents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the phone item: its plain baked model, then the phone's cached home-screen image over the
 * front face.
 */
public final class PhoneItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * The phone's inventory model as baked, set by VoxelPhoneClientModEvents.modifyItemModel. It
     * stays null if that model did not bake, and then only the screen image is drawn.
     */
    public static BakedModel BASE_MODEL;
    public static final PhoneItemRenderer INSTANCE = new PhoneItemRenderer();

    /** Item models are drawn from the block atlas, where their textures are stitched. */
    private static final ResourceLocation BLOCK_ATLAS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    /**
     * The generated item layer is 1/16 thick around the middle, so its front face is at z = 8.5/16;
     * the image sits just in front of it to avoid z-fighting.
     */
    private static final float SCREEN_Z = 8.5F / 16F + 0.001F;
    /** The screen lights itself, so it is drawn at full brightness whatever the item's light. */
    private static final int SCREEN_LIGHT = 0xF000F0;

    private PhoneItemRenderer() {
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffers, int light, int overlay) {
        // The wrapper's applyTransform has already placed the pose for this context, so the
        // unwrapped model is drawn as posed; drawing the wrapper would route back here.
        if (BASE_MODEL != null) {
            Minecraft.getInstance().getItemRenderer().renderModelLists(BASE_MODEL, stack, light, overlay, poseStack,
                buffers.getBuffer(RenderType.entityCutout(BLOCK_ATLAS)));
        }
        // A phone without PHONE_ID, or whose image has not arrived yet, shows just the model.
        ResourceLocation screen = PhoneItemScreenCache.texture(stack.getOrDefault(ModDataComponents.PHONE_ID.get(), ""));
        if (screen == null) {
            return;
        }
        // The 64x64 image covers the whole item square; its transparent side columns leave the
        // body showing. Image row 0 is the top, where the model's y is 1.
        VertexConsumer consumer = buffers.getBuffer(RenderType.text(screen));
        PoseStack.Pose pose = poseStack.last();
        vertex(consumer, pose, 0F, 0F, 0F, 1F);
        vertex(consumer, pose, 1F, 0F, 1F, 1F);
        vertex(consumer, pose, 1F, 1F, 1F, 0F);
        vertex(consumer, pose, 0F, 1F, 0F, 0F);
    }

    /** Counter-clockwise order, so the quad faces the front (+z) like the model's front face. */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float u, float v) {
        consumer.addVertex(pose, x, y, SCREEN_Z).setColor(0xFFFFFFFF).setUv(u, v).setLight(SCREEN_LIGHT);
    }
}
