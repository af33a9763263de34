/*
 * Draws and handles input for three app-store pages, chosen by the suffix of the page path: a
 * paged store list, a details view and a removal list. The instance keeps the scroll row of each
 * list and the id of the app picked from the store. A click on the store list must therefore set
 * that id before the details page can render it. Renders clamp the scroll rows to the current list
 * size, and clicks turn into install or remove actions sent through the screen.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class AppStoreAppPage implements IPhoneAppPage {
    public static final String MAIN_PATH = "appstore/main";
    public static final String DETAILS_PATH = "appstore/details";
    public static final String MANAGE_PATH = "appstore/manage";

    /**
     * Scroll positions count whole pages, not entries. The store shows four apps per page and the
     * manage list seven, so the first visible entry is the row times that size.
     */
    private int storeScrollRow;
    private int manageScrollRow;
    /**
     * Id of the app opened from the store list. It is empty until one is clicked, and
     * renderDetails returns to the main page when the screen cannot find it.
     */
    private String selectedStoreApp = "";

    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageLocation) {
        String path = pageLocation.getPath();
        // Only the path suffix is checked, so any path ending in details or manage picks those
        // views, and every other path falls back to the store list.
        if (path.endsWith("details")) {
            renderDetails(screen, graphics);
        } else if (path.endsWith("manage")) {
            renderManage(screen, graphics);
        } else {
            renderMain(screen, graphics);
        }
    }

    private void renderMain(PhoneScreen screen, GuiGraphics graphics) {
        screen.drawTitle(graphics, "APP STORE");
        screen.drawRow(graphics, 27, "CATEGORY", screen.storeCategory(), 0xff4b91a8);
        List<PhoneScreen.StoreApp> apps = screen.storeApps();
        // The clamp is needed because the list can shrink, for example after a category change,
        // which would leave the saved row past the last page.
        storeScrollRow = Math.min(storeScrollRow, maxStoreScrollRow(screen));
        int first = storeScrollRow * 4;
        for (int index = 0; index < 4 && first + index < apps.size(); index++) {
            PhoneScreen.StoreApp app = apps.get(first + index);
            // Rows are 15 pixels tall on a 17 pixel pitch starting at 39, which the click handler
            // mirrors with (y - 39) / 17.
            int y = 39 + index * 17;
            graphics.fill(6, y, 76, y + 15, screen.palette().rowArgb());
            // Themes use a preview image and apps use their icon; when neither exists, a square in
            // the app's color is drawn instead.
            ResourceLocation icon = app.theme() ? screen.themePreviewIcon(app.id()) : screen.iconFor(app.id());
            if (icon == null) {
                graphics.fill(8, y + 1, 22, y + 14, app.color());
            } else if (app.theme()) {
                screen.blitThemePreview(graphics, app.id(), icon, 8, y + 1, 14, 14);
            } else {
                screen.blitAppIcon(graphics, app.id(), 8, y + 1, 14, 14);
            }
            screen.drawSmallString(graphics, PhoneScreen.shorten(app.name(), 22), 25.0F, y + 2, 0xffffffff);
            screen.drawSmallString(graphics, screen.shortenToWidth(app.description(), 47), 25.0F, y + 8, 0xffc7d5ee);
        }
        // The page count is the highest scroll row plus one, so an empty store still shows a
        // single page.
        screen.drawPageIndicator(graphics, 41.0F, 108.0F, false, maxStoreScrollRow(screen) + 1, storeScrollRow, 0xff8d9ab0);
        screen.drawBack(graphics);
    }

    private void renderDetails(PhoneScreen screen, GuiGraphics graphics) {
        PhoneScreen.StoreApp app = screen.storeApp(selectedStoreApp);
        // When nothing was selected or the app is no longer listed, the page sends the user back
        // to the main list instead of drawing.
        if (app == null) {
            screen.navigateTo(mainLocation());
            return;
        }
        screen.drawTitle(graphics, "APP DETAILS");
        ResourceLocation icon = app.theme() ? screen.themePreviewIcon(app.id()) : screen.iconFor(app.id());
        if (icon == null) {
            graphics.fill(7, 30, 27, 50, app.color());
        } else if (app.theme()) {
            screen.blitThemePreview(graphics, app.id(), icon, 7, 30, 20, 20);
        } else {
            screen.blitAppIcon(graphics, app.id(), 7, 30, 20, 20);
        }
        screen.drawSmallString(graphics, PhoneScreen.shorten(app.name(), 22), 30.0F, 33.0F, 0xffffffff);
        screen.drawSmallString(graphics, "by " + PhoneScreen.shorten(app.author(), 18), 30.0F, 41.0F, 0xffc7d5ee);
        List<String> lines = screen.wrapText(app.description(), 66);
        // At most five wrapped lines fit between the header and the action row at 99.
        for (int index = 0; index < Math.min(5, lines.size()); index++) {
            screen.drawSmallString(graphics, lines.get(index), 8.0F, 57 + index * 8, 0xffc7d5ee);
        }
        boolean installed = screen.appInstalledApps().contains(app.id());
        boolean activeTheme = screen.activeThemeId().equals(app.id());
        // A theme toggles between install and uninstall depending on whether it is the active
        // theme; an app shows install only until it appears in the installed list.
        if (app.theme()) {
            screen.drawRow(graphics, 99, activeTheme ? "UNINSTALL THEME" : "INSTALL THEME", "", app.color());
        } else if (!installed) {
            screen.drawRow(graphics, 99, "INSTALL APP", "", app.color());
        } else {
            screen.drawRow(graphics, 99, "INSTALLED", "", app.color());
        }
        screen.drawSmallCentered(graphics, "< APP STORE", 41.0F, 114.0F, 0xffc7d5ee);
    }

    private void renderManage(PhoneScreen screen, GuiGraphics graphics) {
        screen.drawTitle(graphics, "APP MANAGEMENT");
        List<String> apps = screen.manageableApps();
        manageScrollRow = Math.min(manageScrollRow, maxManageScrollRow(screen));
        int first = manageScrollRow * 7;
        if (apps.isEmpty()) {
            screen.drawSmallCentered(graphics, "No removable apps.", 41.0F, 52.0F, 0xffc7d5ee);
        }
        for (int index = 0; index < 7 && first + index < apps.size(); index++) {
            String app = apps.get(first + index);
            // The active theme is labelled THEME because clicking its row sends remove_theme
            // rather than remove.
            screen.drawRow(graphics, 27 + index * 11, screen.appName(app), app.equals(screen.activeThemeId()) ? "THEME" : "DELETE", screen.colorFor(app));
        }
        screen.drawPageIndicator(graphics, 41.0F, 108.0F, false, maxManageScrollRow(screen) + 1, manageScrollRow, 0xff8d9ab0);
        screen.drawSmallCentered(graphics, "< SETTINGS", 41.0F, 114.0F, 0xffc7d5ee);
    }

    @Override
    public boolean mouseScrolled(PhoneScreen screen, double mouseX, double mouseY, double scrollAmount, ResourceLocation pageLocation) {
        String path = pageLocation.getPath();
        if (path.endsWith("details")) {
            return false;
        }
        if (path.endsWith("manage")) {
            // Only the sign of the scroll matters, so one wheel step moves exactly one page. A
            // positive amount moves toward the first page, and the result stays between 0 and the
            // highest row.
            manageScrollRow = Math.max(0, Math.min(maxManageScrollRow(screen), manageScrollRow - (int) Math.signum(scrollAmount)));
            return true;
        }
        storeScrollRow = Math.max(0, Math.min(maxStoreScrollRow(screen), storeScrollRow - (int) Math.signum(scrollAmount)));
        return true;
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageLocation) {
        if (button != 0) {
            return false;
        }
        // Hit tests use only the logical y, so any x within a row's band counts.
        int y = screen.logicalY(mouseY);
        String path = pageLocation.getPath();
        if (path.endsWith("details")) {
            // The band from 114 to 123 is the back label drawn at 114.
            if (y >= 114 && y <= 123) {
                screen.navigateTo(mainLocation());
                return true;
            }
            // Matches the action row drawn at 99; a click on an installed app is consumed without
            // sending anything.
            if (y >= 99 && y < 108) {
                PhoneScreen.StoreApp app = screen.storeApp(selectedStoreApp);
                if (app == null) {
                    return false;
                }
                if (app.theme()) {
                    screen.sendAction(screen.activeThemeId().equals(app.id()) ? "remove_theme" : "install_theme", app.id());
                } else if (!screen.appInstalledApps().contains(app.id())) {
                    screen.sendAction("install", app.id());
                }
                return true;
            }
            return false;
        }
        if (path.endsWith("manage")) {
            if (y >= 114 && y <= 123) {
                screen.navigateTo(SettingsAppPage.mainLocation());
                return true;
            }
            // Java division truncates toward zero, so y between 17 and 26 also yields row 0; the y
            // >= 27 test excludes those clicks. For y = 60 on scroll row 1, the row is 3 and the
            // index is 10.
            int row = (y - 27) / 11;
            List<String> apps = screen.manageableApps();
            int index = manageScrollRow * 7 + row;
            if (y >= 27 && row >= 0 && row < 7 && index < apps.size()) {
                screen.sendAction(apps.get(index).equals(screen.activeThemeId()) ? "remove_theme" : "remove", apps.get(index));
                return true;
            }
            return false;
        }
        if (y >= 114 && y <= 123) {
            screen.navigateHome();
            return true;
        }
        if (y >= 27 && y < 36) {
            // Cycle to the next store category
            List<String> categories = screen.storeCategories();
            // indexOf gives -1 for an unknown category, so the cycle restarts at the first entry;
            // with three categories, index 2 wraps to (2 + 1) % 3 = 0. The scroll row resets
            // because the new list may be shorter.
            screen.setStoreCategory(categories.get((categories.indexOf(screen.storeCategory()) + 1) % categories.size()));
            storeScrollRow = 0;
            return true;
        }
        // The same truncation rule applies here: y = 70 gives row (70 - 39) / 17 = 1, so on scroll
        // row 2 the index is 9.
        int row = (y - 39) / 17;
        List<PhoneScreen.StoreApp> apps = screen.storeApps();
        int index = storeScrollRow * 4 + row;
        if (y >= 39 && row >= 0 && row < 4 && index < apps.size()) {
            // Only the id is stored; the details page looks the app up again on each render.
            selectedStoreApp = apps.get(index).id();
            screen.navigateTo(detailsLocation());
            return true;
        }
        return false;
    }

    private static int maxStoreScrollRow(PhoneScreen screen) {
        // Computes the ceiling of size / 4, minus one: nine apps give (9 + 3) / 4 - 1 = 2, and
        // zero apps give 0 through the Math.max floor.
        return Math.max(0, (screen.storeApps().size() + 3) / 4 - 1);
    }

    private static int maxManageScrollRow(PhoneScreen screen) {
        // Uses the same ceiling with pages of seven: seven entries give (7 + 6) / 7 - 1 = 0, and
        // eight give 1.
        return Math.max(0, (screen.manageableApps().size() + 6) / 7 - 1);
    }

    public static ResourceLocation location(String pagePath) {
        // All three app-store pages share the voxelphone namespace and differ only in path.
        return PhoneAppPages.pageLocationId("voxelphone", pagePath);
    }

    public static ResourceLocation mainLocation() {
        return location(MAIN_PATH);
    }

    public static ResourceLocation detailsLocation() {
        return location(DETAILS_PATH);
    }

    public static ResourceLocation manageLocation() {
        return location(MANAGE_PATH);
    }
}
