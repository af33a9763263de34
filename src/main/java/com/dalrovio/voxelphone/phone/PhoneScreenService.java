/*
 * Builds a 64×64 PNG of a phone's home screen by drawing the wallpaper into a centred strip and up
 * to sixteen app icons in a four-column grid, then hashes it with SHA-256 and saves it under the
 * world folder. refresh re-renders for the phone held in the main hand, and loadOrRender reuses
 * the saved PNG while its hash still matches the hash kept in PhoneSavedData. allowSync limits how
 * often a viewer may be sent another phone's screen. Each image is looked up first in the phone's
 * active theme archive, then in custom app icons, bundled textures or the providing mod's assets.
 */
package com.dalrovio.voxelphone.phone;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.customapp.CustomAppIconService;
import com.dalrovio.voxelphone.customapp.CustomPhoneApp;
import com.dalrovio.voxelphone.customapp.CustomPhoneApps;
import com.dalrovio.voxelphone.theme.PhoneThemes;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/**
 * Renders a 64×64 preview of a phone's home screen: wallpaper plus installed app icons.
 */
public final class PhoneScreenService {
    /**
     * WIDTH is also the output height. The wallpaper strip runs from x 13 to x 52 (13 + 39) and
     * uses the full height.
     */
    private static final int WIDTH = 64;
    private static final int CONTENT_X = 13;
    private static final int CONTENT_WIDTH = 39;
    private static final int CONTENT_HEIGHT = 64;
    /**
     * Maps viewer UUID to viewed phone UUID to the millisecond time of the last allowed sync. Only
     * allowSync writes to it.
     */
    private static final Map<UUID, Map<UUID, Long>> LAST_SENT = new ConcurrentHashMap<>();

    private PhoneScreenService() {}

    /**
     * Gives empty when the held item is not a valid phone or its id string differs from phoneId.
     * Otherwise it renders anew and never reads the saved file.
     */
    public static Optional<ScreenData> refresh(ServerPlayer player, String phoneId) {
        return PhoneService.validate(player.getMainHandItem(), player)
                .filter(phone -> phone.id().toString().equals(phoneId))
                .flatMap(phone -> render(player.serverLevel().getServer(), phone));
    }

    public static Optional<ScreenData> loadOrRender(MinecraftServer server, UUID phoneId) {
        PhoneSavedData data = PhoneSavedData.get(server.overworld());
        PhoneRecord phone = data.get(phoneId).orElse(null);
        if (phone == null) {
            return Optional.empty();
        }
        PhoneScreenImage cached = data.screen(phoneId).orElse(null);
        if (cached != null) {
            try {
                // A missing or unreadable file throws IOException, which is swallowed, so
                // rendering takes over.
                byte[] cachedPng = Files.readAllBytes(screenPath(server, phone));
                // A file whose bytes no longer hash to the saved value is treated as stale and
                // rendered again.
                if (sha256(cachedPng).equals(cached.hash())) {
                    return Optional.of(new ScreenData(cached.hash(), cachedPng));
                }
            } catch (IOException ignored) {
            }
        }
        return render(server, phone);
    }

    /**
     * Gives false when either the viewed or the held phone cannot be resolved.
     */
    public static boolean allowSync(ServerPlayer viewer, UUID phoneId) {
        MinecraftServer server = viewer.serverLevel().getServer();
        PhoneRecord viewed = PhoneSavedData.get(server.overworld()).get(phoneId).orElse(null);
        PhoneRecord held = PhoneService.validate(viewer.getMainHandItem(), viewer).orElse(null);
        if (viewed == null || held == null) {
            return false;
        }
        // A viewer's own held phone is always allowed and leaves no timestamp.
        if (held.id().equals(phoneId)) {
            return true;
        }
        boolean visibleContact = held.contacts().stream().anyMatch(contact -> viewed.id().equals(contact.phoneId()));
        // Sets a 60 s wait when the held phone lists the viewed phone as a contact, and 30 min
        // otherwise. For a contact sent at t=0, a request at 59,999 ms is refused and one at
        // 60,000 ms is allowed.
        long interval = visibleContact ? 60_000L : 1_800_000L;
        long now = System.currentTimeMillis();
        Map<UUID, Long> screens = LAST_SENT.computeIfAbsent(viewer.getUUID(), ignored -> new ConcurrentHashMap<>());
        Long previous = screens.get(phoneId);
        if (previous != null && now - previous < interval) {
            return false;
        }
        // The time is stored only on success, so refused requests do not push the next allowed
        // time further out.
        screens.put(phoneId, now);
        return true;
    }

