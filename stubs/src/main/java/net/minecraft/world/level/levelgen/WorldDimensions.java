// Stand-in for Minecraft's WorldDimensions: the preset a world was made from.
package net.minecraft.world.level.levelgen;

public record WorldDimensions(String preset) {
}
