/*
 * Exercises each /voxelphone subcommand in one world that all the tests share, so each test logs
 * in its own players and compares counts and generations with their earlier values. Commands
 * arrive three ways: from dev through client input, from another server player through runAs, and
 * from the console through console, which captures standard output. Results are read back from the
 * phone store, the push queue, inventories and each player's received chat.
 */
package com.dalrovio.voxelphone.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.GameTest;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.item.ModItems;
import com.dalrovio.voxelphone.network.PhoneNoteActionPayload;
import com.dalrovio.voxelphone.network.PhoneTextActionPayload;
import com.dalrovio.voxelphone.phone.PhoneNote;
import com.dalrovio.voxelphone.phone.PhonePushNotification;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.phone.PushNotificationSavedData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** The /voxelphone admin commands, run by the local admin "dev" (level 4), other players and the console. */
class VoxelPhoneCommandsTest extends GameTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    /** Logs another player in (it gets its first-join phone) at the given operator level. */
    private static ServerPlayer join(String name, int level) {
        // The player already has its first-join phone; the level is set after login, so this
        // player's commands are checked against it.
        ServerPlayer player = login(name);
        player.permissionLevel = level;
        return player;
    }

    private static void runAs(ServerPlayer player, String command) {
        // Runs the command on the server with the player's own command source, then lets the game
        // settle before anything is checked.
        game.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        game.settle();
    }

    /** Runs a command from the server console and returns what the console printed. */
    private static String console(String command) {
        // Console replies go to standard output, so it is swapped for a buffer; the finally puts
        // it back even if the command throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            game.server.getCommands().performPrefixedCommand(game.server.createCommandSourceStack(), command);
            game.settle();
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** dev texts a number from the phone in hotbar slot 0, after the 500 ms send cooldown has passed. */
    private static void textFromDev(String number, String text) {
        // Slot 0 holds dev's first-join phone, which sends the text.
        input("slot 0");
        send(new PhoneTextActionPayload(held(dev()).id().toString(), "send", number, text, "", ""), 500);
        // Finds the receiving phone by its number and fails at once if the text did not reach its
        // messages.
        UUID to = phones().phoneByNumber(number).orElseThrow().id();
        assertTrue(phones().messagesFor(to).stream().anyMatch(message -> message.text().equals(text)), "text not delivered: " + text);
    }

    private static List<ItemStack> phoneStacks(ServerPlayer player) {
        // Only the player's main inventory list is searched.
        return player.getInventory().items.stream().filter(stack -> stack.is(ModItems.VOXEL_PHONE.get())).toList();
    }

    private static String phoneId(ItemStack stack) {
        return stack.get(ModDataComponents.PHONE_ID.get());
    }

    /**
     * Generation is 0 for a phone that was never recovered and 1 after one recovery.
     */
    private static int generation(UUID phone) {
        return phones().get(phone).orElseThrow().generation();
    }

    @Test
    void vpushQueuesATestPushOnEveryPhoneOfThePlayer() {
        ServerPlayer pia = join("pia", 0);
        UUID phone = held(pia).id();
        input("/voxelphone vpush pia Dinner at six");
        // The player has one phone from joining, so one notification is queued on it and a pling
        // sound plays for that player.
        assertEquals("Queued 1 push notification(s) for pia: Dinner at six", lastReceived(dev()));
        assertEquals(List.of("Dinner at six"), PushNotificationSavedData.get(game.server.overworld()).pending(phone)
                .stream().map(PhonePushNotification::text).toList());
        assertTrue(pia.sounds.contains("minecraft:block.note_block.pling"), pia.sounds.toString());
    }

    /** One method: the demo tile has a single id, so only the first valid call in a world registers it. */
    @Test
    void vqsRegistersOneDemoTileThatTheDrawerShowsAndATapFlips() {
        // The 17-character label is refused and the 16-character one accepted; the third call is
        // refused because the demo id is already taken.
        input("/voxelphone vqs SeventeenCharsXYZ");
        assertEquals("QS tile registration REJECTED (duplicate or invalid).", lastReceived(dev()));
        input("/voxelphone vqs SixteenCharLabel");
        assertEquals("Registered QS tile 'voxelphone_demo_qs'.", lastReceived(dev()));
        input("/voxelphone vqs Other");
        assertEquals("QS tile registration REJECTED (duplicate or invalid).", lastReceived(dev()));

        input("slot 0", "use");
        // Pull the drawer down from the phone's header, just below its status line.
        int[] header = drawnAt("VOXEL PHONE");
        int x = header[0];
        int y = header[1] + 4;
        // Drags 80 pixels down from just below the header text, then waits 10 ticks for the drawer
        // to settle open.
        input("click " + x + " " + y, "drag " + x + " " + (y + 80) + " 0 80", "release " + x + " " + (y + 80), "tick 10");
        assertTrue(screenText().contains("\"SixteenCharLabel\""), screenText());
        // The refused label never reaches the drawer.
        assertFalse(screenText().contains("Other"), screenText());
        // Tapping the tile swaps its icon, which is how the flip shows.
        tap("icons8-alarm-32.png");
        assertTrue(screenText().contains("icons8-alert-32.png"), screenText());
        // Closes the phone so that the next test does not start with it open.
        input("key 256");
    }

    @Test
    void listShowsEveryPhoneWithALineThatRecoversItWhenClicked() {
        ServerPlayer lena = join("lena", 0);
        PhoneRecord phone = held(lena);
        // The chat size before the command marks where its output begins, so only the new lines
        // are read.
        int shown = game.minecraft.chat.size();
        input("/voxelphone list");
        List<Component> lines = game.minecraft.chat.subList(shown, game.minecraft.chat.size());
        assertEquals("Voxel Phones:", lines.get(0).getString());
        // One header line plus one line per stored phone.
        assertEquals(phones().all().size(), lines.size() - 1);
        Component line = lines.stream().filter(l -> l.getString().equals(phone.shortId() + " | " + phone.number() + " | lena"))
                .findFirst().orElseThrow(() -> new AssertionError(lines.stream().map(Component::getString).toList()));

        // Runs the command in the line's click event, which recovers the phone and raises its
        // generation from 0 to 1.
        input(line.getStyle().getClickEvent().getValue());
        assertEquals("Recovered Voxel Phone " + phone.shortId() + ".", lastReceived(dev()));
        assertEquals(1, generation(phone.id()));
    }

    @Test
    void debugDevphonesGivesThreePhonesThatHaveEachOtherAsContacts() {
        Set<UUID> before = phones().all().stream().map(PhoneRecord::id).collect(Collectors.toSet());
        input("/voxelphone debug devphones");
        assertEquals("Created 3 dev phones (Red, Blue, Green), cross-added to each other's contacts.", lastReceived(dev()));
        List<PhoneRecord> made = phones().all().stream().filter(record -> !before.contains(record.id())).toList();
        assertEquals(3, made.size());
        // Maps the body colours of the three dev phones to their names, so each expected contact
        // name comes from the other phone's colour.
        Map<Integer, String> names = Map.of(0xE74C3C, "Red", 0x3498DB, "Blue", 0x2ECC71, "Green");
        for (PhoneRecord record : made) {
            // Every new phone needs a stack in dev's inventory that validates for dev.
            assertTrue(phoneStacks(dev()).stream().anyMatch(stack -> phoneId(stack).equals(record.id().toString())
                    && PhoneService.validate(stack, dev()).isPresent()), "no valid stack for " + record.id());
            // The contacts of each phone must be exactly the other two, matched by name, number
            // and id.
            Set<String> expected = made.stream().filter(other -> other != record)
                    .map(other -> names.get(other.bodyColor()) + " " + other.number() + " " + other.id()).collect(Collectors.toSet());
            Set<String> contacts = record.contacts().stream()
                    .map(contact -> contact.displayName() + " " + contact.number() + " " + contact.phoneId()).collect(Collectors.toSet());
            assertEquals(expected, contacts);
        }
    }

    @Test
    void textMonitorEchoesEveryTextToTheAdminWhoTurnedItOn() {
        ServerPlayer mona = join("mona", 2);
        ServerPlayer tom = join("tom", 0);
        // Only the admin who turned monitoring on gets the echo; the recipient does not.
        runAs(mona, "/voxelphone text monitor");
        assertEquals("Voxel Phone text monitoring enabled.", lastReceived(mona));
        textFromDev(held(tom).number(), "See you at spawn");
        assertTrue(received(mona).contains("[dev] -> [tom] >> See you at spawn"), received(mona).toString());
        assertFalse(received(tom).contains("[dev] -> [tom] >> See you at spawn"), received(tom).toString());
    }

    @Test
    void textMonitoringStopsWhenToggledOffAndAtLogout() {
        ServerPlayer ivy = join("ivy", 2);
        ServerPlayer max = join("max", 0);
        runAs(ivy, "/voxelphone text monitor");
        // A second call turns monitoring off again, so the next text is not echoed.
        runAs(ivy, "/voxelphone text monitor");
        assertEquals("Voxel Phone text monitoring disabled.", lastReceived(ivy));
        textFromDev(held(max).number(), "first");
        assertFalse(received(ivy).stream().anyMatch(line -> line.endsWith(">> first")), received(ivy).toString());

        // Monitoring is turned on again, and logging out ends it: after the player rejoins, the
        // new session gets no echo.
        runAs(ivy, "/voxelphone text monitor");
        input("logout ivy");
        ServerPlayer back = join("ivy", 2);
        textFromDev(held(max).number(), "second");
        assertFalse(received(back).stream().anyMatch(line -> line.endsWith(">> second")), received(back).toString());
    }

    @Test
    void configSaveDefaultGivesNewPhonesTheHeldPhonesSetup() {
        input("slot 0");
        PhoneRecord phone = held(dev());
        // Sends the note payload from the client and lets the game settle, so the server has
        // stored the note before the default is saved.
        PacketDistributor.sendToServer(new PhoneNoteActionPayload(phone.id().toString(), "create", "", "Server rules", "Be kind", false, 0));
        game.settle();
        input("/voxelphone config save default");
        assertEquals("Saved the held phone's settings and installed apps as the new default.", lastReceived(dev()));
        ServerPlayer nia = join("nia", 0);
        assertEquals(List.of("Server rules"), held(nia).notes().stream().map(PhoneNote::title).toList());
        // Editing the note on the new player's phone leaves dev's note as it was.
        PhoneService.applyNoteAction(nia, held(nia).id().toString(), "update", held(nia).notes().getFirst().id().toString(), "Server rules", "Mine now", false, 0);
        assertEquals("Be kind", phones().get(phone.id()).orElseThrow().notes().getFirst().text()); // a copy, not a linked note
    }

    @Test
    void recoverIssuesANewStackAndTheOlderOneStopsWorking() {
        ServerPlayer rita = join("rita", 0);
        // Keeps the old stack, which stops validating after recovery, while the new stack in dev's
        // inventory validates.
        ItemStack old = rita.getMainHandItem();
        PhoneRecord phone = held(rita);
        input("/voxelphone recover " + phone.shortId());
        assertEquals("Recovered Voxel Phone " + phone.shortId() + ".", lastReceived(dev()));
        ItemStack recovered = phoneStacks(dev()).stream().filter(stack -> phoneId(stack).equals(phone.id().toString()))
                .findFirst().orElseThrow();
        assertEquals(phone.id(), PhoneService.validate(recovered, dev()).orElseThrow().id());
        assertTrue(PhoneService.validate(old, rita).isEmpty());
    }

    @Test
    void recoverMatchesShortIdsIgnoringCaseAndRefusesUnknownOnes() {
        ServerPlayer sam = join("sam", 2);
        PhoneRecord phone = held(sam);
        // A short id that matches no phone is refused, and the generation stays at 0.
        input("/voxelphone recover zzzzzzzz");
        assertEquals("No Voxel Phone matches zzzzzzzz.", lastReceived(dev()));
        assertEquals(0, generation(phone.id()));

        // An upper-cased short id still matches and recovers the phone.
        input("/voxelphone recover " + phone.shortId().toUpperCase(java.util.Locale.ROOT));
        assertEquals(1, generation(phone.id()));
        // The stale stack in sam's hand is no valid phone any more.
        runAs(sam, "/voxelphone config save default");
        assertEquals("Hold a valid Voxel Phone in your main hand first.", lastReceived(sam));
    }

    @Test
    void everyCommandNeedsPermissionLevelTwo() {
        ServerPlayer bob = join("bob", 0);
        PhoneRecord phone = held(bob);
        int before = phones().all().size();
        // At level 0 the whole command is unknown to the player, so nothing is issued or
        // recovered.
        runAs(bob, "/voxelphone give bob");
        runAs(bob, "/voxelphone recover " + phone.shortId());
        assertEquals("Unknown or incomplete command", lastReceived(bob));
        assertEquals(before, phones().all().size());
        assertEquals(0, generation(phone.id()));

        // At level 2 the same player can run list.
        bob.permissionLevel = 2;
        runAs(bob, "/voxelphone list");
        assertTrue(received(bob).contains("Voxel Phones:"), received(bob).toString());
    }

    @Test
    void theConsoleIsRefusedWhereAPlayerIsNeeded() {
        // Any stored phone will do, because each console call is refused before it changes
        // anything.
        PhoneRecord phone = phones().all().iterator().next();
        int before = phones().all().size();
        assertTrue(console("/voxelphone debug devphones").contains("Only players can create dev phones."));
        assertTrue(console("/voxelphone text monitor").contains("Only players can monitor texts."));
        assertTrue(console("/voxelphone config save default").contains("Only players can save a phone default."));
        assertTrue(console("/voxelphone recover " + phone.shortId()).contains("Only players can receive a recovered phone."));
        assertEquals(before, phones().all().size());
        // The generation is compared with the value read before, since other tests may already
        // have recovered this phone.
        assertEquals(phone.generation(), generation(phone.id()));
    }
}
