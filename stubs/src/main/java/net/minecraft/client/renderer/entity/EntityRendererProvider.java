// Stand-in for Minecraft's EntityRendererProvider: builds a renderer from the context; the context bakes the model layers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */ EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ItemRenderer itemRenderer;
        private final Font font;
        private final ModelManager modelManager = new ModelManager();

        public Context(EntityRenderDispatcher dispatcher) { this(dispatcher, new ItemRenderer(), new Font()); }

        public Context(EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, Font font) {
            this.dispatcher = dispatcher;
            this.itemRenderer = itemRenderer;
            this.font = font;
        }

        /** bakeLayer: the humanoid layers have their parts; any other layer is a blank part */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            if (layer.equals(ModelLayers.f_171162_) || layer.equals(ModelLayers.f_171164_) || layer.equals(ModelLayers.f_171165_)) {
                return HumanoidModel.bakeHumanoid();
            }
            return new ModelPart();
        }
        /** getEntityRenderDispatcher */ public EntityRenderDispatcher m_174022_() { return dispatcher; }
        /** getItemRenderer */ public ItemRenderer m_174025_() { return itemRenderer; }
        /** getFont */ public Font m_174028_() { return font; }
        /** getModelManager */ public ModelManager m_266367_() { return modelManager; }
    }
}