    private static Optional<ScreenData> render(MinecraftServer server, PhoneRecord phone) {
        try {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                BufferedImage image = new BufferedImage(WIDTH, WIDTH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                try {
                    BufferedImage background = background(server, phone);
                    // The wallpaper is stretched to 39×64 whatever its own size.
                    graphics.drawImage(background, CONTENT_X, 0, CONTENT_WIDTH, CONTENT_HEIGHT, null);
                    // Only the first 16 order entries are drawn. Blank or uninstalled entries
                    // leave an empty cell but keep later apps in their own slots.
                    for (int slot = 0; slot < Math.min(16, phone.appOrder().size()); slot++) {
                        String app = phone.appOrder().get(slot);
                        if (app.isBlank() || !phone.installedApps().contains(app)) {
                            continue;
                        }
                        // The 18-unit grid of a 72×92 layout is scaled into the content strip.
                        // Slot 5 is column 1, row 1: x = 13 + round(18·39/72) = 13 + 10 = 23, and
                        // y = round((6+18)·64/92) = round(16.70) = 17. Slot 0 lands at (13, 4).
                        int x = CONTENT_X + Math.round((slot % 4) * 18f * CONTENT_WIDTH / 72f);
                        int y = Math.round((6 + (slot / 4) * 18f) * CONTENT_HEIGHT / 92f);
                        BufferedImage icon = icon(server, phone, app);
                        if (icon != null) {
                            // Every icon is scaled to 8×8. An icon that resolves to null is
                            // skipped.
                            graphics.drawImage(icon, x, y, 8, 8, null);
                        }
                    }
                } finally {
                    // The graphics context is released before encoding, even if a lookup throws.
                    graphics.dispose();
                }
                // ImageIO.write returns false when no PNG writer is available. That case gives
                // empty without touching disk.
                if (!ImageIO.write(image, "png", output)) {
                    return Optional.empty();
                }
                byte[] png = output.toByteArray();
                String hash = sha256(png);
                PhoneSavedData data = PhoneSavedData.get(server.overworld());
                // The file and record are written only when the new hash differs from the saved
                // one, so an unchanged screen costs no disk write.
                if (!data.screen(phone.id()).map(existing -> existing.hash().equals(hash)).orElse(false)) {
                    Path directory = screenDirectory(server);
                    Files.createDirectories(directory);
                    Path target = screenPath(server, phone);
                    // The temp file sits in the target directory so the rename can be atomic.
                    // Where atomic moves are unsupported, a plain replacing move is used.
                    Path temporary = Files.createTempFile(directory, "screen-", ".tmp");
                    Files.write(temporary, png);
                    try {
                        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException ignored) {
                        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    // The record is updated only after the file is in place, which keeps the saved
                    // hash in step with the bytes loadOrRender checks.
                    data.putScreen(new PhoneScreenImage(phone.id(), hash));
                }
                return Optional.of(new ScreenData(hash, png));
            }
        } catch (IOException exception) {
            // Any IOException here, including a missing bundled texture, logs and gives empty
            // instead of a partial image.
            VoxelPhone.LOGGER.warn("Could not render phone screen {}", phone.shortId(), exception);
            return Optional.empty();
        }
    }

    private static BufferedImage background(MinecraftServer server, PhoneRecord phone) throws IOException {
        // A photo wallpaper is used only if the text after "photo:" parses as a UUID, the photo
        // belongs to this phone, and its file decodes.
        if (phone.wallpaper().startsWith("photo:")) {
            try {
                UUID photoId = UUID.fromString(phone.wallpaper().substring("photo:".length()));
                PhonePhoto photo = PhoneSavedData.get(server.overworld()).photo(photoId)
                        .filter(value -> value.phoneId().equals(phone.id()))
                        .orElse(null);
                if (photo != null) {
                    BufferedImage image = ImageIO.read(photoDirectory(server).resolve(photo.fileName()).toFile());
                    if (image != null) {
                        return image;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Only the digits are kept, so "bg-12" becomes "bg-12.png". A wallpaper with no digits,
        // or a photo that could not be used, uses background 1.
        String numeric = phone.wallpaper().replaceAll("[^0-9]", "");
        if (numeric.isBlank() || phone.wallpaper().startsWith("photo:")) {
            numeric = "1";
        }
        // The same name is looked up as "bgs/…" inside the theme archive and as "gfx/bgs/…" under
        // bundled textures.
        return themedImage(server, phone, "bgs/bg-" + numeric + ".png", "gfx/bgs/bg-" + numeric + ".png");
    }

    private static BufferedImage icon(MinecraftServer server, PhoneRecord owner, String app) throws IOException {
        // The seven built-in apps map to fixed file names. Their theme override uses that file
        // name, not the app id.
        String icon = switch (app) {
            case "camera" -> "app_camera.png";
            case "gallery" -> "app_gallery.png";
            case "notepad" -> "app_notes.png";
            case "contacts" -> "app_contacts.png";
            case "texts" -> "app_text.png";
            case "settings" -> "app_settings.png";
            case "app_store" -> "app_appstore.png";
            default -> null;
        };
        if (icon != null) {
            // Built-in icons fall back to bundled textures, which throw when absent and so fail
            // the whole render.
            return themedImage(server, owner, "apps/" + icon, "gfx/apps/" + icon);
        }
        // For other ids the order is: custom app icon, theme file "apps/app_<id>.png", then the
        // registered mod's asset. It gives null if none works.
        BufferedImage custom = CustomPhoneApps.get(app)
                .map(customApp -> customIcon(server, owner, customApp))
                .orElse(null);
        if (custom != null) {
            return custom;
        }
        BufferedImage override = themeImage(server, owner, "apps/app_" + app + ".png");
        if (override != null) {
            return override;
        }
        return VoxelPhone.phoneApps().app(app).map(PhoneScreenService::modIcon).orElse(null);
    }

    /**
     * Any failure is logged and turned into null, so one bad mod icon leaves a blank cell instead
     * of stopping the render.
     */
    private static BufferedImage modIcon(PhoneAppMetadata app) {
        // Reads the icon from the assets of the mod that provides the app.
        try {
            ModContainer mod = ModList.get().getModContainerById(app.modId()).orElse(null);
            if (mod == null) {
                return null;
            }
            Path source = mod.getModInfo().getOwningFile().getFile()
                    .findResource("assets", app.modId(), app.iconPath());
            if (source == null) {
                return null;
            }
            try (InputStream input = Files.newInputStream(source)) {
                return ImageIO.read(input);
            }
        } catch (Exception exception) {
            VoxelPhone.LOGGER.warn(
                    "Could not read mod phone app icon for {} ({}:{}): {}",
                    app.appId(), app.modId(), app.iconPath(), exception.toString());
            return null;
        }
    }

    private static BufferedImage customIcon(MinecraftServer server, PhoneRecord owner, CustomPhoneApp app) {
        try {
            // A theme file with the custom app's id takes precedence over the app's cached icon
            // bytes.
            BufferedImage theme = themeImage(server, owner, "apps/app_" + app.id() + ".png");
            if (theme != null) {
                return theme;
            }
            return ImageIO.read(new ByteArrayInputStream(CustomAppIconService.cachedIcon(server, app)));
        } catch (IOException ignored) {
            return null;
        }
    }

    private static BufferedImage themedImage(MinecraftServer server, PhoneRecord phone, String themePath, String bundledPath)
            throws IOException {
        BufferedImage themed = themeImage(server, phone, themePath);
        return themed != null ? themed : bundledImage(bundledPath);
    }


    private static BufferedImage themeImage(MinecraftServer server, PhoneRecord phone, String themePath) {
        // The theme is used only when an id is set and the hash recorded on the phone equals the
        // theme's current hash. Otherwise every theme lookup gives null.
        if (phone.activeThemeId().isBlank() || !phone.activeThemeHash().equals(PhoneThemes.hash(phone.activeThemeId()))) {
            return null;
        }
        // The archive is re-read from its bytes on each call and scanned for an exact entry name.
        // ImageIO.read then decodes that entry's data from the zip stream.
        try (InputStream bytes = new ByteArrayInputStream(PhoneThemes.archiveBytes(server, phone.activeThemeId()));
             ZipInputStream archive = new ZipInputStream(bytes)) {
            ZipEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                if (entry.getName().equals(themePath)) {
                    return ImageIO.read(archive);
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private static BufferedImage bundledImage(String path) throws IOException {
        // Unlike theme lookups, a missing bundled texture is an error, not null.
        try (InputStream input = PhoneScreenService.class.getResourceAsStream("/assets/voxelphone/textures/" + path)) {
            if (input == null) {
                throw new IOException("Missing bundled phone texture " + path);
            }
            return ImageIO.read(input);
        }
    }

    private static Path screenDirectory(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("voxelphone").resolve("screens");
    }

    private static Path photoDirectory(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("voxelphone").resolve("photos");
    }

    private static Path screenPath(MinecraftServer server, PhoneRecord phone) {
        return screenDirectory(server).resolve(phone.shortId() + ".png");
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is wrapped as unchecked.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * hash is the lowercase hex SHA-256 of png.
     */
    public record ScreenData(String hash, byte[] png) {}
}
