// Stand-in for Minecraft's FlyingMob: only what this mod calls.
package net.minecraft.world.entity;

public abstract class FlyingMob extends net.minecraft.world.entity.Mob {
    protected FlyingMob(net.minecraft.world.entity.EntityType<? extends FlyingMob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
