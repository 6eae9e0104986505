// Stand-in for Minecraft's Arrow: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class Arrow extends net.minecraft.world.entity.projectile.AbstractArrow {
    public Arrow(net.minecraft.world.entity.EntityType<? extends Arrow> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
