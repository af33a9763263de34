/*
 * Manages phone photos on the server through a two-step upload: reserve hands a player a random
 * hex token tied to a held phone with the camera app, and upload spends that token on one PNG that
 * must pass a header check and decode to 128x128. Stored files sit under the world folder, in a
 * photos or attachments directory, while their metadata is kept in the overworld's PhoneSavedData.
 * Reading, deleting, printing and saving an attachment each require the phone in the main hand to
 * match the given id, and each but readAttachment also requires the gallery app. Printing dithers
 * a stored photo into the map palette and returns a locked filled map. The static RESERVATIONS map
 * is the only state shared between calls, and it holds at most one reservation per player.
 */
package com.dalrovio.voxelphone.phone;

import com.dalrovio.voxelphone.config.MediaConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class PhotoService {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keyed by player UUID, so each player holds at most one reservation. An entry leaves the map
     * through discardReservation or the finally block of upload, and an expired entry otherwise
     * stays until reserve replaces it.
     */
    private static final ConcurrentHashMap<UUID, Reservation> RESERVATIONS = new ConcurrentHashMap<>();

    private PhotoService() {}

    /**
     * The reason codes are short strings, and GRANTED carries an empty one because nothing was
     * refused.
     */
    public enum ReservationOutcome {
        GRANTED(""),
        NO_PHONE("phone"),
        QUOTA_FULL("quota"),
        RESERVATION_ACTIVE("reservation"),
        COOLDOWN("cooldown");

        public final String reason;

        ReservationOutcome(String reason) {
            this.reason = reason;
        }
    }

    /**
     * A rejected result always carries an empty token, so only a GRANTED result has a usable one.
     */
    public record ReservationResult(ReservationOutcome outcome, String token) {
        public static ReservationResult granted(String token) {
            return new ReservationResult(ReservationOutcome.GRANTED, token);
        }

        public static ReservationResult rejected(ReservationOutcome outcome) {
            return new ReservationResult(outcome, "");
        }
    }

    /**
     * Checks run in order: phone with camera, photo quota, then a live reservation. A quota-full
     * player is therefore told about the quota even while a reservation is still active. The
     * expiry test uses >=, so a reservation is still treated as active in the exact millisecond it
     * expires.
     */
    public static ReservationResult reserve(ServerPlayer player, String phoneId) {
        var phone = heldPhone(player, phoneId);
        if (phone == null || !phone.installedApps().contains("camera")) return ReservationResult.rejected(ReservationOutcome.NO_PHONE);
        if (photos(player, phone.id()).size() >= MediaConfig.MAX_PHOTOS_PER_PHONE.get()) return ReservationResult.rejected(ReservationOutcome.QUOTA_FULL);
        var active = RESERVATIONS.get(player.getUUID());
        if (active != null && active.expiresAt >= System.currentTimeMillis()) {
            return ReservationResult.rejected(ReservationOutcome.RESERVATION_ACTIVE);
        }
        // 24 random bytes format to 48 lowercase hex characters, and upload compares the token
        // against this exact string.
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        String text = HexFormat.of().formatHex(token);
        // Overwrites any expired reservation for the same player. With RESERVATION_SECONDS at 30,
        // expiresAt is now + 30000 ms, and the L suffix keeps the product in long.
        RESERVATIONS.put(player.getUUID(), new Reservation(
                phone.id(),
                text,
                System.currentTimeMillis() + MediaConfig.RESERVATION_SECONDS.get() * 1_000L
        ));
        return ReservationResult.granted(text);
    }

    public static void discardReservation(UUID playerId) {
        RESERVATIONS.remove(playerId);
    }

    public static Optional<PhonePhoto> upload(
            ServerPlayer player,
            String phoneId,
            String token,
            byte[] png
    ) {
        // Read before the try so the finally block can remove this exact reservation instance
        // whatever path the method takes.
        var reservation = RESERVATIONS.get(player.getUUID());
        try {
            var phone = heldPhone(player, phoneId);
            // Every condition has to pass before any file is touched. The quota is checked again
            // because photos can be added after the reservation was granted, for example by
            // saveAttachment.
            if (phone == null
                    || reservation == null
                    || !reservation.phoneId.equals(phone.id())
                    || !reservation.token.equals(token)
                    || reservation.expiresAt < System.currentTimeMillis()
                    || png.length == 0
                    || png.length > MediaConfig.MAX_PNG_BYTES.get()
                    || photos(player, phone.id()).size() >= MediaConfig.MAX_PHOTOS_PER_PHONE.get()) {
                return Optional.empty();
            }
            // The cheap header check runs before ImageIO decoding. The decoded size is then
            // checked as well, because the header alone does not prove that the pixel data
            // decodes.
            if (!validPhotoPngHeader(png)) return Optional.empty();
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            if (image == null || image.getWidth() != 128 || image.getHeight() != 128) return Optional.empty();

            // The stored file name is a fresh random UUID and is unrelated to the photo id created
            // below.
            String file = UUID.randomUUID() + ".png";
            Path folder = photoDirectory(player.serverLevel());
            Files.createDirectories(folder);
            // Writing to a temp file in the same folder and then moving it means the final .png
            // name appears only once its bytes are fully written. A plain move is used where the
            // file system cannot move atomically.
            Path temp = Files.createTempFile(folder, "upload-", ".tmp");
            Files.write(temp, png);
            try {
                Files.move(temp, folder.resolve(file), StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temp, folder.resolve(file));
            }
            var photo = new PhonePhoto(
                    UUID.randomUUID(),
                    phone.id(),
                    file,
                    System.currentTimeMillis(),
                    player.getUUID(),
                    player.level().dimension().location().toString(),
                    player.getBlockX(),
                    player.getBlockY(),
                    player.getBlockZ()
            );
            // Photo metadata always lives in the overworld's saved data, whichever dimension the
            // player is in, while the record itself keeps the player's actual dimension and block
            // position.
            PhoneSavedData.get(player.serverLevel().getServer().overworld()).addPhoto(photo);
            return Optional.of(photo);
        } catch (IOException exception) {
            return Optional.empty();
        } finally {
            // A reservation grants exactly one upload attempt, success or failure.
            if (reservation != null) RESERVATIONS.remove(player.getUUID(), reservation);
        }
    }

    /**
     * Returns an immutable copy, so callers cannot change the saved list through it.
     */
    public static List<PhonePhoto> photos(ServerPlayer player, UUID phoneId) {
        return List.copyOf(PhoneSavedData.get(player.serverLevel().getServer().overworld()).photosFor(phoneId));
    }

    /**
     * The photo must belong to the held phone, not just exist. The file is checked again for size
     * and header on every read because the stored bytes on disk are not trusted to be unchanged.
     */
    public static Optional<byte[]> read(ServerPlayer player, String phoneId, String photoId) {
        var phone = heldPhone(player, phoneId);
        var uuid = parse(photoId);
        if (phone == null || !phone.installedApps().contains("gallery") || uuid == null) return Optional.empty();
        var photo = PhoneSavedData.get(player.serverLevel().getServer().overworld())
                .photo(uuid)
                .filter(candidate -> candidate.phoneId().equals(phone.id()))
                .orElse(null);
        if (photo == null) return Optional.empty();
        try {
            byte[] bytes = Files.readAllBytes(photoDirectory(player.serverLevel()).resolve(photo.fileName()));
            return bytes.length <= MediaConfig.MAX_PNG_BYTES.get() && validPhotoPngHeader(bytes)
                    ? Optional.of(bytes) : Optional.empty();
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    /**
     * Returns true whenever the record matched, even if the file was already gone or could not be
     * deleted, because IO failures on the file are ignored and the record is removed anyway.
     */
    public static boolean delete(ServerPlayer player, String phoneId, String photoId) {
        var phone = heldPhone(player, phoneId);
        var uuid = parse(photoId);
        if (phone == null || !phone.installedApps().contains("gallery") || uuid == null) return false;
        var state = PhoneSavedData.get(player.serverLevel().getServer().overworld());
        var photo = state.photo(uuid).filter(candidate -> candidate.phoneId().equals(phone.id())).orElse(null);
        if (photo == null) return false;
        try {
            Files.deleteIfExists(photoDirectory(player.serverLevel()).resolve(photo.fileName()));
        } catch (IOException ignored) {
        }
        state.removePhoto(uuid);
        // Wallpapers refer to photos as "photo:<uuid>". Deleting the photo in use resets the
        // wallpaper to bundled:bg-1 and keeps both tones as they were.
        if (phone.wallpaper().equals("photo:" + uuid)) {
            state.put(phone.withMedia("bundled:bg-1", phone.ringTone(), phone.textTone()));
        }
        return true;
    }

    /**
     * The file is decoded and its size checked before paper is charged, so an unreadable or
     * wrongly sized image costs nothing.
     */
    public static Optional<ItemStack> print(ServerPlayer player, String phoneId, String photoId) {
        var phone = heldPhone(player, phoneId);
        var uuid = parse(photoId);
        if (phone == null || !phone.installedApps().contains("gallery") || uuid == null) return Optional.empty();
        var photo = PhoneSavedData.get(player.serverLevel().getServer().overworld()).photo(uuid)
                .filter(candidate -> candidate.phoneId().equals(phone.id()))
                .orElse(null);
        if (photo == null) return Optional.empty();
        try (var input = Files.newInputStream(
                photoDirectory(player.serverLevel()).resolve(photo.fileName())
        )) {
            var image = ImageIO.read(input);
            if (image == null || image.getWidth() != 128 || image.getHeight() != 128) return Optional.empty();
            // Paper is taken before the map is built. If no paper is found, no map id is
            // allocated.
            if (!chargePrintCost(player)) return Optional.empty();
            return Optional.of(createMap(player.serverLevel(), image));
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    /**
     * No held-phone check is made here: the caller supplies the sender phone id and the photo must
     * belong to it. The bytes are copied under a new attachment UUID, so deleting the original
     * photo later leaves the attachment intact.
     */
    public static Optional<UUID> cloneAttachment(
            ServerPlayer player,
            UUID senderPhoneId,
            String photoId
    ) {
        var photoUuid = parse(photoId);
        var photo = photoUuid == null ? null : PhoneSavedData.get(player.serverLevel().getServer().overworld())
                .photo(photoUuid)
                .filter(candidate -> candidate.phoneId().equals(senderPhoneId))
                .orElse(null);
        if (photo == null) return Optional.empty();
        try {
            byte[] bytes = Files.readAllBytes(photoDirectory(player.serverLevel()).resolve(photo.fileName()));
            if (bytes.length > MediaConfig.MAX_PNG_BYTES.get() || !validPhotoPngHeader(bytes)) return Optional.empty();
            var attachmentId = UUID.randomUUID();
            var folder = attachmentDirectory(player.serverLevel());
            Files.createDirectories(folder);
            var temp = Files.createTempFile(folder, "clone-", ".tmp");
            Files.write(temp, bytes);
            try {
                Files.move(temp, folder.resolve(attachmentId + ".png"), StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temp, folder.resolve(attachmentId + ".png"));
            }
            return Optional.of(attachmentId);
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    /**
     * The message is looked up only among the held phone's own messages. Unlike the gallery
     * operations, no app check is applied here.
     */
    public static Optional<byte[]> readAttachment(ServerPlayer player, String phoneId, String messageId) {
        var phone = heldPhone(player, phoneId);
        var uuid = parse(messageId);
        if (phone == null || uuid == null) return Optional.empty();
        var message = PhoneSavedData.get(player.serverLevel().getServer().overworld()).messagesFor(phone.id()).stream()
                .filter(candidate -> candidate.id().equals(uuid))
                .findFirst()
                .orElse(null);
        if (message == null || message.attachmentId() == null) return Optional.empty();
        try {
            byte[] bytes = Files.readAllBytes(attachmentDirectory(player.serverLevel()).resolve(message.attachmentId() + ".png"));
            return bytes.length <= MediaConfig.MAX_PNG_BYTES.get() && validPhotoPngHeader(bytes)
                    ? Optional.of(bytes) : Optional.empty();
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    /**
     * The quota is checked before the message lookup. The new photo records the saving player's
     * current position, not where the picture was taken. The file is written directly to its final
     * name, without the temp-and-move step that upload uses.
     */
    public static Optional<PhonePhoto> saveAttachment(ServerPlayer player, String phoneId, String messageId) {
        var phone = heldPhone(player, phoneId);
        if (phone == null || !phone.installedApps().contains("gallery")
                || photos(player, phone.id()).size() >= MediaConfig.MAX_PHOTOS_PER_PHONE.get()) return Optional.empty();
        var uuid = parse(messageId);
        var message = uuid == null ? null : PhoneSavedData.get(player.serverLevel().getServer().overworld()).messagesFor(phone.id())
                .stream().filter(candidate -> candidate.id().equals(uuid)).findFirst().orElse(null);
        if (message == null || message.attachmentId() == null) return Optional.empty();
        try {
            byte[] bytes = Files.readAllBytes(attachmentDirectory(player.serverLevel()).resolve(message.attachmentId() + ".png"));
            if (bytes.length > MediaConfig.MAX_PNG_BYTES.get() || !validPhotoPngHeader(bytes)) return Optional.empty();
            String file = UUID.randomUUID() + ".png";
            var folder = photoDirectory(player.serverLevel());
            Files.createDirectories(folder);
            Files.write(folder.resolve(file), bytes);
            var photo = new PhonePhoto(UUID.randomUUID(), phone.id(), file, System.currentTimeMillis(),
                    player.getUUID(), player.level().dimension().location().toString(), player.getBlockX(),
                    player.getBlockY(), player.getBlockZ());
            PhoneSavedData.get(player.serverLevel().getServer().overworld()).addPhoto(photo);
            return Optional.of(photo);
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    /**
     * Allocates a fresh map id and an unscaled map state, fills its 128x128 colour array by
     * dithering, then stores a locked copy under that id.
     */
    private static ItemStack createMap(ServerLevel level, BufferedImage image) {
        MapId id = level.getFreeMapId();
        var map = MapItemSavedData.createFresh(0, 0, (byte) 0, false, false, level.dimension());
        // Row-major, with three floats per pixel. It starts as the source RGB and gathers the
        // error diffused from pixels already processed.
        float[] blend = new float[128 * 128 * 3];
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int color = image.getRGB(x, y);
                int i = (x + y * 128) * 3;
                blend[i] = (color >>> 16) & 255;
                blend[i + 1] = (color >>> 8) & 255;
                blend[i + 2] = color & 255;
            }
        }
        // Floyd-Steinberg error diffusion into the map palette, damped by DITHER_ERROR_WEIGHT.
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int i = x + y * 128;
                int rgb = image.getRGB(x, y);
                // Pixels with alpha below 32 become map colour 0 and pass no error on to their
                // neighbours.
                if (((rgb >>> 24) & 255) < 32) {
                    map.colors[i] = 0;
                    continue;
                }
                int o = i * 3;
                int r = clamp(blend[o]);
                int g = clamp(blend[o + 1]);
                int b = clamp(blend[o + 2]);
                // Worked example: a blended red of 200 matched to a palette red of 180 gives er =
                // 20, so the right neighbour gains 20 × 0.4375 × 0.85 ≈ 7.44. The four weights sum
                // to 1, so 85% of the error is passed on.
                MapPaletteColor choice = nearestMapColor(r, g, b);
                map.colors[i] = (byte) choice.packedId();
                int er = r - choice.red(); int eg = g - choice.green(); int eb = b - choice.blue();
                diffuse(blend, x + 1, y, er, eg, eb, 0.4375F * DITHER_ERROR_WEIGHT);
                diffuse(blend, x - 1, y + 1, er, eg, eb, 0.1875F * DITHER_ERROR_WEIGHT);
                diffuse(blend, x, y + 1, er, eg, eb, 0.3125F * DITHER_ERROR_WEIGHT);
                diffuse(blend, x + 1, y + 1, er, eg, eb, 0.0625F * DITHER_ERROR_WEIGHT);
            }
        }
        // Re-pick the top row using the error accumulated in the pixel below it.
        for (int x = 0; x < 128; x++) {
            // Only runs where both the top pixel and the one below it are opaque. The top row
            // receives no error from above, so this borrows the error gathered below.
            if (map.colors[x] != 0 && map.colors[128 + x] != 0) {
                int top = image.getRGB(x, 0);
                int below = image.getRGB(x, 1);
                int belowOffset = (128 + x) * 3;
                // The top pixel's original channel is shifted by the error accumulated at the
                // pixel below it. For example, a top red of 100 with a below original of 90 and a
                // below blend of 96 becomes 106.
                float er = ((top >>> 16) & 255) + (blend[belowOffset] - ((below >>> 16) & 255));
                float eg = ((top >>> 8) & 255) + (blend[belowOffset + 1] - ((below >>> 8) & 255));
                float eb = (top & 255) + (blend[belowOffset + 2] - (below & 255));
                map.colors[x] = (byte)nearestMapColor(clamp(er), clamp(eg), clamp(eb)).packedId();
            }
        }
        // Re-pick the left column using the error accumulated in the pixel to its right.
        for (int y = 1; y < 128; y++) {
            if (map.colors[y * 128] != 0 && map.colors[y * 128 + 1] != 0) {
                int left = image.getRGB(0, y);
                int right = image.getRGB(1, y);
                // Offset y*128*3 + 3 addresses pixel (1, y), the right-hand neighbour of the
                // left-column pixel.
                int rightOffset = y * 128 * 3 + 3;
                float er = ((left >>> 16) & 255) + (blend[rightOffset] - ((right >>> 16) & 255));
                float eg = ((left >>> 8) & 255) + (blend[rightOffset + 1] - ((right >>> 8) & 255));
                float eb = (left & 255) + (blend[rightOffset + 2] - (right & 255));
                map.colors[y * 128] = (byte)nearestMapColor(clamp(er), clamp(eg), clamp(eb)).packedId();
            }
        }

        // The locked copy is what gets registered. Marking it dirty makes sure the level saves the
        // new map data.
        MapItemSavedData locked = map.locked();
        locked.setDirty();
        level.setMapData(id, locked);
        var item = new ItemStack(Items.FILLED_MAP);
        item.set(DataComponents.MAP_ID, id);
        return item;
    }

    /**
     * Targets outside 128x128 are dropped, so error pushed left of column 0, right of column 127
     * or below the last row is lost.
     */
    private static void diffuse(float[] buffer, int x, int y, int er, int eg, int eb, float factor) {
        if (x < 0 || x >= 128 || y < 0 || y >= 128) return;
        int i = (x + y * 128) * 3;
        buffer[i] += er * factor;
        buffer[i + 1] += eg * factor;
        buffer[i + 2] += eb * factor;
    }

    /**
     * Rounds, then bounds the result to 0..255. For example, 262.4 becomes 255 and -3.6 rounds to
     * -4, which becomes 0.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * The fraction of each pixel's quantisation error that is spread to its neighbours.
     */
    private static final float DITHER_ERROR_WEIGHT = 0.85F;

    /**
     * Compares squared Euclidean distance in the scaled Lab space. The strict < keeps the earliest
     * candidate on ties, which is the lowest packed id.
     */
    private static MapPaletteColor nearestMapColor(int red, int green, int blue) {
        var source = toLab(red, green, blue);
        var best = MAP_PALETTE[0];
        float bestDistance = Float.MAX_VALUE;
        for (var candidate : MAP_PALETTE) {
            float distance = square(source[0] - candidate.lightness())
                    + square(source[1] - candidate.a()) + square(source[2] - candidate.b());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private static float square(float value) {
        return value * value;
    }

    /**
     * Converts sRGB to linear light, then to XYZ, dividing X and Z by the white point values, then
     * to Lab. L is scaled by 2.55 to a 0..255 range, which weights lightness more heavily than a
     * and b in the distance. The +0.5 added to every component cancels out in differences.
     */
    private static float[] toLab(int red, int green, int blue) {
        double r = linear(red / 255.0);
        double g = linear(green / 255.0);
        double b = linear(blue / 255.0);
        double x = (0.43605202 * r + 0.3850816 * g + 0.14308742 * b) / 0.964221;
        double y = 0.22249159 * r + 0.71688604 * g + 0.060621485 * b;
        double z = (0.013929122 * r + 0.097097 * g + 0.7141855 * b) / 0.825211;
        double fy = labComponent(y);
        return new float[] {
                (float) (2.55 * (116.0 * fy - 16.0) + 0.5),
                (float) (500.0 * (labComponent(x) - fy) + 0.5),
                (float) (200.0 * (fy - labComponent(z)) + 0.5)
        };
    }

    /**
     * The standard sRGB decoding curve: a linear segment up to 0.04045 and a 2.4 power above it.
     */
    private static double linear(double channel) {
        return channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    /**
     * The CIE Lab function: a cube root above about 0.008856, and below it the linear segment
     * (903.3·t + 16)/116, which keeps small values continuous.
     */
    private static double labComponent(double value) {
        return value > 0.008856452 ? Math.cbrt(value) : ((903.2963 * value + 16.0) / 116.0);
    }

    /**
     * Keeps the packed id and sRGB values for writing colours and computing error, with Lab
     * precomputed so each lookup only does subtraction.
     */
    private record MapPaletteColor(int packedId, int red, int green, int blue, float lightness, float a, float b) {}

    /**
     * Built once at class initialisation. The builder depends only on static methods, so the order
     * of field declarations does not matter here.
     */
    private static final MapPaletteColor[] MAP_PALETTE = buildMapPalette();

    /**
     * Tries every packed id from 0 to 255. The decoded int has red in the low byte and blue at
     * bits 16 to 23, and entries with zero alpha are never candidates.
     */
    private static MapPaletteColor[] buildMapPalette() {
        List<MapPaletteColor> colors = new ArrayList<>();
        for (int packedId = 0; packedId <= 255; packedId++) {
            // Packed IDs that decode with zero alpha are skipped.
            int abgr = MapColor.getColorFromPackedId(packedId);
            if ((abgr >>> 24) == 0) continue;
            int red = abgr & 255;
            int green = (abgr >>> 8) & 255;
            int blue = (abgr >>> 16) & 255;
            var lab = toLab(red, green, blue);
            colors.add(new MapPaletteColor(packedId, red, green, blue, lab[0], lab[1], lab[2]));
        }
        return colors.toArray(MapPaletteColor[]::new);
    }

    /**
     * Only the main-hand item is considered. The id is matched against UUID.toString, which is
     * lowercase, so an uppercase phoneId does not match.
     */
    private static PhoneRecord heldPhone(ServerPlayer player, String phoneId) {
        return PhoneService.validate(player.getMainHandItem(), player)
                .filter(phone -> phone.id().toString().equals(phoneId))
                .orElse(null);
    }

    /**
     * Returns true without charging when the config disables the cost. Otherwise it takes one
     * paper from the first stack found, searching the main inventory before the offhand.
     */
    private static boolean chargePrintCost(ServerPlayer player) {
        if (!MediaConfig.PRINT_CONSUMES_PAPER.get()) return true;
        for (var stack : player.getInventory().items) {
            if (stack.is(Items.PAPER)) {
                stack.shrink(1);
                return true;
            }
        }
        for (var stack : player.getInventory().offhand) {
            if (stack.is(Items.PAPER)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for text that is not a UUID, which callers treat as not found.
     */
    private static UUID parse(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Resolves to <world root>/voxelphone/photos. It is recomputed on each call, and callers that
     * write create it first.
     */
    private static Path photoDirectory(ServerLevel level) {
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("voxelphone")
                .resolve("photos");
    }

    /**
     * Sits beside the photos folder under voxelphone, so attachment copies never share names with
     * photo files.
     */
    private static Path attachmentDirectory(ServerLevel level) {
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("voxelphone")
                .resolve("attachments");
    }

    // Checks the PNG signature and IHDR chunk (128x128, valid depth/colour type, standard
    // compression, filter and interlace fields) before any decoding.
    private static boolean validPhotoPngHeader(byte[] bytes) {
        // 33 bytes is the minimum to hold the 8-byte signature, 4-byte length, 4-byte type, 13
        // bytes of IHDR data and a 4-byte CRC. A length of 13 and the IHDR type must come right
        // after the signature.
        if (bytes.length < 33
                || bytes[0] != (byte)0x89 || bytes[1] != 0x50 || bytes[2] != 0x4e || bytes[3] != 0x47
                || bytes[4] != 0x0d || bytes[5] != 0x0a || bytes[6] != 0x1a || bytes[7] != 0x0a
                || readInt(bytes, 8) != 13 || bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') {
            return false;
        }
        // Masked to unsigned, so a width with its high bit set becomes a large positive number
        // rather than a negative one.
        long width = readInt(bytes, 16) & 0xffff_ffffL;
        long height = readInt(bytes, 20) & 0xffff_ffffL;
        int bitDepth = bytes[24] & 255;
        int colorType = bytes[25] & 255;
        // The allowed depths follow the PNG colour types: 0 is greyscale, 2 is RGB, 3 is palette,
        // 4 is grey with alpha and 6 is RGBA. Any other type is rejected.
        boolean validDepth = switch (colorType) {
            case 0 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8 || bitDepth == 16;
            case 2, 4, 6 -> bitDepth == 8 || bitDepth == 16;
            case 3 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8;
            default -> false;
        };
        return width == 128 && height == 128 && width * height <= 16_384
                && validDepth && bytes[26] == 0 && bytes[27] == 0 && bytes[28] == 0;
    }

    /**
     * Reads four bytes big-endian, as PNG stores them. For example, 00 00 00 0D gives 13.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 255) << 24)
                | ((bytes[offset + 1] & 255) << 16)
                | ((bytes[offset + 2] & 255) << 8)
                | (bytes[offset + 3] & 255);
    }

    /**
     * Binds a token to one phone and an absolute expiry in epoch milliseconds.
     */
    private record Reservation(UUID phoneId, String token, long expiresAt) {}
}
