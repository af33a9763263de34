/*
 * Carries one slice of a theme archive under the voxelphone:theme_archive_data type. Each slice is
 * tagged with phone, theme and hash strings, plus its own index and the total slice count. The
 * codec writes three length-capped strings, then two varints, then a length-prefixed byte block.
 * It reads them back in the same order.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ThemeArchiveDataPayload(String phoneId, String themeId, String hash, int index, int count, byte[] data)
        implements CustomPacketPayload {
    /**
     * Largest data slice in bytes: 24 * 1024 = 24576. Both encode and decode reject a longer
     * block.
     */
    public static final int CHUNK = 24 * 1024;
    public static final int MAX_CHUNKS = 86;
    public static final Type<ThemeArchiveDataPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("voxelphone", "theme_archive_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ThemeArchiveDataPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Checked before anything is written, so an oversize slice throws without leaving
                // a partial packet in the buffer.
                if (payload.data.length > CHUNK) {
                    throw new IllegalArgumentException("Theme chunk too large");
                }
                // The caps 36, 32 and 64 must match the readUtf limits in the decoder. A longer
                // string makes writeUtf throw here, and readUtf throws on the receiving side.
                buffer.writeUtf(payload.phoneId, 36);
                buffer.writeUtf(payload.themeId, 32);
                buffer.writeUtf(payload.hash, 64);
                buffer.writeVarInt(payload.index);
                buffer.writeVarInt(payload.count);
                buffer.writeVarInt(payload.data.length);
                buffer.writeBytes(payload.data);
            },
            buffer -> {
                String phone = buffer.readUtf(36);
                String theme = buffer.readUtf(32);
                String hash = buffer.readUtf(64);
                int index = buffer.readVarInt();
                int count = buffer.readVarInt();
                int length = buffer.readVarInt();
                // The declared length is validated before new byte[length], so a bad varint cannot
                // make the decoder allocate a negative or oversized array. A length of exactly
                // CHUNK is accepted.
                if (length < 0 || length > CHUNK) {
                    throw new IllegalArgumentException("Invalid theme chunk");
                }
                byte[] data = new byte[length];
                buffer.readBytes(data);
                return new ThemeArchiveDataPayload(phone, theme, hash, index, count, data);
            });

    @Override
    public Type<ThemeArchiveDataPayload> type() {
        return TYPE;
    }
}
