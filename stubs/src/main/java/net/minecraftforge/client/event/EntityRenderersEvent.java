// Stand-in for Forge's EntityRenderersEvent: only what this mod calls.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    /** Fired once the renderers exist, so mods can add layers to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, PlayerRenderer> skins;

        private Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> renderers = Map.of();
        /**
         * Built this way, the renderer map stays empty, so getRenderer gives null for every type;
         * Forge's event always carries the game's renderers.
         */
        public AddLayers(Map<String, PlayerRenderer> skins) { this.skins = skins; }
        public AddLayers(Map<String, PlayerRenderer> skins, Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> renderers) {
            this.skins = skins;
            this.renderers = renderers;
        }
        /** The living renderer made for a type, or null. */
        @SuppressWarnings("unchecked")
        public <R extends net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?>> R getRenderer(net.minecraft.world.entity.EntityType<?> type) {
            return renderers.get(type) instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?> r ? (R) r : null;
        }

        public Set<String> getSkins() { return skins.keySet(); }
        @SuppressWarnings("unchecked")
        public <R extends net.minecraft.client.renderer.entity.LivingEntityRenderer<? extends net.minecraft.world.entity.player.Player, ?>> R getSkin(String skin) { return (R) skins.get(skin); }
    }
}
