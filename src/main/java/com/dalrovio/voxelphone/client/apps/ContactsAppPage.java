/*
 * Drives the three Contacts screens (a paged contact list, a name, number and photo editor, and a
 * blocked-player list) and picks among them by the suffix of the page location's path. Contacts
 * and blocked ids are read fresh from the screen on each call. The editor drafts, the id of the
 * contact being edited and the list scroll row live on this instance and carry across frames.
 * Opening a card copies its fields into the drafts. Saving and deleting pass a named action to
 * sendContactAction, clear the drafts and return to the list, while unblocking sends its action
 * and stays on the page. Static helpers pre-fill the drafts or deliver a picked photo through the
 * instance registered for the editor location.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.client.cache.PhonePhotoTextureCache;
import com.dalrovio.voxelphone.phone.PhoneContact;

import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/** Typed Contacts app page. Contact and block changes are sent through the screen's contact actions. */
public final class ContactsAppPage implements IPhoneAppPage {
    /**
     * Rendering and input match only the endsWith suffixes "editor" and "blocked", so any other
     * path, MAIN_PATH included, shows the list.
     */
    public static final String MAIN_PATH = "contacts/main";
    public static final String EDITOR_PATH = "contacts/editor";
    public static final String BLOCKED_PATH = "contacts/blocked";

    /**
     * Phone id of the contact being edited, as a string; empty means the editor is creating a new
     * contact, which is what isEditingContact tests.
     */
    private String editingContactId = "";
    /**
     * Shown as digits with a dash after the third; typing allows at most six digits, so seven
     * characters counting the dash.
     */
    private String contactNumberDraft = "";
    /**
     * Typing stops at 32 characters; seedNewContact assigns without that limit.
     */
    private String contactNameDraft = "";
    /**
     * Photo id as a string, or empty for no photo; sent unchanged with add and update.
     */
    private String contactPhotoDraft = "";
    /**
     * Chooses which draft gets typed characters and backspace; true means the name, and only a new
     * contact can switch it to the number.
     */
    private boolean editingContactName = true;
    /**
     * Index of the first contact shown; paging in steps of two from zero and clamping to
     * maxPageFirstRow keep it a multiple of two.
     */
    private int contactScrollRow;

