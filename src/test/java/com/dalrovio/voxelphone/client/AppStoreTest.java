/*
 * Drives the App Store and the App Management page of the settings app by taps and clicks, and
 * also sends PhoneAppActionPayload directly. After each action it reads the held phone's record on
 * the server to check installs, removals and app order. Consecutive app actions are kept 500 ms
 * apart with cooldown or send, because the server drops a repeat of the same packet kind within
 * its cooldown.
 */
package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.network.PhoneAppActionPayload;

class AppStoreTest extends HeldPhoneTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    @Test
    void storeInstallsAnAppAndManagementRemovesIt() {
        openApp("app_appstore.png");
        click("CATEGORY");
        assertShows("text \"default\"");
        // Scrolling down one step brings the Demo app below the category entries into view.
        input("scroll 420 180 -1");
        assertShows("text \"Demo\"");
        // The theme Darkify is not listed alongside the app here.
        assertFalse(screenText().contains("Darkify"), screenText());
        click("text \"Demo\"");
        click("INSTALL APP");
        assertTrue(held(dev()).installedApps().contains("voxelphone_demo"));
        assertShows("text \"INSTALLED\"");

        // The removal below is another app action, so the install's cooldown has to pass first.
        cooldown(500);
        click("< APP STORE");
        click("< HOME");
        tap("app_settings.png");
        click("App Management");
        // In App Management a click on an app's name removes it.
        click("text \"Demo\"");
        assertFalse(held(dev()).installedApps().contains("voxelphone_demo"));
    }

    @Test
    void tappingAnInstalledAppSendsNothing() {
        openApp("app_appstore.png");
        // Scrolling up brings Notes, near the top of the list, into view.
        input("scroll 420 180 1");
        click("text \"Notes\"");
        click("text \"INSTALLED\"");
        // Had that tap sent an install, the server's 250 ms app cooldown would swallow this removal.
        click("< APP STORE");
        click("< HOME");
        tap("app_settings.png");
        click("App Management");
        click("text \"Notes\"");
        assertFalse(held(dev()).installedApps().contains("notepad"));

        // notepad is the id behind the Notes label. Reinstalling it directly restores the record
        // for the later tests.
        send(new PhoneAppActionPayload(heldPhoneId(dev()), "install", "notepad"), 500);
        assertTrue(held(dev()).installedApps().contains("notepad"));
    }

    @Test
    void removedAppLeavesAGapThatItsReinstallFillsAgain() {
        openApp("app_settings.png");
        click("App Management");
        click("text \"Camera\"");
        List<String> order = held(dev()).appOrder();
        // Removing camera leaves an empty string in its place, so gallery keeps the second place
        // and its home-screen position, as the blit check shows.
        assertEquals(List.of("", "gallery"), order.subList(0, 2));
        click("< SETTINGS");
        click("< HOME");
        assertShows("blit voxelphone:textures/gfx/apps/app_gallery.png at 405,136");

        tap("app_appstore.png");
        input("scroll 420 180 1");
        click("text \"Camera\"");
        cooldown(500);
        click("INSTALL APP");
        // The reinstall fills the gap rather than being appended, so the size is unchanged and
        // camera is first again.
        assertEquals(order.size(), held(dev()).appOrder().size());
        assertEquals("camera", held(dev()).appOrder().getFirst());
    }

    @Test
    void serverKeepsCoreAppsAndRefusesUnknownOnes() {
        List<String> installed = held(dev()).installedApps();
        // settings and app_store are core apps and weather is unknown. Each action is sent 500 ms
        // apart, so none of them is dropped by the cooldown, and none may change installedApps.
        for (String[] action : new String[][] {{"remove", "settings"}, {"remove", "app_store"}, {"install", "weather"}}) {
            send(new PhoneAppActionPayload(heldPhoneId(dev()), action[0], action[1]), 500);
        }
        assertEquals(installed, held(dev()).installedApps());
    }
}
