/*
 * Describes a named group of phones with one owner as an immutable record whose with-methods
 * return changed copies. save stores members as UUID strings, and load parses them back and keeps
 * the owner in the member list.
 */
package com.dalrovio.voxelphone.phone;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record PhoneGroup(UUID id, String name, UUID ownerPhoneId, List<UUID> memberPhoneIds) {
    public PhoneGroup {
        memberPhoneIds = List.copyOf(memberPhoneIds);
    }

    /**
     * The new list is taken as is; unlike load, nothing here adds the owner to it.
     */
    public PhoneGroup withMembers(List<UUID> phoneIds) {
        return new PhoneGroup(id, name, ownerPhoneId, phoneIds);
    }

    public PhoneGroup withOwner(UUID newOwner) {
        return new PhoneGroup(id, name, newOwner, memberPhoneIds);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name);
        tag.putUUID("owner", ownerPhoneId);
        ListTag members = new ListTag();
        memberPhoneIds.forEach(member -> members.add(StringTag.valueOf(member.toString())));
        tag.put("members", members);
        return tag;
    }

    /**
     * Unparseable member strings are dropped and repeats removed. If the owner is then missing it
     * is put first, so saved members [A, bad, A] with owner B load as [B, A].
     */
    public static PhoneGroup load(CompoundTag tag) {
        List<UUID> members = tag.getList("members", Tag.TAG_STRING).stream()
            .map(Tag::getAsString)
            .map(value -> {
                try {
                    return UUID.fromString(value);
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        UUID owner = tag.getUUID("owner");
        if (!members.contains(owner)) {
            members = Stream.concat(Stream.of(owner), members.stream()).toList();
        }
        return new PhoneGroup(tag.getUUID("id"), tag.getString("name"), owner, members);
    }
}
