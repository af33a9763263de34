package com.dalrovio.voxelphone.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.dalrovio.voxelphone.GameTest;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.phone.PhonePhoto;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.phone.PhotoService;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Helpers for driving the phone's apps: fresh phones in a hotbar slot, taps, photos and waits out packet cooldowns. */
public abstract class PhoneAppTest extends GameTest {
    private static final Pattern AT = Pattern.compile(" at (-?\\d+),(-?\\d+)");

    /** Issues dev a new phone, puts it in the given hotbar slot and selects that slot. */
    protected static PhoneRecord newPhone(int slot) {
        String id = PhoneService.issuePhone(dev()).get(ModDataComponents.PHONE_ID.get());
        var items = dev().getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).get(ModDataComponents.PHONE_ID.get()))) {
                ItemStack stack = items.get(i);
                items.set(i, ItemStack.EMPTY);
                items.set(slot, stack);
            }
        }
        input("slot " + slot);
        return held(dev());
    }

    protected static String phoneId(ServerPlayer player) {
        return player.getMainHandItem().get(ModDataComponents.PHONE_ID.get());
    }

    /** Presses and releases on the first thing drawn with this text or texture (home-screen icons open on release). */
    protected static void tap(String drawn) {
        String line = screen().stream().filter(l -> l.contains(drawn)).findFirst()
                .orElseThrow(() -> new AssertionError("Not on screen: " + drawn + "\n" + screenText()));
        Matcher at = AT.matcher(line);
        at.find();
        String xy = (Integer.parseInt(at.group(1)) + 1) + " " + (Integer.parseInt(at.group(2)) + 1);
        input("click " + xy, "release " + xy);
    }

    /** The text drawn right after the given label: the action column of its row. */
    protected static String rowAction(String label) {
        var lines = screen();
        for (int i = 0; i + 1 < lines.size(); i++) {
            if (lines.get(i).startsWith("text \"" + label + "\"")) {
                return lines.get(i + 1).replaceAll("^text \"(.*)\" at .*$", "$1");
            }
        }
        throw new AssertionError("No row " + label + "\n" + screenText());
    }

    /** Opens the held phone on its home screen (after the snapshot request's cooldown) and then the app with this icon. */
    protected static void openApp(String icon) {
        cooldown(500);
        input("use");
        tap("/app_" + icon + ".png");
    }

    /** Waits out the per-player packet cooldown of the action just sent. */
    protected static void cooldown(long millis) {
        try {
            Thread.sleep(millis + 20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ticks until all of these are drawn, e.g. photo thumbnails, which the phone loads one each 125 ms. */
    protected static void waitFor(String... drawn) {
        for (int i = 0; i < 20 && !Arrays.stream(drawn).allMatch(screenText()::contains); i++) {
            cooldown(130);
            input("tick");
        }
    }

    /** Sends a payload as the local client does, once the cooldown of the previous one of its kind is over. */
    protected static void send(CustomPacketPayload payload, long cooldownMillis) {
        cooldown(cooldownMillis);
        PacketDistributor.sendToServer(payload);
        game.settle();
    }

    /** A 128x128 PNG: one colour, or noise when noise is set (which does not compress). */
    protected static byte[] png(int size, boolean noise) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, noise ? random.nextInt() | 0xFF000000 : 0xFF3366CC);
            }
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a photo on the player's held phone as the camera's reserve-and-upload does. */
    protected static PhonePhoto photo(ServerPlayer player) {
        String token = PhotoService.reserve(player, phoneId(player)).token();
        return PhotoService.upload(player, phoneId(player), token, png(128, false)).orElseThrow();
    }
}
