// Stand-in for Minecraft's DamageTypeTags: only what this mod calls, with vanilla's members.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Each tag's members here are a fixed set written in code, so data packs cannot add to them or
 * change them, unlike the game, where damage type tags are loaded from data and can be extended.
 */
public final class DamageTypeTags {
    private DamageTypeTags() {}

    /** IS_PROJECTILE */
    public static final TagKey<DamageType> f_268524_ = new TagKey<>("damage_type", new ResourceLocation("is_projectile"),
            Set.of(new ResourceLocation("arrow"), new ResourceLocation("trident"), new ResourceLocation("mob_projectile"),
                    new ResourceLocation("fireball"), new ResourceLocation("unattributed_fireball"), new ResourceLocation("wither_skull"),
                    new ResourceLocation("thrown")));

    /** IS_LIGHTNING */
    public static final TagKey<DamageType> f_268725_ = new TagKey<>("damage_type", new ResourceLocation("is_lightning"),
            Set.of(new ResourceLocation("lightning_bolt")));
    /** IS_FIRE */
    public static final TagKey<DamageType> f_268745_ = new TagKey<>("damage_type", new ResourceLocation("is_fire"),
            Set.of(new ResourceLocation("in_fire"), new ResourceLocation("on_fire"), new ResourceLocation("fireball"),
                    new ResourceLocation("unattributed_fireball"), new ResourceLocation("lava"), new ResourceLocation("hot_floor")));
    /** WITCH_RESISTANT_TO */
    public static final TagKey<DamageType> f_268731_ = new TagKey<>("damage_type", new ResourceLocation("witch_resistant_to"),
            Set.of(new ResourceLocation("magic"), new ResourceLocation("indirect_magic"), new ResourceLocation("sonic_boom"),
                    new ResourceLocation("thorns")));
    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = new TagKey<>("damage_type", new ResourceLocation("bypasses_invulnerability"),
            Set.of(new ResourceLocation("out_of_world"), new ResourceLocation("generic_kill")));
    // Other vanilla tags this mod asks about, known here by their field names; no type this stand-in knows is in them.
    public static final TagKey<DamageType> f_268413_ = new TagKey<>("damage_type", new ResourceLocation("f_268413_"), Set.of());
    public static final TagKey<DamageType> f_268415_ = new TagKey<>("damage_type", new ResourceLocation("f_268415_"), Set.of());
    public static final TagKey<DamageType> f_268490_ = new TagKey<>("damage_type", new ResourceLocation("f_268490_"), Set.of());
}
