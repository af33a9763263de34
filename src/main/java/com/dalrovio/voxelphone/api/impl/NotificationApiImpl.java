package com.dalrovio.voxelphone.api.impl;

import com.mojang.logging.LogUtils;
import com.dalrovio.voxelphone.api.notifications.NotificationApi;
import com.dalrovio.voxelphone.api.notifications.PushNotificationRequest;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneSavedData;
import com.dalrovio.voxelphone.phone.PushNotificationService;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.ApiStatus;

/**
 * The first-party {@link NotificationApi}. Resolves the current server, checks that the call is on the
 * server thread, validates the request and routes it through {@link PushNotificationService#push}, fanning
 * out to every phone the target player owns. Degrades quietly: no server or no phone -> {@code 0}/{@code false}.
 */
@ApiStatus.Internal
public final class NotificationApiImpl implements NotificationApi {
    /**
     * Both limits count Java chars (String.length). Values up to and including 128 pass, and 129
     * is rejected.
     */
    private static final int MAX_ICON_PATH = 128;
    private static final int MAX_ACTION_DATA = 128;
    /**
     * Static, so the no-server warning is logged at most once per class load, across all
     * instances.
     */
    private static boolean serverNullWarned = false;

    @Override
    public int pushToPlayer(UUID playerUuid, PushNotificationRequest request) {
        MinecraftServer server = currentServer();
        // The server is checked first because the thread check needs one. Any failure returns 0
        // queued.
        if (server == null || !passesThreadAndValidation(server, playerUuid, request)) {
            return 0;
        }
        int queued = 0;
        // Phones are looked up in the overworld's saved data whatever dimension the player is in.
        // The result counts only pushes the service actually queued.
        for (PhoneRecord phone : PhoneSavedData.get(server.overworld()).phonesOwnedBy(playerUuid)) {
            if (pushToPhone(server, phone, request)) {
                queued++;
            }
        }
        return queued;
    }

    @Override
    public boolean pushToPhone(UUID phoneId, PushNotificationRequest request) {
        MinecraftServer server = currentServer();
        if (server == null || !passesThreadAndValidation(server, phoneId, request)) {
            return false;
        }
        // An unknown phone id returns false rather than throwing.
        PhoneRecord phone = PhoneSavedData.get(server.overworld()).get(phoneId).orElse(null);
        if (phone == null) {
            return false;
        }
        return pushToPhone(server, phone, request);
    }

    /** Pushes the request to one phone through the internal service. Returns whether it was queued. */
    private boolean pushToPhone(MinecraftServer server, PhoneRecord phone, PushNotificationRequest request) {
        ResourceLocation icon;
        try {
            // The icon lives in the source mod's namespace; a path that fromNamespaceAndPath rejects
            // skips the push.
            icon = ResourceLocation.fromNamespaceAndPath(request.sourceModId(), request.iconPath());
        } catch (RuntimeException ignored) {
            return false;
        }
        return PushNotificationService.push(
                server,
                phone.id(),
                phone,
                request.appId(),
                icon,
                request.text(),
                request.clickAction(),
                request.actionData() == null ? "" : request.actionData()
        ).isPresent();
    }

    /** The shared checks for both methods: the server-thread check, then {@link #valid}. */
    private boolean passesThreadAndValidation(
            MinecraftServer server,
            Object address,
            PushNotificationRequest request
    ) {
        // The warning is logged on every off-thread call, unlike the once-only no-server warning.
        if (!server.isSameThread()) {
            LogUtils.getLogger().warn(
                    "VoxelPhone API push rejected: called off the server thread (source mod '{}')",
                    request.sourceModId()
            );
            return false;
        }
        return valid(request);
    }

    /** Malformed pushes are rejected silently instead of throwing into the caller. */
    private boolean valid(PushNotificationRequest request) {
        if (request == null) {
            return false;
        }
        // Blank means null or whitespace-only. Each of these three fields must carry visible text.
        if (blank(request.sourceModId()) || blank(request.appId()) || blank(request.text())) {
            return false;
        }
        if (blank(request.iconPath()) || request.iconPath().length() > MAX_ICON_PATH) {
            return false;
        }
        // actionData is optional; null passes.
        return request.actionData() == null || request.actionData().length() <= MAX_ACTION_DATA;
    }

    private boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /** The current server; a missing server is logged once. */
    private MinecraftServer currentServer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null && !serverNullWarned) {
            LogUtils.getLogger().warn(
                    "VoxelPhone API push rejected: no server is running (called outside a server lifecycle)"
            );
            serverNullWarned = true;
        }
        return server;
    }
}
