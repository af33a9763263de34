/*
 * Exercises the API that other mods call directly: queuing push notifications for a player or a
 * phone, and registering quick-settings tiles. BeforeAll registers one torch tile for the whole
 * class. Its state comes from torchTaps, and its action appends the id of the tapped phone. The
 * tile test opens the drawer by dragging the header and then taps the torch. The push tests check
 * that requests are refused just past the limits on text, source id, icon path and action data,
 * and when called off the server thread, and that a refused push queues nothing.
 */
package com.dalrovio.voxelphone.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.api.notifications.NotificationApi;
import com.dalrovio.voxelphone.api.notifications.PushNotificationRequest;
import com.dalrovio.voxelphone.api.quicksettings.QuickSettingsApi;
import com.dalrovio.voxelphone.api.quicksettings.QuickSettingsTile;
import com.dalrovio.voxelphone.phone.PushNotificationSavedData;
import com.dalrovio.voxelphone.phone.QuickSettingsService;

import net.minecraft.server.level.ServerPlayer;

class VoxelPhoneApiTest extends PhoneTaps {
    /**
     * Shared by the single torch tile. While the list is empty the tile reports "off"; each tap
     * appends one phone id.
     */
    private static final List<UUID> torchTaps = new ArrayList<>();

    /** An addon's tile, drawn with textures/<id>_on.png or _off.png. */
    record Tile(String id, String label, Supplier<String> stateNow, Consumer<UUID> onAction) implements QuickSettingsTile {
        @Override public String sourceModId() { return "vpaddon"; }
        @Override public String iconPath() { return "textures/tile.png"; }
        /**
         * Icon names are built from the id. For the torch this gives
         * textures/vpaddon.torch_off.png, the texture the tile test taps.
         */
        @Override public String iconOn() { return "textures/" + id + "_on.png"; }
        @Override public String iconOff() { return "textures/" + id + "_off.png"; }
        /**
         * The supplier is called on every read, so the torch reports "on" as soon as torchTaps has
         * an entry.
         */
        @Override public String state() { return stateNow.get(); }
    }

    @BeforeAll
    static void startGame() {
        start(dir -> { });
        // An addon's torch tile: a tap records the phone and turns the torch on.
        assertTrue(tiles().register(new Tile("vpaddon.torch", "Torch",
                () -> torchTaps.isEmpty() ? "off" : "on", torchTaps::add)));
    }

    private static NotificationApi pushes() {
        return VoxelPhoneApiProvider.get().notifications();
    }

    private static QuickSettingsApi tiles() {
        return VoxelPhoneApiProvider.get().quickSettings();
    }

    /**
     * Every request comes from vpaddon with the OpenApp action; only the icon, text and action
     * data vary.
     */
    private static PushNotificationRequest push(String icon, String text, String actionData) {
        return new PushNotificationRequest("vpaddon", "vpaddon_app", icon, text, "OpenApp", actionData);
    }

    @Test
    void aPushFromAnotherModShowsOnThePlayersPhone() {
        openPhone();
        // pushToPlayer returns a count, and 1 means one of dev's phones queued the push. The tick
        // that follows lets it reach the open screen.
        assertEquals(1, pushes().pushToPlayer(dev().getUUID(), push("textures/bell.png", "Pizza is ready", "")));
        input("tick");
        assertShows("text \"Pizza is ready\"");
    }

    @Test
    void aRegisteredTileRunsItsActionWhenTapped() {
        // Pull the header down to open the drawer, then tap the torch.
        openPhone();
        // Press on the header at y 121, drag down 50 and release lower, then tick 8 times so the
        // drawer is open before its tiles are searched.
        input("click 420 121", "drag 420 160 0 50", "release 420 171", "tick 8");
        tap("vpaddon:textures/vpaddon.torch_off.png");
        // The action ran exactly once, with the id of the phone in dev's hand.
        assertEquals(List.of(held(dev()).id()), torchTaps);
        assertShows("vpaddon:textures/vpaddon.torch_on.png");
    }

