/*
 * Tests opening the phone, its home screen, the pull-down drawer with its quick-settings tiles,
 * and push notifications. A Torch tile is registered through the public API once before all tests;
 * its action records the tapped phone's id in torchTaps, which the tile test clears and then
 * reads. Server state is reached directly through phones() and the push saved data. Packets are
 * sent the way a client would send them, to test what the server accepts or drops. Tests open a
 * fresh phone and tap phone-screen coordinates.
 */
package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.api.VoxelPhoneApiProvider;
import com.dalrovio.voxelphone.api.notifications.PushNotificationRequest;
import com.dalrovio.voxelphone.api.quicksettings.QuickSettingsTile;
import com.dalrovio.voxelphone.client.cache.PushNotificationClientCache;
import com.dalrovio.voxelphone.network.ClearPushNotificationPayload;
import com.dalrovio.voxelphone.network.PhoneAppActionPayload;
import com.dalrovio.voxelphone.network.PushNotificationPayload;
import com.dalrovio.voxelphone.network.UpdatePhoneLayoutPayload;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PushNotificationSavedData;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Opening the phone, the home screen, the notification drawer with its tiles, push notifications. */
class PhoneScreenTest extends PhoneUiTest {
    /**
     * Filled by the Torch tile's action, one phone id per run; it is static because the tile is
     * registered once for the whole class.
     */
    private static final List<UUID> torchTaps = new ArrayList<>();

    @BeforeAll
    static void startGame() {
        start(dir -> { });
        // Registering before any phone is opened makes the Torch tile appear in every drawer these
        // tests pull down.
        VoxelPhoneApiProvider.get().quickSettings().register(tile("torch", "Torch", torchTaps::add));
    }

    @Test
    void rightClickOpensThePhoneInTheMainHand() {
        openNewPhone();
        assertTrue(shows(held(dev()).number()), screenText());
        // The Notes icon blit confirms that the home screen itself is drawn, not just the number.
        assertTrue(screenText().contains("blit voxelphone:textures/gfx/apps/app_notes.png"), screenText());
    }

    @Test
    void aPhoneInTheOffHandDoesNotOpen() {
        openNewPhone();
        // Key 256 closes the open screen before the phone moves to the off hand, so "use" can only
        // open something by handling the off hand.
        input("key 256");
        ItemStack phone = dev().getMainHandItem();
        dev().getInventory().items.set(0, ItemStack.EMPTY);
        dev().getInventory().offhand.set(0, phone);
        try {
            input("use");
            assertNull(game.minecraft.screen);
        } finally {
            // Clearing the off hand in finally keeps the moved phone out of later tests, even when
            // the assertion fails.
            dev().getInventory().offhand.set(0, ItemStack.EMPTY);
        }
    }

    @Test
    void homeScreenOpensAppsAndDragReordersThem() {
        openNewPhone();
        tap(45, 30);
        assertTrue(shows("NOTEPAD"), screenText());
        // 40,118 returns home from the app, so NOTEPAD is no longer drawn.
        tap(40, 118);
        assertFalse(shows("NOTEPAD"), screenText());
        // Drag the camera (slot 0) onto the app store (slot 6): the two swap and the layout is saved.
        press(9, 30);
        // The release point lies on slot 6; the saved order then holds app_store at index 0 and
        // camera at index 6, and the store icon is drawn at 384,136.
        release(45, 48);
        List<String> order = held(dev()).appOrder();
        assertEquals("app_store", order.get(0), order.toString());
        assertEquals("camera", order.get(6), order.toString());
        assertTrue(screenText().contains("blit voxelphone:textures/gfx/apps/app_appstore.png at 384,136"), screenText());
    }

    @Test
    void theWheelPagesThroughTheHomeScreen() {
        openNewPhone();
        PhoneRecord phone = held(dev());
        List<String> order = new ArrayList<>(phone.appOrder());
        // Settings is blanked at its old index and appended at index 17 after padding, so it
        // appears only after paging; the first page does not reach that index.
        order.set(order.indexOf("settings"), "");
        while (order.size() < 17) {
            order.add("");
        }
        order.add("settings");
        PacketDistributor.sendToServer(new UpdatePhoneLayoutPayload(phone.id().toString(), order));
        input("tick");
        assertFalse(screenText().contains("app_settings.png"), screenText());
        // One wheel step down shows settings and hides the camera from page one; the tap at 27,30
        // then opens Settings.
        input("scroll 420 170 -1");
        assertTrue(screenText().contains("app_settings.png"), screenText());
        assertFalse(screenText().contains("app_camera.png"), screenText());
        tap(27, 30);
        assertTrue(shows("SETTINGS"), screenText());
    }

    @Test
    void appsMissingFromAFullStaleOrderStillShow() {
        openNewPhone();
        input("key 256");
        // The phone is closed first so that reopening reads this record. An order of 64 unknown
        // ids has no known app left, yet Settings must still be drawn.
        phones().put(held(dev()).withAppOrder(Collections.nCopies(64, "gone")));
        openPhone();
        assertTrue(screenText().contains("app_settings.png"), screenText());
    }

    @Test
    void drawerTilesToggleSilentAndRunRegisteredActions() {
        openNewPhone();
        // The drawer opens with no pushes, showing its empty text, the built-in Ring tile and the
        // registered Torch.
        pullDrawer();
        assertTrue(shows("No notifications"), screenText());
        assertTrue(shows("Ring") && shows("Torch"), screenText());
        // 15,30 is the Ring tile: a tap sets the phone silent and relabels the tile Silent.
        tap(15, 30);
        assertTrue(held(dev()).silent());
        assertTrue(shows("Silent"), screenText());
        cooldown(500);
        // Cleared just before the tap, so only this tap's run is counted, carrying the held
        // phone's id.
        torchTaps.clear();
        tap(32, 30);
        assertEquals(List.of(held(dev()).id()), torchTaps);
        // The handle at the bottom closes the drawer.
        tap(40, 124);
        // Eight ticks let the closing drawer finish before the check.
        input("tick 8");
        assertFalse(shows("No notifications"), screenText());
    }

