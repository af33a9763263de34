/*
 * Shows a confirmation page for a note attached to a text message and offers to save it as a copy
 * or as a linked note. open() stores the message id on the registered instance and navigates
 * there. Every render and click finds the message again in screen.appMessages() and returns to the
 * texts editor when it is missing. Both save rows send a save_note text action with copy or link
 * as its mode, and the page stays open afterwards.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.phone.PhoneMessage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Confirmation page for saving a note offered in a text message. */
public final class NoteOfferPage implements IPhoneAppPage {
    public static final String OFFER_PATH = "texts/note-offer";
    /**
     * Id text of the offered message, set by open(); while empty, message() reports no message.
     */
    private String messageId = "";

    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageId) {
        PhoneMessage message = message(screen);
        if (message == null) {
            screen.navigateTo(TextsAppPage.editorLocation());
            return;
        }
        screen.drawTitle(graphics, "NOTE OFFER");
        String title = PhoneScreen.shorten(message.noteTitle(), 16);
        screen.drawSmallCentered(graphics, title, 41, 30, 0xffffffff);
        // Linked when any saved note's id equals the message's note UUID; only the row label and
        // colour change, and the LINK click still sends.
        boolean linked = screen.appNotes().stream().anyMatch(note -> message.noteUuid().equals(note.id()));
        screen.drawRow(graphics, 38, "SAVE NOTE", "COPY", 0xff5b8fa6);
        screen.drawRow(graphics, 49, linked ? "LINKED (SAVED)" : "SAVE LINKED", "LINK", linked ? 0xff4a5a4a : 0xff6a9c76);
        screen.drawSmallCentered(graphics, "< BACK", 41, 118, 0xffffffff);
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageId) {
        if (button != 0) return false;
        int ly = screen.logicalY(mouseY);
        // Back is checked before the message lookup so it works even after the message disappears.
        if (ly >= 114 && ly <= 123) return back(screen);
        PhoneMessage message = message(screen);
        if (message == null) return back(screen);
        // Bands match the rows drawn at 38 and 49.
        if (ly >= 38 && ly < 47) { screen.sendTextAction("save_note", this.messageId, "copy", "", ""); return true; }
        if (ly >= 49 && ly < 58) { screen.sendTextAction("save_note", this.messageId, "link", "", ""); return true; }
        return false;
    }

    private PhoneMessage message(PhoneScreen screen) {
        if (this.messageId.isEmpty()) return null;
        return screen.appMessages().stream().filter(m -> m.id().toString().equals(this.messageId)).findFirst().orElse(null);
    }

    private boolean back(PhoneScreen screen) { screen.navigateTo(TextsAppPage.editorLocation()); return true; }

    public static ResourceLocation offerLocation() { return PhoneAppPages.pageLocationId("voxelphone", OFFER_PATH); }
    public static boolean open(PhoneScreen screen, String messageId) {
        IPhoneAppPage page = PhoneAppPages.get(offerLocation());
        // Stores the message id on the registered instance before navigating; a page of any other
        // type returns false.
        if (page instanceof NoteOfferPage offer) { offer.messageId = messageId; return screen.navigateTo(offerLocation()); }
        return false;
    }
}
