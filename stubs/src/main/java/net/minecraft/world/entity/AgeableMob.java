// Stand-in for Minecraft's AgeableMob: only what this mod calls.
package net.minecraft.world.entity;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(net.minecraft.world.entity.EntityType<? extends AgeableMob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** setAge */ public void m_146762_(int age) { }
}
