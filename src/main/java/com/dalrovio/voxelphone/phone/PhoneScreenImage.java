package com.dalrovio.voxelphone.phone;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * The hash of the last screen image stored for a phone.
 */
public record PhoneScreenImage(UUID phoneId, String hash) {

    /**
     * The keys phone_id and hash are the stored format and must match the keys read in load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("phone_id", phoneId);
        tag.putString("hash", hash);
        return tag;
    }

    public static PhoneScreenImage load(CompoundTag tag) {
        return new PhoneScreenImage(
                tag.getUUID("phone_id"),
                tag.getString("hash"));
    }
}
