// Stand-in for Minecraft's Raider: only what this mod calls.
package net.minecraft.world.entity.raid;

public abstract class Raider extends net.minecraft.world.entity.monster.Monster {
    protected Raider(net.minecraft.world.entity.EntityType<? extends Raider> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
