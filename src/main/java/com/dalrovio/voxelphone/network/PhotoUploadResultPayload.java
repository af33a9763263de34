/*
 * Returns an outcome for a phone as a success flag and a message string capped at 96 characters.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoUploadResultPayload(String phoneId, boolean success, String message) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhotoUploadResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "photo_upload_result"));
    /**
     * On the wire the fields go as phone id, boolean, then message. The reader builds the record
     * inline, and because constructor arguments are evaluated left to right, its order matches the
     * writer's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoUploadResultPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.phoneId, 36);
                buffer.writeBoolean(payload.success);
                buffer.writeUtf(payload.message, 96);
            },
            buffer -> new PhotoUploadResultPayload(
                    buffer.readUtf(36),
                    buffer.readBoolean(),
                    buffer.readUtf(96)
            )
    );

    @Override
    public CustomPacketPayload.Type<PhotoUploadResultPayload> type() {
        return TYPE;
    }
}
