// Stand-in for Minecraft's Enchantment: an enchantment known by its id.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final ResourceLocation id;

    Enchantment(ResourceLocation id) { this.id = id; }

    public ResourceLocation id() { return id; }
    @Override public String toString() { return id.toString(); }
}
