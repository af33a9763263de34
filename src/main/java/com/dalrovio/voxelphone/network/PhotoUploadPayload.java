/*
 * Sends a PNG image for a phone together with a token, written as two capped strings, a VarInt
 * length and the raw bytes.
 */
package com.dalrovio.voxelphone.network;

import com.dalrovio.voxelphone.config.MediaConfig;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoUploadPayload(String phoneId, String token, byte[] png) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhotoUploadPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "photo_upload"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoUploadPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.phoneId, 36);
                buffer.writeUtf(payload.token, 48);
                // The size limit comes from MediaConfig through get() on each encode and decode,
                // rather than from a constant in this class.
                if (payload.png.length > MediaConfig.MAX_PNG_BYTES.get()) {
                    throw new IllegalArgumentException("PNG too large");
                }
                // The length goes before the bytes so the reader knows how many to take.
                buffer.writeVarInt(payload.png.length);
                buffer.writeBytes(payload.png);
            },
            buffer -> {
                String phoneId = buffer.readUtf(36);
                String token = buffer.readUtf(48);
                int pngSize = buffer.readVarInt();
                // Negative or over-limit sizes throw before any array is allocated. The limit
                // checked is the value MediaConfig returns on the decoding side.
                if (pngSize < 0 || pngSize > MediaConfig.MAX_PNG_BYTES.get()) {
                    throw new IllegalArgumentException("Invalid PNG size");
                }
                byte[] png = new byte[pngSize];
                buffer.readBytes(png);
                return new PhotoUploadPayload(phoneId, token, png);
            }
    );

    @Override
    public CustomPacketPayload.Type<PhotoUploadPayload> type() {
        return TYPE;
    }
}