    @Test
    void anUnknownTileIdIsDropped() {
        openNewPhone();
        pullDrawer();
        PhoneRecord phone = held(dev());
        // Silenced behind the screen's back: only a snapshot reply would show it.
        phones().put(phone.withSilent(true));
        // "flashlight" is no registered tile, so the drawer still shows Ring even though the
        // stored phone is silent.
        PacketDistributor.sendToServer(new PhoneAppActionPayload(phone.id().toString(), "qs_tile", "flashlight"));
        input("tick");
        assertTrue(shows("Ring"), screenText());
        cooldown(500);
        // A known id gets a reply that brings the stored silent flag to the screen; Torch's own
        // action only records the id.
        PacketDistributor.sendToServer(new PhoneAppActionPayload(phone.id().toString(), "qs_tile", "torch"));
        input("tick");
        assertTrue(shows("Silent"), screenText());
    }

    @Test
    void pushShowsABannerAndTheDrawerAndATapRunsItsAction() {
        openNewPhone();
        UUID phoneId = held(dev()).id();
        // The push has no action set; a tap on its drawer entry at 40,48 leads to NOTEPAD and
        // clears the push from both the server's pending list and the client cache.
        assertTrue(VoxelPhoneApiProvider.get().notifications().pushToPhone(phoneId, new PushNotificationRequest(
                "voxelphone", "voxelphone_notepad", "textures/gfx/notification/icons8-note-32.png", "Water the crops", null, null)));
        input("tick");
        assertTrue(shows("Water the crops"), screenText());
        pullDrawer();
        assertTrue(shows("Water the crops"), screenText());
        assertFalse(shows("No notifications"), screenText());
        tap(40, 48);
        input("tick 8");
        assertTrue(shows("NOTEPAD"), screenText());
        assertEquals(List.of(), pushes().pending(phoneId));
        assertEquals(List.of(), PushNotificationClientCache.entries(phoneId.toString()));
    }

    @Test
    void aTapOnTheBannerRunsItsActionData() {
        openNewPhone();
        UUID phoneId = held(dev()).id();
        // With the OpenApp action and data "contacts", a tap on the banner at 40,16 opens Contacts
        // and clears the pending push.
        VoxelPhoneApiProvider.get().notifications().pushToPhone(phoneId, new PushNotificationRequest(
                "voxelphone", "voxelphone_apitest", "textures/gfx/notification/icons8-alarm-32.png", "Meet Bob", "OpenApp", "contacts"));
        input("tick");
        tap(40, 16);
        assertTrue(shows("CONTACTS"), screenText());
        assertEquals(List.of(), pushes().pending(phoneId));
    }

    @Test
    void malformedNotificationIdsAreDropped() {
        openNewPhone();
        String phoneId = held(dev()).id().toString();
        // Sent straight to the client with "not-a-uuid" as the notification id, which must be
        // neither drawn nor cached.
        PacketDistributor.sendToPlayer(dev(), new PushNotificationPayload(phoneId, "voxelphone",
                "textures/gfx/notification/icons8-alarm-32.png", "voxelphone_notepad", "Bad id", "not-a-uuid", "OpenApp", ""));
        input("tick");
        assertFalse(shows("Bad id"), screenText());
        assertEquals(List.of(), PushNotificationClientCache.entries(phoneId));

        VoxelPhoneApiProvider.get().notifications().pushToPhone(UUID.fromString(phoneId), new PushNotificationRequest(
                "voxelphone", "voxelphone_notepad", "textures/gfx/notification/icons8-alarm-32.png", "Kept", null, null));
        // The id of the one real pending push, used below with the wrong phone.
        String id = pushes().pending(UUID.fromString(phoneId)).get(0).id().toString();
        // A clear carrying a malformed id must remove nothing.
        PacketDistributor.sendToServer(new ClearPushNotificationPayload(phoneId, "not-a-uuid"));
        input("tick");
        cooldown(500);
        // A real id named for another phone removes nothing either.
        PacketDistributor.sendToServer(new ClearPushNotificationPayload(UUID.randomUUID().toString(), id));
        input("tick");
        // The kept push survives both bad clears, so exactly one is still pending.
        assertEquals(1, pushes().pending(UUID.fromString(phoneId)).size());
    }

    private static PushNotificationSavedData pushes() {
        // The server's push store, read from the overworld.
        return PushNotificationSavedData.get(game.server.overworld());
    }

    /**
     * Builds a tile from the given id, label and action, with a fixed mod id and the same icon for
     * the on and off states.
     */
    private static QuickSettingsTile tile(String id, String label, Consumer<UUID> action) {
        return new QuickSettingsTile() {
            @Override public String sourceModId() { return "voxelphone"; }
            @Override public String id() { return id; }
            @Override public String iconPath() { return "textures/gfx/notification/icons8-alarm-32.png"; }
            @Override public String label() { return label; }
            // Null state: the tile gives no state text of its own, and its label stays as given.
            @Override public String state() { return null; }
            @Override public String iconOn() { return iconPath(); }
            @Override public String iconOff() { return iconPath(); }
            @Override public Consumer<UUID> onAction() { return action; }
        };
    }
}
