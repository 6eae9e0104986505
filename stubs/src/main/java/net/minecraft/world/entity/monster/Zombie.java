// Stand-in for Minecraft's Zombie: a plain monster.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(Level level) { this(EntityType.f_20458_, level); }

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /** setBaby */ public void m_6863_(boolean baby) { }
    /** getMobType: zombies are undead */ @Override public net.minecraft.world.entity.MobType m_6336_() { return net.minecraft.world.entity.MobType.f_21641_; }
}
