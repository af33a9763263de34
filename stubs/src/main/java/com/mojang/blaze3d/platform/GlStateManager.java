// Stand-in for Mojang's GlStateManager: the GL calls the mod makes, as no-ops (there is no GL context).
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private GlStateManager() {
    }

    /** No framebuffer to bind without a GL context. */
    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    /** No framebuffer pixels to copy without a GL context. */
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1,
                                          int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
    }
}
