// Stand-in for Minecraft's ThrownTrident: a thrown trident that deals 8 on an entity hit and then drops back.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    @Override
    protected ItemStack m_7941_() { return ItemStack.f_41583_; }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        Entity owner = m_19749_();
        target.m_6469_(m_269291_().m_269525_(this, owner == null ? this : owner), 8.0F);
        m_20256_(m_20184_().m_82542_(-0.01, -0.1, -0.01));
    }
}
