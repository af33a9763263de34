/*
 * Sends one phone's screen image over the network as a phone id, a hash and PNG bytes, using a
 * stream codec that limits the image size when reading.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneScreenImagePayload(String phoneId, String hash, byte[] png) implements CustomPacketPayload {
    /**
     * 65536 bytes; only the decoder checks it, and the encoder writes any length.
     */
    private static final int MAX_BYTES = 64 * 1024;
    public static final Type<PhoneScreenImagePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "phone_screen_image"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneScreenImagePayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
        // These string caps of 36 and 64 must match the reader's, or reading fails.
        buffer.writeUtf(payload.phoneId, 36);
        buffer.writeUtf(payload.hash, 64);
        buffer.writeVarInt(payload.png.length);
        buffer.writeBytes(payload.png);
    }, buffer -> {
        String id = buffer.readUtf(36);
        String hash = buffer.readUtf(64);
        int length = buffer.readVarInt();
        // Checks the length prefix before the array is allocated, so a bad value never allocates.
        if (length < 0 || length > MAX_BYTES) throw new IllegalArgumentException("Invalid phone screen size");
        byte[] png = new byte[length];
        buffer.readBytes(png);
        return new PhoneScreenImagePayload(id, hash, png);
    });

    @Override
    public Type<PhoneScreenImagePayload> type() {
        return TYPE;
    }
}
