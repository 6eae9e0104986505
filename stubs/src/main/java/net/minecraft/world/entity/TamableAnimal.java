// Stand-in for Minecraft's TamableAnimal: an owner by UUID.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Mob {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** isTame */ public boolean m_21824_() { return owner != null; }
    /** getOwnerUUID */ public UUID m_21805_() { return owner; }
    /** setOwnerUUID */ public void m_21816_(UUID uuid) { owner = uuid; }
    /** getOwner */
    public LivingEntity m_269323_() {
        if (owner == null || m_9236_() == null) return null;
        for (Entity e : m_9236_().allEntities()) if (e instanceof LivingEntity l && owner.equals(e.m_20148_())) return l;
        return null;
    }
    /** isOwnedBy */ public boolean m_21830_(LivingEntity e) { return e != null && e.m_20148_().equals(owner); }
}
