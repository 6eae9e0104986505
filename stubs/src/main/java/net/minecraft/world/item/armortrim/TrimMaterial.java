// Stand-in for Minecraft's TrimMaterial: an armour trim material, known by its id.
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.ResourceLocation;

public record TrimMaterial(ResourceLocation id) {}
