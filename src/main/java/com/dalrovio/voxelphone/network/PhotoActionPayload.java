/*
 * Request naming a phone, an action word and a photo, sent as three capped strings.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoActionPayload(String phoneId, String action, String photoId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhotoActionPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "photo_action"));
    /**
     * The writer and reader lambdas handle the fields in record order with the same caps, 36 for
     * each id and 16 for the action. Both must change together, or every field after the change is
     * misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.phoneId, 36);
                buffer.writeUtf(payload.action, 16);
                buffer.writeUtf(payload.photoId, 36);
            },
            buffer -> new PhotoActionPayload(buffer.readUtf(36), buffer.readUtf(16), buffer.readUtf(36))
    );

    @Override
    public CustomPacketPayload.Type<PhotoActionPayload> type() {
        return TYPE;
    }
}
