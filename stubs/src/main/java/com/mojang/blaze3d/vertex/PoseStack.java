// Stand-in for Mojang's PoseStack: a stack of 3D affine transforms (translate and scale) with push and pop.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0}));
    }

    /** Saves the current transform; popPose returns to it. */
    public void pushPose() {
        poses.addLast(new Pose(last().matrix.clone()));
    }

    public void popPose() {
        poses.removeLast();
    }

    /** Moves the origin by (x, y, z) in the current (already scaled) coordinates. */
    public void translate(float x, float y, float z) {
        float[] m = last().matrix;
        for (int row = 0; row < 3; row++) {
            m[row * 4 + 3] += m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z;
        }
    }

    /** Scales the axes of the current coordinates. */
    public void scale(float x, float y, float z) {
        float[] m = last().matrix;
        for (int row = 0; row < 3; row++) {
            m[row * 4] *= x;
            m[row * 4 + 1] *= y;
            m[row * 4 + 2] *= z;
        }
    }

    /** The current transform. */
    public Pose last() {
        return poses.getLast();
    }

    /** One entry of the stack: a 3x4 affine matrix, row by row. */
    public static final class Pose {
        private final float[] matrix;

        private Pose(float[] matrix) {
            this.matrix = matrix;
        }

        /** The point (x, y, z) in the stack's base coordinates. */
        public float[] transform(float x, float y, float z) {
            float[] point = new float[3];
            for (int row = 0; row < 3; row++) {
                point[row] = matrix[row * 4] * x + matrix[row * 4 + 1] * y + matrix[row * 4 + 2] * z + matrix[row * 4 + 3];
            }
            return point;
        }
    }
}
