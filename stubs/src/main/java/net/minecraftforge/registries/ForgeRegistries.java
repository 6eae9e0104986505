// Stand-in for Forge's ForgeRegistries: the registries this mod fills and reads.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new Simple<>("item");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new Simple<>("entity_type");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new Simple<>("sound_event");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new Simple<>("mob_effect");
    public static final IForgeRegistry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTES = new Simple<>("attribute");

    static final class Simple<V> implements IForgeRegistry<V> {
        private final ResourceLocation name;
        private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
        private final Map<V, ResourceLocation> byValue = new LinkedHashMap<>();

        Simple(String name) { this.name = new ResourceLocation(name); }

        @Override public ResourceLocation getRegistryName() { return name; }
        /**
         * Forge rejects registration outside RegisterEvent; this stub never freezes.
         */
        @Override public synchronized void register(ResourceLocation id, V value) {
            if (byId.containsKey(id)) throw new IllegalStateException("duplicate " + name + " id " + id);
            byId.put(id, value);
            byValue.put(value, id);
        }
        /**
         * An unknown id gives null here, where Forge's item registry falls back to air.
         */
        @Override public synchronized V getValue(ResourceLocation id) { return byId.get(id); }
        @Override public synchronized ResourceLocation getKey(V value) { return byValue.get(value); }
        @Override public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
        @Override public Collection<V> getValues() { return byId.values(); }
        @Override public Set<ResourceLocation> getKeys() { return byId.keySet(); }
    }
}
