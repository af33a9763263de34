package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.network.PhoneAppActionPayload;

import net.neoforged.neoforge.network.PacketDistributor;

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
        input("scroll 420 180 -1");
        assertShows("text \"Demo\"");
        assertFalse(screenText().contains("Darkify"), screenText());
        click("text \"Demo\"");
        click("INSTALL APP");
        assertTrue(held(dev()).installedApps().contains("voxelphone_demo"));
        assertShows("text \"INSTALLED\"");

        pause();
        click("< APP STORE");
        click("< HOME");
        tap("app_settings.png");
        click("App Management");
        click("text \"Demo\"");
        assertFalse(held(dev()).installedApps().contains("voxelphone_demo"));
    }

    @Test
    void tappingAnInstalledAppSendsNothing() {
        openApp("app_appstore.png");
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

        pause();
        PacketDistributor.sendToServer(new PhoneAppActionPayload(heldId(), "install", "notepad"));
        game.settle();
        assertTrue(held(dev()).installedApps().contains("notepad"));
    }

    @Test
    void removedAppLeavesAGapThatItsReinstallFillsAgain() {
        openApp("app_settings.png");
        click("App Management");
        click("text \"Camera\"");
        List<String> order = held(dev()).appOrder();
        assertEquals(List.of("", "gallery"), order.subList(0, 2));
        click("< SETTINGS");
        click("< HOME");
        assertShows("blit voxelphone:textures/gfx/apps/app_gallery.png at 405,136");

        tap("app_appstore.png");
        input("scroll 420 180 1");
        click("text \"Camera\"");
        pause();
        click("INSTALL APP");
        assertEquals(order.size(), held(dev()).appOrder().size());
        assertEquals("camera", held(dev()).appOrder().getFirst());
    }

    @Test
    void serverKeepsCoreAppsAndRefusesUnknownOnes() {
        List<String> installed = held(dev()).installedApps();
        for (String[] action : new String[][] {{"remove", "settings"}, {"remove", "app_store"}, {"install", "weather"}}) {
            pause();
            PacketDistributor.sendToServer(new PhoneAppActionPayload(heldId(), action[0], action[1]));
            game.settle();
        }
        assertEquals(installed, held(dev()).installedApps());
    }
}
