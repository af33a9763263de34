/*
 * Exercises group texts on the phone, partly through the Text app's screens and partly by sending
 * PhoneGroupActionPayload packets straight to the server, then checks the stored PhoneGroup. Each
 * test issues fresh phones into hotbar slots with newPhone; the phone issued last is the one left
 * held. cooldown(250) is placed between successive group actions. The final assertions read the
 * server's group storage and pending pushes, not only the screen.
 */
package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.network.PhoneGroupActionPayload;
import com.dalrovio.voxelphone.phone.PhoneGroup;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.phone.PushNotificationSavedData;

class GroupsAppTest extends PhoneAppTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    @Test
    void aGroupIsCreatedGrownTextedHandedOverAndLeft() {
        // Issued in the order 7, 1, 0, so the phone in slot 0 ends up held; only friend is added
        // as a contact.
        PhoneRecord peer = newPhone(7);
        PhoneRecord friend = newPhone(1);
        PhoneRecord phone = newPhone(0);
        PhoneService.applyContactAction(dev(), phone.id().toString(), "add", friend.number(), "Bee", "");
        input("slot 7");
        // Sent from the slot 7 phone, so the held phone gets a thread with this peer; the member
        // picker must still leave it out because it is not a contact.
        PhoneService.sendText(dev(), phone.number(), "hi", "", ""); // a peer, not a contact
        input("slot 0");
        openApp("app_text.png");
        click("+ GROUP");
        input("type Crew", "key 257");
        click("Crew");
        click("Crew"); // the title of a group thread opens its members
        click("+ CONTACT");
        assertFalse(screenText().contains(peer.number()), screenText());
        cooldown(250);
        click("Bee");
        // rowAction reads the text drawn just after the name: REMOVE shows that Bee is now a
        // member whom this phone, as owner, may drop.
        assertEquals("REMOVE", rowAction("Bee"));
        click("< HOME");
        click("Crew");
        input("type hi crew", "key 257");
        assertTrue(screenText().contains("text \"hi crew\""), screenText());
        click("Crew");
        cooldown(250);
        // After MAKE OWNER and a tap on Bee, ownership passes to Bee, so this phone is offered
        // only MEMBER in Bee's row.
        click("MAKE OWNER");
        click("Bee");
        assertEquals("MEMBER", rowAction("Bee"));
        cooldown(250);
        // Leaving as the former owner leaves Bee as the only member and the owner. The earlier
        // message is pending for Bee as a push prefixed with the sender's name.
        click("LEAVE");
        PhoneGroup group = phones().groupsFor(friend.id()).iterator().next();
        assertEquals(List.of(friend.id()), group.memberPhoneIds());
        assertEquals(friend.id(), group.ownerPhoneId());
        assertEquals("dev: hi crew", PushNotificationSavedData.get(game.server.overworld()).pending(friend.id()).getLast().text());
    }

    @Test
    void eachGroupsMemberListStartsOnItsFirstPage() {
        PhoneRecord phone = newPhone(6);
        // The held phone comes first, followed by nine random ids, so "Big" has 10 members and
        // "Seven" gets the first 7.
        List<UUID> members = new ArrayList<>(List.of(phone.id()));
        for (int i = 0; i < 9; i++) {
            members.add(UUID.randomUUID());
        }
        phones().putGroup(new PhoneGroup(UUID.randomUUID(), "Big", phone.id(), members));
        phones().putGroup(new PhoneGroup(UUID.randomUUID(), "Seven", phone.id(), members.subList(0, 7)));
        openApp("app_text.png");
        click("Big");
        click("Big");
        // After scrolling one page in Big, LEAVE is gone from view; Seven, opened next, must show
        // LEAVE, so its list did not keep Big's page.
        input("scroll 420 180 -1");
        assertFalse(screenText().contains("text \"LEAVE\""), screenText()); // the own row is the first, on page 1
        click("< HOME");
        click("Seven");
        click("Seven");
        assertTrue(screenText().contains("text \"LEAVE\""), screenText());
    }

    @Test
    void aTakenNameAndChangesOnlyTheOwnerMayMakeAreRefused() {
        // Issued in the order 4, 3, 2, so the owner's phone is held while the payloads are sent;
        // the stranger is never added as a contact.
        PhoneRecord stranger = newPhone(4);
        PhoneRecord member = newPhone(3);
        PhoneRecord owner = newPhone(2);
        String ownerId = owner.id().toString();
        PhoneService.applyContactAction(dev(), ownerId, "add", member.number(), "Mem", "");
        send(new PhoneGroupActionPayload(ownerId, "create", "", "", "Club"), 250);
        PhoneGroup group = phones().groupsFor(owner.id()).iterator().next();
        String groupId = group.id().toString();
        send(new PhoneGroupActionPayload(ownerId, "add", groupId, member.id().toString(), ""), 250);
        send(new PhoneGroupActionPayload(ownerId, "add", groupId, stranger.id().toString(), ""), 250);
        // The final checks show that adding the stranger (not a contact) and the owner's leave
        // without handing over both left the group unchanged.
        send(new PhoneGroupActionPayload(ownerId, "leave", groupId, "", ""), 250);

        input("slot 3");
        openApp("app_text.png");
        click("+ GROUP");
        // The member tries to create "club", which differs from "Club" only in case; the member
        // still belonging to just one group shows that the name counts as taken.
        input("type club", "key 257");
        // A plain member asking to remove the owner must be refused; the owner is still listed and
        // still owner afterwards.
        send(new PhoneGroupActionPayload(member.id().toString(), "remove", groupId, ownerId, ""), 250);

        assertEquals(List.of(group.id()), phones().groupsFor(member.id()).stream().map(PhoneGroup::id).toList());
        group = phones().group(group.id()).orElseThrow();
        assertEquals(List.of(owner.id(), member.id()), group.memberPhoneIds());
        assertEquals(owner.id(), group.ownerPhoneId());
    }
}
