/*
 * Checks the settings app through the held phone's screen. Each click goes through the client UI,
 * and the server changes the phone record, which the test reads back with held(dev()). The server
 * config written before start caps bundled wallpapers at 9. That cap lets the second test pick
 * background 9 but not 10, and it also shows that a payload sent straight to the server with an
 * unknown ring tone is ignored.
 */
package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.network.PhoneMediaActionPayload;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneService;

class SettingsAppTest extends HeldPhoneTest {
    @BeforeAll
    static void startGame() {
        // The config is written into the world folder before the game starts, so the cap holds
        // from the first request.
        start(dir -> write(dir.resolve("world/serverconfig/voxelphone-server.toml"),
                "[media]\nmaxBundledWallpaper = 9\n".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void settingsChangeThePhoneAndShowItsPages() {
        PhoneRecord before = held(dev());
        // The expected tone is the next one in PhoneService.TONES, wrapping to the start; with
        // three tones and the current one at index 2, (2 + 1) % 3 gives index 0.
        String nextRing = PhoneService.TONES.get((PhoneService.TONES.indexOf(before.ringTone()) + 1) % PhoneService.TONES.size());
        openApp("app_settings.png");
        click("Silent mode");
        click("Ring tone");
        cooldown(500);
        click("Wallpaper");
        // Scrolls the wallpaper list at screen point (420, 180) before the background labelled 5
        // is clicked.
        input("scroll 420 180 1");
        click("text \"5\"");
        PhoneRecord after = held(dev());
        assertEquals(!before.silent(), after.silent());
        assertEquals(nextRing, after.ringTone());
        assertEquals("bundled:bg-5", after.wallpaper());
        // The client's last played sound is the new tone, so changing the tone also plays it.
        assertEquals(nextRing, game.minecraft.getSoundManager().played.getLast());

        // Back on the home screen the chosen background is drawn, and each settings page is then
        // reached by opening the app again from home.
        click("< HOME");
        assertShows("blit voxelphone:textures/gfx/bgs/bg-5.png");
        tap("app_settings.png");
        // The silent row shows ON or OFF to match the flag stored after the toggle.
        assertShows("text \"" + (after.silent() ? "ON" : "OFF") + "\"");
        assertShows("text \"BG 5\"");
        click("Phone Details");
        assertShows("text \"dev\"");
        assertShows("text \"" + after.number() + "\"");
        click("< HOME");
        tap("app_settings.png");
        click("About VoxelPhone");
        assertShows("Created by PixelOtter");
        click("< HOME");
        tap("app_settings.png");
        click("App Management");
        assertShows("text \"Camera\"");
    }

    @Test
    void serverRefusesABackgroundPastTheCapAndUnknownTones() {
        openApp("app_settings.png");
        click("Wallpaper");
        input("scroll 420 180 1");
        // Background 9 equals the configured cap, so the server accepts it.
        click("text \"9\"");
        assertEquals("bundled:bg-9", held(dev()).wallpaper());
        input("scroll 420 180 -1");
        cooldown(500);
        // Background 10 is past the cap, so the stored wallpaper stays bg-9.
        click("text \"10\"");
        assertEquals("bundled:bg-9", held(dev()).wallpaper());

        String ring = held(dev()).ringTone();
        // Skips the UI and sends the media payload directly with a tone id outside the tone list;
        // the stored ring tone does not change.
        send(new PhoneMediaActionPayload(heldPhoneId(dev()), "ring_tone", "minecraft:entity.creeper.primed"), 500);
        assertEquals(ring, held(dev()).ringTone());
    }
}
