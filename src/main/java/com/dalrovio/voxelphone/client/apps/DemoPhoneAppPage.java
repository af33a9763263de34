/*
 * Shows a demo page with a tap counter and routes left clicks by logical y: the SECOND PAGE row
 * opens demo/second, the Taps row increments the counter, and the back band goes home. Every other
 * button or position returns false.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Demonstration app page with a tap counter and a navigation row to a second page.
 */
public final class DemoPhoneAppPage implements IPhoneAppPage {
    /**
     * Held on this instance and never reset here, so the count survives leaving and reopening the
     * page while the same instance is used.
     */
    private int taps;

    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageLocation) {
        screen.drawTitle(graphics, "DEMO APP");
        screen.drawRow(graphics, 30, "Installed from App Store", "", 0xFF6A9C76);
        screen.drawRow(graphics, 41, "Pages", "2", 0xFF5B8FA6);
        screen.drawRow(graphics, 52, "Taps", Integer.toString(taps), 0xFF8A5E8A);
        screen.drawRow(graphics, 66, "SECOND PAGE", ">", 0xFFB77B52);
        screen.drawSmallCentered(graphics, "Java mod app pipeline works.", 41, 88, 0xFFC7D5EE);
        screen.drawBack(graphics);
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageLocation) {
        if (button != 0) {
            return false;
        }
        int y = screen.logicalY(mouseY);
        // Each row is hit over the nine pixels below its drawn y, while the back band's 114 to 123
        // range includes both ends.
        if (y >= 66 && y < 75) {
            screen.navigateTo(PhoneAppPages.pageLocationId("voxelphone", "demo/second"));
            return true;
        }
        if (y >= 52 && y < 61) {
            taps++;
            return true;
        }
        if (y >= 114 && y <= 123) {
            screen.navigateHome();
            return true;
        }
        return false;
    }
}
