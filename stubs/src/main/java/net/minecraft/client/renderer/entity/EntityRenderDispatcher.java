// Stand-in for Minecraft's EntityRenderDispatcher: the camera's orientation; drawing is a no-op.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    private boolean shadows = true;

    /** render: drawing an entity is a no-op */
    public <E extends net.minecraft.world.entity.Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light) {}
    /** setRenderShadow */ public void m_114468_(boolean render) { shadows = render; }
    /** cameraOrientation */ public Quaternionf m_253208_() { return cameraOrientation; }
}
