package com.example.mymod.combat;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

/** What kind of damage a source carries, as far as this mod's reductions are concerned. */
public final class DamageTraits {
    private DamageTraits() {
    }

    /**
     * Damage that bypasses invulnerability (falling out of the world, /kill) is never lowered,
     * cancelled or parried by this mod's defences.
     */
    public static boolean unmitigable(DamageSource source) {
        return source != null && source.m_269533_(DamageTypeTags.f_268738_);
    }
}
