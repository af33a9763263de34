// Stand-in for Minecraft's DynamicTexture: a texture made from an image; the pixels are copied as an upload would.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;

    /** Uploading copies the image, so the caller may close its image afterwards. */
    public DynamicTexture(NativeImage image) {
        pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                pixels.setPixelRGBA(x, y, image.getPixelRGBA(x, y));
            }
        }
    }

    /** The texture's pixels as uploaded. */
    public NativeImage getPixels() {
        return pixels;
    }
}
