// Stand-in for Minecraft's EntityRenderDispatcher: the camera entities are drawn for.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

public class EntityRenderDispatcher {
    /** camera */ public Camera f_114358_;

    private boolean renderShadow = true;

    public EntityRenderDispatcher(Camera camera) { this.f_114358_ = camera; }

    /** distanceToSqr: from the camera */ public double m_114471_(net.minecraft.world.entity.Entity entity) { return f_114358_.m_90583_().m_82557_(entity.m_20182_()); }
    /** cameraOrientation */ public org.joml.Quaternionf m_253208_() { return f_114358_.m_253121_(); }
    /** setRenderShadow */ public void m_114468_(boolean render) { renderShadow = render; }
    /** render: drawing an entity is a no-op */
    public <E extends net.minecraft.world.entity.Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light) {}
}
