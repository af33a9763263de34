/*
 * Keeps the client's per-phone push notifications: for each phone id, an ordered queue of
 * outstanding entries plus one active preview entry with the time it was first shown. The four
 * static concurrent maps are all keyed by phone id and are updated together, so an active entry
 * always has a matching id and timestamp. enqueue and replaceAll feed the queue, tick expires the
 * preview once DISPLAY_MILLIS has passed, and the dismiss methods remove entries locally and then
 * send one clear payload per removed entry to the server. Readers get copies or fresh lists, never
 * the live queue.
 */
package com.dalrovio.voxelphone.client.cache;

import com.dalrovio.voxelphone.network.ClearPushNotificationPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PushNotificationClientCache {

    // How long a notification stays as the phone's active preview.
    private static final long DISPLAY_MILLIS = 5L * 1000L;

    /**
     * One notification as held on the client; the id is what matching, dismissal and the server
     * clear payload use.
     */
    public record DisplayEntry(
            UUID id,
            String appId,
            ResourceLocation icon,
            String text,
            String clickAction,
            String actionData
    ) {}

    /**
     * Per-phone queue in arrival order; barIcons, entries and rotatePreview read it from first to
     * last.
     */
    private static final Map<String, Deque<DisplayEntry>> OUTSTANDING = new ConcurrentHashMap<>();
    private static final Map<String, DisplayEntry> ACTIVE = new ConcurrentHashMap<>();
    private static final Map<String, UUID> ACTIVE_ID = new ConcurrentHashMap<>();
    /**
     * Wall-clock millis when the active entry became active; tick compares against it.
     */
    private static final Map<String, Long> ACTIVE_SHOWN_AT = new ConcurrentHashMap<>();

    private PushNotificationClientCache() {
    }

    public static void enqueue(String phoneId, DisplayEntry entry) {
        if (phoneId == null || entry == null) {
            return;
        }

        // A new entry always takes over the preview at once and restarts the five-second timer,
        // even if another entry was still showing.
        OUTSTANDING.computeIfAbsent(phoneId, ignored -> new ArrayDeque<>()).addLast(entry);
        ACTIVE.put(phoneId, entry);
        ACTIVE_ID.put(phoneId, entry.id());
        ACTIVE_SHOWN_AT.put(phoneId, System.currentTimeMillis());
    }

    /**
     * The given list must not be null, since it is copied and streamed; the previous queue is
     * dropped whole rather than merged.
     */
    public static void replaceAll(String phoneId, List<DisplayEntry> entries) {
        if (phoneId == null) {
            return;
        }

        OUTSTANDING.put(phoneId, new ArrayDeque<>(entries));

        DisplayEntry active = ACTIVE.get(phoneId);
        // The preview survives a resync only if its id is still in the new list, so it keeps its
        // original shown time instead of restarting.
        if (active != null && entries.stream().noneMatch(entry -> entry.id().equals(active.id()))) {
            ACTIVE.remove(phoneId);
            ACTIVE_ID.remove(phoneId);
            ACTIVE_SHOWN_AT.remove(phoneId);
        }

        if (!ACTIVE.containsKey(phoneId)) {
            rotatePreview(phoneId);
        }
    }

    /**
     * Expiry only clears the preview; it does not move on to the next queued entry, which stays in
     * the queue for the bar and the list.
     */
    public static void tick(String phoneId) {
        DisplayEntry active = ACTIVE.get(phoneId);
        if (active == null) {
            return;
        }

        // A missing timestamp counts as 0, so the entry expires on this call because now minus 0
        // is far over 5000.
        long shownAt = ACTIVE_SHOWN_AT.getOrDefault(phoneId, 0L);
        if (System.currentTimeMillis() - shownAt < DISPLAY_MILLIS) {
            return;
        }

        ACTIVE.remove(phoneId);
        ACTIVE_ID.remove(phoneId);
        ACTIVE_SHOWN_AT.remove(phoneId);

    }

    public static DisplayEntry active(String phoneId) {
        return phoneId == null ? null : ACTIVE.get(phoneId);
    }

    public static List<DisplayEntry> entries(String phoneId) {
        Deque<DisplayEntry> outstanding = OUTSTANDING.get(phoneId);
        return outstanding == null ? List.of() : new ArrayList<>(outstanding);
    }

    /**
     * Gives unique icons in the queue's first-seen order, for example icons A, B, A give [A, B].
     */
    public static List<ResourceLocation> barIcons(String phoneId) {
        List<ResourceLocation> icons = new ArrayList<>();
        Deque<DisplayEntry> outstanding = OUTSTANDING.get(phoneId);
        if (outstanding == null) {
            return icons;
        }

        for (DisplayEntry entry : outstanding) {
            if (icons.stream().noneMatch(existing -> existing.equals(entry.icon()))) {
                icons.add(entry.icon());
            }
        }

        return icons;
    }

    public static void dismissByApp(String phoneId, String appId) {
        if (phoneId == null || appId == null) {
            return;
        }

        Deque<DisplayEntry> outstanding = OUTSTANDING.get(phoneId);
        if (outstanding == null) {
            return;
        }

        // Matches are collected first so the local state is fully updated before any packet goes
        // out.
        List<DisplayEntry> removed = new ArrayList<>();
        Iterator<DisplayEntry> iterator = outstanding.iterator();
        while (iterator.hasNext()) {
            DisplayEntry entry = iterator.next();
            if (appId.equals(entry.appId())) {
                iterator.remove();
                removed.add(entry);
            }
        }

        DisplayEntry active = ACTIVE.get(phoneId);
        if (active != null && appId.equals(active.appId())) {
            ACTIVE.remove(phoneId);
            ACTIVE_ID.remove(phoneId);
            ACTIVE_SHOWN_AT.remove(phoneId);
            // Unlike dismissById, dismissing by app promotes the head of the remaining queue as
            // the new preview.
            rotatePreview(phoneId);
        }

        for (DisplayEntry entry : removed) {
            PacketDistributor.sendToServer(new ClearPushNotificationPayload(phoneId, entry.id().toString()));
        }
    }

    public static void dismissById(String phoneId, UUID id) {
        Deque<DisplayEntry> outstanding = OUTSTANDING.get(phoneId);
        if (outstanding == null) {
            return;
        }

        // Only the first entry with this id is removed, and the server is told only when one was
        // found in the queue.
        boolean removed = false;
        Iterator<DisplayEntry> iterator = outstanding.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id().equals(id)) {
                iterator.remove();
                removed = true;
                break;
            }
        }

        DisplayEntry active = ACTIVE.get(phoneId);
        // Clearing a matching preview here leaves the preview empty rather than rotating to the
        // next entry.
        if (active != null && active.id().equals(id)) {
            ACTIVE.remove(phoneId);
            ACTIVE_ID.remove(phoneId);
            ACTIVE_SHOWN_AT.remove(phoneId);
        }

        if (removed) {
            PacketDistributor.sendToServer(new ClearPushNotificationPayload(phoneId, id.toString()));
        }
    }

    /**
     * Local only: no clear payload is sent, so the server keeps its copies.
     */
    public static void clear(String phoneId) {
        OUTSTANDING.remove(phoneId);
        ACTIVE.remove(phoneId);
        ACTIVE_ID.remove(phoneId);
        ACTIVE_SHOWN_AT.remove(phoneId);
    }

    /**
     * Shows the queue head, not the next entry after the old preview; an empty or absent queue
     * leaves no preview.
     */
    private static void rotatePreview(String phoneId) {
        Deque<DisplayEntry> outstanding = OUTSTANDING.get(phoneId);
        if (outstanding == null || outstanding.isEmpty()) {
            ACTIVE.remove(phoneId);
            ACTIVE_ID.remove(phoneId);
            ACTIVE_SHOWN_AT.remove(phoneId);
            return;
        }

        DisplayEntry next = outstanding.getFirst();
        ACTIVE.put(phoneId, next);
        ACTIVE_ID.put(phoneId, next.id());
        ACTIVE_SHOWN_AT.put(phoneId, System.currentTimeMillis());
    }
}
