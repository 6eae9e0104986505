// Stand-in for Minecraft's Hoglin: only what this mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin extends net.minecraft.world.entity.animal.Animal {
    /** setBaby */ public void m_6863_(boolean baby) { }
    /** setImmuneToZombification */ public void m_34564_(boolean immune) { }

    public Hoglin(net.minecraft.world.entity.EntityType<? extends Hoglin> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
