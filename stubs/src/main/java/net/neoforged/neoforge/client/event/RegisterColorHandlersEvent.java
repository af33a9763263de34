// Stand-in for NeoForge's RegisterColorHandlersEvent: mods give tint colours for their items.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    protected RegisterColorHandlersEvent() {
    }

    public static class Item extends RegisterColorHandlersEvent {
        private static final Map<net.minecraft.world.item.Item, ItemColor> COLORS = new HashMap<>();

        public Item() {
        }

        public void register(ItemColor color, net.minecraft.world.item.Item... items) {
            for (net.minecraft.world.item.Item item : items) {
                COLORS.put(item, color);
            }
        }

        /** Internal: the tint registered for an item, or null. */
        public static ItemColor colorFor(net.minecraft.world.item.Item item) {
            return COLORS.get(item);
        }
    }
}
