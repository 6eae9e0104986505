// Stand-in for Minecraft's Hoglin: only what this mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin extends net.minecraft.world.entity.animal.Animal {
    public Hoglin(net.minecraft.world.entity.EntityType<? extends Hoglin> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
