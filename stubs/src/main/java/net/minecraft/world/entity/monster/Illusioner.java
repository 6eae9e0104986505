// Stand-in for Minecraft's Illusioner: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Illusioner extends AbstractIllager {
    public Illusioner(net.minecraft.world.entity.EntityType<? extends Illusioner> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
