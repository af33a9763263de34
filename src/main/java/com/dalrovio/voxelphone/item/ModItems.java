/*
 * Registers the single phone item under the voxelphone namespace, built by VoxelPhoneItem's
 * constructor with properties that cap a stack at one item.
 */
package com.dalrovio.voxelphone.item;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("voxelphone");

    public static final DeferredItem<VoxelPhoneItem> VOXEL_PHONE = ITEMS.registerItem(
            "voxelphone",
            VoxelPhoneItem::new,
            new Item.Properties().stacksTo(1)
    );

    private ModItems() {
    }
}
