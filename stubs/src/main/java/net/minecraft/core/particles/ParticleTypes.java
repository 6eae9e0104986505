// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds the mod sends, named by their field (drawing is not rebuilt).
package net.minecraft.core.particles;

public final class ParticleTypes {
    /** BLOCK */ public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>("minecraft:block");
    public static final SimpleParticleType f_123766_ = new SimpleParticleType("minecraft:f_123766_");
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("minecraft:f_123810_");

    private ParticleTypes() {}
}
