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
    /** createAttributes */ public static AttributeSupplier.Builder m_32166_() { return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25); }
}
