// Stand-in for Minecraft's Skeleton: only what this mod calls.
package net.minecraft.world.entity.monster;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Skeleton extends AbstractSkeleton {
    public Skeleton(net.minecraft.world.entity.EntityType<? extends Skeleton> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
