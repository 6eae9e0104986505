// Stand-in for Minecraft's RandomSource, over java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * The game's RandomSource also offers fork, setSeed and range draws; this one exposes only the
 * draws below.
 */
public interface RandomSource {
    static RandomSource create() { return m_216327_(); }
    /** create */ static RandomSource m_216327_() { return new Simple(new Random()); }
    /** create(seed) */ static RandomSource m_216335_(long seed) { return new Simple(new Random(seed)); }

    /** nextInt(bound) */ int m_188503_(int bound);
    /** nextInt */ int m_188502_();
    /** nextFloat */ float m_188501_();
    /** nextDouble */ double m_188500_();
    /** nextBoolean */ boolean m_188499_();
    /** nextGaussian */ double m_188583_();
    /** nextLong */ long m_188505_();
    /** triangle: around a centre, within a spread */ default double m_216328_(double centre, double spread) { return centre + spread * (m_188500_() - m_188500_()); }

    final class Simple implements RandomSource {
        private final Random random;
        Simple(Random random) { this.random = random; }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public int m_188502_() { return random.nextInt(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
        @Override public long m_188505_() { return random.nextLong(); }
    }
}
