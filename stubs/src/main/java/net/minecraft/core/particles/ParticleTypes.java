// Stand-in for Minecraft's ParticleTypes: the vanilla particles this mod spawns, by id.
package net.minecraft.core.particles;

/**
 * Builds each particle as a plain object outside any registry, unlike Minecraft, which registers
 * every particle type.
 */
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

    // Other vanilla particles the arena shows, known here by their field names.
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("f_123744_");
    /**
     * These and two fields above pass their own field name as the id, so toString gives that name
     * after the namespace.
     */
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("f_123748_");
    public static final SimpleParticleType f_123755_ = new SimpleParticleType("f_123755_");
    public static final SimpleParticleType f_123756_ = new SimpleParticleType("f_123756_");
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("f_123760_");
    public static final SimpleParticleType f_123767_ = new SimpleParticleType("f_123767_");
    public static final SimpleParticleType f_123769_ = new SimpleParticleType("f_123769_");
    public static final SimpleParticleType f_123772_ = new SimpleParticleType("f_123772_");
    public static final SimpleParticleType f_123783_ = new SimpleParticleType("f_123783_");
    public static final SimpleParticleType f_123789_ = new SimpleParticleType("f_123789_");
    public static final SimpleParticleType f_123790_ = new SimpleParticleType("f_123790_");
    public static final SimpleParticleType f_175833_ = new SimpleParticleType("f_175833_");
    public static final SimpleParticleType f_175834_ = new SimpleParticleType("f_175834_");
    public static final SimpleParticleType f_123745_ = new SimpleParticleType("f_123745_");
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("f_123759_");
    public static final SimpleParticleType f_123777_ = new SimpleParticleType("f_123777_");
    public static final SimpleParticleType f_123808_ = new SimpleParticleType("f_123808_");
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("f_123813_");
}
