// Stand-in for Minecraft's VillagerProfession: only what this mod calls.
package net.minecraft.world.entity.npc;

public record VillagerProfession(String name) {
}
