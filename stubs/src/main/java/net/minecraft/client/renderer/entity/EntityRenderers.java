// Stand-in for Minecraft's EntityRenderers: the renderer provider per entity type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    /** register */
    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The provider registered for a type, or null. */
    public static EntityRendererProvider<?> providerFor(EntityType<?> type) { return PROVIDERS.get(type); }

    /** createEntityRenderers: one renderer per registered type */
    public static java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> m_174049_(EntityRendererProvider.Context context) {
        java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> out = new java.util.LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> out.put(type, provider.m_174009_(context)));
        return out;
    }

    /** createPlayerRenderers: one per skin model */
    public static java.util.Map<String, net.minecraft.client.renderer.entity.player.PlayerRenderer> m_174051_(EntityRendererProvider.Context context) {
        return java.util.Map.of("default", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, false),
                "slim", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, true));
    }
}
