/*
 * Runs /voxelphone give as dev and checks the chat reply and the number of stored phones: one more
 * for a known player, the same for an unknown name.
 */
package com.dalrovio.voxelphone.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.GameTest;

class GiveCommandTest extends GameTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    @Test
    void giveIssuesAPhoneToTheNamedPlayer() {
        // Counts are compared with the count before the command, because the world already holds
        // phones from joining and from other tests.
        int before = phones().all().size();
        input("/voxelphone give dev");
        assertEquals(before + 1, phones().all().size());
        assertTrue(lastReceived(dev()).startsWith("Issued a new Voxel Phone to dev"), received(dev()).toString());
    }

    @Test
    void giveToAnUnknownNameIsRefused() {
        int before = phones().all().size();
        input("/voxelphone give nobody");
        assertEquals(before, phones().all().size());
        // The unknown name is refused with the game's player-argument error, and nothing is
        // issued.
        assertEquals("No player was found", lastReceived(dev()));
    }
}
