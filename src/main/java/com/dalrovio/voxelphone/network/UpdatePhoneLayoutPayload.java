/*
 * Carries a phone id and an ordered list of app ids under voxelphone:update_phone_layout. Encoding
 * writes the id, then the list size as a varint, then each app id capped at 32 characters.
 * Decoding checks the size against PhoneSnapshotPayload.MAX_APPS before reading that many strings.
 */
package com.dalrovio.voxelphone.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UpdatePhoneLayoutPayload(
        String phoneId,
        List<String> appOrder
) implements CustomPacketPayload {
    public static final Type<UpdatePhoneLayoutPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("voxelphone", "update_phone_layout"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdatePhoneLayoutPayload> STREAM_CODEC = StreamCodec.of(
            UpdatePhoneLayoutPayload::encode,
            UpdatePhoneLayoutPayload::decode
    );

    public UpdatePhoneLayoutPayload {
        // List.copyOf stores an unmodifiable copy and throws on a null list or a null element, so
        // encode can iterate without null checks.
        appOrder = List.copyOf(appOrder);
    }

    private static void encode(RegistryFriendlyByteBuf buffer, UpdatePhoneLayoutPayload packet) {
        buffer.writeUtf(packet.phoneId, 36);
        // The size prefix tells the decoder how many strings follow. List order is kept, so the
        // first app written is the first read.
        buffer.writeVarInt(packet.appOrder.size());
        packet.appOrder.forEach(appId -> buffer.writeUtf(appId, 32));
    }

    private static UpdatePhoneLayoutPayload decode(RegistryFriendlyByteBuf buffer) {
        String phoneId = buffer.readUtf(36);
        int count = buffer.readVarInt();
        // Bounding count before new ArrayList<>(count) keeps a bad varint from sizing a huge list.
        // A list of exactly MAX_APPS entries is accepted, as is an empty one.
        if (count < 0 || count > PhoneSnapshotPayload.MAX_APPS) {
            throw new IllegalArgumentException("Invalid phone app list size");
        }
        List<String> appOrder = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            appOrder.add(buffer.readUtf(32));
        }
        return new UpdatePhoneLayoutPayload(phoneId, appOrder);
    }

    @Override
    public Type<UpdatePhoneLayoutPayload> type() {
        return TYPE;
    }
}
