/*
 * Declares the server config values for photo media, message retention, wallpapers, custom app
 * icons and theme downloads, all defined on one shared builder and gathered into SERVER_SPEC. Each
 * range value gives a default followed by its inclusive minimum and maximum. Other code reads the
 * current values through get() on these fields.
 */
package com.dalrovio.voxelphone.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class MediaConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.IntValue MAX_PHOTOS_PER_PHONE = BUILDER.defineInRange("media.maxPhotosPerPhone", 128, 1, 512);
    /**
     * The default is 128 * 1024 = 131072 bytes, and the allowed range runs from 1024 up to
     * 1048576.
     */
    public static final ModConfigSpec.IntValue MAX_PNG_BYTES = BUILDER.defineInRange("media.maxPngBytes", 128 * 1024, 1024, 1024 * 1024);
    public static final ModConfigSpec.IntValue RESERVATION_SECONDS = BUILDER.defineInRange("media.reservationSeconds", 30, 5, 120);
    public static final ModConfigSpec.IntValue MESSAGE_RETENTION_PER_MAILBOX = BUILDER.defineInRange("messages.retentionPerMailbox", 0, 0, 4096);
    public static final ModConfigSpec.BooleanValue PRINT_CONSUMES_PAPER = BUILDER.define("media.printConsumesPaper", false);
    public static final ModConfigSpec.IntValue MAX_BUNDLED_WALLPAPER = BUILDER.defineInRange("media.maxBundledWallpaper", 12, 1, 12);
    public static final ModConfigSpec.BooleanValue ALLOW_PHOTO_WALLPAPERS = BUILDER.define("media.allowPhotoWallpapers", true);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CUSTOM_APP_ICON_DOMAINS = BUILDER
            .defineListAllowEmpty("customApps.iconAllowedDomains", List.of(), value ->
                    value instanceof String domain && domain.matches("[A-Za-z0-9.-]+"));
    public static final ModConfigSpec.IntValue CUSTOM_APP_ICON_MAX_BYTES = BUILDER.defineInRange("customApps.iconMaxBytes", 64 * 1024, 1024, 1024 * 1024);
    public static final ModConfigSpec.IntValue CUSTOM_APP_ICON_CONNECT_TIMEOUT_SECONDS = BUILDER.defineInRange("customApps.iconConnectTimeoutSeconds", 5, 1, 30);
    public static final ModConfigSpec.IntValue CUSTOM_APP_ICON_REQUEST_TIMEOUT_SECONDS = BUILDER.defineInRange("customApps.iconRequestTimeoutSeconds", 15, 1, 60);
    public static final ModConfigSpec.IntValue THEME_CONNECT_TIMEOUT_SECONDS = BUILDER.defineInRange("themes.connectTimeoutSeconds", 5, 1, 30);
    public static final ModConfigSpec.IntValue THEME_REQUEST_TIMEOUT_SECONDS = BUILDER.defineInRange("themes.requestTimeoutSeconds", 30, 1, 60);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> THEME_ALLOWED_DOMAINS = BUILDER
            .defineListAllowEmpty("themes.allowedDomains", List.of(), value ->
                    value instanceof String domain && domain.matches("[A-Za-z0-9.-]+"));
    /**
     * Declared last because static fields initialise in source order, so every define above has
     * already run on BUILDER when build() is called.
     */
    public static final ModConfigSpec SERVER_SPEC = BUILDER.build();

    private MediaConfig() {
    }
}
