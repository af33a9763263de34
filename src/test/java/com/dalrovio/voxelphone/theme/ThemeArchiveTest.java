/*
 * Tests how themes are offered, installed, sent and drawn. Theme zips come from the demo theme and
 * from a KubeJS script that registers local archives under world/voxelphone/theme-sources.
 * Installing a theme sets the phone record's active theme. The client then holds the archive in a
 * cache file named by its hash and draws textures whose names carry the phone id and the first 12
 * hash characters. Ids and archives that break the rules get no hash and never reach the App
 * Store. A payload whose bytes do not match its hash is not cached.
 */
package com.dalrovio.voxelphone.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.client.HeldPhoneTest;
import com.dalrovio.voxelphone.network.ThemeArchiveDataPayload;

import net.neoforged.neoforge.network.PacketDistributor;

class ThemeArchiveTest extends HeldPhoneTest {
    private static final String DEMO = "voxelphone_demo.darkify";

    @BeforeAll
    static void startGame() {
        // Everything is written into the directory before the game starts, so the themes script
        // runs at load.
        start(dir -> {
            Path sources = dir.resolve("world/voxelphone/theme-sources");
            // 120 x 120 of noise does not compress, so this archive needs more than one 24 KiB chunk.
            write(sources.resolve("good.zip"), zip(Map.of("apps/app_camera.png", png(64, 64, false),
                    "bgs/bg-1.png", png(246, 408, false), "bgs/bg-2.png", png(120, 120, true))));
            // The next three archives are one pixel over what good.zip passes with (64 by 64
            // icons, 246 by 408 backgrounds), so each should be refused.
            write(sources.resolve("tall_icon.zip"), zip(Map.of("apps/app_camera.png", png(64, 65, false))));
            write(sources.resolve("wide_bg.zip"), zip(Map.of("bgs/bg-1.png", png(247, 408, false))));
            write(sources.resolve("tall_bg.zip"), zip(Map.of("bgs/bg-1.png", png(246, 409, false))));
            // The image sits in a subfolder, one level deeper than in good.zip.
            write(sources.resolve("nested.zip"), zip(Map.of("apps/x/app_camera.png", png(8, 8, false))));
            // The archive is placed beside theme-sources, not in it, and is reached through
            // "local:../outside.zip".
            write(dir.resolve("world/voxelphone/outside.zip"), zip(Map.of("apps/app_camera.png", png(8, 8, false))));
            // theme() swallows the error of a refused registration so the later calls still run.
            // The two long ids are 32 and 33 characters.
            write(dir.resolve("kubejs/server_scripts/themes.js"), """
                    function theme(id, name, source) {
                        try {
                            voxelphone.registerTheme(id, name, "Tester", "1.0", "A test theme", "apps/app_camera.png", source,
                                    "", "", "", "", "", "", "", "#FF33AA33");
                        } catch (e) {
                        }
                    }
                    theme("test_good", "Good Theme", "local:good.zip");
                    theme("a2345678901234567890123456789012", "Longest Id", "local:good.zip");
                    theme("a23456789012345678901234567890123", "Id Too Long", "local:good.zip");
                    theme("Test_upper", "Upper Id", "local:good.zip");
                    theme("test_tall_icon", "Tall Icon", "local:tall_icon.zip");
                    theme("test_wide_bg", "Wide Background", "local:wide_bg.zip");
                    theme("test_tall_bg", "Tall Background", "local:tall_bg.zip");
                    theme("test_nested", "Nested Entry", "local:nested.zip");
                    theme("test_outside", "Outside Sources", "local:../outside.zip");
                    theme("test_web", "Web Theme", "https://example.com/theme.zip");
                    """.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** Opens the App Store on its "themes" category. */
    private static void openThemeStore() {
        openApp("app_appstore.png");
        // Two presses of CATEGORY reach the themes list; assertShows stops the test early if the
        // store landed elsewhere.
        click("CATEGORY");
        click("CATEGORY");
        assertShows("text \"themes\"");
    }

    private static Path clientCache(String hash) {
        // The client-side cache path, named by the full hash, which the tests check to see whether
        // an archive arrived.
        return gameDir.resolve("voxelphone/themes/" + hash + ".zip");
    }

    @Test
    void demoThemeIsPreviewedInstalledSentAndDrawn() {
        openThemeStore();
        String preview = "voxelphone:dynamic/theme-preview/" + DEMO + "/";
        // The preview texture name includes the theme id and a hash prefix; waitFor allows for it
        // being built after the store opens.
        assertTrue(waitFor(() -> screenText().contains(preview)), screenText());
        assertEquals(48, texture(preview + PhoneThemes.hash(DEMO).substring(0, 12)).getPixels().getWidth());
        click("Darkify Solid (Demo)");
        click("INSTALL THEME");
        assertEquals(DEMO, held(dev()).activeThemeId());

        click("< APP STORE");
        click("< HOME");
        // Once installed, the home screen draws the camera icon from the theme's texture, named by
        // phone id, hash prefix and entry path.
        String drawn = "blit voxelphone:dynamic/theme/" + heldPhoneId(dev()) + "/" + PhoneThemes.hash(DEMO).substring(0, 12) + "/apps/app_camera";
        assertTrue(waitFor(() -> screenText().contains(drawn)), screenText());

        cooldown(500);
        tap("app_settings");
        click("App Management");
        // Pressing THEME in App Management removes the active theme, leaving an empty id.
        click("text \"THEME\"");
        assertEquals("", held(dev()).activeThemeId());
        click("< SETTINGS");
        click("< HOME");
        // With no theme, the icon falls back to the mod's built-in texture.
        assertShows("blit voxelphone:textures/gfx/apps/app_camera.png");
    }

    @Test
    void kubeJsThemeFromALocalZipArrivesInChunksAndIsDrawn() throws IOException {
        String hash = PhoneThemes.hash("test_good");
        byte[] archive = PhoneThemes.archiveBytes(game.server, "test_good");
        // The archive exceeds one CHUNK, so this install can only succeed if the transfer spans
        // several payloads.
        assertTrue(archive.length > ThemeArchiveDataPayload.CHUNK, "archive of " + archive.length + " bytes");
        openThemeStore();
        click("Good Theme");
        click("INSTALL THEME");
        assertEquals(hash, held(dev()).activeThemeHash());
        click("< APP STORE");
        click("< HOME");
        String drawn = "blit voxelphone:dynamic/theme/" + heldPhoneId(dev()) + "/" + hash.substring(0, 12) + "/bgs/bg-1";
        assertTrue(waitFor(() -> screenText().contains(drawn)), screenText());
        assertShows(hash.substring(0, 12) + "/apps/app_camera");
        // The client cached the reassembled archive under its hash.
        assertTrue(Files.exists(clientCache(hash)));
    }

    @Test
    void themesBreakingTheIdOrArchiveRulesAreNotOffered() {
        // Thirty-two characters is accepted; 33 and an upper-case letter are not.
        assertTrue(PhoneThemes.get("a2345678901234567890123456789012").isPresent());
        assertFalse(PhoneThemes.get("a23456789012345678901234567890123").isPresent());
        assertFalse(PhoneThemes.get("Test_upper").isPresent());
        for (String refused : new String[] {"test_tall_icon", "test_wide_bg", "test_tall_bg", "test_nested", "test_outside", "test_web"}) {
            // A refused archive has no hash.
            assertNull(PhoneThemes.hash(refused), refused);
        }
        openThemeStore();
        assertShows("text \"Good Theme\"");
        assertShows("text \"Longest Id\"");
        for (String name : new String[] {"Tall Icon", "Wide Background", "Tall Background", "Nested Entry", "Outside Sources", "Web Theme"}) {
            // Refused themes must be missing from the store's screen text, while accepted ones are
            // shown above.
            assertFalse(screenText().contains(name), name + "\n" + screenText());
        }
    }

    @Test
    void archiveWhoseBytesDoNotMatchItsHashIsRefused() throws IOException {
        byte[] archive = PhoneThemes.archiveBytes(game.server, DEMO);
        String forged = "0".repeat(64);
        // The real demo bytes are sent under a hash they do not have. Nothing can be awaited for
        // the absence of a file, so the test pauses and settles before checking.
        PacketDistributor.sendToPlayer(dev(), new ThemeArchiveDataPayload(heldPhoneId(dev()), DEMO, forged, 0, 1, archive));
        pause(500);
        game.settle();
        assertFalse(Files.exists(clientCache(forged)));

        String real = PhoneThemes.hash(DEMO);
        // The file may already exist from the demo test; deleting it first makes the wait below
        // prove this payload wrote it.
        Files.deleteIfExists(clientCache(real));
        PacketDistributor.sendToPlayer(dev(), new ThemeArchiveDataPayload(heldPhoneId(dev()), DEMO, real, 0, 1, archive));
        assertTrue(waitFor(() -> Files.exists(clientCache(real))));
    }
}
