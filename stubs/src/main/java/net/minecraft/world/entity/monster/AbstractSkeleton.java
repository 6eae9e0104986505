// Stand-in for Minecraft's AbstractSkeleton: only what this mod calls.
package net.minecraft.world.entity.monster;

public abstract class AbstractSkeleton extends Monster {
    protected AbstractSkeleton(net.minecraft.world.entity.EntityType<? extends AbstractSkeleton> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
