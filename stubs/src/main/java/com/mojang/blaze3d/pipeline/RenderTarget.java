// Stand-in for Mojang's RenderTarget: a framebuffer's size and id; there is no GL, so binding does nothing.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextFrameBufferId = 1;

    public int width;
    public int height;
    public int frameBufferId = -1;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.frameBufferId = nextFrameBufferId++;
    }

    /** Would make this the draw target; there is no GL context to bind it in. */
    public void bindWrite(boolean setViewport) {
    }

    /** Would bind the colour texture for reading; there is no GL context. */
    public void bindRead() {
    }

    public void unbindRead() {
    }

    /** The framebuffer is gone: its id no longer names one. */
    public void destroyBuffers() {
        frameBufferId = -1;
    }
}
