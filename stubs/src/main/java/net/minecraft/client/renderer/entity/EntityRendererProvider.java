// Stand-in for Minecraft's EntityRendererProvider: makes a renderer from a context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */ EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher dispatcher;

        public Context(EntityRenderDispatcher dispatcher) { this.dispatcher = dispatcher; }

        /** getEntityRenderDispatcher */ public EntityRenderDispatcher m_174022_() { return dispatcher; }
        /** bakeLayer: parts aren't loaded, each layer is a blank part */
        public ModelPart m_174023_(ModelLayerLocation layer) { return new ModelPart(); }
    }
}
