/*
 * Stands in for an app whose work happens elsewhere. It takes its title from the label of the mod
 * app matching the active id, or the raw id if none matches, and sends a single invoke action for
 * that id on its first rendered frame. Any mouse button on the back band returns home.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.network.PhoneModAppSnapshot;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class ExternalAppPlaceholderPage implements IPhoneAppPage {
    /**
     * Reset when the app opens, so each opening sends invoke once instead of on every frame.
     */
    private boolean launched = false;

    @Override
    public void onAppOpened(PhoneScreen screen, ResourceLocation pageLocation) {
        launched = false;
    }

    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageLocation) {
        String appId = screen.activeModAppId();
        String name = screen.modApps().stream()
                .filter(app -> app.appId().equals(appId))
                .findFirst()
                .map(PhoneModAppSnapshot::label)
                .orElse(appId);
        screen.drawTitle(graphics, name);
        screen.drawSmallCentered(graphics, "Launched External App", 41, 52, 0xFFC7D5EE);
        if (!launched) {
            launched = true;
            // Setting the flag before sending keeps later frames from repeating the invoke.
            screen.sendAction("invoke", appId);
        }
        screen.drawBack(graphics);
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageLocation) {
        int y = screen.logicalY(mouseY);
        if (y >= 114 && y <= 123) {
            screen.navigateHome();
            return true;
        }
        return false;
    }
}
