// Stand-in for Minecraft's HierarchicalModel: a model drawn from one root part.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public HierarchicalModel() { this(RenderType::m_110458_); }
    public HierarchicalModel(Function<ResourceLocation, RenderType> renderType) { super(renderType); }

    /** root */ public abstract ModelPart m_142109_();

    /** getAnyDescendantWithName */
    public Optional<ModelPart> m_233393_(String name) {
        return name.equals("root") ? Optional.of(m_142109_())
                : m_142109_().m_171331_().filter(p -> p.m_233562_(name)).findFirst().map(p -> p.m_171324_(name));
    }

    /** animateWalk: the clip runs with the limb swing, as strong as the swing */
    protected void m_267799_(net.minecraft.client.animation.AnimationDefinition animation, float limbSwing, float limbSwingAmount,
                             float speedFactor, float scaleFactor) {
        long millis = (long) (limbSwing * 50.0F * speedFactor);
        float scale = Math.min(limbSwingAmount * scaleFactor, 1.0F);
        net.minecraft.client.animation.KeyframeAnimations.m_232319_(this, animation, millis, scale, new org.joml.Vector3f());
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        // The root part's render is empty in this ModelPart, so nothing is drawn here, unlike
        // Minecraft.
        m_142109_().m_104306_(pose, out, light, overlay, r, g, b, a);
    }
}
