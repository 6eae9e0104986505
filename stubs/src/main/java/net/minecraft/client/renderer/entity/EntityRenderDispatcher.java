// Stand-in for Minecraft's EntityRenderDispatcher: the camera entities are drawn for.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

public class EntityRenderDispatcher {
    /** camera */ public Camera f_114358_;

    public EntityRenderDispatcher(Camera camera) { this.f_114358_ = camera; }

    /** distanceToSqr: from the camera */ public double m_114471_(net.minecraft.world.entity.Entity entity) { return f_114358_.m_90583_().m_82557_(entity.m_20182_()); }
    /** cameraOrientation */ public org.joml.Quaternionf m_253208_() { return f_114358_.m_253121_(); }

    private java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> renderers = new java.util.HashMap<>();
    private java.util.Map<String, net.minecraft.client.renderer.entity.player.PlayerRenderer> playerRenderers = java.util.Map.of();
    /** Builds the renderers from what EntityRenderers holds, as resource reload does. */
    public void reload(EntityRendererProvider.Context context) { renderers = EntityRenderers.m_174049_(context); playerRenderers = EntityRenderers.m_174051_(context); }
    /** The renderer made for each type. */
    public java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> renderers() { return renderers; }
    /** The player renderers by skin model. */
    public java.util.Map<String, net.minecraft.client.renderer.entity.player.PlayerRenderer> playerRenderers() { return playerRenderers; }
    /** getRenderer: a client's player by the default skin model (the stand-in's players have no other), any other entity by its type */
    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.world.entity.Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer) return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderers.get("default");
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }
    /** setRenderShadow */ public void m_114468_(boolean on) { }
    /** overrideCameraOrientation */ public void m_252923_(org.joml.Quaternionf q) { }
    /** render: the entity's renderer, at the offset */
    public <E extends net.minecraft.world.entity.Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        // As in the game, an entity whose type has no renderer can't be drawn.
        if (renderer == null) throw new IllegalStateException("no renderer for " + entity.m_6095_().m_20675_());
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }
}
