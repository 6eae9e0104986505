// Stand-in for Minecraft's Arrow: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class Arrow extends net.minecraft.world.entity.projectile.AbstractArrow {
    /** An arrow shot by the shooter, from its eyes. */
    public Arrow(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity shooter) {
        this(net.minecraft.world.entity.EntityType.f_20548_, level);
        m_5602_(shooter);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
    }

    public Arrow(net.minecraft.world.entity.EntityType<? extends Arrow> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** getPickupItem: nothing to pick up here */
    @Override protected net.minecraft.world.item.ItemStack m_7941_() { return net.minecraft.world.item.ItemStack.f_41583_; }
}
