// Stand-in for Mojang's Window: the game window; here there is none, so its GLFW handle is null (0).
package com.mojang.blaze3d.platform;

public final class Window {
    public long getWindow() {
        return 0L;
    }
}
