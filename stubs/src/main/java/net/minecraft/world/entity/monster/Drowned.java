// Stand-in for Minecraft's Drowned: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Drowned extends Zombie {
    public Drowned(net.minecraft.world.entity.EntityType<? extends Drowned> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
