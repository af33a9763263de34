/*
 * Asks for a theme archive by phone id, theme id and hash, sent under
 * voxelphone:theme_archive_request. Encoding writes the three strings in order with caps of 36, 32
 * and 64 characters, and decoding reads them back with the same caps.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ThemeArchiveRequestPayload(String phoneId, String themeId, String hash) implements CustomPacketPayload {
    public static final Type<ThemeArchiveRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("voxelphone", "theme_archive_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ThemeArchiveRequestPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Java evaluates the decoder's constructor arguments left to right, so its readUtf
                // calls consume fields in this write order. Reordering either side would swap
                // fields.
                buffer.writeUtf(payload.phoneId, 36);
                buffer.writeUtf(payload.themeId, 32);
                buffer.writeUtf(payload.hash, 64);
            },
            buffer -> new ThemeArchiveRequestPayload(
                    buffer.readUtf(36), buffer.readUtf(32), buffer.readUtf(64)));

    @Override
    public Type<ThemeArchiveRequestPayload> type() {
        return TYPE;
    }
}
