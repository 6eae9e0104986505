// Stand-in for Minecraft's DamageTypes: the vanilla keys this mod names.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    /** GENERIC */ ResourceKey<DamageType> f_268515_ = key("generic");
    /** MAGIC */ ResourceKey<DamageType> f_268631_ = key("magic");
    /** PLAYER_ATTACK: the mod checks a player's direct hit against this key */ ResourceKey<DamageType> f_268464_ = key("player_attack");
    /** MOB_ATTACK */ ResourceKey<DamageType> f_268566_ = key("mob_attack");
    /** FELL_OUT_OF_WORLD */ ResourceKey<DamageType> f_268724_ = key("out_of_world");
    /** LIGHTNING_BOLT */ ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    /** INDIRECT_MAGIC */ ResourceKey<DamageType> f_268530_ = key("indirect_magic");

    // Other vanilla damage types the arena spares its fighters from, known here by their field names.
    ResourceKey<DamageType> f_268468_ = key("f_268468_");
    ResourceKey<DamageType> f_268546_ = key("f_268546_");
    ResourceKey<DamageType> f_268576_ = key("f_268576_");
    ResourceKey<DamageType> f_268612_ = key("f_268612_");
    ResourceKey<DamageType> f_268671_ = key("f_268671_");
    ResourceKey<DamageType> f_268722_ = key("f_268722_");

    private static ResourceKey<DamageType> key(String path) { return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(path)); }
}
