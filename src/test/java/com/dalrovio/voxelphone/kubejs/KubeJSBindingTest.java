/*
 * Loads a KubeJS server script that registers apps and themes through the voxelphone binding. A
 * local icon and a theme source zip are written into the world folder before start. Each register
 * call returns whether it registered, and the script joins those results into the name of one more
 * app, kjs_results, which a test reads back. Other tests install script apps on dev's phone to
 * check that the command runs and the local icon is drawn.
 */
package com.dalrovio.voxelphone.kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.api.PhoneTaps;
import com.dalrovio.voxelphone.customapp.CustomAppIconService;
import com.dalrovio.voxelphone.customapp.CustomPhoneApps;
import com.dalrovio.voxelphone.theme.PhoneThemes;

class KubeJSBindingTest extends PhoneTaps {
    /**
     * registerApp is called in a six-argument form and in a twelve-argument form that also passes
     * an icon; the repeated ids test what a taken id returns.
     */
    private static final String SCRIPT = """
            var first = voxelphone.registerApp("kjs_giver", "Giver", "Script", "1.0", "Gives a phone", "voxelphone give {player}");
            var again = voxelphone.registerApp("kjs_giver", "Giver 2", "Script", "1.0", "Taken", "voxelphone list");
            voxelphone.registerApp("kjs_icon", "Icon App", "Script", "1.0", "local:icon.png", "tools", "Local icon",
                    true, true, [], false, "voxelphone list");
            voxelphone.registerApp("kjs_web", "Web App", "Script", "1.0", "https://icons.example.com/web.png", "tools",
                    "Remote icon", true, true, ["default"], false, "voxelphone list");
            var theme = voxelphone.registerTheme("kjs.dusk", "Dusk", "Script", "1.0", "Dusk colours", "local:dusk.zip",
                    "#FF101020", "", "", "", "", "", "", "#FFFF8800");
            var themeAgain = voxelphone.registerTheme("kjs.dusk", "Dusk 2", "Script", "1.0", "Taken", "apps/app_camera.png",
                    "local:dusk.zip", "", "", "", "", "", "", "", "");
            // What each call returned, as the name of one more app.
            voxelphone.registerApp("kjs_results", first + " " + again + " " + theme + " " + themeAgain, "Script", "1.0", "", "voxelphone list");
            """;

    @BeforeAll
    static void startGame() {
        start(dir -> {
            Path world = dir.resolve("world/voxelphone");
            // The icon and the zip go under world/voxelphone, where the script's local: references
            // are looked up.
            write(dir.resolve("kubejs/server_scripts/x.js"), SCRIPT.getBytes(StandardCharsets.UTF_8));
            write(world.resolve("custom-app-icons/icon.png"), png(24, 24, false));
            write(world.resolve("theme-sources/dusk.zip"), zip(Map.of("apps/app_camera.png", png(16, 16, false))));
        });
    }

    @Test
    void aScriptAppRunsItsCommandWhenOpened() {
        // Counts dev's phones, since the app's give command should add exactly one.
        int before = phones().phonesOwnedBy(dev().getUUID()).size();
        openPhone();
        install("Giver", "INSTALL APP");
        // The home label shows the name cut short as Giv.
        tap("\"Giv.\"");
        assertEquals(before + 1, phones().phonesOwnedBy(dev().getUUID()).size());
        assertTrue(lastReceived(dev()).startsWith("You received Voxel Phone"), received(dev()).toString());
    }

    @Test
    void aLocalIconIsDrawnOnTheHomeScreen() {
        openPhone();
        install("Icon App", "INSTALL APP");
        // The local icon is drawn from a dynamic texture under the custom-app path.
        assertShows("blit voxelphone:dynamic/custom-app/");
    }

    @Test
    void aTakenIdReturnsFalseAndNothingIsReplaced() {
        // The first app and the first theme registered, and both repeats returned false.
        assertEquals("true false true false", CustomPhoneApps.get("kjs_results").orElseThrow().name());
        // The first registrations keep their names after the refused repeats.
        assertEquals("Giver", CustomPhoneApps.get("kjs_giver").orElseThrow().name());
        assertEquals("Dusk", PhoneThemes.get("kjs.dusk").orElseThrow().name());
        assertNotNull(PhoneThemes.hash("kjs.dusk"));
        // An https icon is taken as given; with no allowed icon host it is never fetched.
        assertNull(CustomAppIconService.hash(CustomPhoneApps.get("kjs_web").orElseThrow()));

        // A malformed colour throws before the theme is registered.
        assertThrows(IllegalArgumentException.class, () -> VoxelPhoneKubeJSBinding.INSTANCE.registerTheme("kjs.red", "Red",
                "Script", "1.0", "", "local:dusk.zip", "red", "", "", "", "", "", "", ""));
        // The theme with the malformed colour was not registered.
        assertTrue(PhoneThemes.get("kjs.red").isEmpty());
    }
}
