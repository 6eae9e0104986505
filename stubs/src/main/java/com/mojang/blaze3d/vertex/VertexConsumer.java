// Stand-in for Mojang's VertexConsumer: only what this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public interface VertexConsumer {
    /** vertex */ VertexConsumer m_5483_(double x, double y, double z);
    /** color */ VertexConsumer m_6122_(int r, int g, int b, int a);
    /** uv */ VertexConsumer m_7421_(float u, float v);
    /** overlayCoords */ VertexConsumer m_7122_(int u, int v);
    /** uv2 */ VertexConsumer m_7120_(int u, int v);
    /** normal */ VertexConsumer m_5601_(float x, float y, float z);
    /** endVertex */ void m_5752_();
    /** defaultColor */ void m_7404_(int r, int g, int b, int a);
    /** unsetDefaultColor */ void m_141991_();

    /** vertex through a pose matrix */
    default VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) {
        Vector4f v = m.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(v.x(), v.y(), v.z());
    }
    /** color from 0..1 floats */
    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }
    /** normal through a normal matrix */
    default VertexConsumer m_252939_(org.joml.Matrix3f m, float x, float y, float z) {
        org.joml.Vector3f n = m.transform(new org.joml.Vector3f(x, y, z));
        return m_5601_(n.x(), n.y(), n.z());
    }
    /** uv2 packed */ default VertexConsumer m_85969_(int packed) { return m_7120_(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
    /** overlayCoords packed */ default VertexConsumer m_86008_(int packed) { return m_7122_(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
}
