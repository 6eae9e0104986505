// Stand-in for Minecraft's ParticleTypes: only what this mod calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}
}
