/*
 * Client game-bus handlers that open the phone on right-click, change rendering while the camera
 * screen is open, and prefetch screen data for phones in the inventory. Each camera handler first
 * checks that the current screen is a CameraCaptureScreen. The level-stage hook passes it the
 * finished world frame. The GUI hook passes it the final frame and cancels HUD drawing. The hand
 * hook hides the held item. The FOV hook applies the camera's zoom.
 */
package com.dalrovio.voxelphone.client;

import com.dalrovio.voxelphone.client.cache.PhoneItemScreenCache;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.item.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "voxelphone", value = Dist.CLIENT)
public final class VoxelPhoneClientEvents {
    private VoxelPhoneClientEvents() {
    }

    @SubscribeEvent
    public static void openPhone(PlayerInteractEvent.RightClickItem event) {
        // Only the client side and the main hand are handled, so a right-click opens the screen
        // once instead of once per hand or side.
        if (!event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        ItemStack stack = event.getItemStack();
        if (stack.is(ModItems.VOXEL_PHONE.get())) {
            VoxelPhoneClient.openPhone(stack);
        }
    }

    @SubscribeEvent
    public static void suppressCameraHud(RenderGuiEvent.Pre event) {
        // This runs before the GUI draws, so captureFinalFrame is called before the cancel below
        // stops the HUD.
        if (Minecraft.getInstance().screen instanceof CameraCaptureScreen camera) {
            camera.captureFinalFrame();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void captureCameraWorld(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
            && Minecraft.getInstance().screen instanceof CameraCaptureScreen camera) {
            camera.captureWorldFrame();
        }
    }

    @SubscribeEvent
    public static void suppressCameraHand(RenderHandEvent event) {
        if (Minecraft.getInstance().screen instanceof CameraCaptureScreen) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void applyCameraZoom(ComputeFovModifierEvent event) {
        if (Minecraft.getInstance().screen instanceof CameraCaptureScreen camera) {
            // Dividing narrows the view as zoom rises. For example, a modifier of 1.0 with zoom
            // 2.0 becomes 0.5.
            event.setNewFovModifier(event.getNewFovModifier() / camera.getZoom());
        }
    }

    @SubscribeEvent
    public static void prefetchHeldPhoneScreen(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // Runs every client tick over the main inventory list. It calls request for each phone
        // found, passing an empty string when the stack has no PHONE_ID.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(ModItems.VOXEL_PHONE.get())) {
                PhoneItemScreenCache.request(stack.getOrDefault(
                    ModDataComponents.PHONE_ID.get(), ""));
            }
        }
    }

}
