// Stand-in for Minecraft's BlockParticleOption: only what this mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption implements net.minecraft.core.particles.ParticleOptions {
}
