// Stand-in for Minecraft's NBT Tag: a typed value that can be written to and read from a data stream.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_STRING = 8;
    byte TAG_COMPOUND = 10;

    default String getAsString() {
        return toString();
    }

    /** The type id of this tag (TAG_STRING, TAG_COMPOUND, ...). */
    byte getId();

    /** Writes this tag's value (not its type id) to the stream. */
    void write(DataOutput output) throws IOException;
}
