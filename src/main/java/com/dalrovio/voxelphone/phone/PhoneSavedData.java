/*
 * Keeps all phone-related world data for a level in one SavedData entry: phone records, shared
 * defaults, messages, groups, photos and last screen images, each map keyed by UUID. get obtains
 * the instance through the level's data storage, which calls load when stored data exists. save
 * writes every map back as a sorted list so the output order is stable. Mutating methods put
 * replacement values into the maps and call setDirty, which is what makes the game write the data
 * on its next save. Message operations combine per-mailbox trimming, read marks and per-phone
 * hiding, and a stored message is removed once it is hidden from every party.
 */
package com.dalrovio.voxelphone.phone;

import com.mojang.logging.LogUtils;
import com.dalrovio.voxelphone.config.MediaConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PhoneSavedData extends SavedData {
    /**
     * The level's data storage files this instance under this key. Changing it makes an existing
     * world start with a fresh, empty instance.
     */
    private static final String DATA_ID = "voxelphone_phones";
    private static final String PHONES = "phones";
    private static final String DEFAULTS = "defaults";
    private static final String MESSAGES = "messages";
    private static final String GROUPS = "groups";
    private static final String PHOTOS = "photos";
    private static final String SCREENS = "screens";
    private static final String SCHEMA_VERSION = "schema_version";

    /** Schema version written by {@link #save}. */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Values are replaced rather than edited in place: hideFrom and markReadBy return a message
     * that is put back under the same id. No method returns these maps directly, only Optionals or
     * new sorted lists.
     */
    private final Map<UUID, PhoneRecord> phones = new HashMap<>();
    private final Map<UUID, PhoneMessage> messages = new HashMap<>();
    private final Map<UUID, PhoneGroup> groups = new HashMap<>();
    private final Map<UUID, PhonePhoto> photos = new HashMap<>();
    private final Map<UUID, PhoneScreenImage> screens = new HashMap<>();
    private PhoneDefaults defaults = PhoneDefaults.DEFAULT;

    /**
     * computeIfAbsent builds an empty instance with the no-arg constructor when nothing is stored
     * under DATA_ID; otherwise it reads the stored tag through load.
     */
    public static PhoneSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PhoneSavedData::new, PhoneSavedData::load),
                DATA_ID);
    }

    public static PhoneSavedData load(CompoundTag tag,
            HolderLookup.Provider registries) {
        PhoneSavedData data = new PhoneSavedData();
        // A tag without a version is treated as version 1, the current one, so neither log branch
        // fires for it. A newer version only logs a warning, and loading continues with the keys
        // this code knows.
        int version = tag.contains(SCHEMA_VERSION)
                ? tag.getInt(SCHEMA_VERSION) : 1;
        if (version > CURRENT_SCHEMA_VERSION) {
            LogUtils.getLogger().warn(
                    "VoxelPhone saved data was written by a newer mod version"
                            + " (schema {} > {}); loading as-is, newer fields"
                            + " will be missing.",
                    version, CURRENT_SCHEMA_VERSION);
        } else if (version != CURRENT_SCHEMA_VERSION) {
            LogUtils.getLogger().info(
                    "VoxelPhone saved data schema {} loaded and migrated to {}.",
                    version, CURRENT_SCHEMA_VERSION);
        }
        // Records are keyed by their own id, so if two entries share an id the later one in the
        // list wins.
        ListTag phones = tag.getList(PHONES, Tag.TAG_COMPOUND);
        for (int i = 0; i < phones.size(); i++) {
            PhoneRecord record = PhoneRecord.load(phones.getCompound(i));
            data.phones.put(record.id(), record);
        }
        // The defaults are replaced only when a compound is stored under DEFAULTS; otherwise they
        // stay at PhoneDefaults.DEFAULT.
        if (tag.contains(DEFAULTS, Tag.TAG_COMPOUND)) {
            data.defaults = PhoneDefaults.load(tag.getCompound(DEFAULTS));
        }
        ListTag messages = tag.getList(MESSAGES, Tag.TAG_COMPOUND);
        for (int i = 0; i < messages.size(); i++) {
            PhoneMessage message = PhoneMessage.load(messages.getCompound(i));
            data.messages.put(message.id(), message);
        }
        ListTag groups = tag.getList(GROUPS, Tag.TAG_COMPOUND);
        for (int i = 0; i < groups.size(); i++) {
            PhoneGroup group = PhoneGroup.load(groups.getCompound(i));
            data.groups.put(group.id(), group);
        }
        ListTag photos = tag.getList(PHOTOS, Tag.TAG_COMPOUND);
        for (int i = 0; i < photos.size(); i++) {
            PhonePhoto photo = PhonePhoto.load(photos.getCompound(i));
            data.photos.put(photo.id(), photo);
        }
        ListTag screens = tag.getList(SCREENS, Tag.TAG_COMPOUND);
        for (int i = 0; i < screens.size(); i++) {
            PhoneScreenImage screen = PhoneScreenImage.load(screens.getCompound(i));
            // Screens are keyed by phone id, so several entries for one phone collapse to the last
            // one read.
            data.screens.put(screen.phoneId(), screen);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The current version is written whatever version was loaded, so after the first save
        // older data is tagged as current.
        tag.putInt(SCHEMA_VERSION, CURRENT_SCHEMA_VERSION);
        ListTag phoneList = new ListTag();
        // Each list is sorted so the written order is deterministic: phones by number, messages by
        // send time, groups by name, photos by capture time and screens by phone id string. load
        // re-keys everything into maps, so this order carries no meaning when reading.
        phones.values().stream()
                .sorted(Comparator.comparing(PhoneRecord::number))
                .map(PhoneRecord::save)
                .forEach(phoneList::add);
        tag.put(PHONES, phoneList);
        tag.put(DEFAULTS, defaults.save());
        ListTag messageList = new ListTag();
        messages.values().stream()
                .sorted(Comparator.comparingLong(PhoneMessage::sentAt))
                .map(PhoneMessage::save)
                .forEach(messageList::add);
        tag.put(MESSAGES, messageList);
        ListTag groupList = new ListTag();
        groups.values().stream()
                .sorted(Comparator.comparing(PhoneGroup::name))
                .map(PhoneGroup::save)
                .forEach(groupList::add);
        tag.put(GROUPS, groupList);
        ListTag photoList = new ListTag();
        photos.values().stream()
                .sorted(Comparator.comparingLong(PhonePhoto::capturedAt))
                .map(PhonePhoto::save)
                .forEach(photoList::add);
        tag.put(PHOTOS, photoList);
        ListTag screenList = new ListTag();
        screens.values().stream()
                .sorted(Comparator.comparing(s -> s.phoneId().toString()))
                .map(PhoneScreenImage::save)
                .forEach(screenList::add);
        tag.put(SCREENS, screenList);
        return tag;
    }

    public Optional<PhoneRecord> get(UUID id) {
        return Optional.ofNullable(phones.get(id));
    }

    /**
     * Inserts or replaces the record with the same id and marks the data dirty.
     */
    public void put(PhoneRecord record) {
        phones.put(record.id(), record);
        setDirty();
    }

    public boolean hasPhoneOwnedBy(UUID ownerId) {
        return phones.values().stream()
                .anyMatch(phone -> phone.ownerId().equals(ownerId));
    }

    public boolean hasNumber(String number) {
        return phones.values().stream()
                .anyMatch(phone -> phone.number().equals(number));
    }

    /**
     * If several phones share a number, which one is returned depends on HashMap iteration order.
     */
    public Optional<PhoneRecord> phoneByNumber(String number) {
        return phones.values().stream()
                .filter(phone -> phone.number().equals(number))
                .findFirst();
    }

    /**
     * Returns a new sorted list, so callers can iterate it while put changes the map.
     * Stream.toList makes the list unmodifiable.
     */
    public Collection<PhoneRecord> all() {
        return phones.values().stream()
                .sorted(Comparator.comparing(PhoneRecord::number))
                .toList();
    }

    public Collection<PhoneRecord> phonesOwnedBy(UUID ownerId) {
        return phones.values().stream()
                .filter(phone -> phone.ownerId().equals(ownerId))
                .sorted(Comparator.comparing(PhoneRecord::number))
                .toList();
    }

    public PhoneDefaults defaults() {
        return defaults;
    }

    /**
     * Only the defaults derived from the phone are kept; the phone itself is not added to phones.
     */
    public void saveDefaults(PhoneRecord phone) {
        defaults = PhoneDefaults.from(phone);
        setDirty();
    }

    public void addMessage(PhoneMessage message) {
        messages.put(message.id(), message);
        // Trim each visible mailbox so a group message (one stored record
        // visible to many mailboxes) is capped per mailbox; a personal text
        // trims both the sender's and the recipient's mailbox.
        if (message.visibleToPhoneIds().isEmpty()) {
            // distinct keeps a text a phone sends to itself from trimming the same mailbox twice.
            Stream.of(message.senderPhoneId(), message.recipientPhoneId())
                    .distinct()
                    .forEach(this::trimMailbox);
        } else {
            message.visibleToPhoneIds().forEach(this::trimMailbox);
        }
        setDirty();
    }

    /**
     * Hides the oldest messages beyond the retention count from this one mailbox. Example:
     * retention 3 with five visible messages runs 5 - 3 = 2 iterations and hides the two oldest;
     * with three or fewer messages the loop does not run. mailbox is a separate list, so changing
     * messages inside the loop does not disturb the iteration.
     */
    private void trimMailbox(UUID phoneId) {
        int retention = MediaConfig.MESSAGE_RETENTION_PER_MAILBOX.get();
        if (retention == 0) {
            return; // 0 = unlimited
        }
        List<PhoneMessage> mailbox = messages.values().stream()
                .filter(message -> message.visibleTo(phoneId))
                .sorted(Comparator.comparingLong(PhoneMessage::sentAt))
                .toList();
        for (int i = 0; i < mailbox.size() - retention; i++) {
            PhoneMessage hidden = mailbox.get(i).hideFrom(phoneId);
            // A message hidden from every party is removed outright.
            if (hidden.hiddenFromEveryone()) {
                messages.remove(hidden.id());
            } else {
                messages.put(hidden.id(), hidden);
            }
        }
    }

    public Optional<PhoneGroup> group(UUID id) {
        return Optional.ofNullable(groups.get(id));
    }

    /** Groups {@code phoneId} is a member of, alphabetical. */
    public Collection<PhoneGroup> groupsFor(UUID phoneId) {
        return groups.values().stream()
                .filter(group -> group.memberPhoneIds().contains(phoneId))
                .sorted(Comparator.comparing(PhoneGroup::name))
                .toList();
    }

    /** Case-insensitive name check. */
    public boolean hasGroupName(String name) {
        return groups.values().stream()
                .anyMatch(group -> group.name().equalsIgnoreCase(name));
    }

    public void putGroup(PhoneGroup group) {
        groups.put(group.id(), group);
        setDirty();
    }

    /**
     * Deletes a group and every stored message belonging to it. The
     * transcript is not archived here; see {@link #archiveAndDeleteGroup}.
     */
    public void deleteGroup(UUID groupId) {
        // Matching ids are collected first and removed afterwards, because removing from a HashMap
        // while iterating its values throws ConcurrentModificationException. Messages with a null
        // groupId never match, so personal texts are kept. setDirty fires only if the group or at
        // least one message was removed.
        boolean changed = groups.remove(groupId) != null;
        List<UUID> doomed = new ArrayList<>();
        for (PhoneMessage message : messages.values()) {
            if (groupId.equals(message.groupId())) {
                doomed.add(message.id());
            }
        }
        for (UUID id : doomed) {
            messages.remove(id);
            changed = true;
        }
        if (changed) {
            setDirty();
        }
    }

    /** Dumps the group's transcript via {@link TextMonitor#dumpGroup} before
     * deleting the group and its messages. */
    public void archiveAndDeleteGroup(PhoneGroup group,
            MinecraftServer server) {
        // The history is gathered oldest first before deleteGroup runs. Reversing these two steps
        // would pass an empty transcript to the dump.
        List<PhoneMessage> history = messages.values().stream()
                .filter(message -> group.id().equals(message.groupId()))
                .sorted(Comparator.comparingLong(PhoneMessage::sentAt))
                .toList();
        TextMonitor.dumpGroup(server, group, history);
        deleteGroup(group.id());
    }

    /**
     * Marks a whole text conversation read for {@code phoneId}. Personal
     * threads match non-group messages sent by {@code otherPhoneId}; group
     * threads match every message of the group.
     */
    public void markThreadRead(UUID phoneId, UUID otherPhoneId,
            UUID groupId) {
        List<PhoneMessage> toStore = new ArrayList<>();
        for (PhoneMessage message : messages.values()) {
            // With a groupId, every message of that group counts. Without one, only personal
            // messages sent by otherPhoneId count, so messages that phoneId sent in that
            // conversation are not touched.
            boolean inThread = groupId != null
                    ? groupId.equals(message.groupId())
                    : (message.groupId() == null
                            && otherPhoneId.equals(message.senderPhoneId()));
            if (inThread && message.unreadFor(phoneId)) {
                toStore.add(message.markReadBy(phoneId));
            }
        }
        // Replacements are applied after the loop so the map is not written while its values are
        // being iterated. setDirty fires only when at least one message changed.
        for (PhoneMessage marked : toStore) {
            messages.put(marked.id(), marked);
        }
        if (!toStore.isEmpty()) {
            setDirty();
        }
    }

    /**
     * Hides a group thread's messages from {@code phoneId} only; other
     * members still see them. A message hidden from everyone (see
     * {@link PhoneMessage#hiddenFromEveryone}) is removed outright.
     */
    public void hideGroupFrom(UUID groupId, UUID phoneId) {
        List<PhoneMessage> toStore = new ArrayList<>();
        List<UUID> toRemove = new ArrayList<>();
        for (PhoneMessage message : messages.values()) {
            if (!groupId.equals(message.groupId())) {
                continue;
            }
            PhoneMessage hidden = message.hideFrom(phoneId);
            // The identity check treats a returned instance identical to the original as no
            // change. Only new instances are stored or removed, so the dirty flag reflects real
            // edits.
            if (hidden == message) {
                continue; // unchanged, nothing to store
            }
            if (hidden.hiddenFromEveryone()) {
                toRemove.add(hidden.id());
            } else {
                toStore.add(hidden);
            }
        }
        for (PhoneMessage hidden : toStore) {
            messages.put(hidden.id(), hidden);
        }
        for (UUID id : toRemove) {
            messages.remove(id);
        }
        if (!toStore.isEmpty() || !toRemove.isEmpty()) {
            setDirty();
        }
    }

    public Collection<PhoneMessage> mailbox(UUID phoneId) {
        return messages.values().stream()
                .filter(message -> message.visibleTo(phoneId))
                .sorted(Comparator.comparingLong(PhoneMessage::sentAt))
                .toList();
    }

    /**
     * Alias of mailbox with identical results.
     */
    public Collection<PhoneMessage> messagesFor(UUID phoneId) {
        return mailbox(phoneId);
    }

    /**
     * Copies a linked note's state onto every note with id {@code sharedId}
     * on all phones except {@code skipPhoneId}, via
     * {@link PhoneNote#withExactState}. Returns the ids of the phones whose
     * notes changed.
     */
    public List<UUID> propagateLinkedNoteUpdate(UUID sharedId,
            PhoneNote newState, UUID skipPhoneId) {
        // A missing shared id or state changes nothing and returns an empty, immutable list.
        if (sharedId == null || newState == null) {
            return List.of();
        }
        List<UUID> affected = new ArrayList<>();
        // all() returns a separate list, so put inside the loop can replace records without
        // disturbing the iteration. Affected ids therefore come out in phone-number order.
        for (PhoneRecord record : all()) {
            if (record.id().equals(skipPhoneId)) {
                continue;
            }
            boolean changed = false;
            List<PhoneNote> notes = new ArrayList<>(record.notes());
            for (int i = 0; i < notes.size(); i++) {
                PhoneNote note = notes.get(i);
                // A note is linked only when its own id equals sharedId; other notes on the phone
                // are left alone.
                boolean member = sharedId.equals(note.id());
                if (!member) {
                    continue;
                }
                boolean differs = !note.title().equals(newState.title())
                        || !note.text().equals(newState.text())
                        || note.todo() != newState.todo()
                        || !note.checkedLines().equals(newState.checkedLines());
                if (differs) {
                    notes.set(i, note.withExactState(newState));
                    changed = true;
                }
            }
            if (changed) {
                // put both stores the rebuilt record and marks the data dirty.
                put(record.withNotes(notes));
                affected.add(record.id());
            }
        }
        return affected;
    }

    /** The newest {@code limit} messages of a mailbox, returned in
     * chronological order. */
    public Collection<PhoneMessage> recentMailbox(UUID phoneId, int limit) {
        // Sorts newest first to take the limit newest, then re-sorts them ascending. Example: send
        // times 10, 20, 30, 40 with limit 2 give 40, 30, returned as 30, 40. Stream.limit throws
        // IllegalArgumentException for a negative limit.
        return messages.values().stream()
                .filter(message -> message.visibleTo(phoneId))
                .sorted(Comparator.comparingLong(PhoneMessage::sentAt)
                        .reversed())
                .limit(limit)
                .sorted(Comparator.comparingLong(PhoneMessage::sentAt))
                .toList();
    }

    public Optional<PhonePhoto> photo(UUID id) {
        return Optional.ofNullable(photos.get(id));
    }

    /**
     * Newest capture first, the reverse of the oldest-first order used when saving.
     */
    public Collection<PhonePhoto> photosFor(UUID phoneId) {
        return photos.values().stream()
                .filter(photo -> photo.phoneId().equals(phoneId))
                .sorted(Comparator.comparingLong(PhonePhoto::capturedAt).reversed())
                .toList();
    }

    public void addPhoto(PhonePhoto photo) {
        photos.put(photo.id(), photo);
        setDirty();
    }

    public void removePhoto(UUID id) {
        // An unknown id is a no-op and leaves the dirty flag untouched.
        if (photos.remove(id) != null) {
            setDirty();
        }
    }

    /** Last screen image stored for this phone. */
    public Optional<PhoneScreenImage> screen(UUID phoneId) {
        return Optional.ofNullable(screens.get(phoneId));
    }

    /**
     * Replaces any earlier screen image for the same phone, keeping at most one per phone.
     */
    public void putScreen(PhoneScreenImage screen) {
        screens.put(screen.phoneId(), screen);
        setDirty();
    }
}
