/*
 * Rate-limits named actions per player. For each player UUID and action string, it stores the
 * nanoTime before which the next call is refused.
 */
package com.dalrovio.voxelphone.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

final class PlayerPacketCooldowns {
    private static final Map<UUID, Map<String, Long>> NEXT_ALLOWED = new ConcurrentHashMap<>();

    private PlayerPacketCooldowns() {
    }

    /**
     * With a 250 ms cooldown, a call at time t returns true and sets the mark to t + 250,000,000
     * ns. A call 100 ms later returns false without moving the mark; a call at exactly t + 250 ms
     * passes.
     */
    static boolean allow(final ServerPlayer player, final String action, final long cooldownMillis) {
        long now = System.nanoTime();
        long cooldownNanos = cooldownMillis * 1_000_000L;
        Map<String, Long> actions = NEXT_ALLOWED.computeIfAbsent(player.getUUID(), ignored -> new ConcurrentHashMap<>());
        Long nextAllowed = actions.get(action);
        if (nextAllowed != null && now < nextAllowed) {
            return false;
        }
        actions.put(action, now + cooldownNanos);
        return true;
    }
}
