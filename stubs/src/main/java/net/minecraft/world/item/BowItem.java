// Stand-in for Minecraft's BowItem: drawn while used, it shoots an arrow owned by its shooter on release (no arrows are spent or needed).
package net.minecraft.world.item;

public class BowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    /** releaseUsing: the arrow's speed grows with the draw, full (3) after 20 ticks; under a tenth of it nothing is shot */
    @Override
    public void m_5551_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity shooter, int timeLeft) {
        float t = (m_8105_(stack) - timeLeft) / 20F, power = Math.min(1F, (t * t + t * 2F) / 3F);
        if (power < 0.1F || level.f_46443_) return;
        net.minecraft.world.entity.projectile.Arrow arrow = new net.minecraft.world.entity.projectile.Arrow(level, shooter);
        arrow.m_37251_(shooter, shooter.m_146909_(), shooter.m_146908_(), 0F, power * 3F, 1F);
        level.m_7967_(arrow);
    }
}
