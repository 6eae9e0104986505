package com.example.mymod.celestial;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Celestia Downfall bow's arrow (ModEntityTypes.CELESTIAL_ARROW). It flies and hits as a
 * plain arrow under its own entity type, so training counts its hits as projectile.celestial_arrow.
 */
public class CelestialArrowEntity extends AbstractArrow {

    public CelestialArrowEntity(EntityType<? extends CelestialArrowEntity> type, Level level) {
        super(type, level);
    }

    /** A celestial arrow is conjured by the bow and leaves nothing to pick up. */
    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
