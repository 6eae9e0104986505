// Stand-in for Minecraft's Mob: only what this mod calls.
package net.minecraft.world.entity;

public abstract class Mob extends net.minecraft.world.entity.LivingEntity {
    protected Mob(net.minecraft.world.entity.EntityType<? extends Mob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
