/*
 * Sends text and group payloads as dev and reads the plain-text log files the server writes under
 * logs/voxelphone in the world folder. Each delivered text adds a line to a texts- file. A group-
 * file is written only when the last member leaves and the group is deleted. The helpers list
 * files by name prefix, count text lines across all texts- files, and find a group by name,
 * returning null once it is gone.
 */
package com.dalrovio.voxelphone.phone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.GameTest;
import com.dalrovio.voxelphone.network.PhoneContactActionPayload;
import com.dalrovio.voxelphone.network.PhoneGroupActionPayload;
import com.dalrovio.voxelphone.network.PhoneTextActionPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Texts logged under the world's logs/voxelphone/, a group archived when its last member leaves. */
class TextLogsTest extends GameTest {
    /**
     * Logged in once for the whole class. Alice and her phone are the other party in every text
     * and group.
     */
    private static ServerPlayer alice;

    @BeforeAll
    static void startGame() {
        start(dir -> { });
        alice = login("alice");
    }

    private static List<Path> logs(String prefix) {
        Path dir = game.server.getWorldPath(LevelResource.ROOT).resolve("logs/voxelphone");
        // Files.list needs the directory to exist, so a test that reads logs before anything was
        // written ends with UncheckedIOException.
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith(prefix)).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> lines(Path file) {
        try {
            return Files.readAllLines(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long textLines() {
        // Sums over every texts- file, so a line written to a second file still changes the count.
        return logs("texts-").stream().mapToLong(f -> lines(f).size()).sum();
    }

    private static PhoneGroup group(String phone, String name) {
        return phones().groupsFor(java.util.UUID.fromString(phone)).stream()
                .filter(g -> g.name().equals(name)).findFirst().orElse(null);
    }

    @Test
    void textsAreLoggedAndTheLastLeaverArchivesTheGroup() {
        holdNewPhoneInEmptyInventory();
        String phone = held(dev()).id().toString();
        send(new PhoneTextActionPayload(phone, "send", held(alice).number(), "hello alice", "", ""), 500);
        send(new PhoneGroupActionPayload(phone, "create", "", "", "Night Owls!"), 500);
        String groupId = group(phone, "Night Owls!").id().toString();
        send(new PhoneTextActionPayload(phone, "send_group", groupId, "meet at nine", "", ""), 500);
        send(new PhoneGroupActionPayload(phone, "leave", groupId, "", ""), 500);

        List<String> texts = lines(logs("texts-").getFirst());
        // Each text line reads [sender] -> [recipient name or group name] >> text.
        assertTrue(texts.contains("[dev] -> [alice] >> hello alice"), texts.toString());
        assertTrue(texts.contains("[dev] -> [Night Owls!] >> meet at nine"), texts.toString());
        // The file name uses the group name with unsafe characters replaced: Night Owls! becomes
        // Night_Owls_, with the space and the exclamation mark each turned into an underscore.
        List<String> archive = lines(logs("group-Night_Owls_-").getFirst());
        assertEquals("Group deleted: Night Owls! (owner " + phone + ")", archive.getFirst());
        // Archived lines end with the sender's phone id, not the player name used in the texts
        // log.
        assertTrue(archive.get(1).endsWith("] " + phone + " >> meet at nine"), archive.toString());
        assertEquals(null, group(phone, "Night Owls!"));
    }

    @Test
    void onlyTheLastMemberLeavingArchivesAndRefusedTextsAreNotLogged() {
        holdNewPhoneInEmptyInventory();
        String phone = held(dev()).id().toString();
        String alicePhone = held(alice).id().toString();
        send(new PhoneContactActionPayload(phone, "add", held(alice).number(), "Alice", ""), 500);
        send(new PhoneGroupActionPayload(phone, "create", "", "", "Early Birds"), 500);
        String groupId = group(phone, "Early Birds").id().toString();
        send(new PhoneGroupActionPayload(phone, "add", groupId, alicePhone, ""), 500);
        send(new PhoneTextActionPayload(phone, "send_group", groupId, "welcome", "", ""), 500);
        long logged = textLines();
        send(new PhoneTextActionPayload(phone, "send_group", groupId, "  ", "", ""), 500);
        send(new PhoneTextActionPayload(phone, "send", alicePhone, "", "", ""), 500);
        // A group text of blank spaces and an empty direct text are both refused, so the total
        // number of logged lines is unchanged.
        assertEquals(logged, textLines());

        // The owner may not leave while alice remains; after handing over, leaving archives nothing.
        send(new PhoneGroupActionPayload(phone, "leave", groupId, "", ""), 500);
        // Still two members, because the owner's leave was refused.
        assertEquals(2, group(alicePhone, "Early Birds").memberPhoneIds().size());
        send(new PhoneGroupActionPayload(phone, "transfer", groupId, alicePhone, ""), 500);
        send(new PhoneGroupActionPayload(phone, "leave", groupId, "", ""), 500);
        assertEquals(List.of(held(alice).id()), group(alicePhone, "Early Birds").memberPhoneIds());
        // No archive file yet, because alice is still a member.
        assertEquals(List.of(), logs("group-Early_Birds-"));

        // alice, the last member, leaves from her phone: now it is archived, with what dev wrote.
        PhoneService.applyGroupAction(alice, alicePhone, "leave", groupId, "", "");
        List<String> archive = lines(logs("group-Early_Birds-").getFirst());
        assertEquals("Group deleted: Early Birds (owner " + alicePhone + ")", archive.getFirst());
        // Dev's message stays in the archive even though dev left before the group was deleted.
        assertTrue(archive.get(1).endsWith("] " + phone + " >> welcome"), archive.toString());
        assertEquals(null, group(alicePhone, "Early Birds"));
    }
}
