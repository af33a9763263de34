package com.dalrovio.voxelphone;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneSavedData;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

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

    protected static ServerPlayer player(String name) {
        return game.server.getPlayerList().getPlayerByName(name);
    }

    /** Logs another player in (a first join issues them a phone) and returns them. */
    protected static ServerPlayer login(String name) {
        input("login " + name);
        return player(name);
    }

    /** The lines of the last frame: texts and blits with their screen positions. */
    protected static List<String> screen() {
        return game.minecraft.lastFrame().dump();
    }

    protected static String screenText() {
        return String.join("\n", screen());
    }

    /** The screen point {x, y} just inside the first thing drawn whose line contains the given text. */
    protected static int[] drawnAt(String drawn) {
        String line = screen().stream().filter(l -> l.contains(drawn)).findFirst()
                .orElseThrow(() -> new AssertionError("Not on screen: " + drawn + "\n" + screenText()));
        Matcher at = AT.matcher(line);
        at.find();
        return new int[] {Integer.parseInt(at.group(1)) + 1, Integer.parseInt(at.group(2)) + 1};
    }

    /** Clicks the first thing drawn on screen whose line contains the given text. */
    protected static void click(String drawn) {
        int[] at = drawnAt(drawn);
        input("click " + at[0] + " " + at[1]);
    }

    /** Presses and releases on the first thing drawn with this text or texture (home-screen icons open on release). */
    protected static void tap(String drawn) {
        int[] at = drawnAt(drawn);
        String point = at[0] + " " + at[1];
        input("click " + point, "release " + point);
    }

    /** Sleeps for this long, letting real time pass for the game. */
    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits out a per-player packet cooldown of this length, with 50 ms to spare: the server takes each kind of phone
     * packet from a player at most once per 250 ms to 2 s.
     */
    protected static void cooldown(long cooldownMillis) {
        pause(cooldownMillis + 50);
    }

    /** Sends a payload as the local client does, once the cooldown of the previous one of its kind is over. */
    protected static void send(CustomPacketPayload payload, long cooldownMillis) {
        cooldown(cooldownMillis);
        PacketDistributor.sendToServer(payload);
        game.settle();
    }

    /** Opens the held phone on its home screen, once the server takes another snapshot request (one per 500 ms). */
    protected static void openPhone() {
        cooldown(500);
        input("use");
    }

    /** Opens the held phone on its home screen and taps the app icon drawn with this texture name. */
    protected static void openApp(String icon) {
        openPhone();
        tap(icon);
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

    /** The id of the phone in the player's main hand. */
    protected static String heldPhoneId(ServerPlayer player) {
        return player.getMainHandItem().get(ModDataComponents.PHONE_ID.get());
    }

    /** The record of the phone in the player's main hand. */
    protected static PhoneRecord held(ServerPlayer player) {
        return phones().get(UUID.fromString(heldPhoneId(player))).orElseThrow();
    }

    /** Issues dev a new phone with /voxelphone give, swaps it into hotbar slot 0 and selects that slot. */
    protected static PhoneRecord holdNewPhone() {
        List<ItemStack> items = dev().getInventory().items;
        List<String> before = items.stream().map(stack -> stack.get(ModDataComponents.PHONE_ID.get())).toList();
        input("/voxelphone give dev");
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty() && !before.contains(items.get(slot).get(ModDataComponents.PHONE_ID.get()))) {
                Collections.swap(items, 0, slot);
            }
        }
        dev().getInventory().selected = 0;
        return held(dev());
    }

    /** Empties dev's inventory and then holds a new phone in slot 0, the only item left; returns its stack. */
    protected static ItemStack holdNewPhoneInEmptyInventory() {
        dev().getInventory().items.replaceAll(stack -> ItemStack.EMPTY);
        holdNewPhone();
        return dev().getMainHandItem();
    }

    /** Writes a file, creating the folders it is in. */
    protected static void write(Path file, byte[] bytes) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A PNG of this size: one colour, or noise when noise is set (which does not compress). */
    protected static byte[] png(int width, int height, boolean noise) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(width * 1000L + height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, noise ? random.nextInt() | 0xFF000000 : 0xFF3366CC);
            }
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
