/*
 * Registers custom apps from Java listeners on the registration event raised when the server
 * starts, then checks which apps CustomPhoneApps accepts. The first listener registers an app with
 * a callback and records why an app whose template uses {item} is refused; the second listener
 * throws. The lists openedBy and refused are filled by those listeners and read by the tests. The
 * second test then registers apps directly, each breaking one rule, and checks that the first app
 * survives unchanged.
 */
package com.dalrovio.voxelphone.customapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.api.PhoneTaps;
import com.dalrovio.voxelphone.theme.PhoneThemes;

import net.neoforged.neoforge.common.NeoForge;

/** A mod registers custom apps in Java when the server starts. */
class CustomAppRegistrationTest extends PhoneTaps {
    private static final List<String> openedBy = new ArrayList<>();
    private static final List<String> refused = new ArrayList<>();

    private static CustomPhoneApp app(String id, String icon, String template, CustomPhoneAppAction callback) {
        // Builds an app named Wave with the given id, icon, command template and callback; all
        // other fields are fixed.
        return new CustomPhoneApp(id, "Wave", "Mod", "1.0", icon, true, true, List.of(), false, template, callback, null);
    }

    @BeforeAll
    static void startGame() {
        NeoForge.EVENT_BUS.addListener(CustomPhoneAppRegistrationEvent.class, event -> {
            // The callback records the name of the player who opened the app.
            CustomPhoneApps.register(app("late_wave", "", "", (player, app) -> openedBy.add(player.getGameProfile().getName())));
            try {
                // The {item} placeholder makes registration throw, and its message is kept in
                // refused.
                CustomPhoneApps.register(app("late_item", "", "give {player} {item}", null));
            } catch (IllegalArgumentException e) {
                refused.add(e.getMessage());
            }
        });
        // Another mod's listener that throws: the server still starts and refreshes icons and themes.
        NeoForge.EVENT_BUS.addListener(CustomPhoneAppRegistrationEvent.class, event -> {
            throw new IllegalStateException("broken addon");
        });
        start(dir -> { });
    }

    @Test
    void anAppRegisteredAtServerStartRunsItsCallbackWhenOpened() {
        openPhone();
        install("Wave", "INSTALL APP");
        // The home screen label is matched by its opening quote and first three letters.
        tap("\"Wav");
        assertEquals(List.of("dev"), openedBy);
    }

    @Test
    void invalidAppsAreRefused() {
        // Only the message from the {item} template was recorded.
        assertEquals(List.of("Only {player} is allowed in custom app commands"), refused);
        assertTrue(CustomPhoneApps.get("late_item").isEmpty());
        // The demo theme still has a hash, so the theme refresh ran after the failing listener.
        assertNotNull(PhoneThemes.hash("voxelphone_demo.darkify"));

        CustomPhoneAppAction none = (player, app) -> { };
        // Each call breaks one rule and throws: the id camera, an id with a capital and a space,
        // both a template and a callback, neither of them, an http icon, a local icon in a
        // subfolder, and the taken id late_wave.
        assertThrows(IllegalArgumentException.class, () -> CustomPhoneApps.register(app("camera", "", "voxelphone list", null)));
        assertThrows(IllegalArgumentException.class, () -> CustomPhoneApps.register(app("Late Bad", "", "voxelphone list", null)));
        assertThrows(IllegalArgumentException.class, () -> CustomPhoneApps.register(app("late_both", "", "voxelphone list", none)));
        assertThrows(IllegalArgumentException.class, () -> CustomPhoneApps.register(app("late_none", "", "", null)));
        assertThrows(IllegalArgumentException.class, () -> CustomPhoneApps.register(app("late_http", "http://example.com/a.png", "voxelphone list", null)));
        assertThrows(IllegalArgumentException.class, () -> CustomPhoneApps.register(app("late_dir", "local:icons/a.png", "voxelphone list", null)));
        assertThrows(IllegalArgumentException.class, () -> CustomPhoneApps.register(app("late_wave", "", "voxelphone list", null)));
        // The refused duplicate leaves the first late_wave and its callback in place.
        assertTrue(CustomPhoneApps.get("late_wave").orElseThrow().callback() != null);
        // After all the refusals, late_wave is the only registered app.
        assertEquals(List.of("late_wave"), CustomPhoneApps.all().stream().map(CustomPhoneApp::id).toList());
    }
}
