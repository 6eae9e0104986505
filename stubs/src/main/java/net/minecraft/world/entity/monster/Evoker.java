// Stand-in for Minecraft's Evoker: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Evoker extends AbstractIllager {
    public Evoker(net.minecraft.world.entity.EntityType<? extends Evoker> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
