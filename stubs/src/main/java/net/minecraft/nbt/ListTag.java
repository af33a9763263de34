// Stand-in for Minecraft's ListTag: a list of tags that all have the same type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    static final byte LIST = 9;

    private final List<Tag> elements = new ArrayList<>();
    private byte elementType;

    @Override
    public Tag get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    /** Inserts the tag; a tag of another type than the elements already here is refused. */
    @Override
    public void add(int index, Tag tag) {
        if (!elements.isEmpty() && tag.getId() != elementType) {
            throw new UnsupportedOperationException(
                    "Trying to add tag of type " + tag.getId() + " to list of " + elementType);
        }
        elementType = tag.getId();
        elements.add(index, tag);
    }

    /** The compound at the index, or a new empty one when the index is out of range or not a compound. */
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < elements.size() && elements.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }

    byte getElementType() {
        return elements.isEmpty() ? 0 : elementType;
    }

    @Override
    public byte getId() {
        return LIST;
    }

    /** Writes the element type, the count, then each element's value. */
    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(getElementType());
        output.writeInt(elements.size());
        for (Tag element : elements) {
            element.write(output);
        }
    }

    static ListTag readFrom(DataInput input) throws IOException {
        byte type = input.readByte();
        int count = input.readInt();
        if (count < 0) {
            throw new IOException("Negative list size " + count);
        }
        ListTag list = new ListTag();
        for (int i = 0; i < count; i++) {
            list.add(CompoundTag.readTag(type, input));
        }
        return list;
    }
}
