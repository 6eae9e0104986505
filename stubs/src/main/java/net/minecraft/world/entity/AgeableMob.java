// Stand-in for Minecraft's AgeableMob: its age; below zero it is young.
package net.minecraft.world.entity;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(net.minecraft.world.entity.EntityType<? extends AgeableMob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** setAge */ public void m_146762_(int age) { this.age = age; }
}
