package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalrovio.voxelphone.GameTest;
import com.dalrovio.voxelphone.item.ModDataComponents;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Drives dev's held first-join phone through what the screen draws. */
public abstract class HeldPhoneTest extends GameTest {
    private static final Pattern AT = Pattern.compile(" at (-?\\d+),(-?\\d+)");

    /** Presses and releases on the first drawn line containing the text: a tap that opens a home icon. */
    protected static void tap(String drawn) {
        Matcher at = AT.matcher(screen().stream().filter(l -> l.contains(drawn)).findFirst()
                .orElseThrow(() -> new AssertionError("Not on screen: " + drawn + "\n" + screenText())));
        at.find();
        String point = (Integer.parseInt(at.group(1)) + 1) + " " + (Integer.parseInt(at.group(2)) + 1);
        input("click " + point, "release " + point);
    }

    /** Opens the held phone (a fresh screen at home) and taps the app icon with this texture name. */
    protected static void openApp(String icon) {
        pause();
        input("use");
        tap(icon);
    }

    /** The server takes each kind of phone packet from a player at most once per 250-1000 ms. */
    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected static void pause() {
        pause(550);
    }

    /** Lets the game run (async unpacking included) until the condition holds or five seconds pass. */
    protected static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            pause(20);
            game.settle();
        }
        return condition.getAsBoolean();
    }

    protected static String heldId() {
        return dev().getMainHandItem().get(ModDataComponents.PHONE_ID.get());
    }

    protected static DynamicTexture texture(String location) {
        return game.minecraft.getTextureManager().getTexture(ResourceLocation.parse(location));
    }

    protected static void assertShows(String text) {
        assertTrue(screenText().contains(text), "Not on screen: " + text + "\n" + screenText());
    }

    protected static void write(Path file, byte[] bytes) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
