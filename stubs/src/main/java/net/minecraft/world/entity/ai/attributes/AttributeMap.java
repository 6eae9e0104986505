// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, made from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        instances.put(Attributes.f_22276_, new AttributeInstance(Attributes.f_22276_, Attributes.f_22276_.m_22082_()));
        // Every living entity has armour too, as vanilla's living attributes give it.
        instances.put(Attributes.f_22284_, new AttributeInstance(Attributes.f_22284_, Attributes.f_22284_.m_22082_()));
        supplier.values.forEach((a, v) -> instances.put(a, new AttributeInstance(a, v)));
    }

    /** getInstance */ public AttributeInstance m_22146_(Attribute a) { return instances.get(a); }
    /** getValue */ public double m_22181_(Attribute a) { AttributeInstance i = instances.get(a); return i == null ? a.m_22082_() : i.m_22135_(); }
}
