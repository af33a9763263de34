/*
 * Names one photo of one phone as a pair of id strings, each capped at 36 characters, with the
 * phone id first.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoDownloadPayload(String phoneId, String photoId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhotoDownloadPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "photo_download"));
    /**
     * Only the two identifiers travel here, with no image bytes. The reader builds the record
     * inline, reading the phone id before the photo id, which is the same order the writer uses.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoDownloadPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.phoneId, 36);
                buffer.writeUtf(payload.photoId, 36);
            },
            buffer -> new PhotoDownloadPayload(buffer.readUtf(36), buffer.readUtf(36))
    );

    @Override
    public CustomPacketPayload.Type<PhotoDownloadPayload> type() {
        return TYPE;
    }
}
