/*
 * Drives the Notes and Contacts apps by tapping phone-screen coordinates and typing, then checks
 * the held phone's stored notes, contacts and blocked list. Each test begins with openNewPhone,
 * and the tests that read notes().get(0) or contacts().get(0) rely on those lists starting empty.
 * Alice is logged in once before all tests, and her first phone serves both as the number to add
 * and as the owner to block. cooldown(500) separates successive actions on the same phone.
 */
package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_C;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_TAB;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_V;
import static org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.network.PhoneContactActionPayload;
import com.dalrovio.voxelphone.phone.PhoneContact;
import com.dalrovio.voxelphone.phone.PhoneNote;
import com.dalrovio.voxelphone.phone.PhonePhoto;
import com.dalrovio.voxelphone.phone.PhoneRecord;

import net.neoforged.neoforge.network.PacketDistributor;

/** The Notes and Contacts apps, typed and tapped on the phone. */
class NotesAndContactsTest extends PhoneUiTest {
    private static PhoneRecord alicePhone;

    @BeforeAll
    static void startGame() {
        start(dir -> { });
        // Her number is used to add her as a contact, and her owner id to block her.
        alicePhone = phones().phonesOwnedBy(login("alice").getUUID()).iterator().next();
    }

    @Test
    void notesAreCreatedTickedEditedAndDeleted() {
        openNewPhone();
        // 45,30 opens Notes from the home screen, and 40,31 starts a new note.
        tap(45, 30);
        tap(40, 31);
        // Enter after the title moves to the body, and Enter inside the body adds a line break,
        // giving "eggs\nmilk".
        input("type Shopping", "key " + GLFW_KEY_ENTER, "type eggs", "key " + GLFW_KEY_ENTER, "type milk");
        tap(40, 93);
        tap(40, 104);
        assertTrue(shows("Shopping"), screenText());
        PhoneNote note = held(dev()).notes().get(0);
        assertEquals(List.of("Shopping", "eggs\nmilk", true), List.of(note.title(), note.text(), note.todo()));

        cooldown(500);
        tap(40, 44);
        // A press near the left edge of the first body line ticks its box, making checkedLines
        // [true, false] for eggs and milk.
        press(10, 44);
        assertTrue(shows("[x] eggs") && shows("[ ] milk"), screenText());
        assertEquals(List.of(true, false), held(dev()).notes().get(0).checkedLines());

        cooldown(500);
        tap(40, 60);
        // The typed text starts with a space and is appended at the end of the body, giving "milk
        // and bread".
        input("type  and bread");
        tap(40, 104);
        assertEquals("eggs\nmilk and bread", held(dev()).notes().get(0).text());

        cooldown(500);
        tap(40, 44);
        // 40,115 deletes the opened note, leaving the list empty with its placeholder text.
        tap(40, 115);
        assertEquals(List.of(), held(dev()).notes());
        assertTrue(shows("No notes yet."), screenText());
    }

    @Test
    void aNoteIsCopiedAndPastedThroughTheClipboard() {
        openNewPhone();
        tap(45, 30);
        tap(40, 31);
        // Ctrl+C in the body copies the body text, "flour and sugar", to the clipboard.
        input("type Recipe", "key " + GLFW_KEY_ENTER, "type flour and sugar", "key " + GLFW_KEY_C + " " + GLFW_MOD_CONTROL);
        assertEquals("flour and sugar", game.minecraft.keyboardHandler.getClipboard());
        // The clipboard holds a CR LF break and a trailing tab. Pasted into the body, the break
        // becomes one newline and the tab is dropped. Pasted into the title, the break is removed,
        // giving "RecipeCakebake it".
        game.minecraft.keyboardHandler.setClipboard("Cake\r\nbake it\t");
        input("key " + GLFW_KEY_ENTER, "key " + GLFW_KEY_V + " " + GLFW_MOD_CONTROL);
        tap(40, 31);
        input("key " + GLFW_KEY_V + " " + GLFW_MOD_CONTROL);
        tap(40, 104);
        PhoneNote note = held(dev()).notes().get(0);
        assertEquals("RecipeCakebake it", note.title());
        assertEquals("flour and sugar\nCake\nbake it", note.text());
    }

    @Test
    void aBlankTitleOrBodySendsNothing() {
        openNewPhone();
        tap(45, 30);
        tap(40, 31);
        input("type Only a title");
        // A title with no body is refused, and so is a body under a title of spaces only; neither
        // save stores a note.
        tap(40, 104);
        tap(40, 31);
        input("type    ", "key " + GLFW_KEY_ENTER, "type only a body");
        tap(40, 104);
        assertEquals(List.of(), held(dev()).notes());
        assertTrue(shows("No notes yet."), screenText());
    }

