/*
 * Tests the texts app between two phones of dev. Each test issues a receiving phone and then a
 * sending phone to chosen hotbar slots, and it composes on the sender through the UI. It then
 * reads the server's message store, the push queue or the receiver's screen after switching slots.
 * Photos and notes are prepared on the sender through PhoneService before the app opens, so the
 * pickers list them. The last test sends raw payloads to check that the server sends nothing for
 * blank, self-addressed or unowned-photo texts.
 */
package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.network.PhoneTextActionPayload;
import com.dalrovio.voxelphone.phone.PhoneMessage;
import com.dalrovio.voxelphone.phone.PhoneNote;
import com.dalrovio.voxelphone.phone.PhonePhoto;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.phone.PushNotificationSavedData;

class TextsAppTest extends PhoneAppTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    @Test
    void aTextToANumberShowsInTheThreadAndReachesTheOtherPhone() {
        PhoneRecord other = newPhone(1);
        PhoneRecord sender = newPhone(0);
        openApp("app_text.png");
        click("+ TEXT NUMBER");
        // Dashes are removed from the number before it is typed; the number is confirmed, then the
        // text is typed and sent.
        input("type " + other.number().replace("-", ""), "key 257", "type hello there", "key 257");
        assertTrue(screenText().contains("text \"hello there\""), screenText());
        // Sending plays a banjo note on the sender's client.
        assertEquals("minecraft:block.note_block.banjo", game.minecraft.getSoundManager().played.getLast());

        // Hotbar slot 1 holds the receiving phone, so opening it there shows the receiver's side.
        input("slot 1");
        openPhone();
        // The receiver gets a notification line naming the sending player and the text.
        assertTrue(screenText().contains("dev: hello there"), screenText());
        tap("app_text.png");
        // An unread thread is marked NEW in the list; once it has been opened and left, the mark
        // reads OPEN.
        assertEquals("NEW", rowAction(sender.number()));
        click(sender.number());
        assertTrue(screenText().contains("text \"hello there\""), screenText());
        click("< TEXTS");
        assertEquals("OPEN", rowAction(sender.number()));
    }

    @Test
    void aPhotoAttachedForAContactCanBeSavedToTheGallery() {
        PhoneRecord other = newPhone(3);
        PhoneRecord phone = newPhone(2);
        PhonePhoto photo = photo(dev());
        // Stores the other phone as contact Bee on the sender, so the thread is opened by that
        // name.
        PhoneService.applyContactAction(dev(), phone.id().toString(), "add", other.number(), "Bee", "");
        openApp("app_text.png");
        click("Bee");
        click("symb_photo.png");
        // Waits until the photo's dynamic texture is drawn before clicking it.
        waitFor("dynamic/photo/" + photo.id());
        click("dynamic/photo/" + photo.id());
        input("key 257");
        // The sent message gets its own id, and its attachment is drawn under that id rather than
        // the original photo's.
        PhoneMessage sent = phones().messagesFor(phone.id()).stream().findFirst().orElseThrow();
        waitFor("dynamic/photo/" + sent.id());
        click("dynamic/photo/" + sent.id());
        click("SAVE");
        // The sender's gallery then has two photos: the one made by photo(dev()) and the saved
        // attachment.
        assertEquals(2, phones().photosFor(phone.id()).size());
        // The receiver also has a queued push whose text is the sender's name and Photo.
        assertEquals("dev: Photo", PushNotificationSavedData.get(game.server.overworld()).pending(other.id()).getLast().text());
    }

    @Test
    void aNoteSentWithATextCanBeSavedLinkedOrCopied() {
        PhoneRecord other = newPhone(5);
        PhoneRecord phone = newPhone(4);
        // Creates the note on the sender through the service, so the note picker in the app lists
        // it.
        PhoneService.applyNoteAction(dev(), phone.id().toString(), "create", "", "Shopping", "milk", false, 0);
        UUID noteId = held(dev()).notes().getLast().id();
        openApp("app_text.png");
        click("+ TEXT NUMBER");
        input("type " + other.number().replace("-", ""), "key 257");
        click("symb_note.png");
        click("Shopping");
        input("type see list", "key 257");
        // The sent message shows as a card titled with the note.
        assertTrue(screenText().contains("NOTE: Shopping"), screenText());

        // Slot 5 holds the receiving phone.
        input("slot 5");
        openApp("app_text.png");
        click(phone.number());
        cooldown(250);
        click("NOTE: Shopping");
        // SAVE LINKED stores a note that keeps the original note's id, and SAVE NOTE then adds a
        // copy with a new id, so the receiver ends with two notes titled Shopping.
        click("SAVE LINKED");
        assertTrue(screenText().contains("LINKED (SAVED)"), screenText());
        cooldown(250);
        click("SAVE NOTE");
        List<PhoneNote> notes = held(dev()).notes();
        assertEquals(List.of("Shopping", "Shopping"), notes.stream().map(PhoneNote::title).toList());
        assertEquals(noteId, notes.get(0).id());
        assertNotEquals(noteId, notes.get(1).id());
    }

    @Test
    void blankOrUnroutableTextsSendNothing() {
        PhoneRecord other = newPhone(7);
        PhoneRecord phone = newPhone(6);
        openApp("app_text.png");
        click("+ TEXT NUMBER");
        input("type " + other.number().replace("-", ""), "key 257", "type    ", "key 257");
        // A draft of spaces only is not sent and stays in the input box.
        assertTrue(screenText().contains("text \"   "), "the blank draft stays in the box\n" + screenText());

        String id = phone.id().toString();
        // The three payloads send a blank text, a text to the sending phone's own number, and a
        // text with a random photo id this phone does not own; none of them leaves a message.
        send(new PhoneTextActionPayload(id, "send", other.number(), "  ", "", ""), 500);
        send(new PhoneTextActionPayload(id, "send", phone.number(), "to myself", "", ""), 500);
        send(new PhoneTextActionPayload(id, "send", other.number(), "a photo not on this phone", UUID.randomUUID().toString(), ""), 500);
        assertEquals(List.of(), List.copyOf(phones().messagesFor(phone.id())));
    }
}
