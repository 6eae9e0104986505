// Stand-in for Minecraft's Pillager: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Pillager extends net.minecraft.world.entity.monster.AbstractIllager {
    public Pillager(net.minecraft.world.entity.EntityType<? extends Pillager> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
