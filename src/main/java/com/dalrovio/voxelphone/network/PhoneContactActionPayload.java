/*
 * Sends a contact action from a phone, made up of the action name plus a target, a display name
 * and a photo id. All fields are bounded strings handled by the private encode and decode helpers.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneContactActionPayload(String phoneId, String action, String target, String displayName, String photoId) implements CustomPacketPayload {
    public static final Type<PhoneContactActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "phone_contact_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneContactActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> encode(buffer, payload),
            PhoneContactActionPayload::decode
    );

    private static void encode(RegistryFriendlyByteBuf buffer, PhoneContactActionPayload payload) {
        buffer.writeUtf(payload.phoneId, 36);
        buffer.writeUtf(payload.action, 16);
        // The target and the photo id share the 36-character limit used for ids, while the display
        // name is capped at 32, so a longer name makes encoding throw.
        buffer.writeUtf(payload.target, 36);
        buffer.writeUtf(payload.displayName, 32);
        buffer.writeUtf(payload.photoId, 36);
    }

    private static PhoneContactActionPayload decode(RegistryFriendlyByteBuf buffer) {
        // The field order here must mirror encode exactly, since the buffer carries no field
        // names.
        return new PhoneContactActionPayload(
                buffer.readUtf(36),
                buffer.readUtf(16),
                buffer.readUtf(36),
                buffer.readUtf(32),
                buffer.readUtf(36)
        );
    }

    @Override
    public Type<PhoneContactActionPayload> type() {
        return TYPE;
    }
}
