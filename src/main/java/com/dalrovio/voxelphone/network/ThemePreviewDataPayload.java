/*
 * Carries a theme's preview image bytes, keyed by theme id and hash, under
 * voxelphone:theme_preview_data. The codec writes the two capped strings, then the byte count as a
 * varint, then the raw bytes. The decoder mirrors this and allocates exactly the declared count.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ThemePreviewDataPayload(String themeId, String hash, byte[] png) implements CustomPacketPayload {
    /**
     * Cap on the preview size: 256 * 1024 = 262144 bytes, enforced on both write and read.
     */
    public static final int MAX_BYTES = 256 * 1024;
    public static final Type<ThemePreviewDataPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("voxelphone", "theme_preview_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ThemePreviewDataPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                // Rejected before any field is written, so no partial payload is left in the
                // buffer.
                if (value.png.length > MAX_BYTES) {
                    throw new IllegalArgumentException("Theme preview too large");
                }
                buffer.writeUtf(value.themeId, 32);
                buffer.writeUtf(value.hash, 64);
                buffer.writeVarInt(value.png.length);
                buffer.writeBytes(value.png);
            },
            buffer -> {
                String id = buffer.readUtf(32);
                String hash = buffer.readUtf(64);
                int length = buffer.readVarInt();
                // The length is checked before new byte[length], so a negative or over-cap varint
                // throws instead of allocating. An empty image of length 0 passes.
                if (length < 0 || length > MAX_BYTES) {
                    throw new IllegalArgumentException("Invalid theme preview size");
                }
                byte[] png = new byte[length];
                buffer.readBytes(png);
                return new ThemePreviewDataPayload(id, hash, png);
            });

    @Override
    public Type<ThemePreviewDataPayload> type() {
        return TYPE;
    }
}
