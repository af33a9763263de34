/*
 * Saves the running world and opens the save in a fresh server, the way the next startup would,
 * then compares what it loads with what was written. The comparisons cover phone records,
 * defaults, mailboxes, groups, photos, screen images and pending pushes. Another test builds a
 * save by hand in an older layout with fields missing and checks which values load in their place.
 */
package com.dalrovio.voxelphone.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.GameTest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/** What phones and pushes rest on: the world save, read back as the next start reads it. */
class PhoneStorageTest extends GameTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    /** The world's saved data as the next start finds it on disk. */
    private static MinecraftServer restarted() {
        // Saving first makes the new server read the current state rather than whatever was saved
        // before.
        game.server.saveAll();
        // Only the world folder is shared; the live server keeps running alongside the reloaded
        // one.
        return new MinecraftServer(game.server.getWorldPath(LevelResource.ROOT));
    }

    @Test
    void phonesSurviveARestart() {
        ItemStack held = dev().getMainHandItem();
        PhoneRecord before = held(dev());
        ServerPlayer devAgain = restarted().addPlayer("dev", false);
        // Reads the slot dev had selected, where the held phone should come back.
        ItemStack kept = devAgain.getInventory().items.get(dev().getInventory().selected);
        assertEquals(before, PhoneService.validate(kept, devAgain).orElseThrow());
        // Besides the record, every data component on the item stack must come back unchanged.
        assertEquals(held.components(), kept.components());
    }

    @Test
    void everyPartOfThePhoneDataRoundTrips() {
        PhoneSavedData data = phones();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        UUID photo = UUID.randomUUID();
        // Both lines have to be non-blank for two check entries to fit this to-do note, so the
        // blank line in between gets none.
        PhoneNote todo = new PhoneNote(UUID.randomUUID(), "Shopping", "eggs\n\nmilk", true, List.of(false, true));
        PhoneContact contact = new PhoneContact(b, owner, "Bee", "bob", "222-333", photo);
        // A non-default value in as many fields as possible: index 3, a photo wallpaper, other
        // tones, non-empty strings, a gap in the app order, and one note, contact and blocked id.
        PhoneRecord phoneA = new PhoneRecord(a, 3, "111-222", owner, "bob", 42L, 0x87404B, true, "photo:" + photo,
                PhoneService.TONES.get(1), PhoneService.TONES.get(3), PhoneService.TONES.get(4), "voxelphone_demo.darkify", "abc",
                List.of("texts", "settings", "app_store"), List.of("settings", "", "texts", "app_store"),
                List.of(todo), List.of(contact), List.of(UUID.randomUUID()));
        PhoneRecord phoneB = new PhoneRecord(b, 0, "222-333", owner, "bob", 43L, 0x3E415B, false, "bundled:bg-12", PhoneService.TONES.get(0),
                PhoneService.TONES.get(2), PhoneService.TONES.get(0), "", "", PhoneRecord.DEFAULT_APP_ORDER,
                PhoneRecord.DEFAULT_APP_ORDER, List.of(), List.of(), List.of());
        data.put(phoneA);
        data.put(phoneB);
        PhoneGroup group = new PhoneGroup(UUID.randomUUID(), "Round Trip", a, List.of(a, b));
        data.putGroup(group);
        // The three messages fill the optional fields in turn: a photo and a note on the first, a
        // list holding b on the second, and a group id with the other lists on the third.
        data.addMessage(new PhoneMessage(UUID.randomUUID(), a, b, null, 1000L, "hi", photo, "Shopping", "eggs", todo.id(),
                true, List.of(), List.of(), List.of()));
        data.addMessage(new PhoneMessage(UUID.randomUUID(), b, a, null, 1001L, "no note", null, "", "", null,
                false, List.of(), List.of(), List.of(b)));
        data.addMessage(new PhoneMessage(UUID.randomUUID(), a, a, group.id(), 1002L, "all", null, "", "", null,
                true, List.of(a, b), List.of(a), List.of()));
        data.addPhoto(new PhonePhoto(photo, a, photo + ".png", 999L, owner, "minecraft:overworld", 1, -2, 3));
        data.putScreen(new PhoneScreenImage(a, "ff00"));
        data.saveDefaults(phoneA);

        PhoneSavedData loaded = PhoneSavedData.get(restarted().overworld());
        // Both sides are copied into lists, so the comparison checks the same records in the same
        // iteration order.
        assertEquals(List.copyOf(data.all()), List.copyOf(loaded.all()));
        assertEquals(data.defaults(), loaded.defaults());
        // Every per-phone view is checked for both phones, so data is checked from the sender's
        // side and the receiver's side.
        for (UUID phone : List.of(a, b)) {
            assertEquals(data.mailbox(phone), loaded.mailbox(phone));
            assertEquals(data.groupsFor(phone), loaded.groupsFor(phone));
            assertEquals(data.photosFor(phone), loaded.photosFor(phone));
            assertEquals(data.screen(phone), loaded.screen(phone));
        }
    }

    @Test
    void pendingPushesRoundTripInOrder() {
        UUID phone = held(dev()).id();
        PushNotificationSavedData pushes = PushNotificationSavedData.get(game.server.overworld());
        ResourceLocation icon = ResourceLocation.fromNamespaceAndPath("mymod", "textures/bell.png");
        PushNotificationService.push(game.server, phone, held(dev()), "mymod", icon, "first");
        PhonePushNotification dismissed = PushNotificationService.push(game.server, phone, held(dev()), "mymod", icon, "second").orElseThrow();
        PushNotificationService.push(game.server, phone, held(dev()), "voxelphone_texts", icon, "x".repeat(100), "OpenChat", "thread");
        // Removing the middle push leaves first and the long one, in the order they were pushed.
        pushes.dequeue(phone, dismissed.id());

        List<PhonePushNotification> loaded = PushNotificationSavedData.get(restarted().overworld()).pending(phone);
        assertEquals(pushes.pending(phone), loaded);
        // The 100-character text comes back with 96 characters, so longer push texts are cut to
        // that length when they are pushed.
        assertEquals(List.of("first", "x".repeat(96)), loaded.stream().map(PhonePushNotification::text).toList());
        // Index 1 is the third push, the only one made with a click action.
        assertEquals("OpenChat", loaded.get(1).clickAction());
    }

    @Test
    void olderSavesLoadWithTheirGaps() {
        UUID id = UUID.randomUUID();
        UUID friend = UUID.randomUUID();
        CompoundTag phone = new CompoundTag();
        phone.putUUID("id", id);
        phone.putString("number", "999-000");
        phone.putUUID("owner_id", UUID.randomUUID());
        // A ring tone that is not among the tones this loader keeps; it loads as the note block
        // chime.
        phone.putString("ring_tone", "minecraft:block.amethyst_block.chime");
        ListTag contacts = new ListTag();
        // An older contact with only a player id and a name. It loads with no phone id, the name
        // used for both names, an empty number and no photo.
        CompoundTag oldContact = new CompoundTag();
        oldContact.putUUID("player_id", friend);
        oldContact.putString("player_name", "carol");
        contacts.add(oldContact);
        phone.put("contacts", contacts);
        ListTag notes = new ListTag();
        CompoundTag oldNote = new CompoundTag();
        oldNote.putUUID("id", UUID.randomUUID());
        // Starts with an empty line and a line of spaces, so the title is taken from buy bread.
        // The old single done flag comes back as three checked entries.
        oldNote.putString("text", "\n  \nbuy bread\nbake");
        oldNote.putBoolean("todo", true);
        oldNote.putBoolean("done", true);
        notes.add(oldNote);
        phone.put("notes", notes);
        ListTag blocked = new ListTag();
        blocked.add(StringTag.valueOf(friend.toString()));
        phone.put("blocked_players", blocked);
        ListTag phones = new ListTag();
        phones.add(phone);
        CompoundTag world = new CompoundTag();
        world.put("phones", phones);

        PhoneRecord loaded = PhoneSavedData.load(world, null).get(id).orElseThrow();
        assertEquals(PhoneRecord.DEFAULT_APP_ORDER, loaded.installedApps());
        assertEquals(PhoneRecord.DEFAULT_APP_ORDER, loaded.appOrder());
        assertEquals("bundled:bg-1", loaded.wallpaper());
        assertEquals("minecraft:block.note_block.chime", loaded.ringTone());
        assertEquals(List.of(new PhoneContact(null, friend, "carol", "carol", "", null)), loaded.contacts());
        phones().put(loaded);
        // Written back and reloaded to check that a contact filled in this way survives its own
        // round trip.
        assertEquals(loaded.contacts(), PhoneSavedData.get(restarted().overworld()).get(id).orElseThrow().contacts());
        assertEquals(List.of(friend), loaded.blockedPlayers());
        PhoneNote note = loaded.notes().getFirst();
        assertEquals("buy bread", note.title());
        assertEquals(List.of(true, true, true), note.checkedLines());
        // An empty tag gives no phones instead of an error.
        assertTrue(PhoneSavedData.load(new CompoundTag(), null).all().isEmpty());
    }
}
