/*
 * Represents one message between phones, direct or in a group, with an optional attachment and
 * shared note, kept immutable so that markRead, markReadBy and hideFrom return new copies. Two
 * modes run through visibleTo, unreadFor and markReadBy. A group message with a non-empty
 * visibleToPhoneIds list tracks reads per phone in readByPhoneIds. Any other message involves only
 * sender and recipient and uses the single read flag. Hiding is per phone in both modes, and save
 * leaves out absent optional fields and empty lists, which load restores as null or empty.
 */
package com.dalrovio.voxelphone.phone;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record PhoneMessage(UUID id, UUID senderPhoneId, UUID recipientPhoneId, UUID groupId, long sentAt,
    String text, UUID attachmentId, String noteTitle, String noteText, UUID noteUuid, boolean read,
    List<UUID> visibleToPhoneIds, List<UUID> readByPhoneIds, List<UUID> hiddenFromPhoneIds) {
    /**
     * Null note fields become empty strings so save can call isBlank on the title; the three phone
     * lists are copied and so cannot be changed from outside.
     */
    public PhoneMessage {
        noteTitle = noteTitle == null ? "" : noteTitle;
        noteText = noteText == null ? "" : noteText;
        visibleToPhoneIds = List.copyOf(visibleToPhoneIds);
        readByPhoneIds = List.copyOf(readByPhoneIds);
        hiddenFromPhoneIds = List.copyOf(hiddenFromPhoneIds);
    }

    /**
     * Builds a message with no note UUID and empty phone lists, so it always uses the
     * sender-and-recipient mode.
     */
    public PhoneMessage(UUID id, UUID senderPhoneId, UUID recipientPhoneId, UUID groupId, long sentAt,
                        String text, UUID attachmentId, String noteTitle, String noteText, boolean read) {
        this(id, senderPhoneId, recipientPhoneId, groupId, sentAt, text, attachmentId, noteTitle, noteText, null,
            read, List.of(), List.of(), List.of());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("sender", senderPhoneId);
        tag.putUUID("recipient", recipientPhoneId);
        if (groupId != null) tag.putUUID("group", groupId);
        tag.putLong("sent_at", sentAt);
        tag.putString("text", text);
        if (attachmentId != null) tag.putUUID("attachment", attachmentId);
        // Note text is written only alongside a non-blank title, so text under a blank title loads
        // back as empty.
        if (!noteTitle.isBlank()) {
            tag.putString("note_title", noteTitle);
            tag.putString("note_text", noteText);
        }
        if (noteUuid != null) tag.putUUID("note_uuid", noteUuid);
        tag.putBoolean("read", read);
        savePhones(tag, "visible_to", visibleToPhoneIds);
        savePhones(tag, "read_by", readByPhoneIds);
        savePhones(tag, "hidden_from", hiddenFromPhoneIds);
        return tag;
    }

    public static PhoneMessage load(CompoundTag tag) {
        return new PhoneMessage(tag.getUUID("id"), tag.getUUID("sender"), tag.getUUID("recipient"),
            tag.hasUUID("group") ? tag.getUUID("group") : null,
            tag.getLong("sent_at"), tag.getString("text"),
            tag.hasUUID("attachment") ? tag.getUUID("attachment") : null,
            tag.getString("note_title"), tag.getString("note_text"),
            tag.hasUUID("note_uuid") ? tag.getUUID("note_uuid") : null,
            tag.getBoolean("read"), loadPhones(tag, "visible_to"), loadPhones(tag, "read_by"),
            loadPhones(tag, "hidden_from"));
    }

    /**
     * Sets only the shared read flag; readByPhoneIds is left as it was.
     */
    public PhoneMessage markRead() {
        return new PhoneMessage(id, senderPhoneId, recipientPhoneId, groupId, sentAt, text, attachmentId,
            noteTitle, noteText, noteUuid, true, visibleToPhoneIds, readByPhoneIds, hiddenFromPhoneIds);
    }

    /** False once hidden from the phone; group messages with a recipient list check that list, others the sender and recipient. */
    public boolean visibleTo(UUID phoneId) {
        if (hiddenFromPhoneIds.contains(phoneId)) return false;
        return groupId != null && !visibleToPhoneIds.isEmpty()
            ? visibleToPhoneIds.contains(phoneId)
            : recipientPhoneId.equals(phoneId) || senderPhoneId.equals(phoneId);
    }

    /** Group messages with a recipient list track reads per phone; otherwise only the recipient's read flag counts. */
    public boolean unreadFor(UUID phoneId) {
        return groupId != null && !visibleToPhoneIds.isEmpty()
            ? visibleToPhoneIds.contains(phoneId) && !readByPhoneIds.contains(phoneId)
            : recipientPhoneId.equals(phoneId) && !read;
    }

    /**
     * In group mode each phone is added once. With visibleTo [A, B] and readBy [A], markReadBy(B)
     * gives readBy [A, B], while markReadBy(C) or a second call for B returns this unchanged.
     */
    public PhoneMessage markReadBy(UUID phoneId) {
        if (groupId == null || visibleToPhoneIds.isEmpty()) return recipientPhoneId.equals(phoneId) ? markRead() : this;
        if (!visibleToPhoneIds.contains(phoneId) || readByPhoneIds.contains(phoneId)) return this;
        List<UUID> readers = new ArrayList<>(readByPhoneIds);
        readers.add(phoneId);
        return new PhoneMessage(id, senderPhoneId, recipientPhoneId, groupId, sentAt, text, attachmentId,
            noteTitle, noteText, noteUuid, read, visibleToPhoneIds, readers, hiddenFromPhoneIds);
    }

    public PhoneMessage hideFrom(UUID phoneId) {
        // Skipping phones that are already hidden or were never shown the message keeps
        // hiddenFromPhoneIds free of duplicates.
        if (!visibleTo(phoneId)) return this;
        List<UUID> hidden = new ArrayList<>(hiddenFromPhoneIds);
        hidden.add(phoneId);
        return new PhoneMessage(id, senderPhoneId, recipientPhoneId, groupId, sentAt, text, attachmentId,
            noteTitle, noteText, noteUuid, read, visibleToPhoneIds, readByPhoneIds, hidden);
    }

    /**
     * Chooses recipients by whether visibleToPhoneIds is empty, without looking at groupId.
     * distinct means a message sent to its own sender needs just one hide.
     */
    public boolean hiddenFromEveryone() {
        List<UUID> recipients = visibleToPhoneIds.isEmpty()
            ? Stream.of(senderPhoneId, recipientPhoneId).distinct().toList()
            : visibleToPhoneIds;
        return hiddenFromPhoneIds.containsAll(recipients);
    }

    private static void savePhones(CompoundTag tag, String key, List<UUID> phoneIds) {
        if (phoneIds.isEmpty()) return;
        ListTag list = new ListTag();
        phoneIds.forEach(id -> list.add(StringTag.valueOf(id.toString())));
        tag.put(key, list);
    }

    /**
     * A missing key yields an empty list; strings that are not UUIDs are dropped and duplicates
     * removed.
     */
    private static List<UUID> loadPhones(CompoundTag tag, String key) {
        return tag.getList(key, Tag.TAG_STRING).stream().map(Tag::getAsString).map(value -> {
            try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) { return null; }
        }).filter(Objects::nonNull).distinct().toList();
    }
}
