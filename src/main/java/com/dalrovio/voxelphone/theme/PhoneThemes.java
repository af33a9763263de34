/*
 * Keeps the registry of phone themes and builds, checks and caches their zip archives of PNG
 * images. Themes are added with register, or with registerSource when a Java source supplies the
 * files plus an optional per-player policy. refresh then produces each archive: source-backed
 * themes are zipped in memory, others are read from the world's theme-sources folder or downloaded
 * over HTTPS and written under the world folder. Every archive must pass validate before its
 * SHA-256 is stored. archiveBytes and hash serve the in-memory or on-disk result, and visibleTo
 * applies the policy.
 */
package com.dalrovio.voxelphone.theme;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.config.MediaConfig;
import com.dalrovio.voxelphone.customapp.CustomAppIconService;
import com.dalrovio.voxelphone.theme.api.IPhoneThemeEligibility;
import com.dalrovio.voxelphone.theme.api.IPhoneThemeSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;

public final class PhoneThemes {
    /**
     * Ids are 1 to 32 lowercase letters, digits, '_', '.' or '-'.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1,32}");
    /**
     * Keeps registration order. Reads and writes go through synchronized methods, whereas the
     * other maps are concurrent and read without locking.
     */
    private static final Map<String, PhoneTheme> THEMES = new LinkedHashMap<>();
    private static final Map<String, String> HASHES = new ConcurrentHashMap<>();
    private static final Map<String, IPhoneThemeSource> SOURCES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> MEMORY_ARCHIVES = new ConcurrentHashMap<>();
    private static final Map<String, IPhoneThemeEligibility> ELIGIBILITY = new ConcurrentHashMap<>();
    /**
     * Limits shared by fabricate and validate: at most 128 entries, 2 MiB compressed archive, 256
     * KiB per file and 4 MiB total uncompressed.
     */
    private static final int MAX_FILES = 128;
    private static final int MAX_ARCHIVE_BYTES = 2 * 1024 * 1024;
    private static final int MAX_FILE_BYTES = 256 * 1024;
    private static final int MAX_UNCOMPRESSED_BYTES = 4 * 1024 * 1024;

    private PhoneThemes() { }

    public static synchronized void register(PhoneTheme theme) {
        // Names, authors and versions must be non-blank with length caps. The description, preview
        // icon and source may be empty but are capped too.
        if (!ID.matcher(theme.id()).matches()
                || theme.name().isBlank() || theme.name().length() > 32
                || theme.author().isBlank() || theme.author().length() > 64
                || theme.version().isBlank() || theme.version().length() > 64
                || theme.description().length() > 512
                || theme.previewIcon().length() > 128
                || theme.source().length() > 512
                || theme.palette() == null) {
            throw new IllegalArgumentException("Invalid Voxel Phone theme metadata");
        }
        // putIfAbsent keeps the first registration. A second theme with the same id throws and
        // leaves the first unchanged.
        if (THEMES.putIfAbsent(theme.id(), theme) != null) {
            throw new IllegalArgumentException("Duplicate Voxel Phone theme id: " + theme.id());
        }
    }

    public static synchronized void registerSource(PhoneTheme theme, IPhoneThemeSource source,
            IPhoneThemeEligibility eligibility) {
        // Registering first means an invalid or duplicate theme throws before its source or policy
        // is stored.
        register(theme);
        SOURCES.put(theme.id(), source);
        // Without a policy, visibleTo treats the theme as visible to every player.
        if (eligibility != null) ELIGIBILITY.put(theme.id(), eligibility);
    }

    public static IPhoneThemeSource source(String id) { return SOURCES.get(id); }

    /**
     * A policy that throws is logged and treated as not visible, so one failing check hides only
     * that theme.
     */
    public static boolean visibleTo(ServerPlayer player, PhoneTheme theme) {
        IPhoneThemeEligibility policy = ELIGIBILITY.get(theme.id());
        if (policy == null) return true;
        try {
            return policy.test(player, theme);
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("Theme eligibility for {} threw: {}",
                    theme.id(), exception.toString());
            return false;
        }
    }

    public static synchronized Collection<PhoneTheme> all() {
        // Returns a copy, so callers can iterate while other threads register themes.
        return List.copyOf(THEMES.values());
    }

    public static synchronized Optional<PhoneTheme> get(String id) {
        return Optional.ofNullable(THEMES.get(id));
    }

