// Stand-in for Forge's EntityRenderersEvent: the layer step, with the renderers built for each type and skin.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<String, EntityRenderer<?>> skins;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers, Map<String, EntityRenderer<?>> skins) {
            this.renderers = renderers;
            this.skins = skins;
        }

        public Set<String> getSkins() { return skins.keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends LivingEntityRenderer<? extends net.minecraft.world.entity.player.Player, ?>> R getSkin(String name) {
            return (R) skins.get(name);
        }

        @SuppressWarnings("unchecked")
        public <R extends LivingEntityRenderer<?, ?>> R getRenderer(EntityType<?> type) {
            EntityRenderer<?> r = renderers.get(type);
            return r instanceof LivingEntityRenderer<?, ?> ? (R) r : null;
        }
    }
}
