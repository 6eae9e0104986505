// Stand-in for Minecraft's AttributeInstance: a base value and modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private double base;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    /**
     * The attribute is not kept here, unlike vanilla, which holds it.
     */
    public AttributeInstance(Attribute attribute, double base) {
        this.base = base;
    }

    /** getBaseValue */ public double m_22115_() { return base; }
    /** setBaseValue */ public void m_22100_(double v) { base = v; }
    public void setBaseValue(double v) { m_22100_(v); }
    /** getModifiers */ public java.util.Set<AttributeModifier> m_22122_() { return new java.util.LinkedHashSet<>(modifiers.values()); }
    /** getModifier */ public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    /** addTransientModifier */ public void m_22118_(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    /** addPermanentModifier */ public void m_22125_(AttributeModifier m) { m_22118_(m); }
    /** removeModifier(UUID) */ public void m_22120_(UUID id) { modifiers.remove(id); }
    /** removeModifier */ public void m_22130_(AttributeModifier m) { modifiers.remove(m.m_22209_()); }
    /** getValue: base plus additions, then the base multipliers, then the total multipliers */
    public double m_22135_() {
        // Unlike vanilla, the result is not clamped to the attribute's range and is worked out
        // anew on each call.
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) v += m.m_22218_();
        double out = v;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) out += v * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) out *= 1.0 + m.m_22218_();
        return out;
    }
}
