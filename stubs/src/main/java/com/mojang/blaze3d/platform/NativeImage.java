// Stand-in for Mojang's NativeImage: an RGBA image held as ints in ABGR order (red in the low byte), read with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes an image file (PNG and whatever else ImageIO reads). */
    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) {
            throw new IOException("Could not load image: unknown or broken image data");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                // ARGB to ABGR: red and blue swap places.
                image.pixels[y * image.width + x] = (argb & 0xFF00FF00)
                    | ((argb >>> 16) & 0xFF)
                    | ((argb & 0xFF) << 16);
            }
        }
        return image;
    }

    /** Would read the bound GL texture into the pixels; there is no GL, so the pixels stay as they are. */
    public void downloadTexture(int level, boolean opaque) {
        checkAllocated();
    }

    /** Turns the image upside down: row 0 becomes the last row. */
    public void flipY() {
        checkAllocated();
        int[] row = new int[width];
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(pixels, top * width, row, 0, width);
            System.arraycopy(pixels, bottom * width, pixels, top * width, width);
            System.arraycopy(row, 0, pixels, bottom * width, width);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel at (x, y) as ABGR. */
    public int getPixelRGBA(int x, int y) {
        checkBounds(x, y);
        return pixels[y * width + x];
    }

    /** Sets the pixel at (x, y) to an ABGR value. */
    public void setPixelRGBA(int x, int y, int abgr) {
        checkBounds(x, y);
        pixels[y * width + x] = abgr;
    }

    /** Frees the pixels; the image cannot be used afterwards. Closing twice is harmless. */
    @Override
    public void close() {
        pixels = null;
    }

    private void checkBounds(int x, int y) {
        checkAllocated();
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    private void checkAllocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }
}