    @Test
    void contactsAreAddedByNumberEditedGivenAPhotoAndRemoved() {
        openNewPhone();
        UUID photo = UUID.randomUUID();
        // Registered directly in storage as a photo of the held phone, so the contact editor has a
        // photo to offer.
        phones().addPhoto(new PhonePhoto(photo, held(dev()).id(), photo + ".png", 1L, dev().getUUID(), "minecraft:overworld", 0, 64, 0));
        tap(63, 30);
        tap(40, 31);
        // The number is typed without its dash and shown with it, so the field adds the dash
        // itself.
        input("type Ally", "key " + GLFW_KEY_TAB, "type " + alicePhone.number().replace("-", ""), "key " + GLFW_KEY_ENTER);
        assertTrue(shows("Ally") && shows(alicePhone.number()), screenText());
        assertEquals(List.of("Ally"), names());

        cooldown(500);
        tap(40, 45);
        assertTrue(shows("EDIT CONTACT"), screenText());
        // Two backspaces remove "ly" and "ice" is typed, giving "Alice"; 40,60 and 17,39 pick the
        // photo, and 40,86 saves.
        input("key " + GLFW_KEY_BACKSPACE, "key " + GLFW_KEY_BACKSPACE, "type ice");
        tap(40, 60);
        tap(17, 39);
        assertTrue(shows("SET"), screenText());
        tap(40, 86);
        PhoneContact contact = held(dev()).contacts().get(0);
        assertEquals(List.of("Alice", alicePhone.id(), photo), List.of(contact.displayName(), contact.phoneId(), contact.photoId()));
        phones().removePhoto(photo); // deleted from the gallery: the contact can still be renamed
        cooldown(500);
        tap(40, 45);
        // The typed "s" goes after the existing name, giving "Alices".
        input("type s");
        tap(40, 86);
        assertEquals("Alices", held(dev()).contacts().get(0).displayName());

        cooldown(500);
        tap(40, 45);
        // 40,97 removes the opened contact.
        tap(40, 97);
        assertEquals(List.of(), names());
        assertTrue(shows("No contacts yet."), screenText());
    }

    @Test
    void aBlockedPlayerIsUnblockedFromTheList() {
        openNewPhone();
        // The block is sent as a payload naming alice's owner id; the tick lets the server handle
        // it.
        PacketDistributor.sendToServer(new PhoneContactActionPayload(held(dev()).id().toString(), "block", alicePhone.ownerId().toString(), "", ""));
        input("tick");
        tap(63, 30);
        // 40,102 opens the blocked list, where the entry shows the first 8 characters of the
        // blocked UUID beside UNBLOCK.
        tap(40, 102);
        assertTrue(shows(alicePhone.ownerId().toString().substring(0, 8)) && shows("UNBLOCK"), screenText());
        cooldown(500);
        tap(40, 31);
        assertEquals(List.of(), held(dev()).blockedPlayers());
        assertTrue(shows("No blocked players."), screenText());
    }

    @Test
    void aShortNumberOrAnEmptyNameCannotBeAdded() {
        openNewPhone();
        tap(63, 30);
        tap(40, 31);
        // With five digits, neither the save tap nor Enter leaves the editor, and the number reads
        // "123-45".
        input("type Ally", "key " + GLFW_KEY_TAB, "type 12345");
        tap(40, 86);
        input("key " + GLFW_KEY_ENTER);
        assertTrue(shows("NEW CONTACT") && shows("123-45"), screenText());
        // Of the four typed digits only one is kept, giving "123-456", so the field holds six
        // digits.
        input("type 6789");
        assertTrue(shows("123-456"), screenText());
        // Tab moves to the name, four backspaces delete "Ally", and a lone space leaves the name
        // blank; saving is refused again.
        input("key " + GLFW_KEY_TAB);
        for (int i = 0; i < 4; i++) {
            input("key " + GLFW_KEY_BACKSPACE);
        }
        input("type  ");
        tap(40, 86);
        assertTrue(shows("NEW CONTACT"), screenText());
        assertEquals(List.of(), names());
    }

    private static List<String> names() {
        // Display names of the held phone's contacts, in stored order.
        return held(dev()).contacts().stream().map(PhoneContact::displayName).toList();
    }
}
