/*
 * Requests a theme preview, naming a phone, theme, hash and path, under
 * voxelphone:theme_preview_request. Fields are written and read in that order with caps of 36, 32,
 * 64 and 128 characters.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ThemePreviewRequestPayload(String phoneId, String themeId, String hash, String path)
        implements CustomPacketPayload {
    public static final Type<ThemePreviewRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("voxelphone", "theme_preview_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ThemePreviewRequestPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeUtf(value.phoneId, 36);
                buffer.writeUtf(value.themeId, 32);
                buffer.writeUtf(value.hash, 64);
                // path has the widest cap, 128. A longer string makes writeUtf throw when encoding
                // and readUtf throw when decoding, and the decoder reads the four strings left to
                // right in this order.
                buffer.writeUtf(value.path, 128);
            },
            buffer -> new ThemePreviewRequestPayload(
                    buffer.readUtf(36), buffer.readUtf(32), buffer.readUtf(64), buffer.readUtf(128)));

    @Override
    public Type<ThemePreviewRequestPayload> type() {
        return TYPE;
    }
}