    @Test
    void malformedPushesQueueNothing() throws Exception {
        ServerPlayer bob = login("pushbob");
        UUID phone = phones().phonesOwnedBy(bob.getUUID()).iterator().next().id();
        // "textures/" (9 characters) plus 115 letters plus ".png" (4) makes 128 characters, the
        // longest icon path accepted. Inserting "x" before ".png" makes it 129.
        String icon128 = "textures/" + "i".repeat(115) + ".png";
        // 128 characters of action data are accepted, as checked at the end; data128 + "d" is 129
        // and is refused.
        String data128 = "d".repeat(128);

        // Text made only of spaces is refused, just as empty text is refused by pushToPhone below.
        assertEquals(0, pushes().pushToPlayer(bob.getUUID(), push("textures/bell.png", "  ", "")));
        assertFalse(pushes().pushToPhone(phone, push("textures/bell.png", "", "")));
        assertEquals(0, pushes().pushToPlayer(bob.getUUID(), null));
        // A blank source mod id is refused.
        assertEquals(0, pushes().pushToPlayer(bob.getUUID(),
                new PushNotificationRequest(" ", "vpaddon_app", "textures/bell.png", "Hi", "OpenApp", "")));
        assertEquals(0, pushes().pushToPlayer(bob.getUUID(), push(icon128.replace(".png", "x.png"), "Hi", "")));
        assertEquals(0, pushes().pushToPlayer(bob.getUUID(), push("textures/bell.png", "Hi", data128 + "d")));
        // This path is short but contains a space and capital letters, and is refused.
        assertEquals(0, pushes().pushToPlayer(bob.getUUID(), push("textures/Bell Icon.png", "Hi", "")));
        assertFalse(pushes().pushToPhone(UUID.randomUUID(), push("textures/bell.png", "Hi", "")));
        // A call from a pool thread rather than the server thread is refused as well.
        assertEquals(0, CompletableFuture.supplyAsync(
                () -> pushes().pushToPlayer(bob.getUUID(), push("textures/bell.png", "Off thread", ""))).get());
        // None of the requests above may have left anything queued for bob's phone.
        assertEquals(0, PushNotificationSavedData.get(game.server.overworld()).pendingCount(phone));

        // A push with both the icon path and the data exactly at 128 characters is accepted and
        // queued.
        assertTrue(pushes().pushToPhone(phone, push(icon128, "At the limits", data128)));
        assertEquals("At the limits", PushNotificationSavedData.get(game.server.overworld()).pending(phone).get(0).text());
    }

    @Test
    void tilesAreCheckedBeforeTheyAreAdded() {
        Consumer<UUID> none = phone -> { };
        // Refused in turn: an id with capitals and a space, an empty id, a 33-character id, a
        // 17-character label, the state "dim", a null action, the torch's id again, and the
        // built-in silent tile's id.
        assertFalse(tiles().register(new Tile("Bad Id", "Bad", () -> null, none)));
        assertFalse(tiles().register(new Tile("", "Empty", () -> null, none)));
        assertFalse(tiles().register(new Tile("t".repeat(33), "Long id", () -> null, none)));
        assertFalse(tiles().register(new Tile("vpaddon.label", "A label too long!", () -> null, none)));
        assertFalse(tiles().register(new Tile("vpaddon.state", "State", () -> "dim", none)));
        assertFalse(tiles().register(new Tile("vpaddon.noaction", "No action", () -> null, null)));
        assertFalse(tiles().register(new Tile("vpaddon.torch", "Torch again", () -> null, none)));
        assertFalse(tiles().register(new Tile(QuickSettingsService.BUILT_IN_SILENT_ID, "Silent", () -> null, none)));
        // A 32-character id is the longest accepted. A null state passes, as it did not cause any
        // of the refusals above.
        assertTrue(tiles().register(new Tile("t".repeat(32), "Longest id", () -> null, none)));

        // Up to 32 tiles, the built-in silent tile included.
        for (int i = 0; tiles().register(new Tile("vpaddon.fill" + i, "Fill", () -> "on", none)); i++) {
            // Tiles are added until one is refused, which must happen before MAX_TILES more are
            // added because the silent tile, the torch and the tile above already take places.
            assertTrue(i < QuickSettingsService.MAX_TILES);
        }
        // For a random phone id the snapshot holds every registered tile, which now equals the
        // cap.
        assertEquals(QuickSettingsService.MAX_TILES, QuickSettingsService.snapshotEntries(UUID.randomUUID(), false).size());
    }
}
