// Stand-in for NeoForge's IClientItemExtensions: client-only hooks an item's renderer comes from.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** The renderer for items whose model is a custom renderer; by default the game's, which draws no mod items. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return new BlockEntityWithoutLevelRenderer();
    }
}
