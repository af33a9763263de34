/*
 * Reports an outcome for a phone as a token string of up to 48 characters and an integer reason
 * code sent as one byte.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoReservationResultPayload(String phoneId, String token, int reason) implements CustomPacketPayload {
    /**
     * Reason codes run contiguously from GRANTED at 0 to COOLDOWN at 4, and clampReason depends on
     * that range. A new code above 4 also needs its upper bound widened.
     */
    public static final int GRANTED = 0;
    public static final int NO_PHONE = 1;
    public static final int QUOTA_FULL = 2;
    public static final int RESERVATION_ACTIVE = 3;
    public static final int COOLDOWN = 4;

    public static final CustomPacketPayload.Type<PhotoReservationResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "photo_reservation_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoReservationResultPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.phoneId, 36);
                buffer.writeUtf(payload.token, 48);
                // writeByte keeps only the low eight bits; values 0 to 4 pass through unchanged.
                buffer.writeByte(payload.reason);
            },
            buffer -> new PhotoReservationResultPayload(
                    buffer.readUtf(36),
                    buffer.readUtf(48),
                    clampReason(buffer.readByte())
            )
    );

    @Override
    public CustomPacketPayload.Type<PhotoReservationResultPayload> type() {
        return TYPE;
    }

    /**
     * readByte is signed, so a wire byte of 0xFF arrives as -1. Any value outside 0 to 4, such as
     * -1 or 7, becomes NO_PHONE (1).
     */
    private static int clampReason(final int raw) {
        return raw < GRANTED || raw > COOLDOWN ? NO_PHONE : raw;
    }
}
