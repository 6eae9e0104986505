// Stand-in for Minecraft's AbstractVillager: a trading villager.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Implements no Merchant interface, unlike Minecraft's.
 */
public abstract class AbstractVillager extends net.minecraft.world.entity.AgeableMob {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }
}
