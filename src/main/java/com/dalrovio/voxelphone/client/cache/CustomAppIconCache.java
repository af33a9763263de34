/*
 * Loads custom app icons into dynamic textures, keyed by a SHA-256 of the app id and version so
 * that each version gets its own entry. ensure starts at most one load per key at a time. Icons
 * whose URL starts with "local:" are requested from the server and arrive through receive; all
 * others are fetched on a background thread by downloadIfNeeded, which reuses a copy on disk while
 * its hash still matches. Both paths check the bytes against the expected hash and the PNG rules
 * before registerTexture runs on the client thread. TEXTURES and PENDING are concurrent because
 * the download thread and the client thread both use them.
 */
package com.dalrovio.voxelphone.client.cache;

import com.mojang.blaze3d.platform.NativeImage;
import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.config.MediaConfig;
import com.dalrovio.voxelphone.customapp.CustomAppIconService;
import com.dalrovio.voxelphone.network.CustomAppIconDataPayload;
import com.dalrovio.voxelphone.network.CustomAppIconRequestPayload;
import com.dalrovio.voxelphone.network.PhoneModAppSnapshot;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CustomAppIconCache {
    /**
     * Maps each cache key to its registered texture id; an entry appears only after a successful
     * decode on the client thread.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new ConcurrentHashMap<>();
    /**
     * Holds the keys with a load in progress. The finally blocks of receive and downloadIfNeeded
     * remove the key whether or not the load succeeded, so a later ensure can try a failed icon
     * again.
     */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
    private CustomAppIconCache() {}

    public static void ensure(String phoneId, PhoneModAppSnapshot app) {
        ensure(phoneId, app.appId(), app.version(), app.iconUrl(), app.iconHash());
    }

    public static void ensure(String phoneId, String id, String version, String iconUrl, String iconHash) {
        // Apps without an icon hash are skipped, since every load path compares the bytes against
        // this hash.
        if (iconHash == null || iconHash.isBlank()) return;
        String key = cacheKey(id, version);
        // PENDING.add returns false when the key is already loading, so repeated calls each frame
        // start only one request.
        if (TEXTURES.containsKey(key) || !PENDING.add(key)) return;
        if (iconUrl.startsWith("local:")) {
            PacketDistributor.sendToServer(new CustomAppIconRequestPayload(phoneId, id, version, iconHash));
            return;
        }
        CompletableFuture.runAsync(() -> downloadIfNeeded(id, version, iconUrl, iconHash, key));
    }

    public static void receive(CustomAppIconDataPayload payload) {
        // Builds the same key that cacheKey gives for this app id and version, so the PENDING
        // entry set by ensure is the one cleared.
        String key = CustomAppIconService.sha256((payload.appId() + "@" + payload.version()).getBytes(StandardCharsets.UTF_8));
        try {
            // Icons whose bytes do not hash to the announced value are dropped without a log line.
            if (!CustomAppIconService.sha256(payload.png()).equals(payload.hash())) return;
            CustomAppIconService.validatePng(payload.png());
            // Texture registration is handed to the client thread through Minecraft.execute.
            Minecraft.getInstance().execute(() -> registerTexture(key, payload.png()));
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("VoxelPhone rejected custom app icon {}@{}: {}",
                    payload.appId(), payload.version(), exception.toString());
        } finally {
            PENDING.remove(key);
        }
    }

    /**
     * Returns null until the icon has been registered; phoneId is not part of the key.
     */
    public static ResourceLocation texture(String phoneId, String id, String version) {
        return TEXTURES.get(cacheKey(id, version));
    }

    private static void downloadIfNeeded(String id, String version, String iconUrl, String iconHash, String key) {
        try {
            Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("voxelphone").resolve("custom-app-icons");
            Files.createDirectories(dir);
            Path target = dir.resolve(key + ".png");
            // A file already on disk is reused only if its hash still matches iconHash; otherwise
            // the icon is fetched again and the file overwritten.
            byte[] bytes = Files.exists(target) ? Files.readAllBytes(target) : null;
            if (bytes == null || !CustomAppIconService.sha256(bytes).equals(iconHash)) {
                HttpClient http = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(MediaConfig.CUSTOM_APP_ICON_CONNECT_TIMEOUT_SECONDS.get()))
                        .followRedirects(HttpClient.Redirect.NEVER).build();
                HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(URI.create(iconUrl))
                        .timeout(Duration.ofSeconds(MediaConfig.CUSTOM_APP_ICON_REQUEST_TIMEOUT_SECONDS.get())).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
                long maximum = MediaConfig.CUSTOM_APP_ICON_MAX_BYTES.get();
                long declaredLength = response.headers().firstValueAsLong("Content-Length").orElse(-1);
                // The response must be 200 and declare a Content-Length no larger than the
                // configured maximum; a missing header reads as -1 and is rejected.
                if (response.statusCode() != 200 || declaredLength < 0 || declaredLength > maximum) return;
                // Reading one byte past the maximum catches a body longer than its header claimed:
                // with a maximum of 65536, getting 65537 bytes back means the icon is too large.
                try (InputStream body = response.body()) { bytes = body.readNBytes((int) maximum + 1); }
                if (bytes.length > maximum) return;
                CustomAppIconService.validatePng(bytes);
                if (!CustomAppIconService.sha256(bytes).equals(iconHash)) return;
                // Only bytes that passed the size, PNG and hash checks are written to disk.
                Files.write(target, bytes);
            }
            // Repeats the PNG check so that bytes read from the disk copy are validated as well.
            CustomAppIconService.validatePng(bytes);
            byte[] icon = bytes;
            Minecraft.getInstance().execute(() -> registerTexture(key, icon));
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("VoxelPhone failed to download custom app icon {} from {}: {}", id, iconUrl, exception.toString());
        } finally {
            PENDING.remove(key);
        }
    }

    private static void registerTexture(String key, byte[] bytes) {
        try {
            NativeImage image = NativeImage.read(bytes);
            ResourceLocation textureId = ResourceLocation.fromNamespaceAndPath("voxelphone", "dynamic/custom-app/" + key);
            Minecraft.getInstance().getTextureManager().release(textureId);
            Minecraft.getInstance().getTextureManager().register(textureId, new DynamicTexture(image));
            TEXTURES.put(key, textureId);
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("VoxelPhone failed to decode custom app icon {}: {}", key, exception.toString());
        }
    }

    private static String cacheKey(String id, String version) {
        return CustomAppIconService.sha256((id + "@" + version).getBytes(StandardCharsets.UTF_8));
    }
}
