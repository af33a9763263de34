/*
 * Drives the server's phone action handlers with the same payloads a client sends, then reads
 * dev's held phone back to see which requests took effect. Each test first sends a batch of
 * invalid requests and checks that the state is unchanged, so a single request that slipped
 * through fails the test. It then sends valid ones and checks their result. The BeforeEach hook
 * gives each test a fresh phone. Alice's phone, found once at startup, stands in as a phone dev
 * does not hold and as a known second number.
 */
package com.dalrovio.voxelphone.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.GameTest;
import com.dalrovio.voxelphone.phone.PhoneContact;
import com.dalrovio.voxelphone.phone.PhoneNote;
import com.dalrovio.voxelphone.phone.PhonePhoto;
import com.dalrovio.voxelphone.phone.PhoneRecord;

/** The server's checks behind the home screen, notes and contacts, sent as the client sends them. */
class PhoneActionRulesTest extends GameTest {
    /**
     * Alice's first-join phone, looked up once after her login and shared by every test: a number
     * to add as a contact, an owner for a photo, and a phone id that dev does not hold.
     */
    private static PhoneRecord alicePhone;
    private String phoneId;

    @BeforeAll
    static void startGame() {
        start(dir -> { });
        // iterator().next() throws if alice has no phone, so a missing first-join phone stops the
        // whole class at startup.
        alicePhone = phones().phonesOwnedBy(login("alice").getUUID()).iterator().next();
    }

    /** A fresh phone in dev's main hand for each test. */
    @BeforeEach
    void freshPhone() {
        // Kept as text because every payload carries the phone id as a string.
        phoneId = holdNewPhone().id().toString();
    }

    @Test
    void aLayoutMustBeTheInstalledAppsRearranged() {
        List<String> installed = held(dev()).installedApps();
        List<String> duplicate = new ArrayList<>(installed);
        duplicate.set(0, "gallery");
        List<String> notInstalled = new ArrayList<>(installed);
        notInstalled.add("voxelphone_demo");
        // Three invalid orders: one with the first entry replaced by gallery, one missing the
        // first installed app, and one with an extra app that is not installed; each is expected
        // to be refused.
        for (List<String> order : List.of(duplicate, installed.subList(1, installed.size()), notInstalled)) {
            send(new UpdatePhoneLayoutPayload(phoneId, order), 250);
        }
        // A valid reversal, but sent for alice's phone while dev holds another one, so dev's order
        // must still equal the installed list after all four sends.
        send(new UpdatePhoneLayoutPayload(alicePhone.id().toString(), installed.reversed()), 250);
        assertEquals(installed, held(dev()).appOrder());

        List<String> withGaps = new ArrayList<>(installed.reversed());
        // Inserting an empty string at index 2 adds a gap, so the stored order can be one entry
        // longer than the installed list and still be accepted.
        withGaps.add(2, "");
        send(new UpdatePhoneLayoutPayload(phoneId, withGaps), 250);
        assertEquals(withGaps, held(dev()).appOrder());
    }

    @Test
    void notesRefuseControlCharactersMultiLineTitlesAndStrayLines() {
        // Only the third create is accepted: a tab in the text and a newline in the title are
        // refused, while a newline in a note's text is allowed.
        note("create", "", "Tabs", "a\tb", false, -1);
        note("create", "", "Two\nlines", "text", false, -1);
        note("create", "", "Plain", "one\ntwo", false, -1);
        PhoneNote plain = held(dev()).notes().get(0);
        assertEquals(List.of("Plain"), titles());
        // A plain note has no lines to tick, and an update needs a note that exists.
        note("toggle_line", plain.id().toString(), "", "", false, 0);
        note("update", UUID.randomUUID().toString(), "Lost", "text", false, -1);
        // A text of only spaces counts as empty, so this update is refused and the record stays
        // equal to the one read before.
        note("update", plain.id().toString(), "Plain", "   ", false, -1);
        assertEquals(List.of(plain), held(dev()).notes());

        // After this update the text is one, blank, two, and only the two non-blank lines get
        // check entries, at indexes 0 and 1. Toggling index 2 is out of range and does nothing,
        // and toggling index 1 ticks two, which gives false, true.
        note("update", plain.id().toString(), "List", "one\n\ntwo", true, -1);
        note("toggle_line", plain.id().toString(), "", "", false, 2);
        note("toggle_line", plain.id().toString(), "", "", false, 1);
        assertEquals(List.of(false, true), held(dev()).notes().get(0).checkedLines());
    }

