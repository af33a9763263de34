// Stand-in for Minecraft's RenderType: how vertices are drawn; here only its kind and texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Lit entity geometry with cut-out transparency, e.g. an item model on the block atlas. */
    public static RenderType entityCutout(ResourceLocation texture) {
        return new RenderType("entity_cutout", texture);
    }

    /** Translucent textured quads with colour and light, as text and held maps are drawn. */
    public static RenderType text(ResourceLocation texture) {
        return new RenderType("text", texture);
    }

    /** The texture this render type draws with. */
    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + "(" + texture + ")";
    }
}
