// Stand-in for Minecraft's Slime: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Slime extends net.minecraft.world.entity.Mob {
    public Slime(net.minecraft.world.entity.EntityType<? extends Slime> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
