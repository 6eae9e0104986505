// Stand-in for Minecraft's SimpleParticleType: a particle with no options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(String name) { super(name); }

    /** getType */ @Override public ParticleType<?> m_6012_() { return this; }
}
