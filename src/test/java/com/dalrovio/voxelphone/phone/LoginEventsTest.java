package com.dalrovio.voxelphone.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.GameTest;
import com.dalrovio.voxelphone.client.cache.PushNotificationClientCache;
import com.dalrovio.voxelphone.client.cache.PushNotificationClientCache.DisplayEntry;
import com.dalrovio.voxelphone.item.ModDataComponents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The first-join phone and the pushes replayed at login. */
class LoginEventsTest extends GameTest {
    private static final UUID DEV = UUID.nameUUIDFromBytes("OfflinePlayer:dev".getBytes(StandardCharsets.UTF_8));
    private static final UUID DEV_PHONE = UUID.randomUUID();
    private static final ResourceLocation SMS = ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/notification/icons8-sms-32.png");
    /** What dev's client held for the phone right after the start's login. */
    private static List<String> replayed;
    private static boolean packratFilled;

    @BeforeAll
    static void startGame() {
        start(dir -> {
            // The world as an earlier session left it: dev owns a phone, and two texts were pushed to it
            // while dev was offline.
            MinecraftServer earlier = new MinecraftServer(dir.resolve("world"));
            PhoneRecord phone = new PhoneRecord(DEV_PHONE, 0, "000-001", DEV, "dev", 1L, 0x3E415B, false, "bundled:bg-1",
                    PhoneService.TONES.getFirst(), PhoneService.TONES.get(2), PhoneService.TONES.getFirst(), "", "",
                    PhoneRecord.DEFAULT_APP_ORDER, PhoneRecord.DEFAULT_APP_ORDER, List.of(), List.of(), List.of());
            PhoneSavedData.get(earlier.overworld()).put(phone);
            PushNotificationService.push(earlier, DEV_PHONE, phone, "voxelphone_texts", SMS, "alice: are you up?", "OpenChat", "");
            PushNotificationService.push(earlier, DEV_PHONE, phone, "voxelphone_texts", SMS, "alice: call me", "OpenChat", "");
            earlier.saveAll();
        });
        replayed = PushNotificationClientCache.entries(DEV_PHONE.toString()).stream().map(DisplayEntry::text).toList();
        // Another mod's starter kit that fills the inventory of "packrat" before VoxelPhone sees the login.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.PlayerLoggedInEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player && player.getGameProfile().getName().equals("packrat") && !packratFilled) {
                packratFilled = true;
                player.getInventory().items.replaceAll(slot -> new ItemStack(Items.PAPER));
            }
        });
    }

    @Test
    void firstJoinIssuesAPhone() {
        ServerPlayer alice = login("alice");
        PhoneRecord record = phones().phonesOwnedBy(alice.getUUID()).stream().findFirst().orElseThrow();
        assertEquals("You received Voxel Phone " + record.shortId() + ".", lastReceived(alice));
        ItemStack stack = alice.getInventory().items.get(0);
        assertEquals(record.id().toString(), stack.get(ModDataComponents.PHONE_ID.get()));
        assertTrue(PhoneService.validate(stack, alice).isPresent());
    }

    @Test
    void fullInventoryGetsTheMessageAndNoRecordOwnersGetNoSecondPhone() {
        ServerPlayer packrat = login("packrat");
        assertEquals(List.of("Your inventory is full, so no Voxel Phone was issued."), received(packrat));
        assertFalse(phones().hasPhoneOwnedBy(packrat.getUUID()));

        // With room at the next login the phone comes, as no record was left behind the first time.
        packrat.getInventory().items.set(0, ItemStack.EMPTY);
        input("logout packrat", "login packrat");
        assertEquals(1, phones().phonesOwnedBy(packrat.getUUID()).size());
        assertTrue(lastReceived(player("packrat")).startsWith("You received Voxel Phone "));

        // An owner logging in again gets nothing.
        input("logout packrat", "login packrat");
        assertEquals(1, phones().phonesOwnedBy(packrat.getUUID()).size());
        assertEquals(List.of(), received(player("packrat")));
    }

    @Test
    void pendingPushesAreReplayedAtLogin() {
        assertEquals(List.of("alice: are you up?", "alice: call me"), replayed);
        // Owning a phone already, dev got no first-join phone.
        assertEquals(List.of(DEV_PHONE), phones().phonesOwnedBy(DEV).stream().map(PhoneRecord::id).toList());
    }

    @Test
    void nothingPendingSendsNothing() {
        PushNotificationSavedData.get(game.server.overworld()).clearAll(DEV_PHONE);
        // What the client shows stays: an empty snapshot would have cleared it.
        DisplayEntry shown = new DisplayEntry(UUID.randomUUID(), "voxelphone_texts", SMS, "shown", "OpenApp", "");
        PushNotificationClientCache.replaceAll(DEV_PHONE.toString(), List.of(shown));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(dev()));
        game.settle();
        assertEquals(List.of(shown), PushNotificationClientCache.entries(DEV_PHONE.toString()));
    }
}
