// Stand-in for Minecraft's FriendlyByteBuf: a ByteBuf wrapper adding VarInts, length-limited UTF-8 strings and UUIDs.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf extends ByteBuf {
    /** A UTF-8 character takes at most this many bytes. */
    private static final int MAX_BYTES_PER_CHAR = 3;
    /** A VarInt takes at most this many bytes. */
    private static final int MAX_VARINT_BYTES = 5;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Reads a VarInt: 7 bits per byte, low bits first, high bit set while more bytes follow. */
    public int readVarInt() {
        int value = 0;
        for (int index = 0; ; index++) {
            if (index == MAX_VARINT_BYTES) {
                throw new RuntimeException("VarInt too big");
            }
            byte next = readByte();
            value |= (next & 0x7F) << (7 * index);
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            writeByte((rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        writeByte(rest);
        return this;
    }

    /**
     * Reads a string written by writeUtf: a VarInt byte count, then UTF-8 bytes. Fails when the
     * byte count or the decoded string is longer than maxLength allows.
     */
    public String readUtf(int maxLength) {
        int maxBytes = maxLength * MAX_BYTES_PER_CHAR;
        int length = readVarInt();
        // These checks throw IllegalStateException here; Minecraft throws Netty's DecoderException
        // for the same checks.
        if (length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
        }
        String value = toString(readerIndex(), length, StandardCharsets.UTF_8);
        skipBytes(length);
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    /** Writes a VarInt byte count and the UTF-8 bytes; fails when the string is longer than maxLength. */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        // These checks throw IllegalArgumentException here; Minecraft throws Netty's
        // EncoderException with the same messages.
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * MAX_BYTES_PER_CHAR;
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        }
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        writeLong(value.getMostSignificantBits());
        writeLong(value.getLeastSignificantBits());
        return this;
    }

    /** Calls that return the wrapped buffer itself return this wrapper instead. */
    private ByteBuf wrap(ByteBuf result) {
        // The overrides below still declare ByteBuf as their return type, so chaining from them
        // needs a cast to reach readUtf or writeVarInt; Minecraft's FriendlyByteBuf declares its
        // write and set methods to return FriendlyByteBuf.
        return result == source ? this : result;
    }

    // Every ByteBuf operation below goes to the wrapped buffer.

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public ByteBuf asReadOnly() {
        return wrap(source.asReadOnly());
    }

    @Override
    public int bytesBefore(byte arg0) {
        return source.bytesBefore(arg0);
    }

    @Override
    public int bytesBefore(int arg0, byte arg1) {
        return source.bytesBefore(arg0, arg1);
    }

    @Override
    public int bytesBefore(int arg0, int arg1, byte arg2) {
        return source.bytesBefore(arg0, arg1, arg2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public ByteBuf capacity(int arg0) {
        return wrap(source.capacity(arg0));
    }

    @Override
    public ByteBuf clear() {
        return wrap(source.clear());
    }

    @Override
    public int compareTo(ByteBuf arg0) {
        return source.compareTo(arg0);
    }

    @Override
    public ByteBuf copy() {
        return wrap(source.copy());
    }

    @Override
    public ByteBuf copy(int arg0, int arg1) {
        return wrap(source.copy(arg0, arg1));
    }

    @Override
    public ByteBuf discardReadBytes() {
        return wrap(source.discardReadBytes());
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        return wrap(source.discardSomeReadBytes());
    }

    @Override
    public ByteBuf duplicate() {
        return wrap(source.duplicate());
    }

    @Override
    public int ensureWritable(int arg0, boolean arg1) {
        return source.ensureWritable(arg0, arg1);
    }

    @Override
    public ByteBuf ensureWritable(int arg0) {
        return wrap(source.ensureWritable(arg0));
    }

    @Override
    public boolean equals(Object arg0) {
        return source.equals(arg0);
    }

    @Override
    public int forEachByte(int arg0, int arg1, ByteProcessor arg2) {
        return source.forEachByte(arg0, arg1, arg2);
    }

    @Override
    public int forEachByte(ByteProcessor arg0) {
        return source.forEachByte(arg0);
    }

    @Override
    public int forEachByteDesc(int arg0, int arg1, ByteProcessor arg2) {
        return source.forEachByteDesc(arg0, arg1, arg2);
    }

    @Override
    public int forEachByteDesc(ByteProcessor arg0) {
        return source.forEachByteDesc(arg0);
    }

    @Override
    public boolean getBoolean(int arg0) {
        return source.getBoolean(arg0);
    }

    @Override
    public byte getByte(int arg0) {
        return source.getByte(arg0);
    }

    @Override
    public ByteBuf getBytes(int arg0, byte[] arg1, int arg2, int arg3) {
        return wrap(source.getBytes(arg0, arg1, arg2, arg3));
    }

    @Override
    public ByteBuf getBytes(int arg0, byte[] arg1) {
        return wrap(source.getBytes(arg0, arg1));
    }

    @Override
    public ByteBuf getBytes(int arg0, ByteBuf arg1, int arg2, int arg3) {
        return wrap(source.getBytes(arg0, arg1, arg2, arg3));
    }

    @Override
    public ByteBuf getBytes(int arg0, ByteBuf arg1, int arg2) {
        return wrap(source.getBytes(arg0, arg1, arg2));
    }

    @Override
    public ByteBuf getBytes(int arg0, ByteBuf arg1) {
        return wrap(source.getBytes(arg0, arg1));
    }

    @Override
    public ByteBuf getBytes(int arg0, OutputStream arg1, int arg2) throws IOException {
        return wrap(source.getBytes(arg0, arg1, arg2));
    }

    @Override
    public ByteBuf getBytes(int arg0, ByteBuffer arg1) {
        return wrap(source.getBytes(arg0, arg1));
    }

    @Override
    public int getBytes(int arg0, FileChannel arg1, long arg2, int arg3) throws IOException {
        return source.getBytes(arg0, arg1, arg2, arg3);
    }

    @Override
    public int getBytes(int arg0, GatheringByteChannel arg1, int arg2) throws IOException {
        return source.getBytes(arg0, arg1, arg2);
    }

    @Override
    public char getChar(int arg0) {
        return source.getChar(arg0);
    }

    @Override
    public CharSequence getCharSequence(int arg0, int arg1, Charset arg2) {
        return source.getCharSequence(arg0, arg1, arg2);
    }

    @Override
    public double getDouble(int arg0) {
        return source.getDouble(arg0);
    }

    @Override
    public float getFloat(int arg0) {
        return source.getFloat(arg0);
    }

    @Override
    public int getInt(int arg0) {
        return source.getInt(arg0);
    }

    @Override
    public int getIntLE(int arg0) {
        return source.getIntLE(arg0);
    }

    @Override
    public long getLong(int arg0) {
        return source.getLong(arg0);
    }

    @Override
    public long getLongLE(int arg0) {
        return source.getLongLE(arg0);
    }

    @Override
    public int getMedium(int arg0) {
        return source.getMedium(arg0);
    }

    @Override
    public int getMediumLE(int arg0) {
        return source.getMediumLE(arg0);
    }

    @Override
    public short getShort(int arg0) {
        return source.getShort(arg0);
    }

    @Override
    public short getShortLE(int arg0) {
        return source.getShortLE(arg0);
    }

    @Override
    public short getUnsignedByte(int arg0) {
        return source.getUnsignedByte(arg0);
    }

    @Override
    public long getUnsignedInt(int arg0) {
        return source.getUnsignedInt(arg0);
    }

    @Override
    public long getUnsignedIntLE(int arg0) {
        return source.getUnsignedIntLE(arg0);
    }

    @Override
    public int getUnsignedMedium(int arg0) {
        return source.getUnsignedMedium(arg0);
    }

    @Override
    public int getUnsignedMediumLE(int arg0) {
        return source.getUnsignedMediumLE(arg0);
    }

    @Override
    public int getUnsignedShort(int arg0) {
        return source.getUnsignedShort(arg0);
    }

    @Override
    public int getUnsignedShortLE(int arg0) {
        return source.getUnsignedShortLE(arg0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int arg0, int arg1, byte arg2) {
        return source.indexOf(arg0, arg1, arg2);
    }

    @Override
    public ByteBuffer internalNioBuffer(int arg0, int arg1) {
        return source.internalNioBuffer(arg0, arg1);
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int arg0) {
        return source.isReadable(arg0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int arg0) {
        return source.isWritable(arg0);
    }

    @Override
    public ByteBuf markReaderIndex() {
        return wrap(source.markReaderIndex());
    }

    @Override
    public ByteBuf markWriterIndex() {
        return wrap(source.markWriterIndex());
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public ByteBuffer nioBuffer(int arg0, int arg1) {
        return source.nioBuffer(arg0, arg1);
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(int arg0, int arg1) {
        return source.nioBuffers(arg0, arg1);
    }

    @Override
    @SuppressWarnings("deprecation")
    public ByteOrder order() {
        return source.order();
    }

    @Override
    @SuppressWarnings("deprecation")
    public ByteBuf order(ByteOrder arg0) {
        return wrap(source.order(arg0));
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public ByteBuf readBytes(byte[] arg0, int arg1, int arg2) {
        return wrap(source.readBytes(arg0, arg1, arg2));
    }

    @Override
    public ByteBuf readBytes(byte[] arg0) {
        return wrap(source.readBytes(arg0));
    }

    @Override
    public ByteBuf readBytes(ByteBuf arg0, int arg1, int arg2) {
        return wrap(source.readBytes(arg0, arg1, arg2));
    }

    @Override
    public ByteBuf readBytes(ByteBuf arg0, int arg1) {
        return wrap(source.readBytes(arg0, arg1));
    }

    @Override
    public ByteBuf readBytes(ByteBuf arg0) {
        return wrap(source.readBytes(arg0));
    }

    @Override
    public ByteBuf readBytes(OutputStream arg0, int arg1) throws IOException {
        return wrap(source.readBytes(arg0, arg1));
    }

    @Override
    public ByteBuf readBytes(ByteBuffer arg0) {
        return wrap(source.readBytes(arg0));
    }

    @Override
    public int readBytes(FileChannel arg0, long arg1, int arg2) throws IOException {
        return source.readBytes(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf readBytes(int arg0) {
        return wrap(source.readBytes(arg0));
    }

    @Override
    public int readBytes(GatheringByteChannel arg0, int arg1) throws IOException {
        return source.readBytes(arg0, arg1);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public CharSequence readCharSequence(int arg0, Charset arg1) {
        return source.readCharSequence(arg0, arg1);
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public ByteBuf readRetainedSlice(int arg0) {
        return wrap(source.readRetainedSlice(arg0));
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public ByteBuf readSlice(int arg0) {
        return wrap(source.readSlice(arg0));
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int arg0) {
        return wrap(source.readerIndex(arg0));
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int arg0) {
        return source.release(arg0);
    }

    @Override
    public ByteBuf resetReaderIndex() {
        return wrap(source.resetReaderIndex());
    }

    @Override
    public ByteBuf resetWriterIndex() {
        return wrap(source.resetWriterIndex());
    }

    @Override
    public ByteBuf retain() {
        return wrap(source.retain());
    }

    @Override
    public ByteBuf retain(int arg0) {
        return wrap(source.retain(arg0));
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return wrap(source.retainedDuplicate());
    }

    @Override
    public ByteBuf retainedSlice() {
        return wrap(source.retainedSlice());
    }

    @Override
    public ByteBuf retainedSlice(int arg0, int arg1) {
        return wrap(source.retainedSlice(arg0, arg1));
    }

    @Override
    public ByteBuf setBoolean(int arg0, boolean arg1) {
        return wrap(source.setBoolean(arg0, arg1));
    }

    @Override
    public ByteBuf setByte(int arg0, int arg1) {
        return wrap(source.setByte(arg0, arg1));
    }

    @Override
    public ByteBuf setBytes(int arg0, byte[] arg1, int arg2, int arg3) {
        return wrap(source.setBytes(arg0, arg1, arg2, arg3));
    }

    @Override
    public ByteBuf setBytes(int arg0, byte[] arg1) {
        return wrap(source.setBytes(arg0, arg1));
    }

    @Override
    public ByteBuf setBytes(int arg0, ByteBuf arg1, int arg2, int arg3) {
        return wrap(source.setBytes(arg0, arg1, arg2, arg3));
    }

    @Override
    public ByteBuf setBytes(int arg0, ByteBuf arg1, int arg2) {
        return wrap(source.setBytes(arg0, arg1, arg2));
    }

    @Override
    public ByteBuf setBytes(int arg0, ByteBuf arg1) {
        return wrap(source.setBytes(arg0, arg1));
    }

    @Override
    public int setBytes(int arg0, InputStream arg1, int arg2) throws IOException {
        return source.setBytes(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf setBytes(int arg0, ByteBuffer arg1) {
        return wrap(source.setBytes(arg0, arg1));
    }

    @Override
    public int setBytes(int arg0, FileChannel arg1, long arg2, int arg3) throws IOException {
        return source.setBytes(arg0, arg1, arg2, arg3);
    }

    @Override
    public int setBytes(int arg0, ScatteringByteChannel arg1, int arg2) throws IOException {
        return source.setBytes(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf setChar(int arg0, int arg1) {
        return wrap(source.setChar(arg0, arg1));
    }

    @Override
    public int setCharSequence(int arg0, CharSequence arg1, Charset arg2) {
        return source.setCharSequence(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf setDouble(int arg0, double arg1) {
        return wrap(source.setDouble(arg0, arg1));
    }

    @Override
    public ByteBuf setFloat(int arg0, float arg1) {
        return wrap(source.setFloat(arg0, arg1));
    }

    @Override
    public ByteBuf setIndex(int arg0, int arg1) {
        return wrap(source.setIndex(arg0, arg1));
    }

    @Override
    public ByteBuf setInt(int arg0, int arg1) {
        return wrap(source.setInt(arg0, arg1));
    }

    @Override
    public ByteBuf setIntLE(int arg0, int arg1) {
        return wrap(source.setIntLE(arg0, arg1));
    }

    @Override
    public ByteBuf setLong(int arg0, long arg1) {
        return wrap(source.setLong(arg0, arg1));
    }

    @Override
    public ByteBuf setLongLE(int arg0, long arg1) {
        return wrap(source.setLongLE(arg0, arg1));
    }

    @Override
    public ByteBuf setMedium(int arg0, int arg1) {
        return wrap(source.setMedium(arg0, arg1));
    }

    @Override
    public ByteBuf setMediumLE(int arg0, int arg1) {
        return wrap(source.setMediumLE(arg0, arg1));
    }

    @Override
    public ByteBuf setShort(int arg0, int arg1) {
        return wrap(source.setShort(arg0, arg1));
    }

    @Override
    public ByteBuf setShortLE(int arg0, int arg1) {
        return wrap(source.setShortLE(arg0, arg1));
    }

    @Override
    public ByteBuf setZero(int arg0, int arg1) {
        return wrap(source.setZero(arg0, arg1));
    }

    @Override
    public ByteBuf skipBytes(int arg0) {
        return wrap(source.skipBytes(arg0));
    }

    @Override
    public ByteBuf slice() {
        return wrap(source.slice());
    }

    @Override
    public ByteBuf slice(int arg0, int arg1) {
        return wrap(source.slice(arg0, arg1));
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public String toString(Charset arg0) {
        return source.toString(arg0);
    }

    @Override
    public String toString(int arg0, int arg1, Charset arg2) {
        return source.toString(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf touch() {
        return wrap(source.touch());
    }

    @Override
    public ByteBuf touch(Object arg0) {
        return wrap(source.touch(arg0));
    }

    @Override
    public ByteBuf unwrap() {
        return wrap(source.unwrap());
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public ByteBuf writeBoolean(boolean arg0) {
        return wrap(source.writeBoolean(arg0));
    }

    @Override
    public ByteBuf writeByte(int arg0) {
        return wrap(source.writeByte(arg0));
    }

    @Override
    public ByteBuf writeBytes(byte[] arg0, int arg1, int arg2) {
        return wrap(source.writeBytes(arg0, arg1, arg2));
    }

    @Override
    public ByteBuf writeBytes(byte[] arg0) {
        return wrap(source.writeBytes(arg0));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf arg0, int arg1, int arg2) {
        return wrap(source.writeBytes(arg0, arg1, arg2));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf arg0, int arg1) {
        return wrap(source.writeBytes(arg0, arg1));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf arg0) {
        return wrap(source.writeBytes(arg0));
    }

    @Override
    public int writeBytes(InputStream arg0, int arg1) throws IOException {
        return source.writeBytes(arg0, arg1);
    }

    @Override
    public ByteBuf writeBytes(ByteBuffer arg0) {
        return wrap(source.writeBytes(arg0));
    }

    @Override
    public int writeBytes(FileChannel arg0, long arg1, int arg2) throws IOException {
        return source.writeBytes(arg0, arg1, arg2);
    }

    @Override
    public int writeBytes(ScatteringByteChannel arg0, int arg1) throws IOException {
        return source.writeBytes(arg0, arg1);
    }

    @Override
    public ByteBuf writeChar(int arg0) {
        return wrap(source.writeChar(arg0));
    }

    @Override
    public int writeCharSequence(CharSequence arg0, Charset arg1) {
        return source.writeCharSequence(arg0, arg1);
    }

    @Override
    public ByteBuf writeDouble(double arg0) {
        return wrap(source.writeDouble(arg0));
    }

    @Override
    public ByteBuf writeFloat(float arg0) {
        return wrap(source.writeFloat(arg0));
    }

    @Override
    public ByteBuf writeInt(int arg0) {
        return wrap(source.writeInt(arg0));
    }

    @Override
    public ByteBuf writeIntLE(int arg0) {
        return wrap(source.writeIntLE(arg0));
    }

    @Override
    public ByteBuf writeLong(long arg0) {
        return wrap(source.writeLong(arg0));
    }

    @Override
    public ByteBuf writeLongLE(long arg0) {
        return wrap(source.writeLongLE(arg0));
    }

    @Override
    public ByteBuf writeMedium(int arg0) {
        return wrap(source.writeMedium(arg0));
    }

    @Override
    public ByteBuf writeMediumLE(int arg0) {
        return wrap(source.writeMediumLE(arg0));
    }

    @Override
    public ByteBuf writeShort(int arg0) {
        return wrap(source.writeShort(arg0));
    }

    @Override
    public ByteBuf writeShortLE(int arg0) {
        return wrap(source.writeShortLE(arg0));
    }

    @Override
    public ByteBuf writeZero(int arg0) {
        return wrap(source.writeZero(arg0));
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int arg0) {
        return wrap(source.writerIndex(arg0));
    }
}
