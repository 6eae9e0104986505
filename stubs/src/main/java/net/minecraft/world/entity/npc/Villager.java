// Stand-in for Minecraft's Villager: a villager.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }
    /**
     * A plain field here, unlike Minecraft's synced entity data.
     */
    private VillagerData data = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);
    /** setVillagerData */ public void m_34375_(VillagerData data) { this.data = data; }
    /** getVillagerData */ public VillagerData m_7141_() { return data; }
}
