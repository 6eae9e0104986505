// Stand-in for Minecraft's DamageSources: the sources this mod asks a level for.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Each call builds a new DamageSource, whereas vanilla hands back sources such as generic and
 * magic made once in its constructor, so identity checks differ.
 */
public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) { this.registries = registries; }

    /** source(key) */ public DamageSource m_269079_(ResourceKey<DamageType> key) { return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(key)); }
    /** source(key, entity) */ public DamageSource m_268998_(ResourceKey<DamageType> key, Entity e) { return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(key), e); }
    /** source(key, direct, causing) */ public DamageSource m_269299_(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(key), direct, causing); }
    /** generic */ public DamageSource m_269264_() { return m_269079_(DamageTypes.f_268515_); }
    /** magic */ public DamageSource m_269425_() { return m_269079_(DamageTypes.f_268631_); }
    /** mobAttack */ public DamageSource m_269333_(LivingEntity mob) { return m_268998_(DamageTypes.f_268566_, mob); }
    /** playerAttack */ public DamageSource m_269075_(Player player) { return m_268998_(DamageTypes.f_268464_, player); }
    /** trident */ public DamageSource m_269525_(Entity trident, Entity owner) { return m_269299_(ResourceKey.m_135785_(Registries.f_268580_, new net.minecraft.resources.ResourceLocation("trident")), trident, owner); }
    /** indirectMagic */ public DamageSource m_269104_(Entity direct, Entity causing) { return m_269299_(DamageTypes.f_268530_, direct, causing); }
}
