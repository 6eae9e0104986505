// Stand-in for Minecraft's WorldDimensions: only what this mod calls.
package net.minecraft.world.level.levelgen;

public record WorldDimensions(String preset) {}
