package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.dalrovio.voxelphone.GameTest;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Drives dev's held first-join phone through what the screen draws. */
public abstract class HeldPhoneTest extends GameTest {
    /** Lets the game run (async unpacking included) until the condition holds or five seconds pass. */
    protected static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            pause(20);
            game.settle();
        }
        return condition.getAsBoolean();
    }

    protected static DynamicTexture texture(String location) {
        return game.minecraft.getTextureManager().getTexture(ResourceLocation.parse(location));
    }

    protected static void assertShows(String text) {
        assertTrue(screenText().contains(text), "Not on screen: " + text + "\n" + screenText());
    }

    /** A zip archive of these entries, as theme sources are. */
    protected static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (var entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
