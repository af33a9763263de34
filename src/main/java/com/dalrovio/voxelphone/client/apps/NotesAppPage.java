/*
 * Drives the phone's notepad app, drawing and handling input for both a note list page and a
 * single-note editor page, chosen by whether the page path ends in "editor". One instance keeps
 * the editor drafts, focus flag and scroll state across both pages, so a click on the list must
 * fill or clear those fields before navigating to the editor. Typed, pasted and deleted text only
 * changes the in-memory drafts; nothing reaches the screen's note actions until SAVE, DELETE or a
 * checkbox toggle sends "create", "update", "delete" or "toggle_line". Body text is wrapped into
 * 7-pixel lines by noteLines, which also drives scrolling and checkbox hit-testing.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.phone.PhoneNote;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

public final class NotesAppPage implements IPhoneAppPage {
    public static final String LIST_PAGE_PATH = "notes/list";
    public static final String EDITOR_PAGE_PATH = "notes/editor";
    /**
     * An empty id marks a new note, which picks "create" over "update", shows BACK instead of
     * DELETE and blocks checkbox toggles.
     */
    private String editingNoteId = "";
    private String noteTitleDraft = "";
    private String noteDraft = "";
    private boolean noteTodo;
    /**
     * True while typing goes to the title; false sends it to the body.
     */
    private boolean editingNoteTitle = true;
    /**
     * Offset is the drawn pixel scroll, eased toward target each frame so scrolling animates.
     */
    private float noteScrollOffset;
    private float noteScrollTarget;

    @Override
    public void renderAppPage(final PhoneScreen screen, final GuiGraphics graphics, final ResourceLocation pageLocation) {
        if (pageLocation.getPath().endsWith("editor")) {
            this.renderEditor(screen, graphics);
        } else {
            this.renderList(screen, graphics);
        }
    }

    private void renderList(final PhoneScreen screen, final GuiGraphics graphics) {
        screen.drawTitle(graphics, "NOTEPAD");
        screen.drawRow(graphics, 27, "+ NEW NOTE", "", 0xFF6A9C76);
        final List<PhoneNote> notes = screen.appNotes();
        if (notes.isEmpty()) {
            screen.drawSmallCentered(graphics, "No notes yet.", 41.0F, 48.0F, 0xFFC7D5EE);
        } else {
            // At most six notes fit, in 11-pixel rows starting at y 40; later notes are not drawn
            // or clickable.
            for (int index = 0; index < Math.min(6, notes.size()); index++) {
                final PhoneNote note = notes.get(index);
                final int y = 40 + index * 11;
                graphics.fill(6, y, 76, y + 9, screen.palette().rowArgb());
                final ResourceLocation icon = ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/symbols/" + (note.todo() ? "symb_todo.png" : "symb_text.png"));
                graphics.blit(icon, 8, y + 1, 8, 8, 0.0F, 0.0F, 8, 8, 8, 8);
                screen.drawSmallString(graphics, PhoneScreen.shorten(note.title(), 18), 18.0F, y + 2, 0xFFFFFFFF);
            }
        }
        screen.drawBack(graphics);
    }

    @Override
    public boolean mouseClicked(final PhoneScreen screen, final double mouseX, final double mouseY, final int button, final ResourceLocation pageLocation) {
        if (button != 0) {
            return false;
        }
        if (pageLocation.getPath().endsWith("editor")) {
            return this.editorClick(screen, mouseX, mouseY);
        }
        // The list hit zones match the renderList layout: back strip at 114–123, "+ NEW NOTE" row
        // at 27–35 and note rows from 40.
        final int y = screen.logicalY(mouseY);
        if (y >= 114 && y <= 123) {
            screen.navigateHome();
            return true;
        }
        // A new note starts from cleared drafts with title focus, so text left from an earlier
        // edit does not carry over.
        if (y >= 27 && y < 36) {
            this.clearEditorDrafts();
            this.editingNoteTitle = true;
            screen.navigateTo(editorLocation());
            return true;
        }
        // Integer division maps the 2-pixel gap under a row to that row, e.g. y 50 gives
        // (50-40)/11 = 0; the y >= 40 check stops y 30–39 rounding toward zero into row 0.
        final int row = (y - 40) / 11;
        final List<PhoneNote> notes = screen.appNotes();
        if (y >= 40 && row >= 0 && row < Math.min(6, notes.size())) {
            final PhoneNote note = notes.get(row);
            this.editingNoteId = note.id().toString();
            this.noteTitleDraft = note.title();
            this.noteDraft = note.text();
            this.noteTodo = note.todo();
            // An existing note opens with body focus and scrolled to the top.
            this.editingNoteTitle = false;
            this.noteScrollOffset = 0.0F;
            this.noteScrollTarget = 0.0F;
            screen.navigateTo(editorLocation());
            return true;
        }
        return false;
    }

    private void renderEditor(final PhoneScreen screen, final GuiGraphics graphics) {
        screen.drawTitle(graphics, "NOTEPAD");
        graphics.fill(6, 27, 76, 36, screen.palette().rowArgb());
        graphics.fill(7, 28, 75, 35, this.editingNoteTitle ? 0xFF5B8FA6 : 0xFF6A9C76);
        // The placeholder shows while the title is empty; otherwise a blinking caret is added
        // while the title has focus and holds under 32 characters.
        final String noteTitleDisplay = this.noteTitleDraft.isEmpty() ? "Note Name" : withCaret(this.noteTitleDraft, this.editingNoteTitle, 32);
        screen.drawSmallString(graphics, PhoneScreen.shorten(noteTitleDisplay, 22), 9.0F, 29.5F, this.noteTitleDraft.isEmpty() ? 0xFF8D9AB0 : 0xFFFFFFFF);
        graphics.fill(6, 40, 76, 86, screen.palette().rowArgb());
        final List<String> lines = this.noteLines();
        // Only the upper bound is pulled in here, so deleting text that shortens the note also
        // shrinks the scroll.
        this.noteScrollTarget = Math.min(this.noteScrollTarget, this.maxNoteScrollOffset());
        // Each frame closes 35% of the remaining gap, then snaps once under 0.1 pixel: going from
        // 0 toward 28 draws 9.8, then about 15.6, and so on.
        this.noteScrollOffset += (this.noteScrollTarget - this.noteScrollOffset) * 0.35F;
        if (Math.abs(this.noteScrollTarget - this.noteScrollOffset) < 0.1F) {
            this.noteScrollOffset = this.noteScrollTarget;
        }
        final int firstLine = Math.max(0, (int) Math.floor(this.noteScrollOffset / 7.0F));
        final boolean bodyFocused = !this.editingNoteTitle;
        // Lines start at y 42 and are 7 pixels apart; drawing stops at y 86, the bottom of the
        // body box.
        for (int index = firstLine; index < lines.size(); index++) {
            final int y = 42 + index * 7 - Math.round(this.noteScrollOffset);
            if (y >= 86) {
                break;
            }
            // In to-do mode each non-empty line gets a checkbox whose state comes from the saved
            // note.
            final boolean task = this.noteTodo && !lines.get(index).isEmpty();
            final String prefix = task ? (this.noteLineChecked(screen, index) ? "[x] " : "[ ] ") : "";
            final boolean lastLine = index == lines.size() - 1;
            String lineText = prefix + lines.get(index);
            // The caret always sits on the last line, as typing only appends; checkbox lines get
            // no caret.
            if (bodyFocused && lastLine && !task) {
                lineText = withCaret(lineText, true, 26);
            }
            // Task lines are cut to 20 characters instead of 26 to leave room for the
            // four-character prefix.
            screen.drawSmallString(graphics, PhoneScreen.shorten(lineText, task ? 20 : 26), 9.0F, y, 0xFFFFFFFF);
        }
        screen.drawRow(graphics, 89, "TYPE", this.noteTodo ? "TO-DO" : "NOTE", 0xFF6A9C76);
        screen.drawRow(graphics, 100, "SAVE", "", 0xFF5B8FA6);
        if (!this.editingNoteId.isEmpty()) {
            screen.drawRow(graphics, 111, "DELETE", "", 0xFFB75A52);
        } else {
            screen.drawBack(graphics);
        }
    }

    @Override
    public boolean keyPressed(final PhoneScreen screen, final int keyCode, final int scanCode, final int modifiers, final ResourceLocation pageLocation) {
        if (!pageLocation.getPath().endsWith("editor")) {
            return false;
        }
        // Ctrl+C copies the focused field
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_C) {
            Minecraft.getInstance().keyboardHandler.setClipboard(this.editingNoteTitle ? this.noteTitleDraft : this.noteDraft);
            return true;
        }
        // Ctrl+V appends the clipboard, clipped to the field's length limit
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_V) {
            // Carriage returns and other control characters are removed, and newlines are then
            // dropped for the title; the free room (32 for title, 512 for body minus current
            // length) is never negative, as every edit path keeps drafts within those caps.
            String pasted = sanitizeNoteText(Minecraft.getInstance().keyboardHandler.getClipboard());
            if (this.editingNoteTitle) {
                pasted = pasted.replace("\n", "");
                this.noteTitleDraft += pasted.substring(0, Math.min(pasted.length(), 32 - this.noteTitleDraft.length()));
            } else {
                this.noteDraft += pasted.substring(0, Math.min(pasted.length(), 512 - this.noteDraft.length()));
            }
            this.scrollNoteToCaret();
            return true;
        }
        // Backspace removes only the last character, matching the end-only caret.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !(this.editingNoteTitle ? this.noteTitleDraft : this.noteDraft).isEmpty()) {
            if (this.editingNoteTitle) {
                this.noteTitleDraft = this.noteTitleDraft.substring(0, this.noteTitleDraft.length() - 1);
            } else {
                this.noteDraft = this.noteDraft.substring(0, this.noteDraft.length() - 1);
                this.scrollNoteToCaret();
            }
            return true;
        }
        // In the title, Enter moves focus to the body. In the body, it adds a line break if under
        // 512 characters.
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
            return false;
        }
        if (this.editingNoteTitle) {
            this.editingNoteTitle = false;
        } else if (this.noteDraft.length() < 512) {
            this.noteDraft += "\n";
            this.scrollNoteToCaret();
        }
        return true;
    }

    @Override
    public boolean charTyped(final PhoneScreen screen, final char codePoint, final int modifiers, final ResourceLocation pageLocation) {
        if (!pageLocation.getPath().endsWith("editor") || codePoint < 32 || codePoint == 127) {
            return false;
        }
        // Typing past the cap returns false so the key is reported as not handled.
        if (this.editingNoteTitle ? this.noteTitleDraft.length() >= 32 : this.noteDraft.length() >= 512) {
            return false;
        }
        if (this.editingNoteTitle) {
            this.noteTitleDraft += codePoint;
        } else {
            this.noteDraft += codePoint;
        }
        this.scrollNoteToCaret();
        return true;
    }

    @Override
    public boolean mouseScrolled(final PhoneScreen screen, final double mouseX, final double mouseY, final double scrollAmount, final ResourceLocation pageLocation) {
        if (!pageLocation.getPath().endsWith("editor")) {
            return false;
        }
        // A positive wheel amount (scrolling up) lowers the target by 8 pixels per notch, kept
        // within 0 and the maximum offset.
        this.noteScrollTarget = Math.max(0.0F, Math.min(this.maxNoteScrollOffset(), this.noteScrollTarget - (float) scrollAmount * 8.0F));
        return true;
    }

    @Override
    public boolean mouseReleased(final PhoneScreen screen, final double mouseX, final double mouseY, final int button, final ResourceLocation pageLocation) {
        return false;
    }

    private boolean editorClick(final PhoneScreen screen, final double mouseX, final double mouseY) {
        final int x = screen.logicalX(mouseX);
        final int y = screen.logicalY(mouseY);
        // The title box takes focus on click; the body box below does the same for the body.
        if (y >= 27 && y < 36) {
            this.editingNoteTitle = true;
            return true;
        }
        // The checkbox column (x 7–19) is tested before the general body area, so a click there in
        // to-do mode toggles instead of focusing.
        if (this.noteTodo && x >= 7 && x < 20 && y >= 40 && y < 82) {
            // Adds the scroll offset to find the wrapped line under the cursor, e.g. y 56 with
            // offset 7 gives floor((56-42+7)/7) = 3.
            final int rawLine = Math.max(0, (int) Math.floor((y - 42 + this.noteScrollOffset) / 7.0F));
            final int taskLine = this.taskLineIndex(rawLine);
            // Toggles go only to saved notes, by task index, since a new note has no id to update.
            if (!this.editingNoteId.isEmpty() && taskLine >= 0) {
                screen.sendNoteAction("toggle_line", this.editingNoteId, "", "", false, taskLine);
            }
            return true;
        }
        if (y >= 40 && y < 86) {
            this.editingNoteTitle = false;
            return true;
        }
        if (y >= 89 && y < 98) {
            this.noteTodo = !this.noteTodo;
            return true;
        }
        if (y >= 100 && y < 109) {
            this.saveEditedNote(screen);
            return true;
        }
        if (!this.editingNoteId.isEmpty() && y >= 111 && y < 120) {
            screen.sendNoteAction("delete", this.editingNoteId, "", "", false, -1);
            screen.navigateTo(listLocation());
            return true;
        }
        // A new note shows BACK instead of DELETE in this row; a click here still saves the draft
        // and returns to the list.
        if (this.editingNoteId.isEmpty() && y >= 111 && y < 120) {
            this.saveEditedNote(screen);
            return true;
        }
        return false;
    }

    private void saveEditedNote(final PhoneScreen screen) {
        // Nothing is sent when the title or body is blank, but the page still returns to the list,
        // so such a draft is dropped.
        if (!this.noteTitleDraft.isBlank() && !this.noteDraft.isBlank()) {
            screen.sendNoteAction(this.editingNoteId.isEmpty() ? "create" : "update", this.editingNoteId, this.noteTitleDraft, this.noteDraft, this.noteTodo, -1);
        }
        screen.navigateTo(listLocation());
    }

    private void clearEditorDrafts() {
        this.editingNoteId = "";
        this.noteTitleDraft = "";
        this.noteDraft = "";
        this.noteTodo = false;
        this.noteScrollOffset = 0.0F;
        this.noteScrollTarget = 0.0F;
    }

    /**
     * Splitting with limit -1 keeps trailing empty strings, so a body ending in "\n" gets an empty
     * last line where the caret shows.
     */
    private List<String> noteLines() {
        // To-do notes are not wrapped, keeping one drawn line per newline-separated item so task
        // indices line up with the saved checked lines.
        if (this.noteTodo) {
            return List.of(this.noteDraft.split("\\n", -1));
        }
        final List<String> lines = new ArrayList<>();
        for (final String paragraph : this.noteDraft.split("\\n", -1)) {
            String remaining = paragraph;
            while (remaining.length() > 25) {
                // Breaks at the last space at or before index 25 and drops that space; "the quick
                // brown fox jumps over" splits at index 25 into "the quick brown fox jumps" and
                // "over". With no usable space, the cut falls hard at 25 characters.
                int breakAt = remaining.lastIndexOf(' ', 25);
                if (breakAt <= 0) {
                    breakAt = 25;
                }
                lines.add(remaining.substring(0, breakAt));
                remaining = remaining.substring(Math.min(remaining.length(), breakAt + (breakAt < remaining.length() && remaining.charAt(breakAt) == ' ' ? 1 : 0)));
            }
            lines.add(remaining);
        }
        return lines.isEmpty() ? List.of("") : lines;
    }

    private int maxNoteScrollOffset() {
        // Six lines (42 pixels) fit in the body view; 10 lines give a maximum offset of 10*7-42 =
        // 28.
        return Math.max(0, this.noteLines().size() * 7 - 42);
    }

    /**
     * Jumps with no easing to the bottom, where the caret always is after an edit.
     */
    private void scrollNoteToCaret() {
        this.noteScrollOffset = this.maxNoteScrollOffset();
        this.noteScrollTarget = this.noteScrollOffset;
    }

    private int taskLineIndex(final int rawLine) {
        if (rawLine < 0) {
            return -1;
        }
        int taskLine = 0;
        final List<String> lines = this.noteLines();
        for (int index = 0; index < lines.size(); index++) {
            if (!lines.get(index).isEmpty()) {
                if (index == rawLine) {
                    return taskLine;
                }
                taskLine++;
            }
        }
        return -1;
    }

    private boolean noteLineChecked(final PhoneScreen screen, final int rawLine) {
        final int taskLine = this.taskLineIndex(rawLine);
        if (taskLine < 0) {
            return false;
        }
        final String editingId = this.editingNoteId;
        // State is read from the note in the screen's list whose id matches; a missing note or an
        // index past its checked list reads as unchecked.
        return screen.appNotes().stream()
                .filter(note -> note.id().toString().equals(editingId))
                .findFirst()
                .map(note -> taskLine < note.checkedLines().size() && note.checkedLines().get(taskLine))
                .orElse(false);
    }

    private static String withCaret(final String text, final boolean focused, final int cap) {
        return focused && caretVisible() && text.length() < cap ? text + "|" : text;
    }

    private static boolean caretVisible() {
        // Toggles every 500 ms, giving a one-second blink cycle.
        return (Util.getMillis() / 500L) % 2L == 0L;
    }

    private static String sanitizeNoteText(final String text) {
        final StringBuilder sanitized = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            final char character = text.charAt(index);
            if (character == '\r') {
                continue;
            }
            if (character == '\n' || character >= 32 && character != 127) {
                sanitized.append(character);
            }
        }
        return sanitized.toString();
    }

    public static ResourceLocation listLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", LIST_PAGE_PATH);
    }

    public static ResourceLocation editorLocation() {
        return PhoneAppPages.pageLocationId("voxelphone", EDITOR_PAGE_PATH);
    }
}
