// Stand-in for Mojang's VertexConsumer: vertices are counted, never drawn.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** vertex(x, y, z) */ VertexConsumer m_5483_(double x, double y, double z);
    /** color(r, g, b, a) */ VertexConsumer m_6122_(int r, int g, int b, int a);
    /** endVertex */ void m_5752_();

    /** vertex(matrix, x, y, z): the point moved by the matrix */
    default VertexConsumer m_252986_(org.joml.Matrix4f matrix, float x, float y, float z) {
        org.joml.Vector4f v = matrix.transform(new org.joml.Vector4f(x, y, z, 1));
        return m_5483_(v.x, v.y, v.z);
    }
}
