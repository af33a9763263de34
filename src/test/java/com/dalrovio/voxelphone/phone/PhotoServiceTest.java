/*
 * Writes a server config with small media limits before startup, then calls PhotoService directly.
 * reserve hands out a token for the held phone, and upload with that token and PNG bytes stores a
 * photo or is refused. The tests cover a token that is spent by any attempt, one reservation per
 * player, its expiry, its tie to a single phone, and the quota being checked at both steps.
 */
package com.dalrovio.voxelphone.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.client.PhoneAppTest;
import com.dalrovio.voxelphone.phone.PhotoService.ReservationOutcome;

/** Uploads as the camera makes them: a reservation, then one 128x128 PNG; with two photos a phone and 1 KiB a PNG. */
class PhotoServiceTest extends PhoneAppTest {
    @BeforeAll
    static void startGame() {
        start(dir -> write(dir.resolve("world/serverconfig/voxelphone-server.toml"),
                "[media]\nmaxPhotosPerPhone = 2\nmaxPngBytes = 1024\nreservationSeconds = 5\n".getBytes(StandardCharsets.UTF_8)));
    }

    private static boolean upload(String token, byte[] png) {
        // Counts an upload as stored only when the service returns a photo.
        return PhotoService.upload(dev(), heldPhoneId(dev()), token, png).isPresent();
    }

    private static String reserve() {
        return PhotoService.reserve(dev(), heldPhoneId(dev())).token();
    }

    @Test
    void onlyA128PixelPngWithinTheSizeLimitIsStoredAndEachReservationAllowsOneTry() {
        PhoneRecord phone = newPhone(0);
        String token = reserve();
        assertEquals(false, upload(token, "not a png".getBytes()));
        // The rejected non-PNG upload spent this token, so even a valid PNG is refused with it.
        assertEquals(false, upload(token, png(128, 128, false)), "a refused upload spends the reservation");
        assertEquals(false, upload(reserve(), png(64, 64, false)));
        assertEquals(false, upload(reserve(), png(128, 128, true)), "over maxPngBytes");
        reserve();
        // A token of the right shape that matches no reservation is refused.
        assertEquals(false, upload("0".repeat(48), png(128, 128, false)), "another token");
        assertEquals(true, upload(reserve(), png(128, 128, false)));
        assertEquals(1, phones().photosFor(phone.id()).size());
    }

    @Test
    void aReservationIsOnePerPlayerAndExpires() {
        newPhone(1);
        String token = reserve();
        // A second reserve while the first token is still live is turned down.
        assertEquals(ReservationOutcome.RESERVATION_ACTIVE, PhotoService.reserve(dev(), heldPhoneId(dev())).outcome());
        // Waits just past the five-second reservation set in the config.
        pause(5_100);
        assertEquals(false, upload(token, png(128, 128, false)));
        String onThisPhone = reserve();
        // Selecting another hotbar slot changes the held phone, so the token belongs to a phone
        // dev no longer holds.
        input("slot 0");
        assertEquals(false, upload(onThisPhone, png(128, 128, false)), "a token from another phone");
    }

    @Test
    void aFullPhoneGetsNoReservationAndTheCameraSaysSo() {
        PhoneRecord phone = newPhone(2);
        photo(dev());
        String token = reserve();
        // Adds a second photo outside the upload path after the reservation was granted, which
        // fills the quota of two.
        phones().addPhoto(new PhonePhoto(UUID.randomUUID(), phone.id(), "elsewhere.png", 0L, dev().getUUID(), "minecraft:overworld", 0, 0, 0));
        assertEquals(false, upload(token, png(128, 128, false)), "the quota is checked again on upload");
        assertEquals(ReservationOutcome.QUOTA_FULL, PhotoService.reserve(dev(), heldPhoneId(dev())).outcome());
        openApp("app_camera.png");
        input("click 200 200 1");
        assertTrue(screenText().contains("Photo storage is full"), screenText());
        // Still two, because the upload refused over the full quota added nothing.
        assertEquals(2, phones().photosFor(phone.id()).size());
    }
}
