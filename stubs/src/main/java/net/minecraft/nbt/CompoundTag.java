// Stand-in for Minecraft's CompoundTag: a plain map of named tags.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private static final byte END = 0;

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** Stores the tag under the key and returns the tag it replaced, or null. */
    public Tag put(String key, Tag tag) {
        return tags.put(key, Objects.requireNonNull(tag, "Null value for " + key));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, ValueTag.ofInt(value));
    }

    public void putLong(String key, long value) {
        put(key, ValueTag.ofLong(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, ValueTag.ofByte(value ? (byte) 1 : (byte) 0));
    }

    /** A UUID is kept as four ints, most significant first. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        put(key, ValueTag.ofInts(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public void putByteArray(String key, byte[] value) {
        put(key, ValueTag.ofBytes(value));
    }

    /** The bytes under the key, or an empty array when absent or of another type. */
    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ValueTag value && value.getId() == ValueTag.BYTE_ARRAY
                ? value.bytes() : new byte[0];
    }

    /** The string under the key, or "" when absent or of another type. */
    public String getString(String key) {
        return tags.get(key) instanceof StringTag value ? value.getAsString() : "";
    }

    /** The number under the key as an int, or 0 when absent or not a number. */
    public int getInt(String key) {
        return (int) number(key);
    }

    public long getLong(String key) {
        return number(key);
    }

    public boolean getBoolean(String key) {
        return (byte) number(key) != 0;
    }

    private long number(String key) {
        return tags.get(key) instanceof ValueTag value && value.isNumber() ? value.asLong() : 0L;
    }

    public UUID getUUID(String key) {
        Tag tag = tags.get(key);
        if (!hasUUID(key)) {
            throw new IllegalArgumentException("Expected a UUID (four ints) under '" + key + "', found " + tag);
        }
        int[] ints = ((ValueTag) tag).ints();
        long most = ((long) ints[0] << 32) | (ints[1] & 0xFFFFFFFFL);
        long least = ((long) ints[2] << 32) | (ints[3] & 0xFFFFFFFFL);
        return new UUID(most, least);
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof ValueTag value && value.getId() == ValueTag.INT_ARRAY
                && value.ints().length == 4;
    }

    /** The compound under the key (the stored one, so changes show), or a new empty one. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /**
     * The list under the key when it is empty or holds elements of the given type; otherwise a new
     * empty list.
     */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    /** The keys present, in insertion order (a live view). */
    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** Writes every entry as type id, name and value, then an end marker. */
    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(END);
    }

    /** Reads a compound written by {@link #write}. */
    public static CompoundTag readFrom(DataInput input) throws IOException {
        CompoundTag compound = new CompoundTag();
        byte id;
        while ((id = input.readByte()) != END) {
            String key = input.readUTF();
            compound.tags.put(key, readTag(id, input));
        }
        return compound;
    }

    static Tag readTag(byte id, DataInput input) throws IOException {
        return switch (id) {
            case TAG_STRING -> StringTag.valueOf(input.readUTF());
            case TAG_COMPOUND -> readFrom(input);
            case ListTag.LIST -> ListTag.readFrom(input);
            default -> ValueTag.read(id, input);
        };
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag that && tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (text.length() > 1) {
                text.append(',');
            }
            text.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return text.append('}').toString();
    }
}
