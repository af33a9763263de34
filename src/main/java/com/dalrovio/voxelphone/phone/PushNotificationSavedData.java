/*
 * Keeps pending push notifications per phone UUID in a map of deques, persisted through the
 * level's saved-data storage. get returns the single store for a level, building it empty or
 * reading it through load. push appends and trims to the cap, dequeue and clearAll remove, and
 * pending and pendingCount only read. Each call that changes the map marks the store dirty so the
 * next world save writes it through save.
 */
package com.dalrovio.voxelphone.phone;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-authoritative queue of pending push notifications, one bounded
 * deque per phone.
 *
 * Pending entries are persisted so they survive server restarts.
 */
public final class PushNotificationSavedData extends SavedData {
	private static final String DATA_ID = "voxelphone_pushes";
	private static final String QUEUES = "queues";
	private static final String PHONE_ID = "phone_id";
	private static final String SCHEMA_VERSION = "schema_version";

	public static final int CURRENT_SCHEMA_VERSION = 1;

	/** Per-phone pending cap; the oldest entry drops when exceeded. */
	public static final int MAX_PENDING_PER_PHONE = 32;

	/**
	 * Each deque holds its oldest entry at the head and its newest at the tail; push adds at the
	 * tail and trims from the head.
	 */
	private final Map<UUID, Deque<PhonePushNotification>> queues = new HashMap<>();

	public static PushNotificationSavedData get(ServerLevel level) {
		// Looks the store up under DATA_ID; when none exists it builds one with the no-argument
		// constructor, otherwise it reads the saved tag through load.
		return level.getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(PushNotificationSavedData::new, PushNotificationSavedData::load),
				DATA_ID);
	}

	public static PushNotificationSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
		PushNotificationSavedData data = new PushNotificationSavedData();
		// Each compound in the list becomes one map entry; a later compound with the same phone id
		// replaces an earlier one.
		ListTag queueList = tag.getList(QUEUES, CompoundTag.TAG_COMPOUND);
		for (int index = 0; index < queueList.size(); index++) {
			CompoundTag queueTag = queueList.getCompound(index);
			UUID phoneId = queueListPhoneId(queueTag);
			ListTag entries = queueTag.getList("entries", CompoundTag.TAG_COMPOUND);
			Deque<PhonePushNotification> queue = new ArrayDeque<>();
			// Entries are added in saved order, so the head stays the oldest; no cap is applied
			// here, only in push.
			for (int entry = 0; entry < entries.size(); entry++) {
				queue.add(PhonePushNotification.load(entries.getCompound(entry)));
			}
			data.queues.put(phoneId, queue);
		}
		return data;
	}

	private static UUID queueListPhoneId(CompoundTag queueTag) {
		return queueTag.getUUID(PHONE_ID);
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putInt(SCHEMA_VERSION, CURRENT_SCHEMA_VERSION);
		ListTag queueList = new ListTag();
		// Sorting by the UUID's string form gives the same list order on every save, whatever
		// order the HashMap yields.
		this.queues.entrySet().stream()
				.sorted(Comparator.comparing(entry -> entry.getKey().toString()))
				.forEach(entry -> {
					CompoundTag queueTag = new CompoundTag();
					queueTag.putUUID(PHONE_ID, entry.getKey());
					ListTag entries = new ListTag();
					entry.getValue().forEach(notification -> entries.add(notification.save()));
					queueTag.put("entries", entries);
					queueList.add(queueTag);
				});
		tag.put(QUEUES, queueList);
		return tag;
	}

	/** Appends a notification; oldest entries drop past the per-phone cap. */
	public void push(UUID phoneId, PhonePushNotification notification) {
		Deque<PhonePushNotification> queue = this.queues.computeIfAbsent(phoneId, ignored -> new ArrayDeque<>());
		// With a full queue of 32, one entry is polled, leaving 31, and the new one brings it back
		// to 32; a loaded queue above the cap shrinks to 31 before the add.
		while (queue.size() >= MAX_PENDING_PER_PHONE) {
			PhonePushNotification dropped = queue.pollFirst();
			LogUtils.getLogger().warn("VoxelPhone dropped oldest push notification {} for phone {} (queue full)",
					dropped.id(), phoneId);
		}
		queue.addLast(notification);
		this.setDirty();
	}

	/** Removes a notification by id; returns whether anything was removed. */
	public boolean dequeue(UUID phoneId, UUID notificationId) {
		Deque<PhonePushNotification> queue = this.queues.get(phoneId);
		if (queue == null) {
			return false;
		}
		// Removes every entry with that id; an emptied deque stays in the map and is still saved,
		// with no entries.
		boolean removed = queue.removeIf(notification -> notification.id().equals(notificationId));
		if (removed) {
			this.setDirty();
		}
		return removed;
	}

	/** Snapshot of pending notifications for a phone, oldest first. */
	public List<PhonePushNotification> pending(UUID phoneId) {
		Deque<PhonePushNotification> queue = this.queues.get(phoneId);
		// The copy is immutable and detached from the deque, so callers can hold it while later
		// pushes or removals change the queue.
		return queue == null ? List.of() : List.copyOf(queue);
	}

	/** Drops a phone's whole queue. */
	public void clearAll(UUID phoneId) {
		if (this.queues.remove(phoneId) != null) {
			this.setDirty();
		}
	}

	public int pendingCount(UUID phoneId) {
		Deque<PhonePushNotification> queue = this.queues.get(phoneId);
		return queue == null ? 0 : queue.size();
	}
}
