/*
 * Ships a whole PNG image for one photo of one phone: two id strings capped at 36 characters, then
 * a VarInt byte count, then the raw bytes.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoDataPayload(String phoneId, String photoId, byte[] png) implements CustomPacketPayload {
    /**
     * 1048576 is 1024 × 1024, so a packet holds at most one mebibyte of image data; encode and
     * decode both enforce this limit.
     */
    private static final int MAX_PNG_BYTES = 1048576;
    public static final CustomPacketPayload.Type<PhotoDataPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "photo_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoDataPayload> STREAM_CODEC = StreamCodec.of(PhotoDataPayload::encode, PhotoDataPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buffer, PhotoDataPayload payload) {
        if (payload.png.length > MAX_PNG_BYTES) {
            throw new IllegalArgumentException("PNG too large");
        }
        buffer.writeUtf(payload.phoneId, 36);
        buffer.writeUtf(payload.photoId, 36);
        // The length prefix tells decode how many raw bytes follow, because the bytes carry no
        // terminator of their own.
        buffer.writeVarInt(payload.png.length);
        buffer.writeBytes(payload.png);
    }

    private static PhotoDataPayload decode(RegistryFriendlyByteBuf buffer) {
        String phoneId = buffer.readUtf(36);
        String photoId = buffer.readUtf(36);
        int pngSize = buffer.readVarInt();
        // The size is checked before the array is allocated, so a negative or oversized count
        // throws instead of allocating. A count of zero yields an empty array.
        if (pngSize < 0 || pngSize > MAX_PNG_BYTES) {
            throw new IllegalArgumentException("Invalid PNG size");
        }
        byte[] png = new byte[pngSize];
        buffer.readBytes(png);
        return new PhotoDataPayload(phoneId, photoId, png);
    }

    @Override
    public CustomPacketPayload.Type<PhotoDataPayload> type() {
        return TYPE;
    }
}
