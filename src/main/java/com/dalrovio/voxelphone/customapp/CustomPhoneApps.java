/*
 * Keeps the custom phone apps by id and runs them for players. register validates an app's
 * metadata, adds it to the main phone app registry under the "kubejs" mod id, stores it here, and
 * asks CustomAppIconService to check a local icon at once. invoke looks up an app and runs either
 * its callback or its command template. The registry methods are synchronized on the class, but
 * invoke works on the returned record outside the lock.
 */
package com.dalrovio.voxelphone.customapp;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.phone.PhoneService;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CustomPhoneApps {
    /**
     * An id is 1 to 32 lowercase letters, digits, underscores, dots or hyphens.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]{1,32}");
    /**
     * The map keeps insertion order, so all() lists apps in the order they were registered.
     */
    private static final Map<String, CustomPhoneApp> APPS = new LinkedHashMap<>();

    private CustomPhoneApps() {
    }

    public static synchronized void register(CustomPhoneApp app) {
        validate(app);
        VoxelPhone.phoneApps().registerKubeJS(KubeJSPhoneApp.MOD_ID, new KubeJSPhoneApp(app));
        // putIfAbsent keeps the first app stored under an id.
        if (APPS.putIfAbsent(app.id(), app) != null)
            throw new IllegalArgumentException("Duplicate Voxel Phone app id: " + app.id());
        CustomAppIconService.refreshRegistered(app);
    }

    public static synchronized Collection<CustomPhoneApp> all() {
        // Returns a copy so callers can iterate over it without holding the lock.
        return List.copyOf(APPS.values());
    }

    public static synchronized Optional<CustomPhoneApp> get(String id) {
        return Optional.ofNullable(APPS.get(id));
    }

    public static boolean invoke(ServerPlayer player, String id) {
        CustomPhoneApp app = get(id).orElse(null);
        if (app == null) return false;
        // A callback takes priority; if it throws, the error is logged with its stack trace and
        // invoke returns false.
        if (app.callback() != null) {
            try { app.callback().run(player, app); return true; }
            catch (Exception exception) {
                VoxelPhone.LOGGER.warn("Custom app callback failed for {}: {}", app.id(), exception.getMessage(), exception);
                return false;
            }
        }
        if (app.commandTemplate().isEmpty()) return false;
        MinecraftServer server = player.server;
        // For a player named abc, the template "give {player} apple" becomes "give abc apple".
        String command = app.commandTemplate().replace("{player}", player.getGameProfile().getName());
        // The command runs from the server's own source at permission level 4, not as the player,
        // and its output is suppressed.
        CommandSourceStack source = server.createCommandSourceStack().withPermission(4).withSuppressedOutput();
        server.getCommands().performPrefixedCommand(source, command);
        return true;
    }

    private static void validate(CustomPhoneApp app) {
        if (!ID.matcher(app.id()).matches() || app.name().isBlank() || app.name().length() > 32
                || app.author().isBlank() || app.author().length() > 64
                || app.version().isBlank() || app.version().length() > 64
                || app.category().length() > 32 || app.description().length() > 512)
            throw new IllegalArgumentException("Invalid Voxel Phone app metadata");
        if (PhoneService.BUILT_IN_APPS.contains(app.id()))
            throw new IllegalArgumentException("Custom app id conflicts with a built-in app");
        if (app.iconUrl().startsWith("local:")) {
            // A local icon must be a single file name ending in ".png", with no slashes.
            if (!app.iconUrl().substring("local:".length()).matches("[A-Za-z0-9_.-]+\\.png"))
                throw new IllegalArgumentException("Local custom app icon path is invalid");
        } else if (!app.iconUrl().isBlank()) {
            URI uri = URI.create(app.iconUrl());
            // A remote icon URL must use HTTPS, have a host, and be at most 512 characters long.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || app.iconUrl().length() > 512)
                throw new IllegalArgumentException("Custom app icon must use HTTPS and fit the snapshot limit");
        }
        // The check throws when both sides are equal: an empty template with a null callback gives
        // true == true, and a template together with a callback gives false == false.
        if ((app.commandTemplate() == null || app.commandTemplate().isEmpty()) == (app.callback() == null))
            throw new IllegalArgumentException("Custom app must define exactly one action");
        // After every "{player}" is removed, any brace left means another placeholder, so "say
        // {player} {world}" is rejected.
        if (app.commandTemplate() != null && (app.commandTemplate().replace("{player}", "").contains("{")
                || app.commandTemplate().replace("{player}", "").contains("}")))
            throw new IllegalArgumentException("Only {player} is allowed in custom app commands");
    }
}
