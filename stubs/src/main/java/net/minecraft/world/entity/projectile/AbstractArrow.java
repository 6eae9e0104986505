// Stand-in for Minecraft's AbstractArrow: flight with gravity and drag, block and entity hits (spent on what it hurts, turned back where refused), sticking in the ground.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    /** pickup */ public Pickup f_36705_ = Pickup.DISALLOWED;
    private boolean noPhysics;
    /** inGround */ protected boolean f_36703_;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** setNoPhysics */ public void m_36790_(boolean v) { noPhysics = v; }
    /** setBaseDamage */ public void m_36781_(double v) { baseDamage = v; }
    /** getPickupItem */ protected abstract ItemStack m_7941_();

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike Minecraft, a stuck arrow never ages out or falls when its block goes.
        if (f_36703_) return;
        Vec3 from = m_20182_();
        Vec3 motion = m_20184_();
        Vec3 to = from.m_82549_(motion);
        if (!noPhysics) {
            HitResult hit = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
            EntityHitResult entityHit = ProjectileUtil.m_37304_(m_9236_(), this, from, to,
                    m_20191_().m_82369_(motion).m_82400_(1.0), this::m_5603_);
            if (entityHit != null) hit = entityHit;
            if (hit.m_6662_() != HitResult.Type.MISS) {
                m_6532_(hit);
                if (m_213877_()) return;
                to = from.m_82549_(m_20184_());
            }
        }
        if (f_36703_) return;
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        // Fixed here; Minecraft's arrows slow more in water.
        double drag = 0.99;
        m_20256_(m_20184_().m_82490_(drag));
        if (!m_20068_() && !noPhysics) m_20256_(m_20184_().m_82520_(0.0, -0.05, 0.0));
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        Vec3 at = hit.m_82450_();
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        m_20256_(Vec3.f_82478_);
        f_36703_ = true;
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        Entity owner = m_19749_();
        // Minecraft rounds this up and adds a critical bonus; here the fraction stays.
        float damage = (float) (m_20184_().m_82553_() * baseDamage);
        // Spent on what it hurts; a refused hit turns it back, and one that all but stops is gone.
        if (target.m_6469_(m_269291_().m_269299_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_,
                new net.minecraft.resources.ResourceLocation("arrow")), this, owner == null ? this : owner), damage)) { m_146870_(); return; }
        m_20256_(m_20184_().m_82490_(-0.1));
        m_146922_(m_146908_() + 180F);
        // Minecraft drops the pickup item first when pickup is allowed.
        if (m_20184_().m_82556_() < 1.0E-7) m_146870_();
    }
}
