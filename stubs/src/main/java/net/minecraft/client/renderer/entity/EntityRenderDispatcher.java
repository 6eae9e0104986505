// Stand-in for Minecraft's EntityRenderDispatcher: finds an entity's renderer and runs it at an offset.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** camera */ public net.minecraft.client.Camera f_114358_;

    public EntityRenderDispatcher(net.minecraft.client.Camera camera) { this.f_114358_ = camera; }

    private Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private boolean renderShadow = true;
    private Quaternionf cameraOrientation = new Quaternionf();

    /** Builds the renderers from what EntityRenderers holds, as resource reload does. */
    public void reload(EntityRendererProvider.Context context) { renderers = EntityRenderers.m_174049_(context); }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }
    /** setRenderShadow */ public void m_114468_(boolean on) { renderShadow = on; }
    /** overrideCameraOrientation */ public void m_252923_(Quaternionf q) { cameraOrientation = q; }
    /** cameraOrientation */ public Quaternionf m_253208_() { return cameraOrientation; }

    /** render */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                              PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }
}
