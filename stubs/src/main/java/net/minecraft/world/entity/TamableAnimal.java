// Stand-in for Minecraft's TamableAnimal: only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends LivingEntity implements OwnableEntity {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    /** isTame */ public boolean m_21824_() { return owner != null; }
    /** getOwnerUUID */ @Override public UUID m_21805_() { return owner; }
}
