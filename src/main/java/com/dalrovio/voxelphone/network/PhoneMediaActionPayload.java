/*
 * Sends a media action from a phone as three strings: the phone id, an action name of up to 16
 * characters and a free-form value of up to 48. It uses the private encode and decode helpers.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneMediaActionPayload(String phoneId, String action, String value) implements CustomPacketPayload {
    public static final Type<PhoneMediaActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "phone_media_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneMediaActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> encode(buffer, payload),
            PhoneMediaActionPayload::decode
    );

    private static void encode(RegistryFriendlyByteBuf buffer, PhoneMediaActionPayload payload) {
        buffer.writeUtf(payload.phoneId, 36);
        buffer.writeUtf(payload.action, 16);
        // A value over 48 characters makes encoding throw, and one over 48 on the wire fails
        // decoding.
        buffer.writeUtf(payload.value, 48);
    }

    private static PhoneMediaActionPayload decode(RegistryFriendlyByteBuf buffer) {
        // Reads the three strings back in the order they were written.
        return new PhoneMediaActionPayload(buffer.readUtf(36), buffer.readUtf(16), buffer.readUtf(48));
    }

    @Override
    public Type<PhoneMediaActionPayload> type() {
        return TYPE;
    }
}
