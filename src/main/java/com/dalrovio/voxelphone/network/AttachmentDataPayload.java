/*
 * Carries one attachment's PNG bytes over the network along with the phone id and attachment id,
 * and caps the image at 1 MiB on both encode and decode. The writer and reader must keep the same
 * field order and string limits, or the stream will be misread.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AttachmentDataPayload(String phoneId, String attachmentId, byte[] png) implements CustomPacketPayload {
    private static final int MAX_PNG_BYTES = 1024 * 1024;
    public static final Type<AttachmentDataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "attachment_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AttachmentDataPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Checked before anything is written, so an oversized image leaves the buffer
                // untouched instead of half-filled.
                if (payload.png.length > MAX_PNG_BYTES) {
                    throw new IllegalArgumentException("PNG too large");
                }
                buffer.writeUtf(payload.phoneId, 36);
                buffer.writeUtf(payload.attachmentId, 36);
                buffer.writeVarInt(payload.png.length);
                buffer.writeBytes(payload.png);
            },
            buffer -> {
                String phoneId = buffer.readUtf(36);
                String attachmentId = buffer.readUtf(36);
                int length = buffer.readVarInt();
                // A malformed VarInt can decode as negative, and the cap stops a bogus length from
                // forcing a huge array allocation; for example, 1048577 is refused while 1048576
                // is read.
                if (length < 0 || length > MAX_PNG_BYTES) {
                    throw new IllegalArgumentException("Invalid PNG size");
                }
                byte[] png = new byte[length];
                buffer.readBytes(png);
                return new AttachmentDataPayload(phoneId, attachmentId, png);
            }
    );

    @Override
    public Type<AttachmentDataPayload> type() {
        return TYPE;
    }
}
