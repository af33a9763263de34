// Stand-in for Minecraft's Items: the vanilla items the mod reads (paper, filled map, the dyes), registered under their ids.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item FILLED_MAP = register("filled_map", new Item(new Item.Properties()));

    static {
        for (DyeColor color : DyeColor.values()) {
            register(color.name().toLowerCase(Locale.ROOT) + "_dye", new DyeItem(color, new Item.Properties()));
        }
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
        return item;
    }
}
