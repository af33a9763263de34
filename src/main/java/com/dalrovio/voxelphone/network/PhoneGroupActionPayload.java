/*
 * Sends a group action from a phone, carrying a group id, a target phone id and a name. All fields
 * are bounded strings written and read by the private helpers.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneGroupActionPayload(String phoneId, String action, String groupId, String targetPhoneId, String name) implements CustomPacketPayload {
    public static final Type<PhoneGroupActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "phone_group_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneGroupActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> encode(buffer, payload),
            PhoneGroupActionPayload::decode
    );

    private static void encode(RegistryFriendlyByteBuf buffer, PhoneGroupActionPayload payload) {
        buffer.writeUtf(payload.phoneId, 36);
        buffer.writeUtf(payload.action, 16);
        // Both the group id and the target phone id allow 36 characters. An action that needs no
        // group or target still has to send a string in those slots, such as an empty one.
        buffer.writeUtf(payload.groupId, 36);
        buffer.writeUtf(payload.targetPhoneId, 36);
        buffer.writeUtf(payload.name, 32);
    }

    private static PhoneGroupActionPayload decode(RegistryFriendlyByteBuf buffer) {
        // Decoding order mirrors encode: phone, action, group, target, then name.
        return new PhoneGroupActionPayload(
                buffer.readUtf(36),
                buffer.readUtf(16),
                buffer.readUtf(36),
                buffer.readUtf(36),
                buffer.readUtf(32)
        );
    }

    @Override
    public Type<PhoneGroupActionPayload> type() {
        return TYPE;
    }
}
