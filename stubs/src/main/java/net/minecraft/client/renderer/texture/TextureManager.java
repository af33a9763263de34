// Stand-in for Minecraft's TextureManager: the registered dynamic textures by location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    /** Registers the texture under the location, replacing (and freeing) any texture there. */
    public void register(ResourceLocation location, DynamicTexture texture) {
        DynamicTexture previous = textures.put(location, texture);
        if (previous != null && previous != texture) {
            previous.getPixels().close();
        }
    }

    /** Frees the texture at the location, if any. */
    public void release(ResourceLocation location) {
        DynamicTexture texture = textures.remove(location);
        if (texture != null) {
            texture.getPixels().close();
        }
    }

    /** The texture registered at the location, or null. */
    public DynamicTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }
}
