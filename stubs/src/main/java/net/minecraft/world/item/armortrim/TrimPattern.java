// Stand-in for Minecraft's TrimPattern: an armour trim pattern, known by its id.
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.ResourceLocation;

public record TrimPattern(ResourceLocation id) {}
