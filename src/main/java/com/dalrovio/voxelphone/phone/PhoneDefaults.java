/*
 * Holds a phone's body color, silent flag, installed apps, app order, notes and contacts as an
 * immutable record, taken from a PhoneRecord by from() or restored from NBT. save writes each
 * field under a fixed key and hands notes and contacts to their own save methods. load reads the
 * same keys back and falls back to PhoneRecord.DEFAULT_APP_ORDER for empty app lists.
 */
package com.dalrovio.voxelphone.phone;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record PhoneDefaults(int bodyColor, boolean silent, List<String> installedApps, List<String> appOrder,
                            List<PhoneNote> notes, List<PhoneContact> contacts) {
    /**
     * The same default order list serves as both the installed apps and their order, with no notes
     * or contacts.
     */
    public static final PhoneDefaults DEFAULT = new PhoneDefaults(0x3E415B, false,
        PhoneRecord.DEFAULT_APP_ORDER, PhoneRecord.DEFAULT_APP_ORDER, List.of(), List.of());

    /**
     * Copying every list keeps later changes to a caller's list out of the record; List.copyOf
     * throws on a null list or a null element.
     */
    public PhoneDefaults {
        installedApps = List.copyOf(installedApps);
        appOrder = List.copyOf(appOrder);
        notes = List.copyOf(notes);
        contacts = List.copyOf(contacts);
    }

    public static PhoneDefaults from(PhoneRecord record) {
        return new PhoneDefaults(record.bodyColor(), record.silent(), record.installedApps(), record.appOrder(),
            record.notes(), record.contacts());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("body_color", bodyColor);
        tag.putBoolean("silent", silent);
        tag.put("installed_apps", saveApps(installedApps));
        tag.put("app_order", saveApps(appOrder));
        ListTag notesTag = new ListTag();
        notes.forEach(note -> notesTag.add(note.save()));
        tag.put("notes", notesTag);
        ListTag contactsTag = new ListTag();
        contacts.forEach(contact -> contactsTag.add(contact.save()));
        tag.put("contacts", contactsTag);
        return tag;
    }

    public static PhoneDefaults load(CompoundTag tag) {
        List<String> installed = loadApps(tag, "installed_apps");
        List<String> order = loadApps(tag, "app_order");
        List<PhoneNote> notes = tag.getList("notes", Tag.TAG_COMPOUND).stream()
            .map(item -> PhoneNote.load((CompoundTag) item)).toList();
        List<PhoneContact> contacts = tag.getList("contacts", Tag.TAG_COMPOUND).stream()
            .map(item -> PhoneContact.load((CompoundTag) item)).toList();
        // An empty app list, whether missing from the tag or saved empty, is restored as the
        // default order, so a phone saved with no apps does not load back with none.
        return new PhoneDefaults(tag.getInt("body_color"), tag.getBoolean("silent"),
            installed.isEmpty() ? PhoneRecord.DEFAULT_APP_ORDER : installed,
            order.isEmpty() ? PhoneRecord.DEFAULT_APP_ORDER : order,
            notes, contacts);
    }

    private static ListTag saveApps(List<String> apps) {
        ListTag list = new ListTag();
        apps.forEach(app -> list.add(StringTag.valueOf(app)));
        return list;
    }

    private static List<String> loadApps(CompoundTag tag, String key) {
        return tag.getList(key, Tag.TAG_STRING).stream().map(Tag::getAsString).toList();
    }
}
