// Stand-in for Minecraft's Piglin: only what this mod calls.
package net.minecraft.world.entity.monster.piglin;

public class Piglin extends net.minecraft.world.entity.monster.Monster {
    /** setBaby */ public void m_6863_(boolean baby) { }
    /** setImmuneToZombification */ public void m_34670_(boolean immune) { }

    public Piglin(net.minecraft.world.entity.EntityType<? extends Piglin> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
