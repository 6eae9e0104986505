// Stand-in for Minecraft's ProjectileUtil: only what this mod calls.
package net.minecraft.world.entity.projectile;

public final class ProjectileUtil {
    private ProjectileUtil() {}
}