    /**
     * Stays null until refresh has built and validated an archive for the id.
     */
    public static String hash(String id) { return HASHES.get(id); }

    public static Path archive(MinecraftServer server, String id) {
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("voxelphone").resolve("themes").resolve(id + ".zip");
    }

    /**
     * An in-memory archive from a source-backed theme takes priority. Otherwise the file under the
     * world folder is read, which throws if refresh never wrote it.
     */
    public static byte[] archiveBytes(MinecraftServer server, String id) throws IOException {
        byte[] memory = MEMORY_ARCHIVES.get(id);
        if (memory != null) return memory;
        return Files.readAllBytes(archive(server, id));
    }

    /**
     * Each theme is refreshed independently, since failures are caught and logged per theme.
     */
    public static void refresh(MinecraftServer server) {
        for (PhoneTheme theme : all()) {
            refresh(server, theme);
        }
    }

    private static void refresh(MinecraftServer server, PhoneTheme theme) {
        // Source-backed themes never touch the disk. On failure the earlier memory archive and
        // hash stay in place.
        IPhoneThemeSource source = SOURCES.get(theme.id());
        if (source != null) {
            try {
                long jarTime = sourceTime(theme);
                // Stamping every entry with the owning jar's time keeps the zip bytes, and so the
                // hash, stable across refreshes while the jar is unchanged.
                byte[] zip = fabricate(source, jarTime);
                validate(zip);
                MEMORY_ARCHIVES.put(theme.id(), zip);
                HASHES.put(theme.id(), CustomAppIconService.sha256(zip));
            } catch (Exception exception) {
                VoxelPhone.LOGGER.warn("Could not fabricate theme {}: {}",
                        theme.id(), exception.getMessage());
            }
            return;
        }
        try {
            Path target = archive(server, theme.id());
            Files.createDirectories(target.getParent());
            byte[] bytes;
            // "local:" paths are resolved inside the world's theme-sources folder. After
            // normalizing, a path that leaves that folder, for example through "..", is rejected.
            if (theme.source().startsWith("local:")) {
                Path base = server.getWorldPath(LevelResource.ROOT)
                        .resolve("voxelphone").resolve("theme-sources").normalize();
                Path candidate = base.resolve(theme.source().substring("local:".length())).normalize();
                if (!candidate.startsWith(base) || !Files.isRegularFile(candidate)) {
                    throw new IOException("invalid local theme source");
                }
                bytes = Files.readAllBytes(candidate);
            } else {
            URI uri = URI.create(theme.source());
            // A configured domain d matches the host d itself or any host ending in ".d". A host
            // that merely ends with the letters of d, without the dot, fails.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || MediaConfig.THEME_ALLOWED_DOMAINS.get().stream().map(String::valueOf)
                            .noneMatch(domain -> uri.getHost().equalsIgnoreCase(domain)
                                    || uri.getHost().endsWith("." + domain))) {
                throw new IOException("theme source must use an allowed HTTPS host");
            }
            // Redirects are disabled, so the bytes always come from the host that passed the
            // domain check.
            HttpResponse<byte[]> response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(MediaConfig.THEME_CONNECT_TIMEOUT_SECONDS.get()))
                    .followRedirects(HttpClient.Redirect.NEVER).build()
                    .send(HttpRequest.newBuilder(uri)
                            .timeout(Duration.ofSeconds(MediaConfig.THEME_REQUEST_TIMEOUT_SECONDS.get()))
                            .GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            // Any non-200 status, including redirects, aborts this theme.
            if (response.statusCode() != 200) {
                throw new IOException("theme server returned HTTP " + response.statusCode());
            }
            bytes = response.body();
            }
            // Validation comes before writing, so invalid bytes never replace an existing archive
            // or its hash.
            validate(bytes);
            Files.write(target, bytes);
            HASHES.put(theme.id(), CustomAppIconService.sha256(bytes));
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn("Could not validate theme {}: {}",
                    theme.id(), exception.getMessage());
        }
    }

    private static long sourceTime(PhoneTheme theme) {
        try {
            // The namespace is the id text before the first '_'. An id without '_' makes substring
            // throw, which falls through to the fallback.
            String namespace = theme.id().substring(0, theme.id().indexOf('_'));
            var container = ModList.get().getModContainerById(namespace).orElseThrow();
            var file = container.getModInfo().getOwningFile().getFile();
            return Files.getLastModifiedTime(file.getFilePath()).toMillis();
        } catch (Exception exception) {
            // Fixed fallback timestamp when the owning mod jar can't be found.
            return 1704067200000L;
        }
    }

    /**
     * Builds a zip of stored, uncompressed entries sorted by path with fixed timestamps, so equal
     * inputs give byte-identical archives. The per-file and total limits match those enforced by
     * validate.
     */
    private static byte[] fabricate(IPhoneThemeSource source, long jarTime) throws IOException {
        List<IPhoneThemeSource.ThemeEntry> entries = new ArrayList<>(source.entries());
        if (entries.isEmpty()) throw new IOException("theme source lists no files");
        if (entries.size() > MAX_FILES) throw new IOException("too many theme files");
        entries.sort(Comparator.comparing(IPhoneThemeSource.ThemeEntry::path));
        // Sorting brings equal paths next to each other, so comparing neighbours finds every
        // duplicate.
        for (int index = 1; index < entries.size(); index++) {
            if (entries.get(index).path().equals(entries.get(index - 1).path())) {
                throw new IOException("duplicate theme entry path: " + entries.get(index).path());
            }
        }
        long total = 0;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            for (IPhoneThemeSource.ThemeEntry entry : entries) {
                byte[] png = source.read(entry);
                if (png == null || png.length == 0 || png.length > MAX_FILE_BYTES) {
                    throw new IOException("unreadable theme resource: " + entry.path());
                }
                total += png.length;
                if (total > MAX_UNCOMPRESSED_BYTES) {
                    throw new IOException("theme archive expands too large");
                }
                ZipEntry zipEntry = new ZipEntry(entry.path());
                // A STORED entry needs its size, compressed size and CRC set before putNextEntry,
                // otherwise ZipOutputStream throws.
                zipEntry.setMethod(ZipEntry.STORED);
                zipEntry.setSize(png.length);
                zipEntry.setCompressedSize(png.length);
                CRC32 crc = new CRC32();
                crc.update(png);
                zipEntry.setCrc(crc.getValue());
                zipEntry.setTime(jarTime);
                zip.putNextEntry(zipEntry);
                zip.write(png);
                zip.closeEntry();
            }
        }
        return output.toByteArray();
    }

    /**
     * Rejects an archive unless every entry is a PNG directly under apps/, bgs/ or symbols/ and
     * all size and dimension limits hold. Fabricated archives pass through here as well, so source
     * entry paths must follow the same pattern.
     */
    public static void validate(byte[] archive) throws IOException {
        if (archive.length == 0 || archive.length > MAX_ARCHIVE_BYTES) {
            throw new IOException("theme archive exceeds limit");
        }
        int files = 0;
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                String path = entry.getName();
                // The name pattern allows '.', so names such as "apps/..png" would match it; the
                // separate ".." check rejects them.
                if (entry.isDirectory() || !path.matches("(apps|bgs|symbols)/[A-Za-z0-9_.-]+\\.png")
                        || path.contains("..") || path.startsWith("/")) {
                    throw new IOException("invalid theme path");
                }
                if (++files > MAX_FILES) throw new IOException("too many theme files");
                // Reading one byte past the limit detects an oversized file without reading the
                // whole entry.
                byte[] png = zip.readNBytes(MAX_FILE_BYTES + 1);
                // When the entry declares a size, the bytes actually read must equal it.
                if (png.length > MAX_FILE_BYTES || entry.getSize() >= 0
                        && entry.getSize() != png.length) {
                    throw new IOException("theme file exceeds limit");
                }
                total += png.length;
                if (total > MAX_UNCOMPRESSED_BYTES) {
                    throw new IOException("theme archive expands too large");
                }
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
                // Backgrounds may be up to 246x408; icons under apps/ and symbols/ up to 64x64.
                // Data that ImageIO cannot decode gives null and is rejected.
                int maximumWidth = path.startsWith("bgs/") ? 246 : 64;
                int maximumHeight = path.startsWith("bgs/") ? 408 : 64;
                if (image == null || image.getWidth() > maximumWidth
                        || image.getHeight() > maximumHeight
                        || image.getWidth() < 1 || image.getHeight() < 1) {
                    throw new IOException("invalid theme PNG dimensions");
                }
            }
        }
        // Input that yields no entries, including bytes that are not a zip, fails here.
        if (files == 0) throw new IOException("theme archive is empty");
    }
}
