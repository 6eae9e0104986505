package com.example.mymod.Superlight;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Superlight bow's arrow of light. It flies and strikes as an arrow does, and can never be picked up. */
public class LightArrowEntity extends AbstractArrow {

    public LightArrowEntity(EntityType<? extends LightArrowEntity> type, Level level) {
        super(type, level);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    public ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
