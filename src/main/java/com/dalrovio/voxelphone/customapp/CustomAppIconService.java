/*
 * Validates and caches the 24x24 PNG icons of custom phone apps inside the world folder, and
 * records each icon's SHA-256 in HASHES under "id@version". For each app, an icon file already
 * cached is revalidated, a "local:" icon is copied from that same folder, and any other URL is
 * fetched over HTTP from an allowed host. cachedIcon later reads the file back and compares it
 * with the recorded hash. Failures are only logged and leave no entry, so later calls try again.
 */
package com.dalrovio.voxelphone.customapp;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.config.MediaConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class CustomAppIconService {
    /**
     * A missing key means the icon has not passed validation for the current world.
     */
    private static final Map<String, String> HASHES = new ConcurrentHashMap<>();
    /**
     * Holds the server from the last refresh(server) so that refreshRegistered can check apps
     * registered later against the same world; it is null before the first refresh.
     */
    private static volatile MinecraftServer currentServer;

    private CustomAppIconService() {
    }

    public static void refresh(MinecraftServer server) {
        // Another world keeps its icons in its own folder, so they are checked again there.
        if (server != currentServer) HASHES.clear();
        currentServer = server;
        for (CustomPhoneApp app : CustomPhoneApps.all()) refresh(server, app);
    }

    static void refreshRegistered(CustomPhoneApp app) {
        // Only local icons are checked at registration; remote icons wait for the next
        // refresh(server).
        MinecraftServer server = currentServer;
        if (server != null && app.iconUrl().startsWith("local:")) refresh(server, app);
    }

    /**
     * Returns null when the URL is blank or no validation has succeeded.
     */
    public static String hash(CustomPhoneApp app) {
        return HASHES.get(app.id() + "@" + app.version());
    }

    public static String hash(MinecraftServer server, CustomPhoneApp app) {
        // Once the key is cached the refresh returns at once, so it only does work for a local
        // icon that is still missing.
        if (app.iconUrl().startsWith("local:")) refresh(server, app);
        return hash(app);
    }

    private static void refresh(MinecraftServer server, CustomPhoneApp app) {
        if (app.iconUrl().isBlank()) return;
        String key = app.id() + "@" + app.version();
        // Failed attempts never reach the map, so only successes stop the work here.
        if (HASHES.containsKey(key)) return;
        try {
            Path directory = server.getWorldPath(LevelResource.ROOT).resolve("voxelphone").resolve("custom-app-icons");
            Files.createDirectories(directory);
            // Hashing "id@version" turns any id or version into a fixed-length hex file name.
            Path icon = directory.resolve(sha256(key.getBytes()) + ".png");
            // A cached file takes priority over its source, so a changed source has no effect
            // until the version changes or this file is removed.
            if (Files.exists(icon)) {
                byte[] bytes = Files.readAllBytes(icon);
                validatePng(bytes);
                HASHES.put(key, sha256(bytes));
                return;
            }
            if (app.iconUrl().startsWith("local:")) {
                Path sourceRoot = directory.toAbsolutePath().normalize();
                Path source = sourceRoot.resolve(app.iconUrl().substring("local:".length())).normalize();
                // Both paths are normalised, and the source must stay under the icon folder, so a
                // name such as "../x.png" is refused.
                if (!source.startsWith(sourceRoot))
                    throw new IOException("local icon escapes its directory: " + source);
                if (!Files.isRegularFile(source))
                    throw new IOException("local icon is unavailable at " + source.toAbsolutePath()
                            + " (exists=" + Files.exists(source) + ", readable=" + Files.isReadable(source)
                            + ", directory=" + Files.isDirectory(source) + ")");
                byte[] bytes = Files.readAllBytes(source);
                validatePng(bytes);
                Files.write(icon, bytes);
                HASHES.put(key, sha256(bytes));
                VoxelPhone.LOGGER.info("Validated local custom app icon {} {} from {}", app.id(), app.version(), source.toAbsolutePath());
                return;
            }
            URI uri = URI.create(app.iconUrl());
            if (!allowed(uri.getHost())) throw new IOException("icon host is not allowed");
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(MediaConfig.CUSTOM_APP_ICON_CONNECT_TIMEOUT_SECONDS.get()))
                    .followRedirects(HttpClient.Redirect.NEVER).build();
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(MediaConfig.CUSTOM_APP_ICON_REQUEST_TIMEOUT_SECONDS.get())).GET().build();
            HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) throw new IOException("icon server returned HTTP " + response.statusCode());
            long declaredLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            // A missing Content-Length gives -1 and is rejected.
            if (declaredLength < 0 || declaredLength > MediaConfig.CUSTOM_APP_ICON_MAX_BYTES.get()) throw new IOException("icon content length is invalid");
            byte[] bytes;
            try (InputStream body = response.body()) {
                // Reading one byte past the limit catches a body longer than its header claimed:
                // with a limit of 65536, up to 65537 bytes are read, and a full 65537 fails the
                // next check.
                bytes = body.readNBytes(MediaConfig.CUSTOM_APP_ICON_MAX_BYTES.get() + 1);
            }
            if (bytes.length > MediaConfig.CUSTOM_APP_ICON_MAX_BYTES.get()) throw new IOException("icon exceeds byte limit");
            validatePng(bytes);
            Files.write(icon, bytes);
            HASHES.put(key, sha256(bytes));
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("Could not validate custom app icon {} {}: {}", app.id(), app.version(), exception.getMessage());
        }
    }

    /**
     * A host matches a listed domain exactly, ignoring case, or as a subdomain of it: with
     * "example.com" listed, "cdn.example.com" passes but "badexample.com" does not. An empty list
     * allows no host.
     */
    private static boolean allowed(String host) {
        return MediaConfig.CUSTOM_APP_ICON_DOMAINS.get().stream().map(String::valueOf)
                .anyMatch(domain -> host.equalsIgnoreCase(domain) || host.endsWith("." + domain));
    }

    /**
     * Checks the signature bytes 0 to 3, the IHDR type at 12 to 15, and the big-endian width and
     * height at 16 and 20, which must both be 24. The 24-byte minimum keeps every index read here
     * in range.
     */
    public static void validatePng(byte[] bytes) throws IOException {
        if (bytes.length > MediaConfig.CUSTOM_APP_ICON_MAX_BYTES.get() || bytes.length < 24
                || bytes[0] != (byte) 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G'
                || bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R'
                || readInt(bytes, 16) != 24 || readInt(bytes, 20) != 24)
            throw new IOException("icon is not a 24x24 PNG within the byte limit");
    }

    public static String sha256(byte[] bytes) {
        // Gives 64 lowercase hex characters, and any exception from the digest is rethrown
        // unchecked.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    public static byte[] localIcon(MinecraftServer server, CustomPhoneApp app) throws IOException {
        if (!app.iconUrl().startsWith("local:")) throw new IOException("icon is not local");
        return cachedIcon(server, app);
    }

    /**
     * Rechecks the file against the hash recorded at validation, so a file changed on disk since
     * then is rejected.
     */
    public static byte[] cachedIcon(MinecraftServer server, CustomPhoneApp app) throws IOException {
        String hash = hash(server, app);
        if (hash == null) throw new IOException("custom app icon is unavailable");
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("voxelphone").resolve("custom-app-icons");
        Path icon = directory.resolve(sha256((app.id() + "@" + app.version()).getBytes()) + ".png");
        byte[] bytes = Files.readAllBytes(icon);
        validatePng(bytes);
        if (!sha256(bytes).equals(hash)) throw new IOException("custom app icon cache hash mismatch");
        return bytes;
    }

    /**
     * The 0xFF masks stop negative bytes from sign-extending; the bytes 00 00 00 18 give 24.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }
}
