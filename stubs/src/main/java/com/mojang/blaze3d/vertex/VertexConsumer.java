// Stand-in for Mojang's VertexConsumer: only what this mod calls; vertices go nowhere.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    /** vertex */ VertexConsumer m_5483_(double x, double y, double z);
    /** color */ VertexConsumer m_6122_(int red, int green, int blue, int alpha);
    /** uv */ VertexConsumer m_7421_(float u, float v);
    /** overlayCoords */ VertexConsumer m_7122_(int u, int v);
    /** uv2 */ VertexConsumer m_7120_(int u, int v);
    /** normal */ VertexConsumer m_5601_(float x, float y, float z);
    /** endVertex */ void m_5752_();
    /** defaultColor */ void m_7404_(int red, int green, int blue, int alpha);
    /** unsetDefaultColor */ void m_141991_();

    /** color(float...) */
    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255F), (int) (green * 255F), (int) (blue * 255F), (int) (alpha * 255F));
    }
    /** color(int argb) */
    default VertexConsumer m_193479_(int argb) {
        return m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }
    /** uv2(int) */ default VertexConsumer m_85969_(int packed) { return m_7120_(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
    /** overlayCoords(int) */ default VertexConsumer m_86008_(int packed) { return m_7122_(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
    /** vertex(Matrix4f, x, y, z) */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1F));
        return m_5483_(v.x(), v.y(), v.z());
    }
    /** normal(Matrix3f, x, y, z) */
    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        Vector3f v = matrix.transform(new Vector3f(x, y, z));
        return m_5601_(v.x(), v.y(), v.z());
    }
    /** vertex(all at once) */
    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u,
                         float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        m_5483_(x, y, z);
        m_85950_(red, green, blue, alpha);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(normalX, normalY, normalZ);
        m_5752_();
    }
}
