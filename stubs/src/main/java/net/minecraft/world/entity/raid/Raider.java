// Stand-in for Minecraft's Raider: only what this mod calls.
package net.minecraft.world.entity.raid;

public abstract class Raider extends net.minecraft.world.entity.monster.Monster {
    private boolean patrolLeader;
    private boolean canJoinRaid;

    /** isPatrolLeader */ public boolean m_33067_() { return patrolLeader; }
    /** setPatrolLeader */ public void m_33075_(boolean leader) { patrolLeader = leader; }

    protected Raider(net.minecraft.world.entity.EntityType<? extends Raider> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
