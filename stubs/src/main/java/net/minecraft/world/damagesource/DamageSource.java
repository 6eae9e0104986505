// Stand-in for Minecraft's DamageSource: its type and the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike vanilla, this stub has no constructor taking a fixed source position, so
 * getSourcePosition comes only from the direct entity, or is null without one.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) {
        this.type = type; this.directEntity = direct; this.causingEntity = causing;
    }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    /** typeHolder */ public Holder<DamageType> m_269150_() { return type; }
    /** is(key) */ public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); }
    /** is(tag) */ public boolean m_269533_(net.minecraft.tags.TagKey<DamageType> tag) { return type.m_203543_().map(k -> tag.contains(k.m_135782_())).orElse(false); }
    /** getEntity: who caused it */ public Entity m_7639_() { return causingEntity; }
    /** getDirectEntity */ public Entity m_7640_() { return directEntity; }
    /** getMsgId */ public String m_19385_() { return type.m_203334_().msgId(); }
    /** getSourcePosition */ public Vec3 m_7270_() { return directEntity == null ? null : directEntity.m_20182_(); }

    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
