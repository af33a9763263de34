/*
 * Carries a phone id and a known-hash string, written in that order with caps of 36 and 64
 * characters.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestPhoneScreenPayload(String phoneId, String knownHash) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestPhoneScreenPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "request_phone_screen"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPhoneScreenPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.phoneId, 36);
                // The hash gets the wider 64-character cap. The reader must use the same caps and
                // read the phone id first, or the hash would be read from the wrong bytes.
                buffer.writeUtf(payload.knownHash, 64);
            },
            buffer -> new RequestPhoneScreenPayload(buffer.readUtf(36), buffer.readUtf(64))
    );

    @Override
    public CustomPacketPayload.Type<RequestPhoneScreenPayload> type() {
        return TYPE;
    }
}
