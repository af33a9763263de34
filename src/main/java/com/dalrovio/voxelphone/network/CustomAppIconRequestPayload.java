/*
 * Requests a custom app's icon on behalf of a phone, naming the app by id, version and hash. The
 * limits on those three fields, 32, 64 and 64 characters, match the icon data payload, so the
 * values can be passed back and forth unchanged.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CustomAppIconRequestPayload(String phoneId, String appId, String version, String hash) implements CustomPacketPayload {
    public static final Type<CustomAppIconRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "custom_app_icon_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CustomAppIconRequestPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeUtf(value.phoneId, 36);
                buffer.writeUtf(value.appId, 32);
                buffer.writeUtf(value.version, 64);
                buffer.writeUtf(value.hash, 64);
            },
            buffer -> new CustomAppIconRequestPayload(buffer.readUtf(36), buffer.readUtf(32), buffer.readUtf(64), buffer.readUtf(64))
    );

    @Override
    public Type<CustomAppIconRequestPayload> type() {
        return TYPE;
    }
}
