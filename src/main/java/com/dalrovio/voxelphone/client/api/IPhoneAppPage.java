/*
 * Defines the callbacks a phone app page gets from PhoneScreen: a notice when the page opens, a
 * required render step, and optional key, character and mouse hooks. Each callback also receives
 * the location of the page being shown, so one implementation can serve several pages. Every input
 * hook returns false by default, and the pages here return true when they act on the event.
 */
package com.dalrovio.voxelphone.client.api;

import com.dalrovio.voxelphone.client.PhoneScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public interface IPhoneAppPage {
    default void onAppOpened(PhoneScreen screen, ResourceLocation pageLocation) {
    }

    void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageLocation);

    default boolean keyPressed(PhoneScreen screen, int keyCode, int scanCode, int modifiers,
            ResourceLocation pageLocation) {
        return false;
    }

    default boolean charTyped(PhoneScreen screen, char codePoint, int modifiers, ResourceLocation pageLocation) {
        return false;
    }

    default boolean mouseScrolled(PhoneScreen screen, double mouseX, double mouseY, double scrollAmount,
            ResourceLocation pageLocation) {
        return false;
    }

    default boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button,
            ResourceLocation pageLocation) {
        return false;
    }

    default boolean mouseReleased(PhoneScreen screen, double mouseX, double mouseY, int button,
            ResourceLocation pageLocation) {
        return false;
    }

    default boolean mouseDragged(PhoneScreen screen, double mouseX, double mouseY, int button, double dragX, double dragY,
            ResourceLocation pageLocation) {
        return false;
    }
}
