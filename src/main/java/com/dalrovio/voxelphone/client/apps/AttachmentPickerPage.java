/*
 * Picks a note or photo to attach and hands it back to the contacts or texts editor that asked for
 * it. The static open methods look up the registered page, set its mode and reset its scroll row
 * before navigating. From then on the mode, not the page location, decides what is drawn, where a
 * click goes and which editor receives the pick or the cancel. Photos appear as a paged
 * three-by-three grid of cached thumbnails, and notes as a paged list of seven rows.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.client.cache.PhonePhotoTextureCache;
import com.dalrovio.voxelphone.phone.PhonePhoto;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class AttachmentPickerPage implements IPhoneAppPage {
    public static final String NOTE_PATH = "picker/note";
    public static final String PHOTO_PATH = "picker/photo";

    /**
     * Records what is being chosen and for whom: a contact photo for the contacts editor, or a
     * note or photo attachment for the texts editor.
     */
    private enum Mode {
        CONTACT_PHOTO,
        TEXT_NOTE,
        TEXT_PHOTO
    }

    /**
     * If the page is shown without an open method setting the mode first, it behaves as a texts
     * photo pick.
     */
    private Mode mode = Mode.TEXT_PHOTO;
    private int photoScrollRow;
    private int noteScrollRow;

    /**
     * Also sends a list photo action before showing the grid. It returns false without navigating
     * when the page registered at the photo location is not this class.
     */
    public static boolean openContactPhoto(PhoneScreen screen) {
        IPhoneAppPage page = PhoneAppPages.get(photoLocation());
        if (page instanceof AttachmentPickerPage picker) {
            picker.mode = Mode.CONTACT_PHOTO;
            picker.photoScrollRow = 0;
            screen.sendPhotoAction("list", "");
            return screen.navigateTo(photoLocation());
        }
        return false;
    }

    public static boolean openTextNote(PhoneScreen screen) {
        IPhoneAppPage page = PhoneAppPages.get(noteLocation());
        if (page instanceof AttachmentPickerPage picker) {
            picker.mode = Mode.TEXT_NOTE;
            picker.noteScrollRow = 0;
            return screen.navigateTo(noteLocation());
        }
        return false;
    }

    public static boolean openTextPhoto(PhoneScreen screen) {
        IPhoneAppPage page = PhoneAppPages.get(photoLocation());
        if (page instanceof AttachmentPickerPage picker) {
            picker.mode = Mode.TEXT_PHOTO;
            picker.photoScrollRow = 0;
            return screen.navigateTo(photoLocation());
        }
        return false;
    }

    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageLocation) {
        if (mode == Mode.TEXT_NOTE) {
            screen.drawTitle(graphics, "ADD NOTE");
            noteScrollRow = Math.min(noteScrollRow, maxNoteScrollRow(screen));
            int firstNote = noteScrollRow * 7;
            // When the list ends before the first index of the page, the bound is negative and
            // nothing is drawn.
            for (int index = 0; index < Math.min(7, screen.appNotes().size() - firstNote); index++) {
                screen.drawRow(graphics, 28 + index * 11, screen.appNotes().get(firstNote + index).title(), "ADD", 0xff6a9c76);
            }
            screen.drawPageIndicator(graphics, 41.0F, 107.0F, false, maxNoteScrollRow(screen) + 1, noteScrollRow, 0xff8d9ab0);
            screen.drawSmallCentered(graphics, "< TEXT", 41.0F, 114.0F, 0xffc7d5ee);
            return;
        }
        screen.drawTitle(graphics, "ADD PHOTO");
        photoScrollRow = Math.min(photoScrollRow, maxPhotoScrollRow(screen));
        int first = photoScrollRow * 9;
        // Photos are laid out in a 3x3 grid of thumbnails
        for (int index = 0; index < Math.min(9, screen.appPhotos().size() - first); index++) {
            PhonePhoto photo = screen.appPhotos().get(first + index);
            // Cells sit on a 24 by 27 pitch: index 4 is column 1, row 1, at x 30, y 55.
            int x = 6 + index % 3 * 24;
            int y = 28 + index / 3 * 27;
            // The frame turns green for the photo id currently picked in the editor this mode
            // serves.
            graphics.fill(x, y, x + 22, y + 22, photo.id().toString().equals(mode == Mode.CONTACT_PHOTO ? ContactsAppPage.pickedPhotoId() : TextsAppPage.pickedPhotoId()) ? 0xff6a9c76 : 0xff080a10);
            // The texture is requested every frame; until the cache returns one, only the frame
            // shows.
            PhonePhotoTextureCache.ensure(screen.phoneId(), photo.id());
            ResourceLocation texture = PhonePhotoTextureCache.get(photo.id());
            if (texture != null) {
                // Scales the whole 128 by 128 texture into the 20 pixel square inside the frame.
                graphics.blit(texture, x + 1, y + 1, 20, 20, 0.0F, 0.0F, 128, 128, 128, 128);
            }
        }
        screen.drawPageIndicator(graphics, 41.0F, 107.0F, false, maxPhotoScrollRow(screen) + 1, photoScrollRow, 0xff8d9ab0);
        screen.drawSmallCentered(graphics, "< TEXT", 41.0F, 114.0F, 0xffc7d5ee);
    }

    @Override
    public boolean mouseScrolled(PhoneScreen screen, double mouseX, double mouseY, double scrollAmount, ResourceLocation pageLocation) {
        if (mode == Mode.TEXT_NOTE) {
            // One page moves per wheel step, regardless of magnitude, clamped to the rows of the
            // list the current mode shows.
            noteScrollRow = Math.max(0, Math.min(maxNoteScrollRow(screen), noteScrollRow - (int) Math.signum(scrollAmount)));
        } else {
            photoScrollRow = Math.max(0, Math.min(maxPhotoScrollRow(screen), photoScrollRow - (int) Math.signum(scrollAmount)));
        }
        return true;
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageLocation) {
        if (button != 0) {
            return false;
        }
        int x = screen.logicalX(mouseX);
        int y = screen.logicalY(mouseY);
        // The cancel band is tested first in both modes and returns to the editor without a pick.
        if (y >= 110 && y <= 119) return cancelToOrigin(screen);
        if (mode == Mode.TEXT_NOTE) {
            int row = (y - 28) / 11;
            int firstNote = noteScrollRow * 7;
            // The y >= 28 test is needed because truncating division gives row 0 for y just above
            // the list.
            if (y >= 28 && row >= 0 && row < Math.min(7, screen.appNotes().size() - firstNote)) {
                pickNote(screen, screen.appNotes().get(firstNote + row).id().toString());
                return true;
            }
            return false;
        }
        // With x = 40 and y = 60, the column is 34 / 24 = 1 and the row is 32 / 27 = 1, so the
        // index is the page start plus 4. Clicks in the gaps between thumbnails count toward the
        // cell to their left or above.
        int column = (x - 6) / 24;
        int row = (y - 28) / 27;
        int index = photoScrollRow * 9 + row * 3 + column;
        if (x >= 6 && column >= 0 && column < 3 && y >= 28 && row >= 0 && row < 3 && index < screen.appPhotos().size()) {
            pickPhoto(screen, screen.appPhotos().get(index).id().toString());
            return true;
        }
        return false;
    }

    private void pickNote(PhoneScreen screen, String noteId) {
        screen.navigateTo(TextsAppPage.editorLocation());
        TextsAppPage.receivePickedNote(screen, noteId);
    }

    private void pickPhoto(PhoneScreen screen, String photoId) {
        // Contact-photo picks go back to the contacts editor; both text modes go to the texts
        // editor.
        if (mode == Mode.CONTACT_PHOTO) {
            screen.navigateTo(ContactsAppPage.editorLocation());
            ContactsAppPage.receivePickedPhoto(screen, photoId);
        } else {
            screen.navigateTo(TextsAppPage.editorLocation());
            TextsAppPage.receivePickedPhotoAttachment(screen, photoId);
        }
    }

    private boolean cancelToOrigin(PhoneScreen screen) {
        if (mode == Mode.CONTACT_PHOTO) {
            screen.navigateTo(ContactsAppPage.editorLocation());
        } else {
            screen.navigateTo(TextsAppPage.editorLocation());
        }
        return true;
    }

    private static int maxPhotoScrollRow(PhoneScreen screen) {
        // Computes the ceiling of size / 9, minus one, floored at 0: ten photos give (10 + 8) / 9
        // - 1 = 1.
        return Math.max(0, (screen.appPhotos().size() + 8) / 9 - 1);
    }

    private static int maxNoteScrollRow(PhoneScreen screen) {
        // Uses pages of seven notes: fifteen notes give (15 + 6) / 7 - 1 = 2.
        return Math.max(0, (screen.appNotes().size() + 6) / 7 - 1);
    }

    public static ResourceLocation noteLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", NOTE_PATH);
    }

    public static ResourceLocation photoLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", PHOTO_PATH);
    }
}
