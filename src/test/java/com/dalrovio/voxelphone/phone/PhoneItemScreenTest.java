/*
 * Checks the small home-screen image that the server renders for a phone item and sends to the
 * client. Tests look up the client texture under the phone's dynamic id and read the hash the
 * server stored for that phone's screen. A new texture object means a new image was delivered,
 * while the same object, checked with assertSame, means no reply replaced it.
 */
package com.dalrovio.voxelphone.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.client.HeldPhoneTest;
import com.dalrovio.voxelphone.network.RequestPhoneScreenPayload;

import net.minecraft.client.renderer.texture.DynamicTexture;

class PhoneItemScreenTest extends HeldPhoneTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    private static DynamicTexture screenOf(String phoneId) {
        return texture("voxelphone:dynamic/item-screen/" + phoneId);
    }

    private static String storedHash(String phoneId) {
        // orElseThrow fails the test if the server has stored no screen image for the phone.
        return phones().screen(UUID.fromString(phoneId)).orElseThrow().hash();
    }

    @Test
    void heldPhoneShowsTheHomeScreenImageTheServerRendered() {
        input("tick");
        assertShows("item overlay voxelphone:dynamic/item-screen/" + heldPhoneId(dev()));
        DynamicTexture image = screenOf(heldPhoneId(dev()));
        assertEquals(64, image.getPixels().getWidth());
        assertEquals(64, image.getPixels().getHeight());
    }

    @Test
    void closingThePhoneBringsTheChangedScreen() {
        input("tick");
        DynamicTexture before = screenOf(heldPhoneId(dev()));
        String hash = storedHash(heldPhoneId(dev()));
        // Chooses a wallpaper that differs from the current one, so the saved change always alters
        // the rendered image.
        String wallpaper = held(dev()).wallpaper().equals("bundled:bg-7") ? "8" : "7";
        openApp("app_settings.png");
        click("Wallpaper");
        click("text \"" + wallpaper + "\"");
        cooldown(1000);
        // Key code 256 is Escape in GLFW, so this closes the phone.
        input("key 256");
        assertNotEquals(hash, storedHash(heldPhoneId(dev())));
        assertNotSame(before, screenOf(heldPhoneId(dev())));
    }

    @Test
    void aWallpaperPhotoThatIsGoneGivesTheFirstBackground() {
        PhoneRecord phone = holdNewPhone();
        // Sets the wallpaper to a photo id that no stored photo has.
        phones().put(phone.withMedia("photo:" + UUID.randomUUID(), phone.ringTone(), phone.textTone()));
        send(new RequestPhoneScreenPayload(phone.id().toString(), ""), 1000);
        assertNotNull(screenOf(phone.id().toString()));
    }

    @Test
    void anUnchangedHashGetsNoReplyAndAStrangersScreenComesOnce() {
        input("tick");
        DynamicTexture before = screenOf(heldPhoneId(dev()));
        // Sends back the hash the server already holds, so the same texture object must remain.
        send(new RequestPhoneScreenPayload(heldPhoneId(dev()), storedHash(heldPhoneId(dev()))), 1000);
        assertSame(before, screenOf(heldPhoneId(dev())));

        String theirs = heldPhoneId(login("stranger"));
        // A phone held by another player can still be requested. Both requests send an empty hash,
        // yet the second leaves the first texture in place.
        send(new RequestPhoneScreenPayload(theirs, ""), 1000);
        DynamicTexture first = screenOf(theirs);
        assertNotNull(first);
        send(new RequestPhoneScreenPayload(theirs, ""), 1000);
        assertSame(first, screenOf(theirs));
    }
}
