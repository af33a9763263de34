// Stand-in for Mojang's InputConstants: GLFW cursor modes; there is no window, so grabbing the mouse does nothing.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int CURSOR_NORMAL = GLFW.GLFW_CURSOR_NORMAL;
    public static final int CURSOR_DISABLED = GLFW.GLFW_CURSOR_DISABLED;

    private InputConstants() {
    }

    /** Would set the window's cursor mode and position; the console has no window or cursor. */
    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
    }
}
