package com.example.mymod.YingJie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Ying Jie (应劫) blade light, loosed by the relic's arts. It flies and strikes as an arrow does, and can never be picked up. */
public class YingJieProjectile extends AbstractArrow {

    public YingJieProjectile(EntityType<? extends YingJieProjectile> type, Level level) {
        super(type, level);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    public ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
