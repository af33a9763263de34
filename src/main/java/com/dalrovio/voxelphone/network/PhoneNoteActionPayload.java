/*
 * Sends a note action from a phone, carrying the note id, a title of up to 32 characters, a body
 * of up to 512, a to-do flag and a line number. It uses the private encode and decode helpers.
 */
package com.dalrovio.voxelphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhoneNoteActionPayload(String phoneId, String action, String noteId, String title, String text, boolean todo, int line) implements CustomPacketPayload {
    public static final Type<PhoneNoteActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("voxelphone", "phone_note_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneNoteActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> encode(buffer, payload),
            PhoneNoteActionPayload::decode
    );

    private static void encode(RegistryFriendlyByteBuf buffer, PhoneNoteActionPayload payload) {
        buffer.writeUtf(payload.phoneId, 36);
        buffer.writeUtf(payload.action, 16);
        buffer.writeUtf(payload.noteId, 36);
        buffer.writeUtf(payload.title, 32);
        // The body has the largest limit of any string in these payloads; text past 512 characters
        // makes encoding throw, so callers must keep it within that limit.
        buffer.writeUtf(payload.text, 512);
        buffer.writeBoolean(payload.todo);
        // A VarInt keeps small line numbers short: 0 through 127 take one byte, while a negative
        // value takes five.
        buffer.writeVarInt(payload.line);
    }

    private static PhoneNoteActionPayload decode(RegistryFriendlyByteBuf buffer) {
        return new PhoneNoteActionPayload(
                buffer.readUtf(36),
                buffer.readUtf(16),
                buffer.readUtf(36),
                buffer.readUtf(32),
                buffer.readUtf(512),
                buffer.readBoolean(),
                buffer.readVarInt()
        );
    }

    @Override
    public Type<PhoneNoteActionPayload> type() {
        return TYPE;
    }
}
