/*
 * Server-side logic for phone items. Each phone is a PhoneRecord kept in the overworld's
 * PhoneSavedData, and its item stack carries only the id, generation, number and body color. Most
 * public actions first run validate on the player's main-hand item and compare the requested phone
 * id with it. They then build a changed record through the record's with* copies and store it with
 * put, returning the new value, or an empty result on any rejected input. Recover raises a
 * record's generation so older stacks stop validating. A note edit leaves the phones reached by
 * linked-note propagation in a static field, which consumeLastLinkedAffected hands out once and
 * then clears.
 */
package com.dalrovio.voxelphone.phone;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.config.MediaConfig;
import com.dalrovio.voxelphone.customapp.CustomPhoneApps;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.item.ModItems;
import com.dalrovio.voxelphone.theme.PhoneThemes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PhoneService {
    /**
     * Used wherever a stack has no BODY_COLOR component, both when validating and when saving a
     * crafted color, so the two stay consistent.
     */
    private static final int DEFAULT_BODY_COLOR = 0x3E415B;
    /**
     * Caps enforced on create and add paths: a phone can belong to at most 32 groups, a group can
     * hold at most 32 members, and a phone can have at most 256 contacts and 256 blocked ids.
     */
    private static final int MAX_GROUPS_PER_PHONE = 32;
    private static final int MAX_GROUP_MEMBERS = 32;
    private static final int MAX_CONTACTS_PER_PHONE = 256;
    private static final int MAX_BLOCKED_PLAYERS_PER_PHONE = 256;
    /**
     * Built-in app ids that install accepts without a registry lookup.
     */
    public static final List<String> BUILT_IN_APPS = PhoneRecord.DEFAULT_APP_ORDER;
    /**
     * Sound ids that ring and text tones must come from; a new phone gets index 0 as ring tone and
     * index 2 as text tone.
     */
    public static final List<String> TONES = List.of("minecraft:block.note_block.pling","minecraft:block.note_block.chime","minecraft:block.note_block.banjo","minecraft:block.note_block.bell","minecraft:block.note_block.harp","minecraft:block.amethyst_block.resonate","minecraft:entity.experience_orb.pickup");
    /**
     * The very same list as TONES, so any valid ring tone is also a valid push tone.
     */
    public static final List<String> PUSH_TONES = TONES;

    private PhoneService() {}

    /**
     * Server players only; client-side Player instances are ignored. A player who already owns any
     * phone gets nothing, so repeated joins do not issue more phones.
     */
    public static void issueFirstJoinPhone(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        PhoneSavedData data = data(serverPlayer);
        if (data.hasPhoneOwnedBy(serverPlayer.getUUID())) return;
        // getFreeSlot gives -1 when the inventory is full; checking before createNewPhone avoids
        // storing a record when there is clearly no room.
        if (serverPlayer.getInventory().getFreeSlot() < 0) {
            serverPlayer.sendSystemMessage(Component.translatable("message.voxelphone.inventory_full"));
            return;
        }
        ItemStack stack = createNewPhone(serverPlayer, data);
        String id = stack.get(ModDataComponents.PHONE_ID.get());
        if (serverPlayer.getInventory().add(stack)) {
            // The message shows the first eight characters of the UUID string, which is its first
            // hex group.
            serverPlayer.sendSystemMessage(Component.translatable("message.voxelphone.phone_issued", id.substring(0, 8)));
        } else {
            serverPlayer.sendSystemMessage(Component.translatable("message.voxelphone.inventory_full"));
        }
    }

    /**
     * Unlike the join path, this creates a phone even if the player already owns one, and drops
     * the stack at the player's feet when the inventory cannot take it.
     */
    public static ItemStack issuePhone(ServerPlayer player) {
        PhoneSavedData data = data(player);
        ItemStack stack = createNewPhone(player, data);
        String id = stack.get(ModDataComponents.PHONE_ID.get());
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        player.sendSystemMessage(Component.translatable("message.voxelphone.phone_issued", id.substring(0, 8)));
        return stack;
    }

    /**
     * A stack is accepted only if it is a voxel phone with both id and generation components, the
     * id parses as a UUID, a stored record exists, and both generation and body color match that
     * record. Example: after recover moves a record from generation 1 to 2, a stack still holding
     * 1 yields empty.
     */
    public static Optional<PhoneRecord> validate(ItemStack stack, ServerPlayer player) {
        if (!stack.is(ModItems.VOXEL_PHONE.get())) return Optional.empty();
        String id = stack.get(ModDataComponents.PHONE_ID.get());
        Integer generation = stack.get(ModDataComponents.GENERATION.get());
        // Both components must be present; the generation is unboxed in the comparison below.
        if (id == null || generation == null) return Optional.empty();
        try {
            return data(player).get(UUID.fromString(id))
                    .filter(record -> record.generation() == generation)
                    .filter(record -> record.bodyColor() == stack.getOrDefault(ModDataComponents.BODY_COLOR.get(), DEFAULT_BODY_COLOR));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The short id is matched case-insensitively and the first match wins. Raising the generation
     * by one invalidates every existing stack of this phone through validate, and the new stack
     * carries the new generation. The stack goes to the recipient, falling back to a drop when the
     * inventory is full.
     */
    public static Optional<ItemStack> recover(String shortId, ServerPlayer recipient) {
        PhoneSavedData data = data(recipient);
        PhoneRecord current = data.all().stream().filter(record -> record.shortId().equalsIgnoreCase(shortId)).findFirst().orElse(null);
        if (current == null) return Optional.empty();
        PhoneRecord replacement = current.withGeneration(current.generation() + 1);
        data.put(replacement);
        ItemStack stack = createStack(replacement);
        if (!recipient.getInventory().add(stack)) recipient.drop(stack, false);
        return Optional.of(stack);
    }

    /**
     * Blank entries are empty slots in the home grid. The non-blank ids must be exactly the
     * installed apps: sorting both lists and comparing rejects extras, omissions and duplicates.
     * Example: installed [a, b] accepts [a, "", b] but rejects [a, a] or [a, b, c]. At most 64
     * entries count, blanks included.
     */
    public static boolean saveAppOrder(ServerPlayer player, String phoneId, List<String> appOrder) {
        Optional<PhoneRecord> held = validate(player.getMainHandItem(), player);
        List<String> filtered = appOrder.stream().filter(id -> !id.isBlank()).toList();
        if (held.isEmpty() || !held.get().id().toString().equals(phoneId) || appOrder.size() > 64
                || appOrder.stream().anyMatch(id -> !id.isBlank() && !held.get().installedApps().contains(id))
                || !held.get().installedApps().stream().sorted().toList().equals(filtered.stream().sorted().toList())
                || filtered.size() != held.get().installedApps().size()) return false;
        // The list is stored as given, blanks included, so icon positions survive.
        data(player).put(held.get().withAppOrder(appOrder));
        return true;
    }

    /**
     * Each helper returns null to reject. remove_theme works only when appId names the active
     * theme, and it clears both the theme id and its hash. An unknown action stores nothing.
     */
    public static Optional<PhoneRecord> applyAppAction(ServerPlayer player, String phoneId, String action, String appId) {
        Optional<PhoneRecord> held = validate(player.getMainHandItem(), player);
        if (held.isEmpty() || !held.get().id().toString().equals(phoneId)) return Optional.empty();
        PhoneRecord next = switch (action) {
            case "toggle_silent" -> held.get().withSilent(!held.get().silent());
            case "install" -> install(player, held.get(), appId);
            case "remove" -> remove(held.get(), appId);
            case "install_theme" -> installTheme(player, held.get(), appId);
            case "remove_theme" -> held.get().activeThemeId().equals(appId) ? held.get().withTheme("", "") : null;
            default -> null;
        };
        if (next == null) return Optional.empty();
        data(player).put(next);
        return Optional.of(next);
    }

    /**
     * The app must be installed on the held phone and still registered and visible to this player.
     * Any failed check gives false; otherwise the result is whatever CustomPhoneApps.invoke
     * returns.
     */
    public static boolean invokeCustomApp(ServerPlayer player, String phoneId, String appId) {
        return validate(player.getMainHandItem(), player).filter(record -> record.id().toString().equals(phoneId) && record.installedApps().contains(appId))
                .filter(record -> VoxelPhone.phoneApps().app(appId).filter(app -> VoxelPhone.phoneApps().visibleTo(player, app)).isPresent())
                .map(record -> CustomPhoneApps.invoke(player, appId)).orElse(false);
    }

    /**
     * Each case replaces one media field and carries the others over unchanged. Wallpapers go
     * through validWallpaper, and tones must be listed in TONES or PUSH_TONES.
     */
    public static Optional<PhoneRecord> applyMediaAction(ServerPlayer player, String phoneId, String action, String value) {
        Optional<PhoneRecord> held = validate(player.getMainHandItem(), player);
        if (held.isEmpty() || !held.get().id().toString().equals(phoneId)) return Optional.empty();
        PhoneRecord current = held.get();
        PhoneRecord next = switch (action) {
            case "wallpaper" -> validWallpaper(player, current, value) ? current.withMedia(value, current.ringTone(), current.textTone()) : null;
            case "ring_tone" -> TONES.contains(value) ? current.withMedia(current.wallpaper(), value, current.textTone()) : null;
            case "text_tone" -> TONES.contains(value) ? current.withMedia(current.wallpaper(), current.ringTone(), value) : null;
            case "push_tone" -> PUSH_TONES.contains(value) ? current.withPushTone(value) : null;
            default -> null;
        };
        if (next == null) return Optional.empty();
        data(player).put(next);
        return Optional.of(next);
    }

    /**
     * Any validated held phone becomes the template that createNewPhone reads for apps, order,
     * notes, contacts, color and silent mode. No phone id is compared here.
     */
    public static boolean saveDefaults(ServerPlayer player) {
        return validate(player.getMainHandItem(), player).map(record -> {
            data(player).saveDefaults(record);
            return true;
        }).orElse(false);
    }

    /**
     * The title and text limits are checked for every action, including delete and toggle_line.
     * affectedNoteId is set only by update and toggle_line, so only those two propagate to linked
     * copies on other phones.
     */
    public static Optional<PhoneRecord> applyNoteAction(ServerPlayer player, String phoneId, String action, String noteId, String title, String text, boolean todo, int index) {
        Optional<PhoneRecord> held = validate(player.getMainHandItem(), player);
        if (held.isEmpty() || !held.get().id().toString().equals(phoneId) || title.length() > 32 || text.length() > 512) return Optional.empty();

        List<PhoneNote> notes = new ArrayList<>(held.get().notes());
        UUID affectedNoteId = null;
        switch (action) {
            case "create" -> {
                // A phone holds at most 128 notes.
                if (notes.size() >= 128 || !validNoteTitle(title) || !validNoteText(text, 512)) return Optional.empty();
                // The new note gets a fresh id and then goes through withContents, the same step
                // an update uses.
                notes.add(new PhoneNote(UUID.randomUUID(), title.trim(), "", todo, List.of()).withContents(title.trim(), text, todo));
            }
            case "update" -> {
                UUID id = parseUuid(noteId);
                if (id == null || !validNoteTitle(title) || !validNoteText(text, 512)
                        || !replaceNote(notes, id, note -> note.withContents(title.trim(), text, todo))) return Optional.empty();
                affectedNoteId = id;
            }
            case "delete" -> {
                UUID id = parseUuid(noteId);
                if (id == null || !notes.removeIf(note -> note.id().equals(id))) return Optional.empty();
            }
            case "toggle_line" -> {
                UUID id = parseUuid(noteId);
                if (id == null || index < 0 || notes.stream().noneMatch(note -> note.id().equals(id) && note.todo() && index < note.checkedLines().size())
                        || !replaceNote(notes, id, note -> note.toggleLine(index))) return Optional.empty();
                affectedNoteId = id;
            }
            default -> {
                return Optional.empty();
            }
        }

        // The record is stored before propagation so the copy pushed to linked phones comes from
        // the saved state.
        PhoneRecord next = held.get().withNotes(notes);
        data(player).put(next);
        // Effectively final copy for use inside the lambda.
        final UUID edited = affectedNoteId;
        PhoneNote updated = edited == null ? null : next.notes().stream().filter(note -> note.id().equals(edited)).findFirst().orElse(null);
        // Overwritten on every successful call, and set to an empty list for create and delete, so
        // callers must consume it before the next note action.
        lastLinkedAffected = updated == null ? List.of()
                : data(player).propagateLinkedNoteUpdate(updated.id(), updated, held.get().id());
        return Optional.of(next);
    }

    /** Phones affected by the most recent linked-note edit; cleared once consumed. */
    private static List<UUID> lastLinkedAffected = List.of();

    /**
     * Returns the pending list and resets it, so a second call without a new edit returns an empty
     * list.
     */
    public static List<UUID> consumeLastLinkedAffected() {
        List<UUID> out = lastLinkedAffected;
        lastLinkedAffected = List.of();
        return out;
    }

    /**
     * The contacts app must be installed. Contacts are materialized first, so every action works
     * on the resolved list and stores it even when only that resolution changed something. For
     * add, contactId is a phone number and the caller's own phone is excluded; for the other
     * actions it must parse as a UUID.
     */
    public static Optional<PhoneRecord> applyContactAction(ServerPlayer player, String phoneId, String action, String contactId, String name, String photoId) {
        Optional<PhoneRecord> held = validate(player.getMainHandItem(), player);
        if (held.isEmpty() || !held.get().id().toString().equals(phoneId) || !held.get().installedApps().contains("contacts")) return Optional.empty();
        PhoneSavedData data = data(player);
        PhoneRecord materialized = materializeContacts(held.get(), data);
        PhoneRecord next = action.equals("add")
                ? data.phoneByNumber(contactId).filter(value -> !value.id().equals(materialized.id()))
                .map(value -> addContact(player, materialized, value, name, photoId)).orElse(null)
                : switch (parseUuid(contactId)) {
            case UUID phone -> switch (action) {
                case "update" -> updateContact(player, materialized, phone, name, photoId);
                case "remove" -> removeContact(materialized, phone);
                case "block" -> block(materialized, phone);
                case "unblock" -> unblock(materialized, phone);
                default -> null;
            };
            case null -> null;
        };
        if (next == null) return Optional.empty();
        data.put(next);
        return Optional.of(next);
    }

    /**
     * recipientId may be a phone UUID or a phone number. Sending to one's own phone, or to a phone
     * whose blocked list holds the sender's owner id, is refused. An empty photoId or noteId means
     * no attachment, and a blank body is allowed only when something is attached.
     */
    public static Optional<PhoneMessage> sendText(ServerPlayer sender, String recipientId, String body, String photoId, String noteId) {
        Optional<PhoneRecord> from = validate(sender.getMainHandItem(), sender);
        if (from.isEmpty() || !from.get().installedApps().contains("texts") || body.length() > 512) return Optional.empty();
        PhoneSavedData data = data(sender);
        UUID targetId = parseUuid(recipientId);
        PhoneRecord to = targetId == null ? data.phoneByNumber(recipientId).orElse(null) : data.get(targetId).orElse(null);
        if (to == null || from.get().id().equals(to.id())
                || to.blockedPlayers().contains(from.get().ownerId())) return Optional.empty();
        PhoneNote attachedNote = noteId.isEmpty() ? null : from.get().notes().stream()
                .filter(note -> note.id().toString().equals(noteId)).findFirst().orElse(null);
        // The note is checked before the photo is copied, so a refused send leaves no copy behind.
        if (!noteId.isEmpty() && attachedNote == null) return Optional.empty();
        // The photo is copied for the message; a failed copy leaves null and the send is refused
        // below.
        UUID attachment = photoId.isEmpty() ? null : PhotoService.cloneAttachment(sender, from.get().id(), photoId).orElse(null);
        if (body.isBlank() && attachment == null && attachedNote == null
                || !photoId.isEmpty() && attachment == null || !noteId.isEmpty() && attachedNote == null) {
            return Optional.empty();
        }
        // The note's title, text and id are copied into the message, so the receiver can later
        // save it as an independent copy or as a link.
        PhoneMessage message = new PhoneMessage(UUID.randomUUID(), from.get().id(), to.id(), null, System.currentTimeMillis(), body, attachment,
                attachedNote == null ? "" : attachedNote.title(), attachedNote == null ? "" : attachedNote.text(),
                attachedNote == null ? null : attachedNote.id(), false, List.of(), List.of(), List.of());
        data.addMessage(message);
        TextMonitor.record(sender, to, body);
        return Optional.of(message);
    }

    public static Optional<PhoneRecord> saveNoteFromMessage(ServerPlayer player, String phoneId, String messageId, String mode) {
        Optional<PhoneRecord> held = validate(player.getMainHandItem(), player);
        if (held.isEmpty() || !held.get().id().toString().equals(phoneId)) return Optional.empty();
        PhoneSavedData data = data(player);
        PhoneMessage message = data.messagesFor(held.get().id()).stream()
                .filter(value -> value.id().toString().equals(messageId) && value.visibleTo(held.get().id())).findFirst().orElse(null);
        if (message == null || message.noteUuid() == null) return Optional.empty();
        if (message.noteTitle().isBlank()) return Optional.empty();
        List<PhoneNote> notes = new ArrayList<>(held.get().notes());
        if (notes.size() >= 128) return Optional.empty();
        if (!validNoteTitle(message.noteTitle()) || !validNoteText(message.noteText(), 512)) return Optional.empty();
        // Link mode reuses the sender's note id, so later linked updates reach this copy; if that
        // id is already present the record is returned unchanged. Any other mode makes a copy with
        // a new id.
        if (mode.equals("link")) {
            if (notes.stream().anyMatch(note -> message.noteUuid().equals(note.id()))) return Optional.of(held.get());
            notes.add(new PhoneNote(message.noteUuid(), message.noteTitle().trim(), message.noteText(), false, List.of()));
        } else {
            notes.add(new PhoneNote(UUID.randomUUID(), message.noteTitle().trim(), message.noteText(), false, List.of()));
        }
        PhoneRecord next = held.get().withNotes(notes);
        data.put(next);
        return Optional.of(next);
    }

    /**
     * Requires the texts app. Create needs no group id; every other action requires an existing
     * group that the held phone belongs to.
     */
    public static Optional<PhoneGroup> applyGroupAction(ServerPlayer player, String phoneId, String action, String groupId, String memberId, String name) {
        Optional<PhoneRecord> held = validate(player.getMainHandItem(), player);
        if (held.isEmpty() || !held.get().installedApps().contains("texts") || !held.get().id().toString().equals(phoneId)) return Optional.empty();
        PhoneSavedData data = data(player);
        if (action.equals("create")) {
            String safeName = name.trim();
            // The name is trimmed, must be 1 to 32 characters, and must be unique across all
            // groups; the creator becomes both owner and sole member.
            if (safeName.isEmpty() || safeName.length() > 32 || data.hasGroupName(safeName)
                    || data.groupsFor(held.get().id()).size() >= MAX_GROUPS_PER_PHONE) return Optional.empty();
            PhoneGroup created = new PhoneGroup(UUID.randomUUID(), safeName, held.get().id(), List.of(held.get().id()));
            data.putGroup(created); return Optional.of(created);
        }
        UUID id = parseUuid(groupId);
        PhoneGroup group = id == null ? null : data.group(id).orElse(null);
        if (group == null || !group.memberPhoneIds().contains(held.get().id())) return Optional.empty();
        if (action.equals("leave")) {
            List<UUID> remaining = new ArrayList<>(group.memberPhoneIds());
            // The owner cannot leave while others remain and must transfer ownership first.
            if (group.ownerPhoneId().equals(held.get().id()) && remaining.size() > 1) return Optional.empty();
            remaining.remove(held.get().id());
            // The last member leaving archives and deletes the group; otherwise it is hidden from
            // the phone that left.
            if (remaining.isEmpty()) { data.archiveAndDeleteGroup(group, player.serverLevel().getServer()); return Optional.of(group); }
            PhoneGroup changed = group.withMembers(remaining); data.putGroup(changed); data.hideGroupFrom(changed.id(), held.get().id());
            return Optional.of(changed);
        }
        if (action.equals("transfer")) {
            // Only the owner may transfer, and only to another current member.
            if (!group.ownerPhoneId().equals(held.get().id())) return Optional.empty();
            UUID target = parseUuid(memberId);
            if (target == null || target.equals(group.ownerPhoneId()) || !group.memberPhoneIds().contains(target)) return Optional.empty();
            PhoneGroup changed = group.withOwner(target); data.putGroup(changed); return Optional.of(changed);
        }
        // Add and remove are owner-only. The owner can never be the target, so the owner cannot
        // remove itself.
        if (!group.ownerPhoneId().equals(held.get().id())) return Optional.empty();
        UUID targetPhoneId = parseUuid(memberId);
        if (targetPhoneId == null || targetPhoneId.equals(group.ownerPhoneId())) return Optional.empty();
        List<UUID> members = new ArrayList<>(group.memberPhoneIds());
        if (action.equals("add")) {
            // The target must be a contact of the held phone, identified by phone id, must be
            // under its own group cap, must not already be a member, and the group must have room.
            boolean known = held.get().contacts().stream().anyMatch(contact -> targetPhoneId.equals(contact.phoneId()));
            if (!known || data.groupsFor(targetPhoneId).size() >= MAX_GROUPS_PER_PHONE || members.size() >= MAX_GROUP_MEMBERS || members.contains(targetPhoneId)) return Optional.empty();
            members.add(targetPhoneId);
        } else if (action.equals("remove")) {
            if (!members.remove(targetPhoneId)) return Optional.empty();
        } else return Optional.empty();
        PhoneGroup changed = group.withMembers(members); data.putGroup(changed); return Optional.of(changed);
    }

    /**
     * One message is stored for the whole group, with the sender's phone as both from and to and
     * the group id set. Recipients are fixed at send time: members whose record still exists and
     * who have not blocked the sender's owner, with the sender always kept. Returns one message or
     * an empty list.
     */
    public static List<PhoneMessage> sendGroupText(ServerPlayer sender, UUID groupId, String body, String photoId, String noteId) {
        Optional<PhoneRecord> from = validate(sender.getMainHandItem(), sender);
        if (from.isEmpty() || !from.get().installedApps().contains("texts") || body.length() > 512) return List.of();
        PhoneSavedData data = data(sender); PhoneGroup group = data.group(groupId).orElse(null);
        if (group == null || !group.memberPhoneIds().contains(from.get().id())) return List.of();
        PhoneNote attachedNote = noteId.isEmpty() ? null : from.get().notes().stream().filter(note -> note.id().toString().equals(noteId)).findFirst().orElse(null);
        if (!noteId.isEmpty() && attachedNote == null) return List.of();
        // The timestamp is taken before the photo is copied.
        long sentAt = System.currentTimeMillis();
        List<UUID> recipients = new ArrayList<>();
        for (UUID member : group.memberPhoneIds()) {
            PhoneRecord recipient = data.get(member).orElse(null);
            if (recipient != null && (member.equals(from.get().id()) || !recipient.blockedPlayers().contains(from.get().ownerId()))) recipients.add(member);
        }
        UUID attachment = photoId.isEmpty() ? null : PhotoService.cloneAttachment(sender, from.get().id(), photoId).orElse(null);
        if (recipients.isEmpty() || body.isBlank() && attachment == null && attachedNote == null || !photoId.isEmpty() && attachment == null) return List.of();
        PhoneMessage message = new PhoneMessage(UUID.randomUUID(), from.get().id(), from.get().id(), group.id(), sentAt, body, attachment,
                attachedNote == null ? "" : attachedNote.title(), attachedNote == null ? "" : attachedNote.text(),
                attachedNote == null ? null : attachedNote.id(), true, recipients, List.of(from.get().id()), List.of());
        data.addMessage(message); TextMonitor.recordGroup(sender, group, body); return List.of(message);
    }

    /**
     * The thread id must parse as a UUID. If it names an existing group it is passed as the group
     * argument; otherwise it is passed as a direct thread id. The held record is returned
     * unchanged.
     */
    public static Optional<PhoneRecord> markThreadRead(ServerPlayer player, String phoneId, String threadId) {
        Optional<PhoneRecord> held = validate(player.getMainHandItem(), player);
        if (held.isEmpty() || !held.get().id().toString().equals(phoneId) || !held.get().installedApps().contains("texts")) return Optional.empty();
        if (threadId == null || threadId.isBlank()) return Optional.empty();
        UUID parsedThread;
        try { parsedThread = UUID.fromString(threadId); } catch (IllegalArgumentException ignored) { return Optional.empty(); }
        PhoneSavedData data = data(player); UUID group = data.group(parsedThread).isPresent() ? parsedThread : null;
        data.markThreadRead(held.get().id(), group == null ? parsedThread : null, group); return held;
    }

    /**
     * The requester is used only to reach the server's saved data; no held-phone check is made.
     */
    public static Optional<UUID> ownerOfPhone(ServerPlayer requester, UUID phoneId) {
        return data(requester).get(phoneId).map(PhoneRecord::ownerId);
    }

    public static Optional<PhoneRecord> phone(ServerPlayer player, UUID phoneId) {
        return data(player).get(phoneId);
    }

    /**
     * Only answers when the held phone has a contact owned by that player, then lists every phone
     * that player owns with its id and number.
     */
    public static List<PhoneNumberEntry> contactNumbers(ServerPlayer holder, UUID contactPlayerId) {
        Optional<PhoneRecord> held = validate(holder.getMainHandItem(), holder);
        if (held.isEmpty() || held.get().contacts().stream().noneMatch(contact -> contact.ownerId().equals(contactPlayerId))) return List.of();
        return data(holder).phonesOwnedBy(contactPlayerId).stream()
                .map(record -> new PhoneNumberEntry(record.id(), record.number())).toList();
    }

    /**
     * Copies the stack's color into the record so that validate, which compares colors, still
     * accepts the recolored stack. Stacks with a stale generation or a malformed id are ignored.
     */
    public static void saveCraftedBodyColor(ItemStack stack, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || !stack.is(ModItems.VOXEL_PHONE.get())) return;
        String id = stack.get(ModDataComponents.PHONE_ID.get());
        Integer generation = stack.get(ModDataComponents.GENERATION.get());
        if (id == null || generation == null) return;
        try {
            UUID phoneId = UUID.fromString(id);
            PhoneSavedData data = data(serverPlayer);
            data.get(phoneId).filter(record -> record.generation() == generation)
                    .ifPresent(record -> data.put(record.withBodyColor(stack.getOrDefault(ModDataComponents.BODY_COLOR.get(), DEFAULT_BODY_COLOR))));
        } catch (IllegalArgumentException ignored) { }
    }

    /**
     * Writes the four components that validate and the chat messages read back.
     */
    public static ItemStack createStack(PhoneRecord record) {
        ItemStack stack = new ItemStack(ModItems.VOXEL_PHONE.get());
        stack.set(ModDataComponents.PHONE_ID.get(), record.id().toString());
        stack.set(ModDataComponents.GENERATION.get(), record.generation());
        stack.set(ModDataComponents.PHONE_NUMBER.get(), record.number());
        stack.set(ModDataComponents.BODY_COLOR.get(), record.bodyColor());
        return stack;
    }

    private static ItemStack createNewPhone(ServerPlayer player, PhoneSavedData data) {
        // New phones start at generation 0 with the server defaults, the first bundled wallpaper,
        // TONES[0] as ring tone, TONES[2] as text tone and no theme. Default notes are copied under
        // fresh ids, so an edit on one phone does not reach the others as a linked note would.
        PhoneDefaults defaults = data.defaults();
        // The number comes from nextNumber, so it does not collide with any stored phone, and the
        // record is saved before its stack is built.
        PhoneRecord record = new PhoneRecord(UUID.randomUUID(), 0, nextNumber(data), player.getUUID(), player.getGameProfile().getName(),
                System.currentTimeMillis(), defaults.bodyColor(), defaults.silent(), "bundled:bg-1", TONES.getFirst(), TONES.get(2),
                PUSH_TONES.getFirst(), "", "", defaults.installedApps(), defaults.appOrder(), defaults.notes().stream()
                .map(note -> new PhoneNote(UUID.randomUUID(), note.title(), note.text(), note.todo(), note.checkedLines())).toList(), defaults.contacts(), List.of());
        data.put(record);
        return createStack(record);
    }

    /**
     * Colors and contact names for the three dev phones, paired by index.
     */
    private static final int[] DEV_PHONE_COLORS = {0xE74C3C, 0x3498DB, 0x2ECC71};
    private static final String[] DEV_PHONE_NAMES = {"Red", "Blue", "Green"};

    /**
     * Three phones owned by the same player, with no notes. All records are built first so their
     * ids and numbers exist before each phone's contact list points at the other two, named by
     * color.
     */
    public static List<ItemStack> createDevPhones(ServerPlayer player, PhoneSavedData data) {
        PhoneDefaults defaults = data.defaults();
        List<PhoneRecord> records = new ArrayList<>();
        for (int index = 0; index < DEV_PHONE_COLORS.length; ++index) {
            records.add(new PhoneRecord(UUID.randomUUID(), 0, nextNumber(data), player.getUUID(), player.getGameProfile().getName(),
                    System.currentTimeMillis(), DEV_PHONE_COLORS[index], defaults.silent(), "bundled:bg-1", TONES.getFirst(), TONES.get(2),
                    PUSH_TONES.getFirst(), "", "", defaults.installedApps(), defaults.appOrder(), List.of(), List.of(), List.of()));
        }
        for (int index = 0; index < records.size(); ++index) {
            List<PhoneContact> contacts = new ArrayList<>();
            for (int other = 0; other < records.size(); ++other) if (other != index) {
                PhoneRecord target = records.get(other);
                contacts.add(new PhoneContact(target.id(), target.ownerId(), DEV_PHONE_NAMES[other], target.ownerName(), target.number(), null));
            }
            records.set(index, records.get(index).withContacts(contacts));
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (PhoneRecord record : records) {
            data.put(record);
            stacks.add(createStack(record));
        }
        return stacks;
    }

    /**
     * The app must be built in or registered and visible to the player, and not yet installed. It
     * fills the first blank slot, otherwise it appends up to 64 entries. Example: order [a, "", c]
     * becomes [a, d, c] when d is installed.
     */
    private static PhoneRecord install(ServerPlayer player, PhoneRecord record, String appId) {
        boolean modApp = VoxelPhone.phoneApps().app(appId).filter(app -> VoxelPhone.phoneApps().visibleTo(player, app)).isPresent();
        if ((!BUILT_IN_APPS.contains(appId) && !modApp) || record.installedApps().contains(appId)) return null;
        List<String> installed = new ArrayList<>(record.installedApps());
        List<String> order = new ArrayList<>(record.appOrder());
        installed.add(appId);
        int empty = order.indexOf("");
        if (empty >= 0) order.set(empty, appId);
        else if (order.size() < 64) order.add(appId);
        else return null;
        return record.withInstalledApps(installed, order);
    }

    private static PhoneRecord remove(PhoneRecord record, String appId) {
        // settings and app_store can never be removed, so the phone always keeps a way back to
        // settings and installs.
        if (!record.installedApps().contains(appId) || appId.equals("settings") || appId.equals("app_store")) return null;
        List<String> installed = new ArrayList<>(record.installedApps());
        List<String> order = new ArrayList<>(record.appOrder());
        installed.remove(appId);
        // Slots are blanked rather than deleted so the remaining icons keep their grid positions.
        for (int index = 0; index < order.size(); ++index) if (order.get(index).equals(appId)) order.set(index, "");
        return record.withInstalledApps(installed, order);
    }

    private static PhoneRecord installTheme(ServerPlayer player, PhoneRecord record, String themeId) {
        String hash = PhoneThemes.hash(themeId);
        // A theme is accepted only if it exists and has a hash; both are stored on the record.
        return PhoneThemes.get(themeId).isPresent() && hash != null ? record.withTheme(themeId, hash) : null;
    }

    /**
     * Returns null for malformed input, and callers treat null as rejection.
     */
    private static UUID parseUuid(String value) {
        try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Non-blank, within max, and only newlines or characters from 32 upward other than 127; for
     * example, a tab (9) fails.
     */
    private static boolean validNoteText(String value, int max) {
        return !value.isBlank() && value.length() <= max && value.chars().allMatch(character -> character == '\n' || character >= 32 && character != 127);
    }

    /**
     * Titles follow the same rules with a 32-character limit and no newline.
     */
    private static boolean validNoteTitle(String value) {
        return validNoteText(value, 32) && value.indexOf('\n') < 0;
    }

    private static boolean validWallpaper(ServerPlayer player, PhoneRecord record, String wallpaper) {
        // The pattern admits bg-1 through bg-12, then the slot must not exceed the configured
        // maximum; with a maximum of 8, bg-10 is rejected.
        if (wallpaper.matches("bundled:bg-([1-9]|1[0-2])")) {
            int slot = Integer.parseInt(wallpaper.substring(wallpaper.lastIndexOf('-') + 1));
            return slot <= MediaConfig.MAX_BUNDLED_WALLPAPER.get();
        }
        // Photo wallpapers need the config switch on, and the photo must exist and belong to this
        // same phone.
        if (!MediaConfig.ALLOW_PHOTO_WALLPAPERS.get() || !wallpaper.startsWith("photo:")) return false;
        UUID id = parseUuid(wallpaper.substring("photo:".length()));
        return id != null && data(player).photo(id).map(photo -> photo.phoneId().equals(record.id())).orElse(false);
    }

    /**
     * Replaces the first note with that id in place; false tells the caller nothing matched.
     */
    private static boolean replaceNote(List<PhoneNote> notes, UUID noteId, UnaryOperator<PhoneNote> change) {
        for (int index = 0; index < notes.size(); ++index) if (notes.get(index).id().equals(noteId)) {
            notes.set(index, change.apply(notes.get(index))); return true;
        }
        return false;
    }

    /**
     * The name is trimmed and must be 1 to 32 characters. A photo must belong to this phone, while
     * a photoId that does not parse becomes no photo. The contact cap applies, and a phone already
     * in the contacts is refused.
     */
    private static PhoneRecord addContact(ServerPlayer player, PhoneRecord record, PhoneRecord target, String name, String photoId) {
        String displayName = name.trim();
        UUID photo = photoId.isEmpty() ? null : parseUuid(photoId);
        if (displayName.isEmpty() || displayName.length() > 32 || photo != null
                && data(player).photo(photo).map(value -> value.phoneId().equals(record.id())).orElse(false) == false
                || record.contacts().size() >= MAX_CONTACTS_PER_PHONE
                || record.contacts().stream().anyMatch(contact -> target.id().equals(contact.phoneId()))) return null;
        List<PhoneContact> contacts = new ArrayList<>(record.contacts());
        contacts.add(new PhoneContact(target.id(), target.ownerId(), displayName, target.ownerName(), target.number(), photo));
        return record.withContacts(contacts);
    }

    private static PhoneRecord removeContact(PhoneRecord record, UUID phoneId) {
        List<PhoneContact> contacts = new ArrayList<>(record.contacts());
        // null when no contact matched, so nothing is stored.
        return contacts.removeIf(contact -> phoneId.equals(contact.phoneId())) ? record.withContacts(contacts) : null;
    }

    private static PhoneRecord updateContact(ServerPlayer player, PhoneRecord record, UUID phoneId, String name, String photoId) {
        String displayName = name.trim();
        UUID photo = photoId.isEmpty() ? null : parseUuid(photoId);
        // An empty photoId clears the photo, as does a photo deleted since it was set. A non-empty
        // one that does not parse rejects the update.
        if (photo != null && data(player).photo(photo).isEmpty()) { photo = null; photoId = ""; }
        // Only the first contact with that phone id is updated; its owner id, owner name and
        // number are kept.
        if (displayName.isEmpty() || displayName.length() > 32 || !photoId.isEmpty() && photo == null
                || photo != null && data(player).photo(photo).map(value -> value.phoneId().equals(record.id())).orElse(false) == false) return null;
        List<PhoneContact> contacts = new ArrayList<>(record.contacts());
        for (int index = 0; index < contacts.size(); ++index) {
            PhoneContact contact = contacts.get(index);
            if (phoneId.equals(contact.phoneId())) {
                contacts.set(index, new PhoneContact(contact.phoneId(), contact.ownerId(), displayName, contact.ownerName(), contact.number(), photo));
                return record.withContacts(contacts);
            }
        }
        return null;
    }

    /**
     * Each contact is resolved to a live phone: by phone id, or by the owner's first phone when
     * the phone id is null. Contacts whose phone is gone or is this phone are dropped, as are
     * duplicates. Owner name and number are refreshed, and a blank display name falls back to the
     * owner name.
     */
    public static PhoneRecord materializeContacts(PhoneRecord record, PhoneSavedData data) {
        List<PhoneContact> result = new ArrayList<>();
        for (PhoneContact contact : record.contacts()) {
            PhoneRecord target = contact.phoneId() == null
                    ? data.phonesOwnedBy(contact.ownerId()).stream().findFirst().orElse(null)
                    : data.get(contact.phoneId()).orElse(null);
            if (target != null && !target.id().equals(record.id())
                    && result.stream().noneMatch(existing -> existing.phoneId().equals(target.id())))
                result.add(new PhoneContact(target.id(), target.ownerId(),
                        contact.displayName().isBlank() ? target.ownerName() : contact.displayName(),
                        target.ownerName(), target.number(), contact.photoId()));
        }
        // Returns the same record when nothing changed, so callers can store it without creating a
        // new copy.
        return result.equals(record.contacts()) ? record : record.withContacts(result);
    }

    private static PhoneRecord block(PhoneRecord record, UUID playerId) {
        List<UUID> blocked = new ArrayList<>(record.blockedPlayers());
        // Duplicates are refused, and so is any entry past 256.
        if (blocked.size() >= MAX_BLOCKED_PLAYERS_PER_PHONE || blocked.contains(playerId)) return null;
        blocked.add(playerId); return record.withBlockedPlayers(blocked);
    }

    private static PhoneRecord unblock(PhoneRecord record, UUID playerId) {
        List<UUID> blocked = new ArrayList<>(record.blockedPlayers());
        // null when the id was not blocked, so nothing is stored.
        return blocked.remove(playerId) ? record.withBlockedPlayers(blocked) : null;
    }

    /**
     * Two zero-padded random parts, for example 7 and 42 give "007-042", drawn again until the
     * number is unused; there are one million possible numbers.
     */
    private static String nextNumber(PhoneSavedData data) { String number; do number = "%03d-%03d".formatted(ThreadLocalRandom.current().nextInt(1000), ThreadLocalRandom.current().nextInt(1000)); while (data.hasNumber(number)); return number; }
    /**
     * All phone data lives in the overworld's saved data, whatever dimension the player is in.
     */
    private static PhoneSavedData data(ServerPlayer player) { return PhoneSavedData.get(player.serverLevel().getServer().overworld()); }
}
