// Stand-in for Minecraft's ArmorStand: only what this mod calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
    public ArmorStand(net.minecraft.world.entity.EntityType<? extends ArmorStand> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
