package com.dalrovio.voxelphone;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneSavedData;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The game as the launcher starts it: the mod loaded, the server started and the local player "dev"
 * logged in. Each test class gets its own JVM (see mod/pom.xml), so each starts one game.
 */
public abstract class GameTest {
    private static final Pattern AT = Pattern.compile(" at (-?\\d+),(-?\\d+)");

    protected static Main game;
    protected static Path gameDir;

    /** Starts the game in a new folder; prepare may write config or scripts there first. */
    protected static Main start(Consumer<Path> prepare) {
        try {
            gameDir = Files.createTempDirectory("voxelphone");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        prepare.accept(gameDir);
        game = Main.start(gameDir, "dev");
        return game;
    }

    protected static void input(String... lines) {
        for (String line : lines) {
            game.input(line);
        }
    }

    protected static ServerPlayer dev() {
        return game.player;
    }

    /** The lines of the last frame: texts and blits with their screen positions. */
    protected static List<String> screen() {
        return game.minecraft.lastFrame().dump();
    }

    protected static String screenText() {
        return String.join("\n", screen());
    }

    /** Clicks the first thing drawn on screen whose line contains the given text. */
    protected static void click(String drawn) {
        String line = screen().stream().filter(l -> l.contains(drawn)).findFirst()
                .orElseThrow(() -> new AssertionError("Not on screen: " + drawn + "\n" + screenText()));
        Matcher at = AT.matcher(line);
        at.find();
        input("click " + (Integer.parseInt(at.group(1)) + 1) + " " + (Integer.parseInt(at.group(2)) + 1));
    }

    /** What reached a player, as plain text. */
    protected static List<String> received(ServerPlayer player) {
        return player.received.stream().map(Component::getString).toList();
    }

    protected static String lastReceived(ServerPlayer player) {
        List<String> all = received(player);
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    protected static PhoneSavedData phones() {
        return PhoneSavedData.get(game.server.overworld());
    }

    /** The record of the phone in the player's main hand. */
    protected static PhoneRecord held(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        return phones().get(java.util.UUID.fromString(stack.get(ModDataComponents.PHONE_ID.get()))).orElseThrow();
    }
}
