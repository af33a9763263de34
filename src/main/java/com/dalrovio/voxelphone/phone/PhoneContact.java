package com.dalrovio.voxelphone.phone;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record PhoneContact(UUID phoneId, UUID ownerId, String displayName, String ownerName, String number, UUID photoId) {
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // phone_id and photo_id are optional. The other fields must be non-null, or
        // putUUID/putString will fail.
        if (phoneId != null) tag.putUUID("phone_id", phoneId);
        tag.putUUID("owner_id", ownerId);
        tag.putString("display_name", displayName);
        tag.putString("owner_name", ownerName);
        tag.putString("number", number);
        if (photoId != null) tag.putUUID("photo_id", photoId);
        return tag;
    }

    public static PhoneContact load(CompoundTag tag) {
        // Without owner_id, the tag is read as the player_id/player_name layout. The name fills
        // both name fields, the number is empty, and there is no photo. A contact loaded from it
        // is saved without phone_id.
        if (!tag.contains("owner_id")) {
            UUID ownerId = tag.getUUID("player_id");
            String name = tag.getString("player_name");
            return new PhoneContact(null, ownerId, name, name, "", null);
        }
        return new PhoneContact(
                tag.hasUUID("phone_id") ? tag.getUUID("phone_id") : null,
                tag.getUUID("owner_id"),
                tag.getString("display_name"),
                tag.getString("owner_name"),
                tag.getString("number"),
                tag.hasUUID("photo_id") ? tag.getUUID("photo_id") : null
        );
    }
}
