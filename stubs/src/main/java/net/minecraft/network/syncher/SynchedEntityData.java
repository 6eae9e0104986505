// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by id; client and server share one entity here.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<? extends Entity>, Integer> NEXT_ID = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** defineId: ids follow on from the superclass's */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = NEXT_ID.getOrDefault(owner, 0);
        // Ids have no upper bound here; Minecraft throws once an id passes 254.
        for (Class<?> c = owner.getSuperclass(); id == 0 && c != null && Entity.class.isAssignableFrom(c); c = c.getSuperclass()) {
            id = NEXT_ID.getOrDefault(c, 0);
        }
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + " in " + entity.getClass().getName());
        values.put(key.id(), value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " in " + entity.getClass().getName());
        return (T) values.get(key.id());
    }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Object old = m_135370_(key);
        values.put(key.id(), value);
        if (!java.util.Objects.equals(old, value)) entity.m_7350_(key);
    }
}
