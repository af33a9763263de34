/*
 * Shows a demo list of rows 0 through 9, six at a time: the wheel moves one row per notch and a
 * left click on the back band goes home. The scroll position resets each time the app opens.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class DemoPhoneAppSecondPage implements IPhoneAppPage {

    /**
     * First visible row, clamped to 0..4 so the six-row window ends exactly at row 9.
     */
    private int scrollRow;

    @Override
    public void onAppOpened(PhoneScreen screen, ResourceLocation pageLocation) {
        scrollRow = 0;
    }

    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageLocation) {
        screen.drawTitle(graphics, "DEMO 2/2");
        for (int i = 0; i < 6; i++) {
            int row = scrollRow + i;
            if (row > 9) {
                break;
            }
            // Rows sit 11 pixels apart from y 30, and only row 9 is labelled END.
            screen.drawRow(graphics, 30 + i * 11, "Row " + row, row == 9 ? "END" : "", 0xFF5B8FA6);
        }
        screen.drawSmallCentered(graphics, "Wheel scrolls; back band goes home.", 41, 104, 0xFF8D9AB0);
        screen.drawBack(graphics);
    }

    @Override
    public boolean mouseScrolled(PhoneScreen screen, double mouseX, double mouseY, double scrollAmount, ResourceLocation pageLocation) {
        // A positive amount moves up one row; signum counts each event as one step whatever its
        // size.
        scrollRow = Math.max(0, Math.min(4, scrollRow - (int) Math.signum(scrollAmount)));
        return true;
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageLocation) {
        if (button != 0) {
            return false;
        }
        int y = screen.logicalY(mouseY);
        if (y >= 114 && y <= 123) {
            screen.navigateHome();
            return true;
        }
        return false;
    }
}
