/*
 * Holds one phone's persistent state as an immutable value and converts it to and from NBT. Each
 * with method builds a fresh record that differs from this one in one field or a small group of
 * fields, so callers replace the stored record rather than edit it. save writes every component
 * under the fixed key constants, and load reads them back. While loading, it fills in defaults for
 * keys an older tag may lack, falls back to default app lists when they are empty, and remaps one
 * retired tone id.
 */
package com.dalrovio.voxelphone.phone;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Every constructor call below passes all nineteen components by position in this order, so adding
 * or reordering a component means updating each with method and load.
 */
public record PhoneRecord(
        UUID id,
        int generation,
        String number,
        UUID ownerId,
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
        List<PhoneNote> notes,
        List<PhoneContact> contacts,
        List<UUID> blockedPlayers) {

    /**
     * load uses this as the fallback when the stored installed-app list is empty. Because appOrder
     * then falls back to installedApps, a tag with neither list gets these seven ids as both the
     * installed set and the home order.
     */
    public static final List<String> DEFAULT_APP_ORDER =
            List.of("camera", "gallery", "notepad", "contacts", "texts",
                    "settings", "app_store");

    /**
     * These NBT keys are shared by save and load. Changing a string here makes tags written
     * earlier read as if that field were missing.
     */
    private static final String ID = "id";
    private static final String GENERATION = "generation";
    private static final String NUMBER = "number";
    private static final String OWNER_ID = "owner_id";
    private static final String OWNER_NAME = "owner_name";
    private static final String ACTIVATION_DATE = "activation_date";
    private static final String BODY_COLOR = "body_color";
    private static final String APP_ORDER = "app_order";
    private static final String INSTALLED_APPS = "installed_apps";
    private static final String SILENT = "silent";
    private static final String WALLPAPER = "wallpaper";
    private static final String RING_TONE = "ring_tone";
    private static final String TEXT_TONE = "text_tone";
    private static final String PUSH_TONE = "push_tone";
    private static final String ACTIVE_THEME_ID = "active_theme_id";
    private static final String ACTIVE_THEME_HASH = "active_theme_hash";
    private static final String NOTES = "notes";
    private static final String CONTACTS = "contacts";
    private static final String BLOCKED_PLAYERS = "blocked_players";

    /**
     * Like every with method, this copies all other components unchanged and shares the existing
     * list references. Only lists passed in as arguments are wrapped with List.copyOf.
     */
    public PhoneRecord withGeneration(int newGeneration) {
        return new PhoneRecord(id, newGeneration, number, ownerId, ownerName,
                activationDate, bodyColor, silent, wallpaper, ringTone,
                textTone, pushTone, activeThemeId, activeThemeHash,
                installedApps, appOrder, notes, contacts, blockedPlayers);
    }

    public PhoneRecord withBodyColor(int newBodyColor) {
        return new PhoneRecord(id, generation, number, ownerId, ownerName,
                activationDate, newBodyColor, silent, wallpaper, ringTone,
                textTone, pushTone, activeThemeId, activeThemeHash,
                installedApps, appOrder, notes, contacts, blockedPlayers);
    }

    /**
     * List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
     * reach the record. A null list or a null element throws NullPointerException.
     */
    public PhoneRecord withAppOrder(List<String> newAppOrder) {
        return new PhoneRecord(id, generation, number, ownerId, ownerName,
                activationDate, bodyColor, silent, wallpaper, ringTone,
                textTone, pushTone, activeThemeId, activeThemeHash,
                installedApps, List.copyOf(newAppOrder), notes, contacts,
                blockedPlayers);
    }

    /**
     * Sets the installed set and the order together, snapshotting each with List.copyOf.
     */
    public PhoneRecord withInstalledApps(List<String> newInstalledApps,
            List<String> newAppOrder) {
        return new PhoneRecord(id, generation, number, ownerId, ownerName,
                activationDate, bodyColor, silent, wallpaper, ringTone,
                textTone, pushTone, activeThemeId, activeThemeHash,
                List.copyOf(newInstalledApps), List.copyOf(newAppOrder), notes,
                contacts, blockedPlayers);
    }

    public PhoneRecord withSilent(boolean newSilent) {
        return new PhoneRecord(id, generation, number, ownerId, ownerName,
                activationDate, bodyColor, newSilent, wallpaper, ringTone,
                textTone, pushTone, activeThemeId, activeThemeHash,
                installedApps, appOrder, notes, contacts, blockedPlayers);
    }

    /**
     * Updates the wallpaper, ring tone and text tone in one step. The push tone is left as it is
     * and is set only through withPushTone.
     */
    public PhoneRecord withMedia(String newWallpaper, String newRingTone,
            String newTextTone) {
        return new PhoneRecord(id, generation, number, ownerId, ownerName,
                activationDate, bodyColor, silent, newWallpaper, newRingTone,
                newTextTone, pushTone, activeThemeId, activeThemeHash,
                installedApps, appOrder, notes, contacts, blockedPlayers);
    }

    public PhoneRecord withPushTone(String newPushTone) {
        return new PhoneRecord(id, generation, number, ownerId, ownerName,
                activationDate, bodyColor, silent, wallpaper, ringTone,
                textTone, newPushTone, activeThemeId, activeThemeHash,
                installedApps, appOrder, notes, contacts, blockedPlayers);
    }

    public PhoneRecord withNotes(List<PhoneNote> newNotes) {
        return new PhoneRecord(id, generation, number, ownerId, ownerName,
                activationDate, bodyColor, silent, wallpaper, ringTone,
                textTone, pushTone, activeThemeId, activeThemeHash,
                installedApps, appOrder, List.copyOf(newNotes), contacts,
                blockedPlayers);
    }

    public PhoneRecord withContacts(List<PhoneContact> newContacts) {
        return new PhoneRecord(id, generation, number, ownerId, ownerName,
                activationDate, bodyColor, silent, wallpaper, ringTone,
                textTone, pushTone, activeThemeId, activeThemeHash,
                installedApps, appOrder, notes, List.copyOf(newContacts),
                blockedPlayers);
    }

    public PhoneRecord withBlockedPlayers(List<UUID> newBlockedPlayers) {
        return new PhoneRecord(id, generation, number, ownerId, ownerName,
                activationDate, bodyColor, silent, wallpaper, ringTone,
                textTone, pushTone, activeThemeId, activeThemeHash,
                installedApps, appOrder, notes, contacts,
                List.copyOf(newBlockedPlayers));
    }

    /**
     * The parameter id shadows the record component. So this.id keeps the phone's identity, while
     * the arguments id and hash fill activeThemeId and activeThemeHash.
     */
    public PhoneRecord withTheme(String id, String hash) {
        return new PhoneRecord(this.id, generation, number, ownerId,
                ownerName, activationDate, bodyColor, silent, wallpaper,
                ringTone, textTone, pushTone, id, hash, installedApps, appOrder,
                notes, contacts, blockedPlayers);
    }

    /**
     * Writes each scalar under its key and each list as a ListTag in list order. load therefore
     * restores apps, notes, contacts and blocked players in the same order.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(ID, id);
        tag.putInt(GENERATION, generation);
        tag.putString(NUMBER, number);
        tag.putUUID(OWNER_ID, ownerId);
        tag.putString(OWNER_NAME, ownerName);
        tag.putLong(ACTIVATION_DATE, activationDate);
        tag.putInt(BODY_COLOR, bodyColor);
        tag.putBoolean(SILENT, silent);
        tag.putString(WALLPAPER, wallpaper);
        tag.putString(RING_TONE, ringTone);
        tag.putString(TEXT_TONE, textTone);
        tag.putString(PUSH_TONE, pushTone);
        tag.putString(ACTIVE_THEME_ID, activeThemeId);
        tag.putString(ACTIVE_THEME_HASH, activeThemeHash);

        tag.put(INSTALLED_APPS, saveApps(installedApps));
        tag.put(APP_ORDER, saveApps(appOrder));

        ListTag phoneNotes = new ListTag();
        notes.forEach(note -> phoneNotes.add(note.save()));
        tag.put(NOTES, phoneNotes);

        ListTag phoneContacts = new ListTag();
        contacts.forEach(contact -> phoneContacts.add(contact.save()));
        tag.put(CONTACTS, phoneContacts);

        // Blocked players are stored as canonical UUID strings. load parses them back with
        // UUID.fromString, which throws IllegalArgumentException on a malformed entry.
        ListTag blocked = new ListTag();
        blockedPlayers.forEach(player ->
                blocked.add(StringTag.valueOf(player.toString())));
        tag.put(BLOCKED_PLAYERS, blocked);

        return tag;
    }

    private static ListTag saveApps(List<String> appIds) {
        ListTag apps = new ListTag();
        appIds.forEach(app -> apps.add(StringTag.valueOf(app)));
        return apps;
    }

    /**
     * Rebuilds a record from a tag written by save. getList with an element type yields an empty
     * list when the key is missing or holds another element type, so absent lists load as empty,
     * apart from the app lists handled below.
     */
    public static PhoneRecord load(CompoundTag tag) {
        List<String> installedApps = loadApps(tag, INSTALLED_APPS);
        List<String> appOrder = loadApps(tag, APP_ORDER);

        // The installed list is defaulted first so that the order can fall back to the
        // already-defaulted list. Example: installed_apps [camera, notepad] with no app_order
        // loads with the order [camera, notepad].
        if (installedApps.isEmpty()) {
            installedApps = DEFAULT_APP_ORDER;
        }
        if (appOrder.isEmpty()) {
            appOrder = installedApps;
        }

        // The TAG_COMPOUND filter on getList is what makes each cast to CompoundTag hold.
        List<PhoneNote> notes = tag.getList(NOTES, Tag.TAG_COMPOUND).stream()
                .map(entry -> PhoneNote.load((CompoundTag) entry))
                .toList();
        List<PhoneContact> contacts =
                tag.getList(CONTACTS, Tag.TAG_COMPOUND).stream()
                        .map(entry ->
                                PhoneContact.load((CompoundTag) entry))
                        .toList();
        List<UUID> blockedPlayers =
                tag.getList(BLOCKED_PLAYERS, Tag.TAG_STRING).stream()
                        .map(entry -> UUID.fromString(entry.getAsString()))
                        .toList();

        // When its key is absent, the activation date falls back to 0, the wallpaper and tones to
        // fixed ids, and the theme id and hash to empty strings. Tone values, whether stored or
        // defaulted, pass through migrateTone.
        return new PhoneRecord(
                tag.getUUID(ID),
                tag.getInt(GENERATION),
                tag.getString(NUMBER),
                tag.getUUID(OWNER_ID),
                tag.getString(OWNER_NAME),
                tag.contains(ACTIVATION_DATE) ? tag.getLong(ACTIVATION_DATE) : 0L,
                tag.getInt(BODY_COLOR),
                tag.getBoolean(SILENT),
                tag.contains(WALLPAPER) ? tag.getString(WALLPAPER) : "bundled:bg-1",
                migrateTone(tag.contains(RING_TONE) ? tag.getString(RING_TONE) : "minecraft:block.note_block.pling"),
                migrateTone(tag.contains(TEXT_TONE) ? tag.getString(TEXT_TONE) : "minecraft:entity.experience_orb.pickup"),
                migrateTone(tag.contains(PUSH_TONE) ? tag.getString(PUSH_TONE) : "minecraft:block.note_block.pling"),
                tag.contains(ACTIVE_THEME_ID) ? tag.getString(ACTIVE_THEME_ID) : "",
                tag.contains(ACTIVE_THEME_HASH) ? tag.getString(ACTIVE_THEME_HASH) : "",
                installedApps,
                appOrder,
                notes,
                contacts,
                blockedPlayers);
    }

    /** Remaps the stored amethyst chime tone to the note block chime on load. */
    private static String migrateTone(String tone) {
        // Any other value, including the default tones supplied by load, is returned unchanged.
        return "minecraft:block.amethyst_block.chime".equals(tone)
                ? "minecraft:block.note_block.chime" : tone;
    }

    /**
     * A missing key or a list of another element type gives an empty list, which load then
     * replaces with a fallback.
     */
    private static List<String> loadApps(CompoundTag tag, String key) {
        return tag.getList(key, Tag.TAG_STRING).stream()
                .map(Tag::getAsString)
                .toList();
    }

    /**
     * UUID.toString always gives the 36-character hyphenated form, so this is the first hex group.
     * Example: 123e4567-e89b-12d3-a456-426614174000 gives 123e4567.
     */
    public String shortId() {
        return id.toString().substring(0, 8);
    }
}