    /**
     * Routes with the same suffix test as isEditor and mouseClicked, so a location ending in
     * neither suffix shows the list.
     */
    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageLocation) {
        String path = pageLocation.getPath();
        if (path.endsWith("editor")) {
            renderEditor(screen, graphics);
        } else if (path.endsWith("blocked")) {
            renderBlocked(screen, graphics);
        } else {
            renderMain(screen, graphics);
        }
    }

    private boolean isEditor(ResourceLocation pageLocation) {
        return pageLocation.getPath().endsWith("editor");
    }

    private void renderMain(PhoneScreen screen, GuiGraphics graphics) {
        screen.drawTitle(graphics, "CONTACTS");
        screen.drawRow(graphics, 27, "+ CONTACT", "", 0xFF5B8FA6);
        List<PhoneContact> contacts = screen.appContacts();
        if (contacts.isEmpty()) {
            screen.drawSmallCentered(graphics, "No contacts yet.", 41, 66, 0xFFC7D5EE);
        } else {
            // A list that shrank keeps the row on its last page.
            contactScrollRow = Math.min(contactScrollRow, maxPageFirstRow(contacts.size(), 2));
            // Draws at most two cards 29 pixels apart and stops early when the last page holds a
            // single contact.
            for (int i = 0; i < 2 && contactScrollRow + i < contacts.size(); i++) {
                PhoneContact contact = contacts.get(contactScrollRow + i);
                int y = 39 + i * 29;
                graphics.fill(6, y, 76, y + 26, screen.palette().rowArgb());
                graphics.fill(7, y + 1, 30, y + 25, 0xFF202A3D);
                // Asks the cache to ensure the texture on every frame, but draws the 128x128
                // source scaled into a 21x21 box only once get returns one; until then the dark
                // square stays empty.
                if (contact.photoId() != null) {
                    PhonePhotoTextureCache.ensure(screen.phoneId(), contact.photoId());
                    ResourceLocation texture = PhonePhotoTextureCache.get(contact.photoId());
                    if (texture != null) {
                        graphics.blit(texture, 8, y + 2, 21, 21, 0.0F, 0.0F, 128, 128, 128, 128);
                    }
                }
                screen.drawSmallString(graphics, PhoneScreen.shorten(contact.displayName(), 18), 33, y + 3.5F, 0xFFFFFFFF);
                screen.drawSmallString(graphics, PhoneScreen.shorten(contact.ownerName(), 18), 33, y + 10.5F, 0xFFC7D5EE);
                screen.drawSmallString(graphics, contact.number(), 33, y + 18, 0xFF8D9AB0);
            }
        }
        // Page count rounds up: five contacts give (5+1)/2 = 3 pages, and scroll row 4 marks page
        // 4/2 = 2, the third.
        screen.drawPageIndicator(graphics, 76.5F, 66, true, (contacts.size() + 1) / 2, contactScrollRow / 2, 0xFF8D9AB0);
        screen.drawRow(graphics, 98, "BLOCKED", Integer.toString(screen.appBlockedPlayers().size()), 0xFFB75A52);
        screen.drawBack(graphics);
    }

    /**
     * The number row is highlighted only for a new contact whose number field has focus; an
     * existing contact shows it greyed, with a note that it is fixed.
     */
    private void renderEditor(PhoneScreen screen, GuiGraphics graphics) {
        screen.drawTitle(graphics, isEditingContact() ? "EDIT CONTACT" : "NEW CONTACT");
        // The caret cap of 32 equals the typing limit, so a full name shows no caret.
        String nameDisplay = withCaret(contactNameDraft, editingContactName, 32);
        screen.drawRow(graphics, 32, "NAME", nameDisplay.isEmpty() ? "TYPE" : PhoneScreen.shorten(nameDisplay, 12), editingContactName ? 0xFF6A9C76 : 0xFF3A465B);
        // A cap of 7 is the full 000-000 length, so a complete number shows no caret; the caret
        // appears only for a new contact.
        String numberDisplay = withCaret(contactNumberDraft, !editingContactName && !isEditingContact(), 7);
        screen.drawRow(graphics, 44, "NUMBER", numberDisplay.isEmpty() ? "000-000" : numberDisplay, isEditingContact() ? 0xFF3A465B : (!editingContactName ? 0xFF6A9C76 : 0xFF3A465B));
        screen.drawRow(graphics, 56, "PHOTO", contactPhotoDraft.isEmpty() ? "NONE" : "SET", 0xFF5B8FA6);
        screen.drawSmallCentered(graphics, isEditingContact() ? "Number cannot be changed" : "", 41, 72, 0xFF8D9AB0);
        // The ENTER hint matches keyPressed, which applies the same name and number check as
        // clicking this row.
        screen.drawRow(graphics, 82, isEditingContact() ? "SAVE CONTACT" : "ADD CONTACT", "ENTER", 0xFF5B8FA6);
        if (isEditingContact()) {
            screen.drawRow(graphics, 93, "DELETE CONTACT", "DELETE", 0xFFB75A52);
        }
        screen.drawBack(graphics);
    }

    private void renderBlocked(PhoneScreen screen, GuiGraphics graphics) {
        screen.drawTitle(graphics, "BLOCKED");
        List<UUID> blocked = screen.appBlockedPlayers();
        if (blocked.isEmpty()) {
            screen.drawSmallCentered(graphics, "No blocked players.", 41, 48, 0xFFC7D5EE);
        } else {
            // Lists only the first seven blocked players, 11 pixels apart from y 27; mouseClicked
            // maps clicks with the same layout and cap.
            for (int i = 0; i < Math.min(7, blocked.size()); i++) {
                UUID id = blocked.get(i);
                screen.drawRow(graphics, 27 + i * 11, PhoneScreen.shorten(screen.nameFor(id), 10), "UNBLOCK", 0xFFB75A52);
            }
        }
        screen.drawBack(graphics);
    }

    @Override
    public boolean mouseScrolled(PhoneScreen screen, double mouseX, double mouseY, double scrollAmount, ResourceLocation pageLocation) {
        // Only the editor ignores the wheel, so scrolling on the blocked page also moves the
        // contact scroll row.
        if (isEditor(pageLocation)) return false;
        // Each notch moves a whole page of two: a positive amount subtracts 2, clamped to
        // 0..maxPageFirstRow. With 5 contacts the upper bound is 4.
        contactScrollRow = Math.max(0, Math.min(maxPageFirstRow(screen.appContacts().size(), 2), contactScrollRow - (int) Math.signum(scrollAmount) * 2));
        return true;
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageLocation) {
        // Only the left button (0) is handled; any other button returns false.
        if (button != 0) return false;
        // Hit tests use the phone's logical coordinates; x is passed along, but only y decides
        // every hit.
        int x = screen.logicalX(mouseX);
        int y = screen.logicalY(mouseY);
        String path = pageLocation.getPath();
        if (path.endsWith("editor")) return editorClick(screen, x, y);
        if (path.endsWith("blocked")) {
            // On the blocked page the back band returns to the contact list instead of going home.
            if (y >= 114 && y <= 123) {
                screen.navigateTo(mainLocation());
                return true;
            }
            // Integer division truncates toward zero, so y from 17 to 26 would also give row 0;
            // the y >= 27 check excludes them.
            int row = (y - 27) / 11;
            List<UUID> blocked = screen.appBlockedPlayers();
            if (y >= 27 && row >= 0 && row < Math.min(7, blocked.size())) {
                screen.sendContactAction("unblock", blocked.get(row).toString(), "", "");
                return true;
            }
            return false;
        }
        // On the list page the back band leaves the app for the home screen.
        if (y >= 114 && y <= 123) {
            screen.navigateHome();
            return true;
        }
        // The + CONTACT row starts a blank new-contact draft with the name focused.
        if (y >= 27 && y < 36) {
            clearEditor();
            editingContactName = true;
            screen.navigateTo(editorLocation());
            return true;
        }
        // Same truncation guard as the blocked list: y >= 39 keeps clicks above the first card out
        // of row 0. A click at y = 70 gives row 1, the card starting at 68.
        int row = (y - 39) / 29;
        List<PhoneContact> contacts = screen.appContacts();
        if (y >= 39 && row >= 0 && row < 2 && contactScrollRow + row < contacts.size()) {
            PhoneContact contact = contacts.get(contactScrollRow + row);
            int cardY = 39 + row * 29;
            // The bottom nine pixels of a card, where the number is drawn, open chat with a
            // [name:number] tag instead of the editor; for the card at 68 that is y 85 to 93.
            if (y >= cardY + 17 && y < cardY + 26) {
                // Removing brackets and colons from the name leaves the tag with exactly one colon
                // and one bracket pair.
                String safeName = contact.displayName().replaceAll("[\\[\\]:]", "");
                screen.openChatWithText("[" + safeName + ":" + contact.number() + "]");
                return true;
            }
            // Any other click on a card loads it for editing; the number draft is only shown,
            // because update sends the id, name and photo.
            editingContactId = contact.phoneId().toString();
            contactNameDraft = contact.displayName();
            contactNumberDraft = contact.number();
            contactPhotoDraft = contact.photoId() == null ? "" : contact.photoId().toString();
            editingContactName = true;
            screen.navigateTo(editorLocation());
            return true;
        }
        // Checked after the cards: y 98 to 106 computes row 2, which the card test rejects.
        if (y >= 98 && y < 107) {
            screen.navigateTo(blockedLocation());
            return true;
        }
        return false;
    }

    /**
     * Hit zones are nine-pixel bands matching renderEditor's rows. The number row responds only
     * for a new contact and the delete row only for an existing one, matching when each is drawn
     * as active.
     */
    private boolean editorClick(PhoneScreen screen, int x, int y) {
        if (y >= 114 && y <= 123) {
            screen.navigateTo(mainLocation());
            return true;
        }
        if (y >= 32 && y < 41) {
            editingContactName = true;
            return true;
        }
        if (!isEditingContact() && y >= 44 && y < 53) {
            editingContactName = false;
            return true;
        }
        if (y >= 56 && y < 65) {
            openPhotoPicker(screen);
            return true;
        }
        // Saving needs a non-blank name and, for a new contact, a full seven-character number such
        // as 123-456; otherwise the click is left unhandled.
        if (y >= 82 && y < 91 && !contactNameDraft.isBlank() && (isEditingContact() || contactNumberDraft.length() == 7)) {
            saveEditedContact(screen);
            return true;
        }
        if (isEditingContact() && y >= 93 && y < 102) {
            // Removal is keyed by the contact's phone id string, and the drafts are cleared before
            // returning to the list.
            screen.sendContactAction("remove", editingContactId, "", "");
            clearEditor();
            screen.navigateTo(mainLocation());
            return true;
        }
        return false;
    }

    private void openPhotoPicker(PhoneScreen screen) {
        screen.launchLegacyContactPhotoPicker();
    }

    @Override
    public boolean keyPressed(PhoneScreen screen, int keyCode, int scanCode, int modifiers, ResourceLocation pageLocation) {
        if (!isEditor(pageLocation)) return false;
        // Tab switches focus only for a new contact, since an existing contact's number cannot
        // change.
        if (keyCode == GLFW.GLFW_KEY_TAB && !isEditingContact()) {
            editingContactName = !editingContactName;
            return true;
        }
        String draft = editingContactName ? contactNameDraft : contactNumberDraft;
        // Backspace trims one character from the focused draft. From 123-4 it leaves 123-, and the
        // next digit rebuilds the dash.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !draft.isEmpty()) {
            if (editingContactName) contactNameDraft = draft.substring(0, draft.length() - 1);
            else contactNumberDraft = draft.substring(0, draft.length() - 1);
            return true;
        }
        // Same save rule as the ADD/SAVE row: a non-blank name, plus a seven-character number when
        // the contact is new.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !contactNameDraft.isBlank() && (isEditingContact() || contactNumberDraft.length() == 7)) {
            saveEditedContact(screen);
            screen.navigateTo(mainLocation());
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(PhoneScreen screen, char codePoint, int modifiers, ResourceLocation pageLocation) {
        if (!isEditor(pageLocation)) return false;
        // Accepts any char from space upward except DEL (127), so control characters are dropped;
        // the name stops at 32 characters.
        if (editingContactName && codePoint >= 32 && codePoint != 127 && contactNameDraft.length() < 32) {
            contactNameDraft += codePoint;
            return true;
        }
        // Rebuilds the number from digits: dashes are stripped, a digit is appended while fewer
        // than six, then the result is reformatted, so 12345 plus 6 becomes 123-456. A digit past
        // the cap is still reported as handled, with no change.
        if (!editingContactName && codePoint >= '0' && codePoint <= '9') {
            String digits = contactNumberDraft.replace("-", "");
            if (digits.length() < 6) {
                digits += codePoint;
                contactNumberDraft = formatPhoneNumber(digits);
            }
            return true;
        }
        return false;
    }

    private boolean isEditingContact() {
        return !editingContactId.isEmpty();
    }

    /**
     * Update names the contact by id and sends name and photo; add sends the typed number in place
     * of an id. Both then reset the drafts and return to the list.
     */
    private void saveEditedContact(PhoneScreen screen) {
        if (isEditingContact()) screen.sendContactAction("update", editingContactId, contactNameDraft, contactPhotoDraft);
        else screen.sendContactAction("add", contactNumberDraft, contactNameDraft, contactPhotoDraft);
        clearEditor();
        screen.navigateTo(mainLocation());
    }

    /**
     * Also returns focus to the name, so the next editor visit starts there.
     */
    private void clearEditor() {
        editingContactId = "";
        contactNumberDraft = "";
        contactNameDraft = "";
        contactPhotoDraft = "";
        editingContactName = true;
    }

    /**
     * Appends a blinking | only when the field has focus and is shorter than cap.
     */
    private static String withCaret(String text, boolean focused, int cap) {
        return focused && caretVisible() && text.length() < cap ? text + "|" : text;
    }

    private static boolean caretVisible() {
        // Flips every 500 ms on the client clock: visible in even half-second slots, hidden in odd
        // ones.
        return Util.getMillis() / 500L % 2L == 0L;
    }

    private static String formatPhoneNumber(String digits) {
        // Puts a dash after the third digit: 12 stays 12, and 1234 becomes 123-4.
        return digits.length() <= 3 ? digits : digits.substring(0, 3) + "-" + digits.substring(3);
    }

    /**
     * Start index of the last page: round up to whole pages, then step back one page. Five rows of
     * two give 3 pages and 3*2-2 = 4; zero rows give -2, which the max raises to 0.
     */
    private static int maxPageFirstRow(int totalRows, int rowsPerPage) {
        return Math.max(0, ((totalRows + rowsPerPage - 1) / rowsPerPage) * rowsPerPage - rowsPerPage);
    }

    /**
     * Pre-fills a new-contact draft and opens the editor through the instance registered for the
     * editor location, and does nothing if that is not a ContactsAppPage. The number is stored as
     * given, so saving accepts it only if it is seven characters long.
     */
    public static void seedNewContact(PhoneScreen screen, String name, String number) {
        if (PhoneAppPages.get(editorLocation()) instanceof ContactsAppPage page) {
            page.clearEditor();
            page.contactNameDraft = name;
            page.contactNumberDraft = number;
            page.editingContactName = true;
            screen.navigateTo(editorLocation());
        }
    }

    /** The photo picked for the contact being edited, or "". */
    public static String pickedPhotoId() {
        // Reads through the same registered instance, so it gives "" when no ContactsAppPage is
        // registered there.
        return PhoneAppPages.get(editorLocation()) instanceof ContactsAppPage page ? page.contactPhotoDraft : "";
    }

    /**
     * Puts the picked id into the registered instance's photo draft and reopens the editor;
     * returns false, changing nothing, when no ContactsAppPage is registered there.
     */
    public static boolean receivePickedPhoto(PhoneScreen screen, String photoId) {
        if (PhoneAppPages.get(editorLocation()) instanceof ContactsAppPage page) {
            page.contactPhotoDraft = photoId;
            screen.navigateTo(editorLocation());
            return true;
        }
        return false;
    }

    /**
     * All three locations pair the voxelphone namespace with the path constants above.
     */
    public static ResourceLocation mainLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", MAIN_PATH);
    }

    public static ResourceLocation editorLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", EDITOR_PATH);
    }

    public static ResourceLocation blockedLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", BLOCKED_PATH);
    }
}
