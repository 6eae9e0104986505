// Stand-in for Minecraft's ParticleTypes: the vanilla particles this mod spawns, by id.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123766_ = new SimpleParticleType("f_123766_");
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("explosion_emitter");
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("enchanted_hit");
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("sonic_ring");
    public static final SimpleParticleType f_123797_ = new SimpleParticleType("firework");
    public static final SimpleParticleType f_123809_ = new SimpleParticleType("flash");
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("electric_spark");
    public static final SimpleParticleType f_123812_ = new SimpleParticleType("end_rod");
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("electric_spark_chain");

    /** BLOCK */ public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>("minecraft:block");

    public static final SimpleParticleType f_175821_ = new SimpleParticleType("f_175821_");

    private ParticleTypes() {}
}
