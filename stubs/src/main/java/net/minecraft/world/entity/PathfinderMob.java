// Stand-in for Minecraft's PathfinderMob: only what this mod calls.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends net.minecraft.world.entity.Mob {
    protected PathfinderMob(net.minecraft.world.entity.EntityType<? extends PathfinderMob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
