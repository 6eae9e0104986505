package com.example.mymod.YingJie.ascension;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Xuan Du (玄都) spear of the Ying Jie ascension. It flies and strikes as an arrow does, and can never be picked up. */
public class XuanDuSpearEntity extends AbstractArrow {

    public XuanDuSpearEntity(EntityType<? extends XuanDuSpearEntity> type, Level level) {
        super(type, level);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    public ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
