// Stand-in for Minecraft's SynchedEntityData: only what this mod calls. Client and server share the entity here, so values are simply kept.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** defineId: ids count up per class, past those of its superclasses */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_ID) {
            int id;
            if (NEXT_ID.containsKey(type)) {
                id = NEXT_ID.get(type) + 1;
            } else {
                id = 0;
                for (Class<?> c = type.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (NEXT_ID.containsKey(c)) { id = NEXT_ID.get(c) + 1; break; }
                }
            }
            NEXT_ID.put(type, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    /** define */ public <T> void m_135372_(EntityDataAccessor<T> key, T value) { values.put(key.id(), value); }
    /** get */ @SuppressWarnings("unchecked") public <T> T m_135370_(EntityDataAccessor<T> key) { return (T) values.get(key.id()); }
    /** set: a changed value is handed to the entity's onSyncedDataUpdated */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Object old = values.put(key.id(), value);
        if (old == null ? value != null : !old.equals(value)) entity.m_7350_(key);
    }
}
