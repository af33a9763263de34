// Stand-in for Minecraft's numeric and array tags (byte, int, long, byte[], int[]): one value with its type id.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

final class ValueTag implements Tag {
    static final byte BYTE = 1;
    static final byte INT = 3;
    static final byte LONG = 4;
    static final byte BYTE_ARRAY = 7;
    static final byte INT_ARRAY = 11;

    private final byte id;
    private final Object value;

    private ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    static ValueTag ofByte(byte value) {
        return new ValueTag(BYTE, value);
    }

    static ValueTag ofInt(int value) {
        return new ValueTag(INT, value);
    }

    static ValueTag ofLong(long value) {
        return new ValueTag(LONG, value);
    }

    static ValueTag ofBytes(byte[] value) {
        // The array is copied here and again in bytes() and ints(); Minecraft's ByteArrayTag and
        // IntArrayTag keep and hand back the caller's array itself, so changes show through there.
        return new ValueTag(BYTE_ARRAY, value.clone());
    }

    static ValueTag ofInts(int[] value) {
        return new ValueTag(INT_ARRAY, value.clone());
    }

    boolean isNumber() {
        return value instanceof Number;
    }

    /** The value as a long; 0 for arrays. */
    long asLong() {
        return value instanceof Number number ? number.longValue() : 0L;
    }

    byte[] bytes() {
        return ((byte[]) value).clone();
    }

    int[] ints() {
        return ((int[]) value).clone();
    }

    static ValueTag read(byte id, DataInput input) throws IOException {
        switch (id) {
            case BYTE:
                return ofByte(input.readByte());
            case INT:
                return ofInt(input.readInt());
            case LONG:
                return ofLong(input.readLong());
            case BYTE_ARRAY: {
                // No size limit is applied to the length here; Minecraft's reader counts it
                // against an NbtAccounter quota and fails once that is passed.
                byte[] bytes = new byte[input.readInt()];
                input.readFully(bytes);
                return new ValueTag(BYTE_ARRAY, bytes);
            }
            case INT_ARRAY: {
                int[] ints = new int[input.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = input.readInt();
                }
                return new ValueTag(INT_ARRAY, ints);
            }
            default:
                throw new IOException("Unknown tag type " + id);
        }
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        switch (id) {
            case BYTE -> output.writeByte((Byte) value);
            case INT -> output.writeInt((Integer) value);
            case LONG -> output.writeLong((Long) value);
            case BYTE_ARRAY -> {
                byte[] bytes = (byte[]) value;
                output.writeInt(bytes.length);
                output.write(bytes);
            }
            default -> {
                int[] ints = (int[]) value;
                output.writeInt(ints.length);
                for (int element : ints) {
                    output.writeInt(element);
                }
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ValueTag that) || id != that.id) {
            return false;
        }
        return switch (id) {
            case BYTE_ARRAY -> Arrays.equals((byte[]) value, (byte[]) that.value);
            case INT_ARRAY -> Arrays.equals((int[]) value, (int[]) that.value);
            default -> value.equals(that.value);
        };
    }

    @Override
    public int hashCode() {
        return switch (id) {
            case BYTE_ARRAY -> Arrays.hashCode((byte[]) value);
            case INT_ARRAY -> Arrays.hashCode((int[]) value);
            default -> value.hashCode();
        };
    }

    @Override
    public String toString() {
        return switch (id) {
            case BYTE -> value + "b";
            case LONG -> value + "L";
            case BYTE_ARRAY -> "[B;" + Arrays.toString((byte[]) value).replace("[", "").replace("]", "") + "]";
            case INT_ARRAY -> "[I;" + Arrays.toString((int[]) value).replace("[", "").replace("]", "") + "]";
            default -> String.valueOf(value);
        };
    }
}
