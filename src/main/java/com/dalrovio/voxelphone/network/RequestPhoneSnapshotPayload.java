/*
 * A payload with no fields, sent under the voxelphone:request_phone_snapshot type, so its arrival
 * alone is the whole message.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestPhoneSnapshotPayload() implements CustomPacketPayload {
    public static final RequestPhoneSnapshotPayload INSTANCE = new RequestPhoneSnapshotPayload();
    public static final Type<RequestPhoneSnapshotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("voxelphone", "request_phone_snapshot"));
    /**
     * StreamCodec.unit writes no bytes and decodes every packet to the shared INSTANCE, so one
     * instance serves all sends.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPhoneSnapshotPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<RequestPhoneSnapshotPayload> type() {
        return TYPE;
    }
}
