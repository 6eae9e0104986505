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
        /** bakeLayer: the humanoid layers have the humanoid parts; other layers aren't loaded and are a blank part */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            if (layer.equals(net.minecraft.client.model.geom.ModelLayers.f_171162_) || layer.equals(net.minecraft.client.model.geom.ModelLayers.f_171164_)
                    || layer.equals(net.minecraft.client.model.geom.ModelLayers.f_171165_)) {
                // Built here from the humanoid mesh on the spot, where the game bakes the layer's
                // definition from the model set loaded at resource reload.
                return net.minecraft.client.model.HumanoidModel.m_170681_(net.minecraft.client.model.geom.builders.CubeDeformation.f_171458_, 0F)
                        .m_171576_().m_171583_(64, 64);
            }
            return new ModelPart();
        }
        private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
        /** getModelManager */ public net.minecraft.client.resources.model.ModelManager m_266367_() { return modelManager; }
    }
}
