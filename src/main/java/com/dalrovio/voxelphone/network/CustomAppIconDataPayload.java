/*
 * Delivers a custom app's icon as PNG bytes, together with the app id, version and hash that
 * identify which icon it is. The 1 MiB cap is public so senders can check an image before building
 * the payload, and both directions enforce it. App ids are limited to 32 characters, and version
 * and hash to 64 each.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CustomAppIconDataPayload(String appId, String version, String hash, byte[] png) implements CustomPacketPayload {
    public static final int MAX_BYTES = 1024 * 1024;
    public static final Type<CustomAppIconDataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "custom_app_icon_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CustomAppIconDataPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                // Rejected before any field is written, so a failed encode writes nothing to the
                // buffer.
                if (value.png.length > MAX_BYTES) {
                    throw new IllegalArgumentException("Icon too large");
                }
                buffer.writeUtf(value.appId, 32);
                buffer.writeUtf(value.version, 64);
                buffer.writeUtf(value.hash, 64);
                buffer.writeVarInt(value.png.length);
                buffer.writeBytes(value.png);
            },
            buffer -> {
                String id = buffer.readUtf(32);
                String version = buffer.readUtf(64);
                String hash = buffer.readUtf(64);
                int length = buffer.readVarInt();
                // Guards against a negative or oversized length before the array is allocated;
                // 1048576 bytes is the largest size accepted.
                if (length < 0 || length > MAX_BYTES) {
                    throw new IllegalArgumentException("Invalid icon size");
                }
                byte[] png = new byte[length];
                buffer.readBytes(png);
                return new CustomAppIconDataPayload(id, version, hash, png);
            }
    );

    @Override
    public Type<CustomAppIconDataPayload> type() {
        return TYPE;
    }
}
