// Stand-in for Minecraft's DamageTypeTags: only what this mod calls, with vanilla's members.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    /** IS_PROJECTILE */
    public static final TagKey<DamageType> f_268524_ = new TagKey<>("damage_type", new ResourceLocation("is_projectile"),
            Set.of(new ResourceLocation("arrow"), new ResourceLocation("trident"), new ResourceLocation("mob_projectile"),
                    new ResourceLocation("fireball"), new ResourceLocation("unattributed_fireball"), new ResourceLocation("wither_skull"),
                    new ResourceLocation("thrown")));

    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = new TagKey<>("damage_type", new ResourceLocation("bypasses_invulnerability"),
            Set.of(new ResourceLocation("out_of_world"), new ResourceLocation("generic_kill")));
}
