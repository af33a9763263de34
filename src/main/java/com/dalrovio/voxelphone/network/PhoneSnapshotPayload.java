/*
 * Carries one phone's full state as a single custom network payload and converts it to and from
 * bytes. The static factory `from` builds it from a `PhoneRecord` plus lists gathered by the
 * caller, cleaning the installed-app list and the home-screen order on the way. The compact
 * constructor then caps each top-level list and each group's member list, so both `from` and
 * `decode` produce instances within those caps. `STREAM_CODEC` routes writing through `encode` and
 * reading through `decode`, which must visit the same fields in the same order with the same
 * string limits. `decode` throws `IllegalArgumentException` on any list count outside its limit.
 */
package com.dalrovio.voxelphone.network;

import com.dalrovio.voxelphone.phone.PhoneContact;
import com.dalrovio.voxelphone.phone.PhoneGroup;
import com.dalrovio.voxelphone.phone.PhoneMessage;
import com.dalrovio.voxelphone.phone.PhoneNote;
import com.dalrovio.voxelphone.phone.PhoneNumberEntry;
import com.dalrovio.voxelphone.phone.PhonePhoto;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.theme.PhoneThemePalette;
import com.dalrovio.voxelphone.theme.PhoneThemeSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Every list component holds an unmodifiable list after construction, because the constructor
 * replaces each one with the result of `List.copyOf` or `Stream.toList`.
 */
