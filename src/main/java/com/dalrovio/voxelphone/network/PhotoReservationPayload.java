/*
 * Carries only a phone id, capped at 36 characters, through a single-field codec.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoReservationPayload(String phoneId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhotoReservationPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "photo_reservation"));
    /**
     * With one field, the writer and reader are single expressions. Adding a field means extending
     * both lambdas at the same position with the same cap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoReservationPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeUtf(payload.phoneId, 36),
            buffer -> new PhotoReservationPayload(buffer.readUtf(36))
    );

    @Override
    public CustomPacketPayload.Type<PhotoReservationPayload> type() {
        return TYPE;
    }
}
