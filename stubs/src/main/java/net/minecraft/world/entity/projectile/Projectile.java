// Stand-in for Minecraft's Projectile: only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    /** setOwner */ public void m_5602_(Entity owner) { this.owner = owner; }
    /** getOwner */ public Entity m_19749_() { return owner; }

    /** shoot: along (x, y, z) at a speed, spread by inaccuracy */
    public void m_6686_(double x, double y, double z, float speed, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).m_82541_().m_82520_(
                f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy),
                f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy),
                f_19796_.m_216328_(0.0, 0.0172275 * inaccuracy)).m_82490_(speed);
        m_20256_(v);
        double h = v.m_165924_();
        m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * 180.0 / Math.PI));
        m_146926_((float) (Math.atan2(v.f_82480_, h) * 180.0 / Math.PI));
    }

    /** shootFromRotation */
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float speed, float inaccuracy) {
        float rad = (float) Math.PI / 180F;
        float x = -(float) Math.sin(yRot * rad) * (float) Math.cos(xRot * rad);
        float y = -(float) Math.sin((xRot + roll) * rad);
        float z = (float) Math.cos(yRot * rad) * (float) Math.cos(xRot * rad);
        m_6686_(x, y, z, speed, inaccuracy);
        Vec3 carried = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(carried.f_82479_, shooter.m_20096_() ? 0.0 : carried.f_82480_, carried.f_82481_));
    }

    /** onHit */
    protected void m_6532_(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) hit);
        else if (hit.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) hit);
    }

    /** onHitEntity */ protected void m_5790_(EntityHitResult hit) {}
    /** onHitBlock */ protected void m_8060_(BlockHitResult hit) {}

    /** canHitEntity */
    protected boolean m_5603_(Entity target) {
        // Minecraft excludes the owner only until the projectile has left it; this stub always
        // does.
        return !target.m_5833_() && target.m_6084_() && target.m_6087_() && target != m_19749_();
    }
}
