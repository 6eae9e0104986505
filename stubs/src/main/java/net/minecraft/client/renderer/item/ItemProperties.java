// Stand-in for Minecraft's ItemProperties: model property functions per item, by name.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    @FunctionalInterface
    public interface ClampedItemPropertyFunction {
        /**
         * Unlike the game's interface, this stub has no default method that clamps the result to
         * the range 0 to 1.
         */
        float m_142187_(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);
    }

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, function);
    }
}
