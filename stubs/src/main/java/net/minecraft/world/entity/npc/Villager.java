// Stand-in for Minecraft's Villager: only what this mod calls.
package net.minecraft.world.entity.npc;

public class Villager extends net.minecraft.world.entity.AgeableMob {
    private VillagerData data = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);

    /** getVillagerData */ public VillagerData m_7141_() { return data; }
    /** setVillagerData */ public void m_34375_(VillagerData data) { this.data = data; }

    public Villager(net.minecraft.world.entity.EntityType<? extends Villager> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
