/*
 * Sends an app-related action from a phone, made up of the phone id, an action name and an app id,
 * through the private encode and decode helpers.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneAppActionPayload(String phoneId, String action, String appId) implements CustomPacketPayload {
    public static final Type<PhoneAppActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "phone_app_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneAppActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> encode(buffer, payload),
            PhoneAppActionPayload::decode
    );

    private static void encode(RegistryFriendlyByteBuf buffer, PhoneAppActionPayload payload) {
        buffer.writeUtf(payload.phoneId, 36);
        // Action names here may be up to 24 characters, longer than the 16 allowed by the other
        // action payloads.
        buffer.writeUtf(payload.action, 24);
        buffer.writeUtf(payload.appId, 32);
    }

    private static PhoneAppActionPayload decode(RegistryFriendlyByteBuf buffer) {
        // Arguments are read in the order encode wrote them; swapping any two limits or positions
        // would misread the fields.
        return new PhoneAppActionPayload(buffer.readUtf(36), buffer.readUtf(24), buffer.readUtf(32));
    }

    @Override
    public Type<PhoneAppActionPayload> type() {
        return TYPE;
    }
}
