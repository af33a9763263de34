/*
 * Runs a phone texting app across four views that share one object: a contact and group list, a
 * number-entry pad, a conversation editor, and a full-size attachment viewer. Each callback picks
 * the view from the suffix of the page location path. The recipient, the draft text, the pending
 * photo or note attachment and the scroll positions are kept in fields, so they carry across moves
 * between views. Drawing the editor rebuilds the clickable photo and note regions that the next
 * editor click is tested against. Static entry points find the instance registered for the editor
 * or main location so other screens can open a chat or hand back a picked note or photo.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.client.cache.PhonePhotoTextureCache;
import com.dalrovio.voxelphone.phone.PhoneGroup;
import com.dalrovio.voxelphone.phone.PhoneMessage;
import com.dalrovio.voxelphone.phone.PhoneNumberEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.glfw.GLFW;

public final class TextsAppPage implements IPhoneAppPage {
    /**
     * Callbacks test only the last path segment with endsWith, not the full path, so these
     * suffixes are what select each view.
     */
    public static final String MAIN_PATH = "texts/main";
    public static final String NUMBER_PATH = "texts/number";
    public static final String EDITOR_PATH = "texts/editor";
    public static final String ATTACHMENT_PATH = "texts/attachment";

    /**
     * Holds a phone id string, a group id string (when groupFor resolves it), or a "ddd-ddd"
     * number typed on the number pad.
     */
    private String textRecipientId = "";
    private String textDraft = "";
    private String selectedAttachmentPhotoId = "";
    private String selectedAttachmentNoteId = "";
    /**
     * Set when a photo thumbnail is clicked in the editor, then read by the attachment view and by
     * its SAVE row.
     */
    private String viewingAttachmentMessageId = "";
    private String textNumberDraft = "";
    /**
     * Pixels the transcript is scrolled up from the newest message, so 0 shows the latest bubbles
     * at the bottom.
     */
    private int textScrollOffset;
    /**
     * Index of the first of the three visible contact rows on the main view.
     */
    private int textsContactScrollRow;
    /**
     * Filled again on every editor frame, so clicks match the layout that was last drawn.
     */
    private final List<Hit> attachmentHits = new ArrayList<>();
    private final List<Hit> noteHits = new ArrayList<>();
    private String offerMessageId = "";

    @Override
    public void onAppOpened(PhoneScreen screen, ResourceLocation pageLocation) {
        // Only the main view resets the contact scroll and asks for a "texts" sync. The other
        // views keep their state.
        if (pageLocation.getPath().endsWith("main")) {
            textsContactScrollRow = 0;
            screen.sendAction("sync", "texts");
        }
    }

    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageLocation) {
        String path = pageLocation.getPath();
        if (path.endsWith("number")) {
            renderNumber(screen, graphics);
        } else if (path.endsWith("editor")) {
            renderEditor(screen, graphics);
        } else if (path.endsWith("attachment")) {
            renderAttachmentView(screen, graphics);
        } else {
            renderMain(screen, graphics);
        }
    }

    @Override
    public boolean mouseScrolled(PhoneScreen screen, double mouseX, double mouseY, double scrollAmount, ResourceLocation pageLocation) {
        if (is(pageLocation, "editor")) {
            // Positive scroll adds scrollAmount*8 pixels, moving toward older messages. For
            // example, 1.0 adds 8, clamped to between 0 and the recomputed maximum.
            textScrollOffset = Math.max(0, Math.min(maxTextScrollOffset(screen), textScrollOffset + (int)Math.round(scrollAmount * 8)));
            return true;
        } else if (is(pageLocation, "number") || is(pageLocation, "attachment")) {
            return false;
        }
        int y = screen.logicalY(mouseY);
        // Three contact rows are visible, so 5 contacts give a last first-row of 2.
        int maxScroll = Math.max(0, screen.appContactNumbers().size() - 3);
        // Only the contact band above y 73 scrolls. The two group rows below it are never paged.
        if (y < 73) {
            // signum makes each scroll event move exactly one row, whatever its size. Scrolling up
            // (positive) moves toward the top of the list.
            textsContactScrollRow = Math.max(0, Math.min(maxScroll, textsContactScrollRow - (int)Math.signum(scrollAmount)));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageLocation) {
        // Only the primary button is handled.
        if (button != 0) {
            return false;
        }
        int x = screen.logicalX(mouseX);
        int y = screen.logicalY(mouseY);
        if (is(pageLocation, "number")) {
            if (y >= 114 && y <= 123) {
                screen.navigateTo(mainLocation());
                return true;
            }
            // Needs a full "ddd-ddd" draft of 7 characters. The formatted string itself becomes
            // the recipient and is matched through contact numbers in isRecipient.
            if (y >= 80 && y < 80 + 9 && textNumberDraft.length() == 7) {
                textRecipientId = textNumberDraft;
                textDraft = "";
                textScrollOffset = 0;
                screen.navigateTo(editorLocation());
                return true;
            }
            return false;
        }
        if (is(pageLocation, "editor")) {
            return editorClick(screen, x, y);
        }
        if (is(pageLocation, "attachment")) {
            // The SAVE row drawn at y 99 sends the viewed message id for saving.
            if (y >= 99 && y < 99 + 9) {
                screen.sendPhotoAction("save_attachment", viewingAttachmentMessageId);
                return true;
            }
            // The "< TEXT" label area goes back to the conversation, not to the list.
            if (y >= 110 && y <= 119) {
                screen.navigateTo(editorLocation());
                return true;
            }
            return false;
        }
        if (y >= 114 && y <= 123) {
            screen.navigateHome();
            return true;
        }
        // Clears any old number so the pad starts empty.
        if (y >= 27 && y < 27 + 9) {
            textNumberDraft = "";
            screen.navigateTo(numberLocation());
            return true;
        }
        // Java division truncates toward zero, so y 36 or 37 gives row 0. The y >= 38 guard below
        // stops those clicks from opening the first contact.
        int row = (y - 38) / 11;
        List<PhoneNumberEntry> numbers = screen.appContactNumbers();
        if (y >= 38 && row >= 0 && row < 3 && textsContactScrollRow + row < numbers.size()) {
            openConversation(screen, numbers.get(textsContactScrollRow + row).phoneId().toString());
            return true;
        }
        // Group rows start at y 73, 11 px apart. Only the first two groups are ever shown or
        // clickable.
        row = (y - 73) / 11;
        List<PhoneGroup> groups = screen.appGroups();
        if (y >= 73 && row >= 0 && row < Math.min(2, groups.size())) {
            PhoneGroup group = groups.get(row);
            openConversation(screen, group.id().toString());
            return true;
        }
        // Row index 2 fails the group check above, so y 96 reaches the "+ GROUP" row without
        // clashing with it.
        if (y >= 96 && y < 96 + 9) {
            screen.openLegacyGroupCreate();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(PhoneScreen screen, int keyCode, int scanCode, int modifiers, ResourceLocation pageLocation) {
        if (is(pageLocation, "editor")) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !textDraft.isEmpty()) {
                textDraft = textDraft.substring(0, textDraft.length() - 1);
                return true;
            }
            // Either Enter key sends, including the keypad one.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                sendText(screen);
                return true;
            }
            return false;
        }
        if (is(pageLocation, "number")) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !textNumberDraft.isEmpty()) {
                textNumberDraft = textNumberDraft.substring(0, textNumberDraft.length() - 1);
                return true;
            }
            // Enter on the pad mirrors clicking START TEXT, with the same 7-character rule.
            if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && textNumberDraft.length() == 7) {
                textRecipientId = textNumberDraft;
                textDraft = "";
                textScrollOffset = 0;
                screen.navigateTo(editorLocation());
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean charTyped(PhoneScreen screen, char codePoint, int modifiers, ResourceLocation pageLocation) {
        // Accepts printable characters (code 32 and up, except DEL) and caps the draft at 512
        // characters.
        if (is(pageLocation, "editor") && codePoint >= 32 && codePoint != 127 && textDraft.length() < 512) {
            textDraft += codePoint;
            return true;
        }
        // Digits are consumed even when the number is full, so they never fall through to another
        // handler.
        if (is(pageLocation, "number") && codePoint >= '0' && codePoint <= '9') {
            // The hyphen is stripped to count real digits, then the number is rebuilt. For
            // example, "123-45" plus '6' gives "12345"+"6", which becomes "123-456".
            String digits = textNumberDraft.replace("-", "");
            if (digits.length() < 6) {
                digits += codePoint;
                textNumberDraft = formatPhoneNumber(digits);
            }
            return true;
        }
        return false;
    }

    private boolean is(ResourceLocation pageLocation, String suffix) {
        return pageLocation.getPath().endsWith(suffix);
    }

    private void renderMain(PhoneScreen host, GuiGraphics graphics) {
        host.drawTitle(graphics, "TEXTS");
        host.drawRow(graphics, 27, "+ TEXT NUMBER", "", 0xFF5B8FA6);
        // Re-clamps the stored row in case the contact list shrank since the last scroll.
        int maxScroll = Math.max(0, host.appContactNumbers().size() - 3);
        textsContactScrollRow = Math.min(textsContactScrollRow, maxScroll);
        for (int index = 0; index < 3 && (textsContactScrollRow + index) < host.appContactNumbers().size(); index++) {
            PhoneNumberEntry entry = host.appContactNumbers().get(textsContactScrollRow + index);
            host.drawRow(graphics, 38 + index * 11, host.contactLabelFor(entry.phoneId().toString()), host.unreadFor(entry.phoneId()) > 0 ? "NEW" : "OPEN", 0xFF5B8FA6);
        }
        List<PhoneGroup> groups = host.appGroups();
        for (int index = 0; index < Math.min(2, groups.size()); index++) {
            PhoneGroup group = groups.get(index);
            host.drawRow(graphics, 73 + index * 11, PhoneScreen.shorten(group.name(), 10), host.unreadForGroup(group.id()) > 0 ? "NEW" : "GROUP", 0xFF6A9C76);
        }
        // The contact indicator has maxScroll+1 positions, so 5 contacts give 3. The group
        // indicator shows (n+1)/2 pages but is always at page 0.
        host.drawPageIndicator(graphics, 76.5f, 53, true, maxScroll + 1, textsContactScrollRow, 0xFF8D9AB0);
        host.drawPageIndicator(graphics, 76.5f, 84, true, (groups.size() + 1) / 2, 0, 0xFF8D9AB0);
        host.drawRow(graphics, 96, "+ GROUP", "NEW", 0xFF6A9C76);
        host.drawBack(graphics);
    }

    private void renderNumber(PhoneScreen host, GuiGraphics graphics) {
        host.drawTitle(graphics, "TEXT NUMBER");
        host.drawSmallCentered(graphics, "Enter phone number", 41, 42, 0xFF8D9AB0);
        graphics.fill(12, 51, 70, 67, host.palette().rowArgb());
        // Below 7 characters the caret blinks. With an empty draft the display alternates between
        // "|" and the placeholder.
        String display = withCaret(textNumberDraft, true, 7);
        host.drawSmallCentered(graphics, display.isEmpty() ? "000-000" : display, 41, 56, 0xFFFFFFFF);
        host.drawRow(graphics, 80, "START TEXT", "ENTER", 0xFF5B8FA6);
        host.drawBack(graphics);
    }

    private void renderEditor(PhoneScreen host, GuiGraphics graphics) {
        PhoneGroup group = host.groupFor(textRecipientId);
        if (group != null) {
            // The backdrop under a group title is centred on x 41, a quarter of the full font
            // width plus a margin on each side.
            int halfWidth = host.fontWidth(PhoneScreen.shorten(group.name(), 10)) / 4;
            graphics.fill(41 - (halfWidth + 4), 21, 41 + (halfWidth + 4), 23 + host.fontLineHeight() / 2, 0xFF000000);
            // Subtracting 0x44000000 lowers only the alpha byte of the accent colour, making it
            // partly transparent.
            graphics.fill(41 - (halfWidth + 3), 22, 41 + (halfWidth + 3), 22 + host.fontLineHeight() / 2, host.palette().accentArgb() - 0x44000000);
        }
        host.drawTitle(graphics, group == null ? host.contactLabelFor(textRecipientId) : PhoneScreen.shorten(group.name(), 10));
        renderTextBubbles(host, graphics, group);
        graphics.fill(6, 104, 76, 120, host.palette().rowArgb());
        List<String> lines = textDraftLines();
        // Only the last two wrapped lines of the draft fit in the input box.
        int firstLine = Math.max(0, lines.size() - 2);
        for (int index = firstLine; index < lines.size(); index++) {
            boolean lastVisibleLine = index == lines.size() - 1;
            // The caret goes on the newest line only while more can be typed. The limit of 513 is
            // never reached by a wrapped line.
            String line = lastVisibleLine && textDraft.length() < 512 ? withCaret(lines.get(index), true, 512 + 1) : lines.get(index);
            host.drawSmallString(graphics, line, 9, 106 + (index - firstLine) * 7, 0xFFFFFFFF);
        }
        ResourceLocation noteIcon = host.themed("symbols/symb_note.png", ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/symbols/symb_note.png"));
        graphics.blit(noteIcon, 56, 108, 8, 8, 0, 0, 8, 8, 8, 8);
        ResourceLocation photoIcon = host.themed("symbols/symb_photo.png", ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/symbols/symb_photo.png"));
        graphics.blit(photoIcon, 66, 108, 8, 8, 0, 0, 8, 8, 8, 8);
        // The "1" badge shows that a photo or note is waiting to go with the next send.
        if (!selectedAttachmentPhotoId.isEmpty() || !selectedAttachmentNoteId.isEmpty()) {
            host.drawSmallString(graphics, "1", 72, 105, 0xFF6A9C76);
        }
        host.drawSmallCentered(graphics, "< TEXTS", 41, 122, 0xFFC7D5EE, "< ");
    }

    private void renderTextBubbles(PhoneScreen host, GuiGraphics graphics, PhoneGroup group) {
        attachmentHits.clear();
        noteHits.clear();
        List<Bubble> bubbles = new ArrayList<>();
        for (PhoneMessage message : host.appMessages()) {
            // A group chat takes messages carrying that group id. A direct chat takes ungrouped
            // messages where either party matches the recipient.
            boolean inConversation = group != null
                ? group.id().equals(message.groupId())
                : message.groupId() == null
                    && (isRecipient(host, message.senderPhoneId()) || isRecipient(host, message.recipientPhoneId()));
            if (!inConversation) {
                continue;
            }
            List<String> lines = host.wrapText(message.text(), 52);
            // Height is 7 px per wrapped line, plus 3 padding, or 17 with a photo thumbnail, plus
            // 10 for a note line. For example, 2 lines with a photo give 14+17 = 31.
            int height = lines.size() * 7 + (message.attachmentId() == null ? 3 : 17) + (message.noteTitle().isBlank() ? 0 : 10);
            bubbles.add(new Bubble(message, message.senderPhoneId().toString().equals(host.phoneId()), lines, height));
        }
        // Each bubble is followed by a 2 px gap, and the trailing gap is removed from the total.
        int totalHeight = bubbles.isEmpty() ? 0 : bubbles.stream().mapToInt(bubble -> bubble.height() + 2).sum() - 2;
        // 73 is the visible transcript height (y 28 to 101), so scrolling stops once the oldest
        // bubble reaches the top.
        textScrollOffset = Math.min(textScrollOffset, Math.max(0, totalHeight - 73));
        // Anchors to the bottom: with offset 0 the last bubble ends at y 101. For example, a total
        // of 150 starts at y -49, and offset 8 starts at -41.
        int y = 101 - totalHeight + textScrollOffset;
        enableTextTranscriptScissor(host, graphics);
        for (Bubble bubble : bubbles) {
            // Text is measured at half size, rounding up: (width+1)/2.
            int textWidth = bubble.lines().stream().mapToInt(line -> (host.fontWidth(line) + 1) / 2).max().orElse(0);
            if (!bubble.message().noteTitle().isBlank()) {
                textWidth = Math.max(textWidth, (host.fontWidth("NOTE: " + PhoneScreen.shorten(bubble.message().noteTitle(), 10)) + 1) / 2);
            }
            // Bubbles with a photo or note are at least 18 px wide so the thumbnail or note line
            // fits. All bubbles are capped at 52 px.
            int minWidth = bubble.message().attachmentId() == null && bubble.message().noteTitle().isBlank() ? 4 : 18;
            int width = Math.max(minWidth, Math.min(52, textWidth + 4));
            // Outgoing bubbles align right to x 76, incoming ones left to x 6.
            int x = bubble.outgoing() ? 76 - width : 6;
            graphics.fill(x, y, x + width, y + bubble.height(), bubble.outgoing() ? 0xFF2E6D9C : 0xFF3A465B);
            for (int index = 0; index < bubble.lines().size(); index++) {
                host.drawSmallString(graphics, bubble.lines().get(index), x + 2, y + 2 + index * 7, 0xFFFFFFFF);
            }
            if (bubble.message().attachmentId() != null) {
                int attachmentY = y + bubble.lines().size() * 7 + 2;
                PhonePhotoTextureCache.ensureAttachment(host.phoneId(), bubble.message().id());
                ResourceLocation texture = PhonePhotoTextureCache.get(bubble.message().id());
                // With no texture yet, a "PHOTO" label stands in for the thumbnail.
                if (texture != null) {
                    graphics.blit(texture, x + 2, attachmentY, 14, 12, 0f, 0f, 128, 128, 128, 128);
                } else {
                    host.drawSmallString(graphics, "PHOTO", x + 2, attachmentY + 1, 0xFFC7D5EE);
                }
                // The hit box is clipped to the visible band 28 to 101, so parts scrolled under
                // the clip can't be clicked. It is skipped entirely when fully hidden.
                int visibleTop = Math.max(28, attachmentY);
                int visibleBottom = Math.min(101, attachmentY + 12);
                if (visibleTop < visibleBottom) {
                    attachmentHits.add(new Hit(bubble.message().id().toString(), x + 2, visibleTop, 14, visibleBottom - visibleTop));
                }
            }
            if (!bubble.message().noteTitle().isBlank()) {
                // The note line sits right under the text, or 13 px lower when a photo thumbnail
                // is above it.
                int noteY = y + bubble.lines().size() * 7 + (bubble.message().attachmentId() == null ? 2 : 15);
                host.drawSmallString(graphics, "NOTE: " + PhoneScreen.shorten(bubble.message().noteTitle(), 10), x + 2, noteY, 0xFFC7D5EE);
                int visibleTop = Math.max(28, noteY);
                int visibleBottom = Math.min(101, noteY + 8);
                if (visibleTop < visibleBottom) {
                    noteHits.add(new Hit(bubble.message().id().toString(), x + 2, visibleTop, width - 4, visibleBottom - visibleTop));
                }
            }
            y += bubble.height() + 2;
        }
        graphics.disableScissor();
    }

    private void enableTextTranscriptScissor(PhoneScreen screen, GuiGraphics graphics) {
        // Turns the logical transcript box (x 6 to 76, y 28 to 101) into screen pixels using the
        // screen origin and scale.
        graphics.enableScissor(
            Math.round(screen.screenX() + 6 * screen.screenScale()),
            Math.round(screen.screenY() + 28 * screen.screenScale()),
            Math.round(screen.screenX() + 76 * screen.screenScale()),
            Math.round(screen.screenY() + 101 * screen.screenScale())
        );
    }

    private void renderAttachmentView(PhoneScreen host, GuiGraphics graphics) {
        PhoneMessage message = host.appMessages().stream()
            .filter(entry -> entry.id().toString().equals(viewingAttachmentMessageId))
            .findFirst().orElse(null);
        // If the message has gone or has no attachment, the viewer falls back to the conversation
        // instead of drawing.
        if (message == null || message.attachmentId() == null) {
            host.navigateTo(editorLocation());
            return;
        }
        PhonePhotoTextureCache.ensureAttachment(host.phoneId(), message.id());
        ResourceLocation texture = PhonePhotoTextureCache.get(message.id());
        if (texture != null) {
            // Stretches the full 128x128 texture into the 72x92 area that the loading fill also
            // covers.
            graphics.blit(texture, 5, 22, 72, 92, 0f, 0f, 128, 128, 128, 128);
        } else {
            graphics.fill(5, 22, 77, 114, 0xFF080A10);
            host.drawSmallCentered(graphics, "Loading photo...", 41, 62, 0xFFC7D5EE);
        }
        host.drawRow(graphics, 99, "SAVE", "GALLERY", 0xFF6A9C76);
        host.drawSmallCentered(graphics, "< TEXT", 41, 114, 0xFFFFFFFF);
    }

    private boolean editorClick(PhoneScreen host, int x, int y) {
        // The note icon (x 55 to 65) and the photo icon (x 65 to 76) share the input band y 104 to
        // 120. They are tested before the transcript regions.
        if (x >= 55 && x < 65 && y >= 104 && y < 120) {
            host.launchLegacyNoteAttachmentPicker();
            return true;
        }
        if (x >= 65 && x < 76 && y >= 104 && y < 120) {
            host.launchLegacyPhotoAttachmentPicker();
            return true;
        }
        for (Hit hit : attachmentHits) {
            if (x >= hit.x() && x < hit.x() + hit.width() && y >= hit.y() && y < hit.y() + hit.height()) {
                viewingAttachmentMessageId = hit.messageId();
                host.navigateTo(attachmentLocation());
                return true;
            }
        }
        for (Hit hit : noteHits) {
            if (x >= hit.x() && x < hit.x() + hit.width() && y >= hit.y() && y < hit.y() + hit.height()) {
                PhoneMessage message = host.appMessages().stream().filter(entry -> entry.id().toString().equals(hit.messageId())).findFirst().orElse(null);
                // Notes can only be offered from messages that carry a note uuid. Otherwise the
                // click is not handled.
                if (message == null || message.noteUuid() == null) {
                    return false;
                }
                offerMessageId = hit.messageId();
                NoteOfferPage.open(host, hit.messageId());
                return true;
            }
        }
        // Matches the "< TEXTS" label drawn at y 122.
        if (y >= 121 && y <= 128) {
            host.navigateTo(mainLocation());
            return true;
        }
        // Clicking the title band opens group management, but only in a group conversation.
        if (y >= 20 && y < 28 && host.groupFor(textRecipientId) != null) {
            host.openLegacyGroupManage(textRecipientId);
            return true;
        }
        return false;
    }

    /**
     * Lets other screens jump straight into a conversation. It does nothing if the editor location
     * is not served by this class.
     */
    public static void openChat(PhoneScreen screen, String conversationId) {
        IPhoneAppPage page = PhoneAppPages.get(editorLocation());
        if (page instanceof TextsAppPage textsAppPage) {
            textsAppPage.openConversation(screen, conversationId);
        }
    }

    private void openConversation(PhoneScreen screen, String recipientId) {
        // Switching conversation drops the draft and scrolls to the newest message, then sends a
        // "read" action for the new recipient.
        textRecipientId = recipientId;
        textDraft = "";
        textScrollOffset = 0;
        screen.navigateTo(editorLocation());
        screen.sendTextAction("read", textRecipientId, "", "", "");
    }

    /** The recipient is a phone id, or a "123-456" number typed in TEXT NUMBER. */
    private boolean isRecipient(PhoneScreen host, java.util.UUID phoneId) {
        // Compares the id string directly first, then looks for a contact whose phone id matches
        // and whose number equals the typed recipient.
        return phoneId.toString().equals(textRecipientId) || host.appContactNumbers().stream()
                .anyMatch(entry -> entry.phoneId().equals(phoneId) && entry.number().equals(textRecipientId));
    }

    /**
     * Repeats the bubble height sums from renderTextBubbles so mouse scrolling can be clamped
     * without a frame being drawn. The two formulas must stay the same.
     */
    private int maxTextScrollOffset(PhoneScreen host) {
        PhoneGroup group = host.groupFor(textRecipientId);
        int total = 0;
        for (PhoneMessage message : host.appMessages()) {
            boolean inConversation = group != null
                ? group.id().equals(message.groupId())
                : message.groupId() == null
                    && (isRecipient(host, message.senderPhoneId()) || isRecipient(host, message.recipientPhoneId()));
            if (inConversation) {
                total += host.wrapText(message.text(), 52).size() * 7 + (message.attachmentId() == null ? 3 : 17) + (message.noteTitle().isBlank() ? 0 : 10) + 2;
            }
        }
        // As in rendering, the trailing 2 px gap is removed and the 73 px visible height is
        // subtracted.
        return Math.max(0, (total == 0 ? 0 : total - 2) - 73);
    }

    private List<String> textDraftLines() {
        List<String> lines = new ArrayList<>();
        // The limit of -1 keeps trailing empty pieces, so a draft ending in a line break keeps its
        // blank last line.
        for (String source : textDraft.split("\\n", -1)) {
            String remaining = source;
            if (remaining.isEmpty()) {
                lines.add("");
                continue;
            }
            while (!remaining.isEmpty()) {
                if (remaining.length() <= 15) {
                    lines.add(remaining);
                    break;
                }
                // Wraps at 15 characters, breaking at the last space at or before index 15. For
                // "hello there friend" that space is at 11, giving "hello there" and then
                // "friend".
                int split = remaining.lastIndexOf(' ', 15);
                // With no usable space (none, or only at index 0), the line is cut hard at 15.
                if (split <= 0) {
                    split = 15;
                }
                lines.add(remaining.substring(0, split));
                // A space at the break is dropped so the next line doesn't start with it.
                remaining = remaining.substring(Math.min(remaining.length(), split + (remaining.charAt(split) == ' ' ? 1 : 0)));
            }
        }
        return lines.isEmpty() ? List.of("") : lines;
    }

    private static String withCaret(String value, boolean focused, int max) {
        // The caret is added only when focused, in the visible blink phase, and while the value is
        // shorter than max.
        return focused && caretVisible() && value.length() < max ? value + "|" : value;
    }

    private static boolean caretVisible() {
        // Blinks in 500 ms phases, on for one and off for the next.
        return (Util.getMillis() / 500L) % 2L == 0L;
    }

    private static String formatPhoneNumber(String digits) {
        // Puts a hyphen after the third digit, so "12345" becomes "123-45". Three or fewer digits
        // stay as they are.
        return digits.length() <= 3 ? digits : digits.substring(0, 3) + "-" + digits.substring(3);
    }

    private void sendText(PhoneScreen host) {
        // Sends only with a recipient and either non-blank text or a pending attachment.
        if ((textDraft.isBlank() && selectedAttachmentPhotoId.isEmpty() && selectedAttachmentNoteId.isEmpty()) || textRecipientId.isEmpty()) {
            return;
        }
        // Recipients that resolve to a group use "send_group", and all others use "send".
        host.sendTextAction(host.groupFor(textRecipientId) == null ? "send" : "send_group", textRecipientId, textDraft, selectedAttachmentPhotoId, selectedAttachmentNoteId);
        // Clearing after the send resets the draft, both attachments and the scroll, so the newest
        // message shows.
        textDraft = "";
        selectedAttachmentPhotoId = "";
        selectedAttachmentNoteId = "";
        textScrollOffset = 0;
    }

    /**
     * Stores the picked note on the registered instance and returns to the editor. It returns
     * false when the editor location is not this class.
     */
    public static boolean receivePickedNote(PhoneScreen screen, String noteId) {
        IPhoneAppPage page = PhoneAppPages.get(editorLocation());
        if (page instanceof TextsAppPage textsAppPage) {
            textsAppPage.selectedAttachmentNoteId = noteId;
            screen.navigateTo(editorLocation());
            return true;
        }
        return false;
    }

    /** The photo picked as the attachment of the text being written, or "". */
    public static String pickedPhotoId() {
        return PhoneAppPages.get(editorLocation()) instanceof TextsAppPage page ? page.selectedAttachmentPhotoId : "";
    }

    /**
     * Like receivePickedNote, but for a picked photo.
     */
    public static boolean receivePickedPhotoAttachment(PhoneScreen screen, String photoId) {
        IPhoneAppPage page = PhoneAppPages.get(editorLocation());
        if (page instanceof TextsAppPage textsAppPage) {
            textsAppPage.selectedAttachmentPhotoId = photoId;
            screen.navigateTo(editorLocation());
            return true;
        }
        return false;
    }

    /**
     * Sends the screen back to the list after group management, if the main location belongs to
     * this class.
     */
    public static boolean returnFromLegacyGroupManage(PhoneScreen screen) {
        IPhoneAppPage page = PhoneAppPages.get(mainLocation());
        if (page instanceof TextsAppPage) {
            screen.navigateTo(mainLocation());
            return true;
        }
        return false;
    }

    /**
     * All four locations are built in the "voxelphone" namespace from the path constants above.
     */
    public static ResourceLocation mainLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", MAIN_PATH);
    }

    public static ResourceLocation editorLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", EDITOR_PATH);
    }

    public static ResourceLocation numberLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", NUMBER_PATH);
    }

    public static ResourceLocation attachmentLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", ATTACHMENT_PATH);
    }

    /**
     * A clickable rectangle in logical phone coordinates, tied to the id of the message it opens.
     */
    private record Hit(String messageId, int x, int y, int width, int height) {
    }

    /**
     * One transcript entry with its wrapped lines and height worked out once per frame. outgoing
     * means this phone sent it.
     */
    private record Bubble(PhoneMessage message, boolean outgoing, List<String> lines, int height) {
    }
}
