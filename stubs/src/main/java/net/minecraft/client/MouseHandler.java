// Stand-in for Minecraft's MouseHandler: the cursor; console clicks go straight to the screen, so it never moves.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean ignoreFirstMove;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** The next cursor movement is not turned into a view change. */
    public void setIgnoreFirstMove() {
        ignoreFirstMove = true;
    }

    /** Horizontal cursor movement since the last turn. */
    public double getXVelocity() {
        return accumulatedDX;
    }

    /** Vertical cursor movement since the last turn. */
    public double getYVelocity() {
        return accumulatedDY;
    }
}
