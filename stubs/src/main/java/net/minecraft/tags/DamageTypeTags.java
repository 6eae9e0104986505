// Stand-in for Minecraft's DamageTypeTags: only what this mod calls, with vanilla's members.
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = new TagKey<>("damage_type", new ResourceLocation("bypasses_invulnerability"),
            Set.of(new ResourceLocation("out_of_world"), new ResourceLocation("generic_kill")));
}
