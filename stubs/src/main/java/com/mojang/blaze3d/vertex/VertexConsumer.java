// Stand-in for Mojang's VertexConsumer: takes the vertices of what is drawn, one element after another.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** Starts a vertex at (x, y, z) transformed by the pose. */
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    /** Packed ARGB colour of the current vertex. */
    VertexConsumer setColor(int argb);

    /** Texture coordinates of the current vertex. */
    VertexConsumer setUv(float u, float v);

    /** Packed block and sky light of the current vertex. */
    VertexConsumer setLight(int packedLight);
}
