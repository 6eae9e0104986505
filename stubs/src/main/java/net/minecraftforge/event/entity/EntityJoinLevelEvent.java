// Stand-in for Forge's EntityJoinLevelEvent: cancel it and the entity stays out.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;

    public EntityJoinLevelEvent(Entity entity, Level level) { super(entity); this.level = level; }

    public Level getLevel() { return level; }

    /** The host keeps no saved entities to load again, so every entity joins fresh. */
    public boolean loadedFromDisk() { return false; }
}
