/*
 * Runs the admin commands in a world where no phone exists. Before the server starts, the setup
 * writes dev's player data with every slot of the 36-slot main inventory filled with paper. The
 * tests then check the replies of list, vpush and config save default when there is no phone to
 * act on, and that the stored defaults stay unchanged.
 */
package com.dalrovio.voxelphone.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.GameTest;
import com.dalrovio.voxelphone.phone.PhoneDefaults;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A world where dev's inventory was full of paper at the first join, so no phone exists at all. */
class CommandsWithoutPhonesTest extends GameTest {
    @BeforeAll
    static void startGame() {
        start(dir -> {
            ListTag slots = new ListTag();
            // Slots 0 to 35 make up the hotbar and main inventory, so no slot is free for a phone
            // when dev first joins.
            for (int slot = 0; slot < 36; slot++) {
                CompoundTag paper = new CompoundTag();
                paper.putString("id", "minecraft:paper");
                paper.putInt("count", 1);
                paper.putInt("Slot", slot);
                slots.add(paper);
            }
            CompoundTag player = new CompoundTag();
            player.put("Inventory", slots);
            // Offline-mode players get the name-based UUID of "OfflinePlayer:" followed by their
            // name, so this data belongs to dev.
            UUID dev = UUID.nameUUIDFromBytes("OfflinePlayer:dev".getBytes(StandardCharsets.UTF_8));
            Path data = dir.resolve("world").resolve("data");
            try {
                Files.createDirectories(data);
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(data.resolve("playerdata_" + dev + ".dat")))) {
                    player.write(out);
                }
            } catch (IOException e) {
                // Wraps the IOException as unchecked so it can leave the setup lambda.
                throw new UncheckedIOException(e);
            }
        });
    }

    @Test
    void listSaysThereAreNoPhones() {
        assertTrue(phones().all().isEmpty());
        input("/voxelphone list");
        assertEquals("There are no Voxel Phones.", lastReceived(dev()));
    }

    @Test
    void vpushToAPlayerWithoutAPhoneQueuesNothing() {
        input("/voxelphone vpush dev Anyone there?");
        // With no phone the count is 0, and the reply still echoes the player and the text.
        assertEquals("Queued 0 push notification(s) for dev: Anyone there?", lastReceived(dev()));
    }

    @Test
    void configSaveDefaultWithoutAPhoneInHandIsRefused() {
        input("/voxelphone config save default");
        assertEquals("Hold a valid Voxel Phone in your main hand first.", lastReceived(dev()));
        // The refused command leaves the stored defaults at PhoneDefaults.DEFAULT.
        assertEquals(PhoneDefaults.DEFAULT, phones().defaults());
    }
}
