// Stand-in for Minecraft's AbstractSkeleton: only what this mod calls.
package net.minecraft.world.entity.monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster {
    protected AbstractSkeleton(net.minecraft.world.entity.EntityType<? extends AbstractSkeleton> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
    /** performRangedAttack: an arrow at the target, aimed a little above its middle */
    public void m_6504_(net.minecraft.world.entity.LivingEntity target, float power) {
        // The power argument is ignored and no sound plays, while vanilla passes the power to the
        // arrow and plays the skeleton's shoot sound.
        net.minecraft.world.entity.projectile.Arrow arrow = new net.minecraft.world.entity.projectile.Arrow(m_9236_(), this);
        double dx = target.m_20185_() - m_20185_();
        double dy = target.m_20186_() + target.m_20206_() / 3.0 - arrow.m_20186_();
        double dz = target.m_20189_() - m_20189_();
        arrow.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6F, 14 - m_9236_().m_46791_().ordinal() * 4);
        m_9236_().m_7967_(arrow);
    }
    /** getMobType: skeletons are undead */ @Override public net.minecraft.world.entity.MobType m_6336_() { return net.minecraft.world.entity.MobType.f_21641_; }
    /** createAttributes */ public static AttributeSupplier.Builder m_32166_() { return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25); }
}
