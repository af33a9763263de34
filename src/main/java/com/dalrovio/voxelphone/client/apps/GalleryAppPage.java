/*
 * Draws a photo gallery as a three-by-three grid of thumbnails, paged nine at a time, plus a
 * single-photo view with print, wallpaper and delete rows. Opening the main page resets paging and
 * asks the screen for the photo list. Each frame reads screen.appPhotos() again and asks the
 * texture cache to load every visible photo. Clicking a thumbnail stores its id in viewingPhotoId
 * and moves to the photo page, which finds that id again each frame and falls back to the main
 * page when the photo is gone.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.client.cache.PhonePhotoTextureCache;
import com.dalrovio.voxelphone.phone.PhonePhoto;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** In-phone photo gallery app page. */
public final class GalleryAppPage implements IPhoneAppPage {

    public static final String MAIN_PATH = "gallery/main";
    public static final String PHOTO_PATH = "gallery/photo";

    /**
     * Text form of the viewed photo's id, set by a thumbnail click and cleared on delete; an id
     * matching no photo sends the photo page back to main.
     */
    private String viewingPhotoId = "";
    /**
     * Index of the current page of nine photos rather than of a grid row, so the first photo shown
     * is galleryScrollRow * 9.
     */
    private int galleryScrollRow;

    @Override
    public void onAppOpened(PhoneScreen screen, ResourceLocation pageId) {
        // Only the main page resets paging and requests a fresh photo list; the photo page keeps
        // the current scroll position.
        if (pageId.getPath().endsWith("main")) {
            this.galleryScrollRow = 0;
            screen.sendPhotoAction("list", "");
        }
    }

    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageId) {
        if (pageId.getPath().endsWith("photo")) {
            renderPhotoView(screen, graphics);
        } else {
            renderMain(screen, graphics);
        }
    }

    private boolean is(ResourceLocation pageId, String path) { return pageId.getPath().endsWith(path); }

    private void renderMain(PhoneScreen screen, GuiGraphics graphics) {
        screen.drawTitle(graphics, "GALLERY " + screen.appPhotos().size());
        if (screen.appPhotos().isEmpty()) {
            screen.drawSmallCentered(graphics, "No photos yet.", 41, 52, 0xffc7d5ee);
        } else {
            // Clamps after the list shrinks: on page 1 with 10 photos, deleting one leaves 9,
            // whose last page is 0.
            this.galleryScrollRow = Math.min(this.galleryScrollRow, maxGalleryScrollRow(screen));
            int first = this.galleryScrollRow * 9;
            // Draws only what remains on this page: with 20 photos on page 2, first is 18 and two
            // cells are drawn.
            for (int i = 0; i < Math.min(9, screen.appPhotos().size() - first); i++) {
                PhonePhoto photo = screen.appPhotos().get(first + i);
                // Cells sit on a 24-wide, 27-tall pitch; slot 4 lands at x = 30, y = 55.
                int x = 6 + (i % 3) * 24;
                int y = 28 + (i / 3) * 27;
                graphics.fill(x, y, x + 22, y + 22, screen.palette().rowArgb());
                // ensure is called before get so a missing texture is requested; until it is
                // ready, get returns null and a placeholder is drawn.
                PhonePhotoTextureCache.ensure(screen.phoneId(), photo.id());
                ResourceLocation tex = PhonePhotoTextureCache.get(photo.id());
                if (tex != null) {
                    // Scales the whole 128x128 texture into 20x20, leaving a one-pixel border of
                    // the 22-pixel cell fill.
                    graphics.blit(tex, x + 1, y + 1, 20, 20, 0, 0, 128, 128, 128, 128);
                } else {
                    screen.drawSmallCentered(graphics, "...", x + 11, y + 7, 0xffc7d5ee);
                }
            }
            // The page count is the last page index plus one.
            screen.drawPageIndicator(graphics, 41, 107, false, maxGalleryScrollRow(screen) + 1, this.galleryScrollRow, 0xff8d9ab0);
        }
        screen.drawBack(graphics);
    }

    private void renderPhotoView(PhoneScreen screen, GuiGraphics graphics) {
        PhonePhoto photo = screen.appPhotos().stream()
            .filter(p -> p.id().toString().equals(this.viewingPhotoId)).findFirst().orElse(null);
        // The viewed photo may have been deleted or dropped from a refreshed list.
        if (photo == null) { screen.navigateTo(mainLocation()); return; }
        PhonePhotoTextureCache.ensure(screen.phoneId(), photo.id());
        ResourceLocation tex = PhonePhotoTextureCache.get(photo.id());
        if (tex != null) {
            graphics.blit(tex, 5, 22, 72, 72, 0, 0, 128, 128, 128, 128);
        } else {
            graphics.fill(5, 22, 77, 94, screen.palette().rowArgb());
            screen.drawSmallCentered(graphics, "Loading photo...", 41, 62, 0xffc7d5ee);
        }
        screen.drawRow(graphics, 88, "PRINT", "MAP", 0xcc5b8fa6);
        screen.drawRow(graphics, 99, "WALLPAPER", "SET", 0xcc8a5e8a);
        screen.drawRow(graphics, 110, "DELETE", "", 0xcca65b5b);
        screen.drawSmallCentered(graphics, "< GALLERY", 41, 122, 0xffffffff);
    }

    @Override
    public boolean mouseScrolled(PhoneScreen screen, double mouseX, double mouseY, double amount, ResourceLocation pageId) {
        if (!is(pageId, "main")) return false;
        // Each wheel notch moves one page: a positive amount lowers the page, and the result is
        // clamped between 0 and the last page.
        this.galleryScrollRow = Math.max(0, Math.min(maxGalleryScrollRow(screen), this.galleryScrollRow - (int) Math.signum(amount)));
        return true;
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageId) {
        if (button != 0) return false;
        int lx = screen.logicalX(mouseX), ly = screen.logicalY(mouseY);
        if (is(pageId, "photo")) {
            // Nine-pixel bands match the rows drawn at 88, 99 and 110, and the back label region
            // below them.
            if (ly >= 88 && ly < 97) { screen.sendPhotoAction("print", this.viewingPhotoId); return true; }
            if (ly >= 99 && ly < 108) { screen.sendMediaAction("wallpaper", "photo:" + this.viewingPhotoId); return true; }
            // Deleting clears the viewed id and returns to main without waiting for the list to
            // update.
            if (ly >= 110 && ly < 119) { screen.sendPhotoAction("delete", this.viewingPhotoId); this.viewingPhotoId = ""; screen.navigateTo(mainLocation()); return true; }
            if (ly >= 119 && ly <= 127) { screen.navigateTo(mainLocation()); return true; }
            return false;
        }
        // The back band is checked before the grid so clicks there always go home.
        if (ly >= 114 && ly <= 123) { screen.navigateHome(); return true; }
        // Integer division truncates toward zero, so x from 1 to 5 also gives column 0, which is
        // why lx >= 6 and ly >= 28 are checked below. Gaps between cells count toward the cell on
        // their left; lx = 40, ly = 60 gives column 1, row 1, index page * 9 + 4.
        int col = (lx - 6) / 24;
        int row = (ly - 28) / 27;
        int index = this.galleryScrollRow * 9 + row * 3 + col;
        if (lx >= 6 && col >= 0 && col < 3 && ly >= 28 && row >= 0 && row < 3 && index < screen.appPhotos().size()) {
            this.viewingPhotoId = screen.appPhotos().get(index).id().toString();
            screen.navigateTo(photoLocation());
            return true;
        }
        return false;
    }

    /**
     * Last page index, ceil(size / 9) - 1: 9 photos give 0, 10 give 1, and 0 photos give 0 instead
     * of -1.
     */
    private static int maxGalleryScrollRow(PhoneScreen screen) { return Math.max(0, (screen.appPhotos().size() + 8) / 9 - 1); }

    /**
     * Page ids are built through PhoneAppPages in the voxelphone namespace from the path
     * constants.
     */
    public static ResourceLocation mainLocation() { return PhoneAppPages.pageLocationId("voxelphone", MAIN_PATH); }
    public static ResourceLocation photoLocation() { return PhoneAppPages.pageLocationId("voxelphone", PHOTO_PATH); }
}
