// Stand-in for Minecraft's Vindicator: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Vindicator extends net.minecraft.world.entity.monster.AbstractIllager {
    public Vindicator(net.minecraft.world.entity.EntityType<? extends Vindicator> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
