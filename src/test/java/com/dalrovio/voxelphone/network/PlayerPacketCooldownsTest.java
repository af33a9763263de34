/*
 * Checks the server's per-player cooldowns twice: once with raw text and group payloads, and once
 * through the camera app on screen, where a throttled action must show its message and must not
 * leave a photo reservation behind.
 */
package com.dalrovio.voxelphone.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.client.PhoneAppTest;
import com.dalrovio.voxelphone.phone.PhoneMessage;
import com.dalrovio.voxelphone.phone.PhoneRecord;

class PlayerPacketCooldownsTest extends PhoneAppTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    @Test
    void aRepeatWithinItsCooldownIsDroppedWithoutPushingTheCooldownOn() {
        PhoneRecord other = newPhone(1);
        PhoneRecord phone = newPhone(0);
        String id = phone.id().toString();
        send(new PhoneTextActionPayload(id, "send", other.number(), "one", "", ""), 500);
        send(new PhoneTextActionPayload(id, "send", other.number(), "two", "", ""), 300);
        // A different kind of action sent between the two repeats is accepted, so the cooldown is
        // kept separately for each action.
        send(new PhoneGroupActionPayload(id, "create", "", "", "Other action"), 0);
        send(new PhoneTextActionPayload(id, "send", other.number(), "three", "", ""), 300);
        // Sorted by sentAt so the order of the mailbox does not matter. The message two is
        // missing, and three still arrives close after it, so the dropped repeat did not restart
        // the wait that three is measured against.
        assertEquals(List.of("one", "three"), phones().messagesFor(phone.id()).stream()
                .sorted(java.util.Comparator.comparingLong(PhoneMessage::sentAt)).map(PhoneMessage::text).toList());
        assertEquals(1, phones().groupsFor(phone.id()).size());
    }

    @Test
    void theCameraIsToldToWaitAndAThrottledUploadGivesUpItsReservation() {
        PhoneRecord phone = newPhone(2);
        cooldown(2000);
        openApp("app_camera.png");
        // The second of two quick clicks hits the camera's cooldown, and the screen shows the wait
        // message instead of taking a photo.
        input("click 200 200 1", "click 200 200 1");
        assertTrue(screenText().contains("Too fast, please wait"), screenText());
        cooldown(1000);
        input("click 200 200 1", "tick");
        // This upload is refused for arriving too fast. The next click can only save a photo if
        // the refused upload released its reservation.
        assertTrue(screenText().contains("Upload rejected: uploading too quickly, please wait"), screenText());
        cooldown(1000);
        input("click 200 200 1", "tick");
        assertTrue(screenText().contains("Photo saved"), screenText());
        // Two photos, one from the first click and one from the last; the throttled clicks added
        // none.
        assertEquals(2, phones().photosFor(phone.id()).size());
    }
}
