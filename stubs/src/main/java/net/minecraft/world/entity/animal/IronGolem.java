// Stand-in for Minecraft's IronGolem: only what this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob {
    private boolean playerCreated;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) { super(type, level); }

    /** isPlayerCreated */ public boolean m_28876_() { return playerCreated; }
    /** setPlayerCreated */ public void m_28887_(boolean v) { playerCreated = v; }
}
