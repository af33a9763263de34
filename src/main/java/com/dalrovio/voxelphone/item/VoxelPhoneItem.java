package com.dalrovio.voxelphone.item;

import net.minecraft.world.item.Item;

/**
 * The phone item. Its identity, number and colour live in the stack's data components (see
 * ModDataComponents), not in this class.
 */
public class VoxelPhoneItem extends Item {
    public VoxelPhoneItem(Item.Properties properties) {
        super(properties);
    }
}
