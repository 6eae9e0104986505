// Stand-in for Minecraft's AbstractArrow: flies along its motion (with gravity unless disabled) and hurts the first living entity it meets.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> ARROW =
            net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_, new net.minecraft.resources.ResourceLocation("arrow"));

    /** pickup */ public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    /** getPickupItem */ protected abstract ItemStack m_7941_();
    /** setBaseDamage */ public void m_36781_(double damage) { baseDamage = damage; }
    /** getBaseDamage */ public double m_36789_() { return baseDamage; }

    /** tick: moves one step; the first living entity (not the owner) in the swept box is hit for base damage times speed */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_() || m_9236_().m_5776_()) return;
        Vec3 motion = m_20184_();
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(motion);
        AABB swept = new AABB(from, to).m_82400_(0.3);
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, swept, e -> e != m_19749_() && e.m_6084_())) {
            Entity owner = m_19749_();
            float damage = (float) Math.ceil(baseDamage * motion.m_82553_());
            target.m_6469_(m_269291_().m_269299_(ARROW, this, owner == null ? this : owner), damage);
            m_146870_();
            return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        m_20256_(m_20068_() ? motion.m_82490_(0.99) : motion.m_82490_(0.99).m_82520_(0, -0.05, 0));
    }
}
