// Stand-in for Forge's EntityRenderersEvent and its AddLayers kind: the player renderers by skin.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    /** Layers may be added to the renderers now. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, PlayerRenderer> skins;

        public AddLayers(Map<String, PlayerRenderer> skins) { this.skins = skins; }

        public Set<String> getSkins() { return skins.keySet(); }
        public net.minecraft.client.renderer.entity.EntityRenderer<? extends net.minecraft.world.entity.player.Player> getSkin(String name) { return skins.get(name); }
    }
}
