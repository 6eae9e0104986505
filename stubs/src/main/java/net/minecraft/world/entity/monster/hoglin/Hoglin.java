// Stand-in for Minecraft's Hoglin: only what this mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin extends net.minecraft.world.entity.animal.Animal {
    private boolean baby;
    private boolean immuneToZombification;

    /** setBaby */ public void m_6863_(boolean baby) { this.baby = baby; }
    /** setImmuneToZombification */ public void m_34564_(boolean immune) { immuneToZombification = immune; }

    public Hoglin(net.minecraft.world.entity.EntityType<? extends Hoglin> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
