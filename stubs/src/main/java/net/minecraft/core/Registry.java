// Stand-in for Minecraft's Registry: ids to values and back.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * A concrete class with a public put here, unlike Minecraft's Registry interface, and its holders
 * are plain keyed ones, not Holder.Reference.
 */
public class Registry<T> {
    protected final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    protected final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public void put(ResourceLocation id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
    }

    /** getHolderOrThrow */
    public Holder<T> m_246971_(net.minecraft.resources.ResourceKey<T> key) {
        T value = getValue(key.m_135782_());
        if (value == null) throw new IllegalStateException("Missing key " + key);
        return Holder.of(key, value);
    }
    public Holder<T> getOrThrow(net.minecraft.resources.ResourceKey<T> key) { return m_246971_(key); }
    public Holder<T> getHolderOrThrow(net.minecraft.resources.ResourceKey<T> key) { return m_246971_(key); }

    public T getValue(ResourceLocation id) { return byId.get(id); }
    public ResourceLocation getKey(T value) { return byValue.get(value); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public java.util.Collection<T> getValues() { return byId.values(); }
    public java.util.Set<ResourceLocation> getKeys() { return byId.keySet(); }

    /** stream */ public java.util.stream.Stream<T> m_123024_() { return byId.values().stream(); }
}
