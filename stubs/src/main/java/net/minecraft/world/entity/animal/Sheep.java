// Stand-in for Minecraft's Sheep: only what this mod calls.
package net.minecraft.world.entity.animal;

public class Sheep extends Animal {
    /** setColor */ public void m_29855_(net.minecraft.world.item.DyeColor color) { }

    public Sheep(net.minecraft.world.entity.EntityType<? extends Sheep> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
