// Stand-in for Minecraft's Husk: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Husk extends Zombie {
    public Husk(net.minecraft.world.entity.EntityType<? extends Husk> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
