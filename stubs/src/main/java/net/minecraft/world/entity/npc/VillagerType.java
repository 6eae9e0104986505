// Stand-in for Minecraft's VillagerType: only what this mod calls.
package net.minecraft.world.entity.npc;

public final class VillagerType {
    private VillagerType() {}
}
