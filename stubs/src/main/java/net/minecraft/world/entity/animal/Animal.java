// Stand-in for Minecraft's Animal: only what this mod calls.
package net.minecraft.world.entity.animal;

public abstract class Animal extends net.minecraft.world.entity.AgeableMob {
    protected Animal(net.minecraft.world.entity.EntityType<? extends Animal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
