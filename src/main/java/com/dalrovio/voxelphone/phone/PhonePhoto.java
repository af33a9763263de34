package com.dalrovio.voxelphone.phone;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A photo taken with a phone. The image itself is a PNG named fileName in the world's photo
 * folder; this record holds only where and when it was taken and by whom. Copies decoded from
 * PhoneSnapshotPayload on the client have an empty fileName and an all-zero capturedBy.
 */
public record PhonePhoto(UUID id, UUID phoneId, String fileName, long capturedAt, UUID capturedBy,
        String dimension, int x, int y, int z) {

    /**
     * Every field is written, so the UUID and String fields must be non-null, or putUUID/putString
     * will fail.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putUUID("phone_id", phoneId);
        tag.putString("file_name", fileName);
        tag.putLong("captured_at", capturedAt);
        tag.putUUID("captured_by", capturedBy);
        tag.putString("dimension", dimension);
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        return tag;
    }

    public static PhonePhoto load(CompoundTag tag) {
        return new PhonePhoto(
                tag.getUUID("id"),
                tag.getUUID("phone_id"),
                tag.getString("file_name"),
                tag.getLong("captured_at"),
                tag.getUUID("captured_by"),
                tag.getString("dimension"),
                tag.getInt("x"),
                tag.getInt("y"),
                tag.getInt("z"));
    }
}
