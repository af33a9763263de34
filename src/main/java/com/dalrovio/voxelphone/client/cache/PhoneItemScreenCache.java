/*
 * Keeps one rendered screen image per phone id, both as a dynamic texture and as a PNG on disk.
 * request asks the server for a fresh image at most once a minute per phone and sends the hash of
 * the image it already holds. receive registers the image that arrives, records its hash and saves
 * it under the game directory. The maps are plain HashMaps with no locking.
 */
package com.dalrovio.voxelphone.client.cache;

import com.mojang.blaze3d.platform.NativeImage;
import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.network.PhoneScreenImagePayload;
import com.dalrovio.voxelphone.network.RequestPhoneScreenPayload;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PhoneItemScreenCache {
    private static final Map<String, Entry> SCREENS = new HashMap<>();
    /**
     * Holds the time in milliseconds of the last request for each phone id, used for the
     * one-minute throttle.
     */
    private static final Map<String, Long> LAST_REQUEST = new HashMap<>();
    /**
     * Holds the phone ids whose older suffixed files were already deleted this session.
     */
    private static final Set<String> LEGACY_FILES_PRUNED = new HashSet<>();

    private PhoneItemScreenCache() {}

    public static ResourceLocation texture(String phoneId) {
        return SCREENS.containsKey(phoneId) ? SCREENS.get(phoneId).texture() : null;
    }

    public static void request(String phoneId) {
        if (phoneId.isBlank()) return;
        long now = System.currentTimeMillis();
        // A phone never requested reads as time 0, so its first request always passes; a second
        // call 30 000 ms later is skipped.
        if (now - LAST_REQUEST.getOrDefault(phoneId, 0L) < 60_000L) return;
        LAST_REQUEST.put(phoneId, now);
        // Sends an empty hash when no image is cached for this phone.
        String hash = SCREENS.containsKey(phoneId) ? SCREENS.get(phoneId).hash() : "";
        PacketDistributor.sendToServer(new RequestPhoneScreenPayload(phoneId, hash));
    }

    public static void receive(PhoneScreenImagePayload payload) {
        try {
            NativeImage image = NativeImage.read(payload.png());
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("voxelphone", "dynamic/item-screen/" + payload.phoneId());
            Minecraft.getInstance().getTextureManager().release(texture);
            Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(image));
            // The texture and hash are stored before the disk write, so a failed write still
            // leaves the new image in use.
            SCREENS.put(payload.phoneId(), new Entry(payload.hash(), texture));
            Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("voxelphone").resolve("phone-screens");
            Path target = directory.resolve(payload.phoneId() + ".png").normalize();
            // Rejects ids that would resolve outside the phone-screens directory, such as one
            // containing "../".
            if (!target.startsWith(directory.normalize())) throw new IOException("Invalid phone screen id " + payload.phoneId());
            Files.createDirectories(directory);
            pruneLegacyFiles(directory, payload.phoneId());
            Files.write(target, payload.png());
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("VoxelPhone failed to cache phone screen image {}: {}", payload.phoneId(), exception.toString());
        }
    }

    private record Entry(String hash, ResourceLocation texture) {}

    private static void pruneLegacyFiles(Path directory, String phoneId) {
        if (!LEGACY_FILES_PRUNED.add(phoneId)) return;
        // Matches files named with the phone id, a dash and any suffix, for example "abc-1.png"
        // for id "abc", but not the current "abc.png".
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, phoneId + "-*.png")) {
            for (Path file : files) Files.deleteIfExists(file);
        } catch (IOException exception) {
            VoxelPhone.LOGGER.debug("VoxelPhone could not prune legacy screen files for {}: {}", phoneId, exception.toString());
        }
    }
}
