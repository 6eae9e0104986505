// Stand-in for Minecraft's VillagerData: a villager's type, profession and level.
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerType type, VillagerProfession profession, int level) {
    /** setType */ public VillagerData m_35567_(VillagerType t) { return new VillagerData(t, profession, level); }
    /** setProfession */ public VillagerData m_35565_(VillagerProfession p) { return new VillagerData(type, p, level); }
}
