/*
 * Exposes the warden's tendril animation counters: a getter and setter for the current value, and
 * a setter only for the O value.
 */
package com.example.mymod.baoshi.mixin;

import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to the warden's {@code tendrilAnimation} and {@code tendrilAnimationO} counters.
 */
@Mixin(Warden.class)
public interface WardenTendrilAccessor {
    @Accessor("tendrilAnimation")
    int fantasyweapons$getTendril();

    @Accessor("tendrilAnimation")
    void fantasyweapons$setTendril(int value);

    /**
     * No getter exists for this counter.
     */
    @Accessor("tendrilAnimationO")
    void fantasyweapons$setTendrilO(int value);
}
