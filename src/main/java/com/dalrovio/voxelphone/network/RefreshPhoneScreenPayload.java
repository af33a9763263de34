/*
 * Carries only a phone id, capped at 36 characters.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RefreshPhoneScreenPayload(String phoneId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RefreshPhoneScreenPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "refresh_phone_screen"));

    /**
     * The single string is written and read with the same cap, so the codec is one writeUtf paired
     * with one readUtf. Any added field needs a matching pair at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RefreshPhoneScreenPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeUtf(payload.phoneId, 36),
            buffer -> new RefreshPhoneScreenPayload(buffer.readUtf(36)));

    @Override
    public CustomPacketPayload.Type<RefreshPhoneScreenPayload> type() {
        return TYPE;
    }
}
