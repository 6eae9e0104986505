// Stand-in for Minecraft's AttributeSupplier: the attributes an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    /**
     * Holds plain default values, where vanilla holds attribute instances.
     */
    final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) { this.values = values; }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        /** add */ public Builder m_22266_(Attribute a) { values.put(a, a.m_22082_()); return this; }
        /** add */ public Builder m_22268_(Attribute a, double v) { values.put(a, v); return this; }
        /** build */ public AttributeSupplier m_22265_() { return new AttributeSupplier(new LinkedHashMap<>(values)); }
    }
}
