// Stand-in for Minecraft's Zombie: only what this mod calls.
package net.minecraft.world.entity.monster;

public class Zombie extends Monster {
    private boolean baby;

    /** setBaby */ public void m_6863_(boolean baby) { this.baby = baby; }
    /** isBaby */ public boolean m_6162_() { return baby; }

    public Zombie(net.minecraft.world.entity.EntityType<? extends Zombie> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
