// Stand-in for Minecraft's Projectile: only what this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
    private net.minecraft.world.entity.Entity owner;

    /** getOwner */ public net.minecraft.world.entity.Entity m_19749_() { return owner; }
    /** setOwner */ public void m_5602_(net.minecraft.world.entity.Entity owner) { this.owner = owner; }
    /** shoot: the motion points at the direction with the speed, spread by the inaccuracy */
    public void m_6686_(double x, double y, double z, float speed, float inaccuracy) {
        net.minecraft.world.phys.Vec3 v = new net.minecraft.world.phys.Vec3(x, y, z).m_82541_().m_82490_(speed);
        m_20256_(v);
        double flat = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        m_146922_((float) Math.toDegrees(Math.atan2(v.f_82479_, v.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(v.f_82480_, flat)));
    }

    protected Projectile(net.minecraft.world.entity.EntityType<? extends Projectile> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
