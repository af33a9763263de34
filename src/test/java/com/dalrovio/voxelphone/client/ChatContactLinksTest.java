/*
 * Checks that chat turns bracketed name:number tokens into clickable links that run the addcontact
 * command, and what that command then does. The game is started once with no extra files, and
 * every test drives it through input(). Each test reads the last chat line back as a list of text
 * runs, each paired with its click command, built by walking the component tree. The action-bar
 * test switches to hotbar slot 5, where no phone is held, and restores slot 0 afterwards.
 */
package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

class ChatContactLinksTest extends HeldPhoneTest {
    @BeforeAll
    static void startGame() {
        start(dir -> { });
    }

    /** Each plain-text run of the last chat line with the command it runs when clicked ("" for none). */
    private static List<String> lastChatRuns() {
        List<String> runs = new ArrayList<>();
        collect(game.minecraft.chat.getLast(), runs);
        return runs;
    }

    /**
     * Walks a part before its siblings, so the runs come out in reading order. plainCopy keeps
     * only the part's own text, without its siblings, so each piece is counted once. Parts with
     * empty own text add no run.
     */
    private static void collect(Component part, List<String> runs) {
        String own = part.plainCopy().getString();
        if (!own.isEmpty()) {
            ClickEvent click = part.getStyle().getClickEvent();
            // This arrow format is what the assertions match, e.g. "dev -> /tell dev " for the
            // sender's name; a run without a click ends in " -> ".
            runs.add(own + " -> " + (click == null ? "" : click.getValue()));
        }
        part.getSiblings().forEach(sibling -> collect(sibling, runs));
    }

    @Test
    void contactLinkInChatOpensTheContactEditorFilledIn() {
        // A "say" input sends the chat as dev, so the line holds the sender's name as its own run
        // next to the linked token.
        input("say meet [Al Bo:123-456] later");
        List<String> runs = lastChatRuns();
        assertTrue(runs.contains("[Al Bo:123-456] -> /voxelphone addcontact 123-456 Al Bo"), runs.toString());
        assertTrue(runs.contains("dev -> /tell dev "), runs.toString()); // the sender's name keeps its click
        // Running the link's command opens the phone with the editor filled in; the name "Al Bo"
        // keeps its space because it is the rest of the command after the number.
        input("/voxelphone addcontact 123-456 Al Bo");
        assertInstanceOf(PhoneScreen.class, game.minecraft.screen);
        assertShows("text \"NEW CONTACT\"");
        assertShows("text \"Al Bo"); // the name field may show its cursor
        assertShows("text \"123-456\"");
    }

    @Test
    void withoutAPhoneInHandTheLinkTellsThePlayerOnTheActionBar() {
        // Key 256 is GLFW escape, which closes any open screen; slot 5 holds no phone, so the
        // command has to refuse.
        input("key 256", "slot 5");
        PrintStream console = System.out;
        // The action-bar message is only observed as console output, so System.out is captured
        // while the command runs.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            input("/voxelphone addcontact 123-456 Bob");
        } finally {
            // Restoring the stream and slot 0 in finally keeps later tests on the shared game
            // printing and holding the phone, even if the command throws.
            System.setOut(console);
            input("slot 0");
        }
        assertTrue(out.toString().contains("[action bar] Hold your phone to add this contact."), out.toString());
        assertNull(game.minecraft.screen);
    }

    @Test
    void linksKeepTheStylesAroundThemAndSkipMalformedTokens() {
        // The existing click on "the desk" checks that linking keeps the styles of neighbouring
        // parts instead of replacing them.
        dev().sendSystemMessage(Component.literal("Ask ")
                .append(Component.literal("the desk").withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/desk"))))
                .append(Component.literal(" at [Desk:555-010], not [x:12-3456] or [" + "n".repeat(33) + ":123-456]")));
        game.settle();
        List<String> runs = lastChatRuns();
        assertTrue(runs.contains("the desk -> /desk"), runs.toString());
        assertTrue(runs.contains("[Desk:555-010] -> /voxelphone addcontact 555-010 Desk"), runs.toString());
        // Neither malformed token may gain an addcontact click: "12-3456" does not have the 3-3
        // digit shape, and the 33-character name is rejected.
        assertFalse(runs.stream().anyMatch(run -> run.contains("addcontact 12") || run.contains("nnn:123-456] -> /")), runs.toString());
        // The visible text must stay exactly the same: linking only adds click styles and never
        // rewrites characters.
        assertEquals("Ask the desk at [Desk:555-010], not [x:12-3456] or [" + "n".repeat(33) + ":123-456]",
                game.minecraft.chat.getLast().getString());
    }
}
