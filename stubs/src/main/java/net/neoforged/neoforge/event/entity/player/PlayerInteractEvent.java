// Stand-in for NeoForge's PlayerInteractEvent: a player using what one hand holds; fired on each side.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /** What the hand holds now. */
    public ItemStack getItemStack() {
        Player player = getEntity();
        return hand == InteractionHand.MAIN_HAND ? player.getMainHandItem() : player.getInventory().offhand.get(0);
    }

    /** The player's level: client side for the client's player. */
    public Level getLevel() {
        return getEntity().level();
    }

    /** Right-click with an item, not aimed at a block or entity. */
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }
}
