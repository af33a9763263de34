/*
 * Requests the attachment of a given message on a given phone. It sends only the two ids, each a
 * string of at most 36 characters, and the decoder reads them back in the same order.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AttachmentDownloadPayload(String phoneId, String messageId) implements CustomPacketPayload {
    public static final Type<AttachmentDownloadPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "attachment_download"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AttachmentDownloadPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // An id longer than 36 characters makes writeUtf throw, so callers must pass ids
                // within that limit.
                buffer.writeUtf(payload.phoneId, 36);
                buffer.writeUtf(payload.messageId, 36);
            },
            buffer -> new AttachmentDownloadPayload(buffer.readUtf(36), buffer.readUtf(36))
    );

    @Override
    public Type<AttachmentDownloadPayload> type() {
        return TYPE;
    }
}
