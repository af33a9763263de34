/*
 * Carries one text-related phone request as six strings: a phone id, an action name, a recipient
 * phone id, text, a photo id and a note id. The codec writes and reads them in record order with
 * the same per-field character caps on both sides, so encode and decode stay mirror images.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneTextActionPayload(String phoneId, String action, String recipientPhoneId, String text, String photoId, String noteId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhoneTextActionPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "phone_text_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneTextActionPayload> STREAM_CODEC = StreamCodec.of(PhoneTextActionPayload::encode, PhoneTextActionPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buffer, PhoneTextActionPayload payload) {
        buffer.writeUtf(payload.phoneId, 36);
        buffer.writeUtf(payload.action, 16);
        buffer.writeUtf(payload.recipientPhoneId, 36);
        // Text gets the widest cap, 512, while the action is capped at 16 and every id field at
        // 36.
        buffer.writeUtf(payload.text, 512);
        buffer.writeUtf(payload.photoId, 36);
        buffer.writeUtf(payload.noteId, 36);
    }

    private static PhoneTextActionPayload decode(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the reads consume the fields in
        // the order encode wrote them. Changing a cap or order here without the matching change in
        // encode makes every later field misread.
        return new PhoneTextActionPayload(buffer.readUtf(36), buffer.readUtf(16), buffer.readUtf(36), buffer.readUtf(512), buffer.readUtf(36), buffer.readUtf(36));
    }

    @Override
    public CustomPacketPayload.Type<PhoneTextActionPayload> type() {
        return TYPE;
    }
}
