package com.example.mymod.GoldenRush;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Golden Rush spear. It flies and strikes as an arrow does, and can never be picked up. */
public class GoldenSpearEntity extends AbstractArrow {

    public GoldenSpearEntity(EntityType<? extends GoldenSpearEntity> type, Level level) {
        super(type, level);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    public ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
