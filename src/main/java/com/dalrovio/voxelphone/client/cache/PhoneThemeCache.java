/*
 * Loads a theme for each phone from a zip archive into dynamic textures, and also keeps one
 * preview image per theme and hash. ensure records which hash is active for a phone. It then
 * either unpacks a copy already saved under the game directory or asks the server once for the
 * archive, which arrives in numbered chunks through receive. When every chunk is present the
 * archive is joined, and unpack verifies it, saves it and reads its entries. On the client thread,
 * unpack registers those entries only if that hash is still the phone's active one. Until then
 * texture, width and height return the caller's fallbacks, and prune removes saved archives that
 * are no longer in use.
 */
package com.dalrovio.voxelphone.client.cache;

import com.mojang.blaze3d.platform.NativeImage;
import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.customapp.CustomAppIconService;
import com.dalrovio.voxelphone.network.ThemeArchiveDataPayload;
import com.dalrovio.voxelphone.network.ThemeArchiveRequestPayload;
import com.dalrovio.voxelphone.network.ThemePreviewDataPayload;
import com.dalrovio.voxelphone.network.ThemePreviewRequestPayload;
import com.dalrovio.voxelphone.theme.PhoneThemes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PhoneThemeCache {
    /**
     * Maps each phone id to a map from archive entry path to its registered texture and size.
     */
    private static final Map<String, Map<String, ThemeTexture>> TEXTURES = new ConcurrentHashMap<>();
    /**
     * Holds the hash of the theme each phone should show; unpack results for any other hash are
     * discarded.
     */
    private static final Map<String, String> ACTIVE_HASHES = new ConcurrentHashMap<>();
    private static final Map<String, ThemeTexture> PREVIEWS = new ConcurrentHashMap<>();
    /**
     * Holds partly received archives, keyed by phone id and hash.
     */
    private static final Map<String, Assembly> ASSEMBLIES = new ConcurrentHashMap<>();
    /**
     * Holds the request keys already sent: "phone@hash" for archives and "preview@theme@hash" for
     * previews, so the prefix keeps the two kinds apart. Nothing here removes entries, so each
     * archive or preview is requested at most once per session.
     */
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    private PhoneThemeCache() {}

    public static void ensure(String phone, String id, String hash) {
        // A blank id or hash means no theme, so the phone's textures are released and its active
        // hash cleared.
        if (id.isBlank() || hash.isBlank()) {
            clear(phone);
            return;
        }
        // With the same hash as before, the textures are already loaded or still loading, so
        // nothing is redone.
        if (hash.equals(ACTIVE_HASHES.get(phone))) return;
        clear(phone);
        // The hash is set before loading starts so that unpack can tell whether its result is
        // still wanted.
        ACTIVE_HASHES.put(phone, hash);
        Path cached = Minecraft.getInstance().gameDirectory.toPath().resolve("voxelphone").resolve("themes").resolve(hash + ".zip");
        if (Files.isRegularFile(cached)) {
            // The saved archive is read and unpacked on a background thread; unpack checks its
            // hash again, so a damaged copy is not shown.
            CompletableFuture.runAsync(() -> {
                try {
                    unpack(phone, hash, Files.readAllBytes(cached));
                } catch (IOException exception) {
                    VoxelPhone.LOGGER.warn("VoxelPhone could not read cached theme archive {} for phone {}: {}",
                            hash, phone, exception.toString());
                }
            });
            return;
        }
        // Without a saved copy, the archive is requested only once per phone and hash.
        if (!REQUESTED.add(phone + "@" + hash)) return;
        PacketDistributor.sendToServer(new ThemeArchiveRequestPayload(phone, id, hash));
    }

    public static ResourceLocation texture(String phone, String path, ResourceLocation fallback) {
        // A missing phone reads as an empty map, so an unknown phone or path yields the fallback.
        ThemeTexture texture = TEXTURES.getOrDefault(phone, Map.of()).get(path);
        return texture == null ? fallback : texture.id();
    }

    public static int width(String phone, String path, int fallback) {
        ThemeTexture texture = TEXTURES.getOrDefault(phone, Map.of()).get(path);
        return texture == null ? fallback : texture.width();
    }

    public static int height(String phone, String path, int fallback) {
        ThemeTexture texture = TEXTURES.getOrDefault(phone, Map.of()).get(path);
        return texture == null ? fallback : texture.height();
    }

    public static ResourceLocation preview(String phone, String themeId, String hash, String path) {
        String key = themeId + "@" + hash;
        ThemeTexture preview = PREVIEWS.get(key);
        // A preview is requested once per theme and hash, and only when a path is given; the
        // method returns null until the preview arrives.
        if (preview == null && !path.isBlank() && REQUESTED.add("preview@" + key)) {
            PacketDistributor.sendToServer(new ThemePreviewRequestPayload(phone, themeId, hash, path));
        }
        return preview == null ? null : preview.id();
    }

    public static int previewWidth(String themeId, String hash) {
        ThemeTexture preview = PREVIEWS.get(themeId + "@" + hash);
        // Reports a size of 24 while no preview is loaded.
        return preview == null ? 24 : preview.width();
    }

    public static int previewHeight(String themeId, String hash) {
        ThemeTexture preview = PREVIEWS.get(themeId + "@" + hash);
        return preview == null ? 24 : preview.height();
    }

    public static void receivePreview(ThemePreviewDataPayload payload) {
        String key = payload.themeId() + "@" + payload.hash();
        // A duplicate reply for a preview that is already registered is ignored.
        if (PREVIEWS.containsKey(key)) return;
        try {
            NativeImage image = NativeImage.read(payload.png());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("voxelphone",
                    "dynamic/theme-preview/" + payload.themeId() + "/" + payload.hash().substring(0, 12));
            Minecraft.getInstance().getTextureManager().release(id);
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
            PREVIEWS.put(key, new ThemeTexture(id, image.getWidth(), image.getHeight()));
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("VoxelPhone failed to decode theme preview {}@{}: {}",
                    payload.themeId(), payload.hash(), exception.toString());
        }
    }
    public static void receive(ThemeArchiveDataPayload payload) {
        // Drops chunks whose count lies outside 1 to MAX_CHUNKS or whose index lies outside 0 to
        // count-1.
        if (payload.count() < 1 || payload.count() > ThemeArchiveDataPayload.MAX_CHUNKS || payload.index() < 0 || payload.index() >= payload.count()) return;
        String key = payload.phoneId() + "@" + payload.hash();
        Assembly assembly = ASSEMBLIES.computeIfAbsent(key, ignored -> new Assembly(payload.count()));
        // Ignores a chunk whose count differs from the assembly already started for this key, for
        // example a part claiming 5 chunks when 4 were expected.
        if (assembly.count != payload.count()) return;
        // A repeated index overwrites the earlier part.
        assembly.parts[payload.index()] = payload.data();
        if (!assembly.complete()) return;
        // The assembly is removed before joining, so a later set of chunks for the same key starts
        // fresh.
        ASSEMBLIES.remove(key);
        try {
            byte[] zip = assembly.join();
            CompletableFuture.runAsync(() -> unpack(payload.phoneId(), payload.hash(), zip));
        } catch (IOException exception) {
            VoxelPhone.LOGGER.warn("VoxelPhone failed to assemble theme archive {}@{}: {}",
                    payload.phoneId(), payload.hash(), exception.toString());
        }
    }

    private static void unpack(String phone, String hash, byte[] zip) {
        try {
            PhoneThemes.validate(zip);
            // Drops silently an archive that passes validation but does not hash to the expected
            // value.
            if (!CustomAppIconService.sha256(zip).equals(hash)) return;
            Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("voxelphone").resolve("themes");
            Files.createDirectories(directory); Files.write(directory.resolve(hash + ".zip"), zip);
            Map<String, byte[]> images = new HashMap<>();
            try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip))) {
                // Maps each entry name to its full bytes; when a name repeats, the last entry
                // wins.
                for (ZipEntry entry; (entry = input.getNextEntry()) != null;) images.put(entry.getName(), input.readAllBytes());
            }
            Minecraft.getInstance().execute(() -> {
                // Runs on the client thread. If ensure has since moved this phone to another hash
                // or cleared it, the unpacked images are discarded.
                if (!hash.equals(ACTIVE_HASHES.get(phone))) return;
                Map<String, ThemeTexture> textures = new HashMap<>();
                images.forEach((imagePath, bytes) -> registerTexture(phone, hash, imagePath, bytes, textures));
                // Entries that failed to decode are absent from the map, so lookups for them
                // return the caller's fallback.
                TEXTURES.put(phone, textures);
            });
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("VoxelPhone failed to unpack theme archive {} for phone {}: {}",
                    hash, phone, exception.toString());
        }
    }

    private static void registerTexture(String phone, String hash, String path, byte[] bytes, Map<String, ThemeTexture> textures) {
        try {
            NativeImage image = NativeImage.read(bytes);
            int width = image.getWidth(), height = image.getHeight();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("voxelphone",
                    "dynamic/theme/" + phone + "/" + hash.substring(0, 12) + "/" + path.substring(0, path.length() - 4));
            Minecraft.getInstance().getTextureManager().release(id);
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
            textures.put(path, new ThemeTexture(id, width, height));
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("VoxelPhone failed to decode theme texture {} ({}): {}", path, phone, exception.toString());
        }
    }
    private static void clear(String phone) {
        Map<String, ThemeTexture> old = TEXTURES.remove(phone);
        // Releases every texture of the phone's previous theme before forgetting its active hash.
        if (old != null) old.values().forEach(texture -> Minecraft.getInstance().getTextureManager().release(texture.id()));
        ACTIVE_HASHES.remove(phone);
    }

    public static void prune(Collection<String> liveHashes) {
        Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("voxelphone").resolve("themes");
        if (!Files.isDirectory(directory)) return;
        Set<String> live = new HashSet<>(liveHashes);
        try (Stream<Path> cached = Files.list(directory)) {
            // Deletes each saved zip whose name without ".zip" is not a live hash, so "abc.zip"
            // stays when "abc" is live. Files that cannot be listed or deleted are left in place.
            cached.filter(path -> path.getFileName().toString().endsWith(".zip"))
                    .filter(path -> !live.contains(path.getFileName().toString().substring(0, path.getFileName().toString().length() - 4)))
                    .forEach(path -> { try { Files.deleteIfExists(path); } catch (IOException ignored) { } });
        } catch (IOException ignored) {
        }
    }

    private record ThemeTexture(ResourceLocation id, int width, int height) {}

    private static final class Assembly {
        /**
         * parts holds one slot per chunk index, and a slot stays null until that chunk arrives.
         */
        private final int count; private final byte[][] parts;
        private Assembly(int count) { this.count = count; parts = new byte[count][]; }
        private boolean complete() { for (byte[] part : parts) if (part == null) return false; return true; }
        /**
         * Joins the parts in index order rather than arrival order.
         */
        private byte[] join() throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); for (byte[] part : parts) output.write(part); return output.toByteArray(); }
    }
}