public record PhoneSnapshotPayload(
        String phoneId,
        int generation,
        String number,
        String ownerName,
        long activationDate,
        int bodyColor,
        boolean silent,
        String wallpaper,
        String ringTone,
        String textTone,
        String pushTone,
        String activeThemeId,
        String activeThemeHash,
        List<String> installedApps,
        List<String> appOrder,
        List<PhoneModAppSnapshot> modApps,
        List<PhoneThemeSnapshot> themes,
        List<PhoneNote> notes,
        List<PhoneContact> contacts,
        List<UUID> blockedPlayers,
        List<PhoneContact> onlinePlayers,
        List<PhoneMessage> messages,
        List<PhoneNumberEntry> contactNumbers,
        List<PhoneGroup> groups,
        List<PhonePhoto> photos,
        List<QsTileSnapshot> qsTiles
) implements CustomPacketPayload {
    /**
     * These per-list caps are used in two places: the constructor trims lists to them, and
     * `decode` throws when a received count exceeds them. On read, `MAX_CONTACTS` also bounds
     * online players, and `MAX_GROUP_MEMBERS` also bounds each message's three phone-id lists.
     */
    public static final int MAX_APPS = 64;
    public static final int MAX_MOD_APPS = 64;
    public static final int MAX_NOTES = 128;
    public static final int MAX_CONTACTS = 256;
    public static final int MAX_BLOCKED_PLAYERS = 256;
    public static final int MAX_ONLINE_PLAYERS = 256;
    public static final int MAX_MESSAGES = 512;
    public static final int MAX_CONTACT_NUMBERS = 256;
    public static final int MAX_GROUPS = 32;
    public static final int MAX_GROUP_MEMBERS = 32;
    public static final int MAX_PHOTOS = 512;
    public static final int MAX_THEMES = 64;
    public static final int MAX_QS_TILES = 32;
    /**
     * This is the identifier the networking layer pairs with `STREAM_CODEC`; `type()` returns it
     * for every instance.
     */
    public static final CustomPacketPayload.Type<PhoneSnapshotPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("voxelphone", "phone_snapshot"));
    /**
     * Adapts the two private methods into a codec; the encoder lambda receives the buffer first
     * and the payload second.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneSnapshotPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> encode(buffer, payload), buffer -> decode(buffer));

    /**
     * Trims each list to its cap and stores unmodifiable copies. A null list makes `bounded` or
     * `recent` throw `NullPointerException` at `size()`, and a list holding a null element makes
     * `List.copyOf` throw as well.
     */
    public PhoneSnapshotPayload {
        installedApps = bounded(installedApps, MAX_APPS);
        appOrder = bounded(appOrder, MAX_APPS);
        modApps = bounded(modApps, MAX_MOD_APPS);
        themes = bounded(themes, MAX_THEMES);
        notes = bounded(notes, MAX_NOTES);
        contacts = bounded(contacts, MAX_CONTACTS);
        blockedPlayers = bounded(blockedPlayers, MAX_BLOCKED_PLAYERS);
        onlinePlayers = bounded(onlinePlayers, MAX_ONLINE_PLAYERS);
        // Messages keep the tail rather than the head. With 600 messages, `recent` keeps indices
        // 88 to 599, where `bounded` would keep 0 to 511.
        messages = recent(messages, MAX_MESSAGES);
        contactNumbers = bounded(contactNumbers, MAX_CONTACT_NUMBERS);
        // Groups are rebuilt so that each group's member list is capped too. `decode` requires at
        // least one member per group.
        groups = bounded(groups, MAX_GROUPS).stream()
                .map(group -> new PhoneGroup(
                        group.id(),
                        group.name(),
                        group.ownerPhoneId(),
                        bounded(group.memberPhoneIds(), MAX_GROUP_MEMBERS)))
                .toList();
        photos = bounded(photos, MAX_PHOTOS);
        qsTiles = bounded(qsTiles, MAX_QS_TILES);
    }

    /**
     * Only `installedApps` and `appOrder` are reworked here. Every other value passes straight to
     * the constructor, which applies the caps.
     */
    public static PhoneSnapshotPayload from(
            PhoneRecord phone,
            List<PhoneModAppSnapshot> modApps,
            List<PhoneThemeSnapshot> themes,
            List<PhoneContact> onlinePlayers,
            List<PhoneMessage> messages,
            List<PhoneNumberEntry> contactNumbers,
            List<PhoneGroup> groups,
            List<PhonePhoto> photos,
            List<QsTileSnapshot> qsTiles) {
        // An app counts as known if it is built in or is the `appId` of one of the given mod apps.
        // Stored ids for anything else are dropped from both lists below.
        var knownPanels = new HashSet<>(PhoneService.BUILT_IN_APPS);
        modApps.forEach(app -> knownPanels.add(app.appId()));
        // `distinct` keeps the first occurrence. For stored installed apps [a, b, c, z] with z
        // unknown, the result is [a, b, c].
        var installedApps = phone.installedApps().stream()
                .filter(knownPanels::contains)
                .distinct()
                .toList();
        // `placed` records ids that already have a slot. Each stored slot keeps its position: it
        // keeps its id only the first time an installed id appears, and otherwise becomes the
        // blank "". With stored order [b, z, b, a], this gives [b, "", "", a].
        var placed = new HashSet<String>();
        var appOrder = new ArrayList<String>();
        for (String appId : phone.appOrder()) {
            // `&&` short-circuits, so `placed.add` runs only for installed ids. An unknown id
            // therefore never marks itself as placed.
            appOrder.add(installedApps.contains(appId) && placed.add(appId) ? appId : "");
        }
        // Installed apps that never appeared in the stored order go at the end in installed order.
        // Continuing the example, the result is [b, "", "", a, c]. Once the order holds MAX_APPS
        // slots they take its first blank slots instead, so the cap drops none of them.
        installedApps.stream().filter(placed::add).forEach(appId -> {
            // Below `MAX_APPS` slots, `empty` is -1 and the id is appended. At or above
            // `MAX_APPS`, `indexOf` returns the first blank slot, or -1 when there is none, in
            // which case the id is appended as well.
            int empty = appOrder.size() < MAX_APPS ? -1 : appOrder.indexOf("");
            if (empty >= 0) appOrder.set(empty, appId);
            else appOrder.add(appId);
        });
        return new PhoneSnapshotPayload(
                phone.id().toString(),
                phone.generation(),
                phone.number(),
                phone.ownerName(),
                phone.activationDate(),
                phone.bodyColor(),
                phone.silent(),
                phone.wallpaper(),
                phone.ringTone(),
                phone.textTone(),
                phone.pushTone(),
                phone.activeThemeId(),
                phone.activeThemeHash(),
                installedApps,
                appOrder,
                modApps,
                themes,
                phone.notes(),
                phone.contacts(),
                phone.blockedPlayers(),
                onlinePlayers,
                messages,
                contactNumbers,
                groups,
                photos,
                qsTiles);
    }

    @Override
    public CustomPacketPayload.Type<PhoneSnapshotPayload> type() {
        return TYPE;
    }

    /**
     * Writes fields in a fixed order that `decode` reads back one for one, so adding, removing or
     * reordering a field here needs the same change there. Strings go through `writeUtf` with a
     * maximum length, which throws when a string is longer. Lists go out as a VarInt count
     * followed by their entries.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, PhoneSnapshotPayload payload) {
        // `from` fills `phoneId` with `UUID.toString`, which is always 36 characters, exactly this
        // limit. `decode` parses it back with `UUID.fromString` for photos.
        buffer.writeUtf(payload.phoneId, 36);
        buffer.writeVarInt(payload.generation);
        buffer.writeUtf(payload.number, 7);
        buffer.writeUtf(payload.ownerName, 32);
        buffer.writeLong(payload.activationDate);
        buffer.writeInt(payload.bodyColor);
        buffer.writeBoolean(payload.silent);
        buffer.writeUtf(payload.wallpaper, 48);
        buffer.writeUtf(payload.ringTone, 48);
        buffer.writeUtf(payload.textTone, 48);
        buffer.writeUtf(payload.pushTone, 48);
        buffer.writeUtf(payload.activeThemeId, 32);
        buffer.writeUtf(payload.activeThemeHash, 64);
        // `installedApps` and `appOrder` share one format, and `readApps` rejects more than
        // `MAX_APPS` entries for either. Blank order slots travel as empty strings.
        writeApps(buffer, payload.installedApps);
        writeApps(buffer, payload.appOrder);
        buffer.writeVarInt(payload.modApps.size());
        for (PhoneModAppSnapshot app : payload.modApps) {
            buffer.writeUtf(app.appId(), 32);
            buffer.writeUtf(app.modId(), 32);
            buffer.writeUtf(app.label(), 32);
            buffer.writeUtf(app.iconPath(), 128);
            buffer.writeUtf(app.author(), 64);
            buffer.writeUtf(app.category(), 32);
            buffer.writeUtf(app.description(), 512);
            buffer.writeInt(app.color());
            buffer.writeBoolean(app.appStoreVisible());
            buffer.writeUtf(app.iconUrl(), 512);
            buffer.writeUtf(app.iconHash(), 64);
            buffer.writeUtf(app.version(), 64);
        }
        buffer.writeVarInt(payload.themes.size());
        for (PhoneThemeSnapshot theme : payload.themes) {
            buffer.writeUtf(theme.id(), 32);
            buffer.writeUtf(theme.name(), 32);
            buffer.writeUtf(theme.author(), 64);
            buffer.writeUtf(theme.version(), 64);
            buffer.writeUtf(theme.description(), 512);
            buffer.writeUtf(theme.previewIcon(), 128);
            buffer.writeUtf(theme.hash(), 64);
            writePalette(buffer, theme.palette());
        }
        // Each note writes its checked-line flags as a count followed by one boolean per line.
        // `decode` accepts at most 512 flags per note.
        buffer.writeVarInt(payload.notes.size());
        for (PhoneNote note : payload.notes) {
            buffer.writeUUID(note.id());
            buffer.writeUtf(note.title(), 32);
            buffer.writeUtf(note.text(), 512);
            buffer.writeBoolean(note.todo());
            buffer.writeVarInt(note.checkedLines().size());
            for (boolean checkedLine : note.checkedLines()) {
                buffer.writeBoolean(checkedLine);
            }
        }
        // Contacts and online players use the same layout through `writeContacts`, so
        // `readContacts` reads both.
        writeContacts(buffer, payload.contacts);
        buffer.writeVarInt(payload.blockedPlayers.size());
        payload.blockedPlayers.forEach(buffer::writeUUID);
        writeContacts(buffer, payload.onlinePlayers);
        buffer.writeVarInt(payload.messages.size());
        for (PhoneMessage message : payload.messages) {
            buffer.writeUUID(message.id());
            buffer.writeUUID(message.senderPhoneId());
            buffer.writeUUID(message.recipientPhoneId());
            // A nullable UUID is sent as a presence flag, followed by the value only when it is
            // present. The same pattern covers `attachmentId`, `noteUuid` and a contact's
            // `photoId`.
            buffer.writeBoolean(message.groupId() != null);
            if (message.groupId() != null) {
                buffer.writeUUID(message.groupId());
            }
            buffer.writeLong(message.sentAt());
            buffer.writeUtf(message.text(), 512);
            buffer.writeBoolean(message.attachmentId() != null);
            if (message.attachmentId() != null) {
                buffer.writeUUID(message.attachmentId());
            }
            buffer.writeUtf(message.noteTitle(), 32);
            buffer.writeUtf(message.noteText(), 512);
            buffer.writeBoolean(message.noteUuid() != null);
            if (message.noteUuid() != null) {
                buffer.writeUUID(message.noteUuid());
            }
            buffer.writeBoolean(message.read());
            // Each message carries three phone-id lists, and each is read back with a limit of
            // `MAX_GROUP_MEMBERS` entries.
            writePhoneIds(buffer, message.visibleToPhoneIds());
            writePhoneIds(buffer, message.readByPhoneIds());
            writePhoneIds(buffer, message.hiddenFromPhoneIds());
        }
        buffer.writeVarInt(payload.contactNumbers.size());
        for (PhoneNumberEntry entry : payload.contactNumbers) {
            buffer.writeUUID(entry.phoneId());
            buffer.writeUtf(entry.number(), 7);
        }
        // Group members are written as a count followed by UUIDs. The constructor has already
        // capped each member list at `MAX_GROUP_MEMBERS`.
        buffer.writeVarInt(payload.groups.size());
        for (PhoneGroup group : payload.groups) {
            buffer.writeUUID(group.id());
            buffer.writeUtf(group.name(), 32);
            buffer.writeUUID(group.ownerPhoneId());
            buffer.writeVarInt(group.memberPhoneIds().size());
            group.memberPhoneIds().forEach(buffer::writeUUID);
        }
        // Only each photo's id, capture time, dimension and x, y, z coordinates are written.
        // `decode` supplies the remaining `PhonePhoto` arguments itself.
        buffer.writeVarInt(payload.photos.size());
        for (PhonePhoto photo : payload.photos) {
            buffer.writeUUID(photo.id());
            buffer.writeLong(photo.capturedAt());
            buffer.writeUtf(photo.dimension(), 128);
            buffer.writeInt(photo.x());
            buffer.writeInt(photo.y());
            buffer.writeInt(photo.z());
        }
        // Each tile writes six bounded strings and its on/off state. The order of the strings here
        // must match the `QsTileSnapshot` constructor arguments in `decode`.
        buffer.writeVarInt(payload.qsTiles.size());
        for (QsTileSnapshot tile : payload.qsTiles) {
            buffer.writeUtf(tile.id(), 32);
            buffer.writeUtf(tile.onNamespace(), 32);
            buffer.writeUtf(tile.onPath(), 128);
            buffer.writeUtf(tile.offNamespace(), 32);
            buffer.writeUtf(tile.offPath(), 128);
            buffer.writeUtf(tile.label(), 16);
            buffer.writeBoolean(tile.stateOn());
        }
    }

    /**
     * Reads fields in the order `encode` writes them. Many values are read inside constructor
     * argument lists; this works because Java evaluates arguments left to right, so reordering
     * those arguments would change which bytes land in which field. Each count is checked before
     * its list is allocated, so a bad count throws instead of sizing an oversized `ArrayList`.
     */
    private static PhoneSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
        var phoneId = buffer.readUtf(36);
        var generation = buffer.readVarInt();
        var number = buffer.readUtf(7);
        var ownerName = buffer.readUtf(32);
        var activationDate = buffer.readLong();
        var bodyColor = buffer.readInt();
        var silent = buffer.readBoolean();
        var wallpaper = buffer.readUtf(48);
        var ringTone = buffer.readUtf(48);
        var textTone = buffer.readUtf(48);
        var pushTone = buffer.readUtf(48);
        var activeThemeId = buffer.readUtf(32);
        var activeThemeHash = buffer.readUtf(64);
        // Both lists go through `readApps`, so each is held to `MAX_APPS` entries of at most 32
        // characters.
        var installedApps = readApps(buffer);
        var appOrder = readApps(buffer);
        var modAppCount = buffer.readVarInt();
        if (modAppCount < 0 || modAppCount > MAX_MOD_APPS) {
            throw new IllegalArgumentException("Invalid mod app count");
        }
        var modApps = new ArrayList<PhoneModAppSnapshot>(modAppCount);
        for (int index = 0; index < modAppCount; index++) {
            modApps.add(new PhoneModAppSnapshot(
                    buffer.readUtf(32), buffer.readUtf(32), buffer.readUtf(32), buffer.readUtf(128),
                    buffer.readUtf(64), buffer.readUtf(32), buffer.readUtf(512), buffer.readInt(),
                    buffer.readBoolean(), buffer.readUtf(512), buffer.readUtf(64), buffer.readUtf(64)));
        }
        var themeCount = buffer.readVarInt();
        if (themeCount < 0 || themeCount > MAX_THEMES) {
            throw new IllegalArgumentException("Invalid theme count");
        }
        var themes = new ArrayList<PhoneThemeSnapshot>(themeCount);
        for (int index = 0; index < themeCount; index++) {
            themes.add(new PhoneThemeSnapshot(
                    buffer.readUtf(32), buffer.readUtf(32), buffer.readUtf(64), buffer.readUtf(64),
                    buffer.readUtf(512), buffer.readUtf(128), buffer.readUtf(64), readPalette(buffer)));
        }
        var noteCount = buffer.readVarInt();
        if (noteCount < 0 || noteCount > MAX_NOTES) {
            throw new IllegalArgumentException("Invalid phone note count");
        }
        var notes = new ArrayList<PhoneNote>(noteCount);
        for (int index = 0; index < noteCount; index++) {
            var id = buffer.readUUID();
            var title = buffer.readUtf(32);
            var text = buffer.readUtf(512);
            var todo = buffer.readBoolean();
            var checkedCount = buffer.readVarInt();
            // This per-note flag limit of 512 has no named constant. It is independent of
            // `MAX_NOTES`, which bounds the number of notes.
            if (checkedCount < 0 || checkedCount > 512) {
                throw new IllegalArgumentException("Invalid note task count");
            }
            var checkedLines = new ArrayList<Boolean>(checkedCount);
            for (int check = 0; check < checkedCount; check++) {
                checkedLines.add(buffer.readBoolean());
            }
            notes.add(new PhoneNote(id, title, text, todo, checkedLines));
        }
        var contacts = readContacts(buffer);
        var blockedCount = buffer.readVarInt();
        if (blockedCount < 0 || blockedCount > MAX_BLOCKED_PLAYERS) {
            throw new IllegalArgumentException("Invalid blocked player count");
        }
        var blockedPlayers = new ArrayList<UUID>(blockedCount);
        for (int index = 0; index < blockedCount; index++) {
            blockedPlayers.add(buffer.readUUID());
        }
        var onlinePlayers = readContacts(buffer);
        var messageCount = buffer.readVarInt();
        if (messageCount < 0 || messageCount > MAX_MESSAGES) {
            throw new IllegalArgumentException("Invalid phone message count");
        }
        var messages = new ArrayList<PhoneMessage>(messageCount);
        for (int index = 0; index < messageCount; index++) {
            // Each of the three ternaries reads the presence flag written by `encode`, then reads
            // the UUID only when the flag is true. The last three arguments each read one phone-id
            // list, in the order visible, read-by, hidden.
            messages.add(new PhoneMessage(buffer.readUUID(), buffer.readUUID(), buffer.readUUID(),
                    buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readLong(), buffer.readUtf(512),
                    buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readUtf(32), buffer.readUtf(512),
                    buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readBoolean(), readPhoneIds(buffer), readPhoneIds(buffer), readPhoneIds(buffer)));
        }
        var contactNumberCount = buffer.readVarInt();
        if (contactNumberCount < 0 || contactNumberCount > MAX_CONTACT_NUMBERS) {
            throw new IllegalArgumentException("Invalid contact phone count");
        }
        var contactNumbers = new ArrayList<PhoneNumberEntry>(contactNumberCount);
        for (int index = 0; index < contactNumberCount; index++) {
            contactNumbers.add(new PhoneNumberEntry(buffer.readUUID(), buffer.readUtf(7)));
        }
        var groupCount = buffer.readVarInt();
        if (groupCount < 0 || groupCount > MAX_GROUPS) {
            throw new IllegalArgumentException("Invalid group count");
        }
        var groups = new ArrayList<PhoneGroup>(groupCount);
        for (int index = 0; index < groupCount; index++) {
            var id = buffer.readUUID();
            var name = buffer.readUtf(32);
            var owner = buffer.readUUID();
            var memberCount = buffer.readVarInt();
            // The lower bound here is 1, unlike the other counts. A group that arrives with zero
            // members fails the whole decode.
            if (memberCount < 1 || memberCount > MAX_GROUP_MEMBERS) {
                throw new IllegalArgumentException("Invalid group member count");
            }
            var members = new ArrayList<UUID>(memberCount);
            for (int member = 0; member < memberCount; member++) {
                members.add(buffer.readUUID());
            }
            groups.add(new PhoneGroup(id, name, owner, members));
        }
        var photoCount = buffer.readVarInt();
        if (photoCount < 0 || photoCount > MAX_PHOTOS) {
            throw new IllegalArgumentException("Invalid photo count");
        }
        var photos = new ArrayList<PhonePhoto>(photoCount);
        for (int index = 0; index < photoCount; index++) {
            // The second argument comes from this snapshot's `phoneId` string, parsed once per
            // photo; `UUID.fromString` throws `IllegalArgumentException` if that string is not a
            // UUID. The third and fifth arguments are constants because `encode` never writes
            // those fields.
            photos.add(new PhonePhoto(buffer.readUUID(), UUID.fromString(phoneId), "",
                    buffer.readLong(), new UUID(0L, 0L), buffer.readUtf(128),
                    buffer.readInt(), buffer.readInt(), buffer.readInt()));
        }
        var qsTileCount = buffer.readVarInt();
        if (qsTileCount < 0 || qsTileCount > MAX_QS_TILES) {
            throw new IllegalArgumentException("Invalid quick settings tile count");
        }
        var qsTiles = new ArrayList<QsTileSnapshot>(qsTileCount);
        for (int index = 0; index < qsTileCount; index++) {
            qsTiles.add(new QsTileSnapshot(
                    buffer.readUtf(32), buffer.readUtf(32), buffer.readUtf(128),
                    buffer.readUtf(32), buffer.readUtf(128), buffer.readUtf(16),
                    buffer.readBoolean()));
        }
        // Passing the values through the constructor again yields unmodifiable copies. Every
        // decoded list already fits the cap the constructor applies, so nothing is trimmed here.
        return new PhoneSnapshotPayload(phoneId, generation, number, ownerName, activationDate,
                bodyColor, silent, wallpaper, ringTone, textTone, pushTone, activeThemeId,
                activeThemeHash, installedApps, appOrder,
                modApps, themes, notes, contacts, blockedPlayers, onlinePlayers, messages,
                contactNumbers, groups, photos, qsTiles);
    }

    /**
     * Writes a VarInt count and then each id, capped at 32 characters.
     */
    private static void writeApps(RegistryFriendlyByteBuf buffer, List<String> apps) {
        buffer.writeVarInt(apps.size());
        apps.forEach(appId -> buffer.writeUtf(appId, 32));
    }

    /**
     * This is the inverse of `writeApps`. A count outside 0 to `MAX_APPS` throws before any string
     * is read.
     */
    private static List<String> readApps(RegistryFriendlyByteBuf buffer) {
        var size = buffer.readVarInt();
        if (size < 0 || size > MAX_APPS) {
            throw new IllegalArgumentException("Invalid phone app list size");
        }
        var apps = new ArrayList<String>(size);
        for (int index = 0; index < size; index++) {
            apps.add(buffer.readUtf(32));
        }
        return apps;
    }

    /**
     * Writes eight palette strings of at most 9 characters each, in a fixed order that
     * `readPalette` must follow exactly.
     */
    private static void writePalette(RegistryFriendlyByteBuf buffer, PhoneThemePalette palette) {
        buffer.writeUtf(palette.outerFrame(), 9);
        buffer.writeUtf(palette.body(), 9);
        buffer.writeUtf(palette.panel(), 9);
        buffer.writeUtf(palette.header(), 9);
        buffer.writeUtf(palette.row(), 9);
        buffer.writeUtf(palette.primaryText(), 9);
        buffer.writeUtf(palette.mutedText(), 9);
        buffer.writeUtf(palette.accent(), 9);
    }

    /**
     * The constructor arguments are read left to right in the same order `writePalette` writes
     * them.
     */
    private static PhoneThemePalette readPalette(RegistryFriendlyByteBuf buffer) {
        return new PhoneThemePalette(buffer.readUtf(9), buffer.readUtf(9), buffer.readUtf(9), buffer.readUtf(9),
                buffer.readUtf(9), buffer.readUtf(9), buffer.readUtf(9), buffer.readUtf(9));
    }

    /**
     * Each contact writes two UUIDs and three bounded strings, then its optional photo id behind a
     * presence flag.
     */
    private static void writeContacts(RegistryFriendlyByteBuf buffer, List<PhoneContact> contacts) {
        buffer.writeVarInt(contacts.size());
        for (PhoneContact contact : contacts) {
            buffer.writeUUID(contact.phoneId());
            buffer.writeUUID(contact.ownerId());
            buffer.writeUtf(contact.displayName(), 32);
            buffer.writeUtf(contact.ownerName(), 32);
            buffer.writeUtf(contact.number(), 7);
            buffer.writeBoolean(contact.photoId() != null);
            if (contact.photoId() != null) {
                buffer.writeUUID(contact.photoId());
            }
        }
    }

    /**
     * Contacts and online players both pass through here, so the count limit for both is
     * `MAX_CONTACTS`, which equals `MAX_ONLINE_PLAYERS`.
     */
    private static List<PhoneContact> readContacts(RegistryFriendlyByteBuf buffer) {
        var count = buffer.readVarInt();
        if (count < 0 || count > MAX_CONTACTS) {
            throw new IllegalArgumentException("Invalid contact count");
        }
        var contacts = new ArrayList<PhoneContact>(count);
        for (int index = 0; index < count; index++) {
            contacts.add(new PhoneContact(buffer.readUUID(), buffer.readUUID(), buffer.readUtf(32),
                    buffer.readUtf(32), buffer.readUtf(7), buffer.readBoolean() ? buffer.readUUID() : null));
        }
        return contacts;
    }

    /**
     * Writes a count and then each UUID. `readPhoneIds` accepts at most `MAX_GROUP_MEMBERS`
     * entries per list.
     */
    private static void writePhoneIds(RegistryFriendlyByteBuf buffer, List<UUID> phoneIds) {
        buffer.writeVarInt(phoneIds.size());
        phoneIds.forEach(buffer::writeUUID);
    }

    /**
     * Used for each message's visible, read and hidden phone-id lists, with the limit taken from
     * `MAX_GROUP_MEMBERS`.
     */
    private static List<UUID> readPhoneIds(RegistryFriendlyByteBuf buffer) {
        var count = buffer.readVarInt();
        if (count < 0 || count > MAX_GROUP_MEMBERS) {
            throw new IllegalArgumentException("Invalid group message recipient count");
        }
        var phoneIds = new ArrayList<UUID>(count);
        for (int index = 0; index < count; index++) {
            phoneIds.add(buffer.readUUID());
        }
        return phoneIds;
    }

    /**
     * Keeps the first `maximum` entries. With 300 contacts and a maximum of 256, indices 0 to 255
     * remain, while a shorter list is copied whole. `List.copyOf` makes the result unmodifiable.
     */
    private static <T> List<T> bounded(List<T> values, int maximum) {
        return List.copyOf(values.subList(0, Math.min(values.size(), maximum)));
    }

    /**
     * Keeps the last `maximum` entries. For 600 values and a maximum of 512, the start is max(0,
     * 88) = 88, so indices 88 to 599 remain. For 100 values, the start is max(0, -412) = 0 and
     * every value is kept.
     */
    private static <T> List<T> recent(List<T> values, int maximum) {
        return List.copyOf(values.subList(Math.max(0, values.size() - maximum), values.size()));
    }
}