    @Test
    void aPhoneHoldsAtMost128Notes() {
        List<PhoneNote> notes = new ArrayList<>();
        for (int i = 0; i < 128; i++) {
            notes.add(new PhoneNote(UUID.randomUUID(), "n" + i, "text", false, List.of()));
        }
        // Puts the 128 notes straight into storage, skipping the create action, so that the single
        // create that follows meets the limit.
        phones().put(held(dev()).withNotes(notes));
        note("create", "", "One more", "text", false, -1);
        assertEquals(128, held(dev()).notes().size());
    }

    @Test
    void contactsNeedAKnownOtherNumberANameAndTheirOwnPhoto() {
        UUID alicesPhoto = UUID.randomUUID();
        phones().addPhoto(new PhonePhoto(alicesPhoto, alicePhone.id(), "a.png", 1L, alicePhone.ownerId(), "minecraft:overworld", 0, 64, 0));
        // For a number such as 111-222, substring(0, 6) gives 111-22, which has five digits and
        // matches no phone.
        contact("add", alicePhone.number().substring(0, 6), "Five digits", "");
        contact("add", held(dev()).number(), "Me", "");
        contact("add", alicePhone.number(), "   ", "");
        // The photo belongs to alice's phone, so dev cannot use it as a contact photo, and the
        // whole add is refused.
        contact("add", alicePhone.number(), "Ally", alicesPhoto.toString());
        assertEquals(List.of(), held(dev()).contacts());

        // The name is trimmed and stored as Ally, which the final check expects.
        contact("add", alicePhone.number(), " Ally ", "");
        // A second add for a number that is already a contact is refused, so the list keeps one
        // entry.
        contact("add", alicePhone.number(), "Ally again", "");
        // An update finds the contact by the other phone's id. A photo id that is not a UUID makes
        // the update fail, so the name does not become Alice.
        contact("update", alicePhone.id().toString(), "Alice", "not-a-photo");
        contact("update", alicePhone.id().toString(), "", "");
        contact("remove", UUID.randomUUID().toString(), "", "");
        assertEquals(List.of("Ally"), held(dev()).contacts().stream().map(PhoneContact::displayName).toList());
    }

    @Test
    void contactActionsNeedTheContactsApp() {
        send(new PhoneAppActionPayload(phoneId, "remove", "contacts"), 250);
        assertFalse(held(dev()).installedApps().contains("contacts"));
        contact("add", alicePhone.number(), "Ally", "");
        // A block takes the other player's UUID rather than a phone id. Like the add above it, it
        // is refused once the contacts app is removed.
        contact("block", alicePhone.ownerId().toString(), "", "");
        assertEquals(List.of(), held(dev()).contacts());
        assertEquals(List.of(), held(dev()).blockedPlayers());
    }

    private List<String> titles() {
        return held(dev()).notes().stream().map(PhoneNote::title).toList();
    }

    private void note(String action, String noteId, String title, String text, boolean todo, int line) {
        // line is the index of the note line to toggle; the other actions pass -1.
        send(new PhoneNoteActionPayload(phoneId, action, noteId, title, text, todo, line), 250);
    }

    private void contact(String action, String target, String name, String photoId) {
        send(new PhoneContactActionPayload(phoneId, action, target, name, photoId), 250);
    }
}
