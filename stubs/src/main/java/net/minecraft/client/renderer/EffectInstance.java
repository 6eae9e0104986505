// Stand-in for Minecraft's EffectInstance: a post shader's uniforms, kept by name; nothing is drawn.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

public class EffectInstance {
    private final Map<String, Uniform> uniforms = new HashMap<>();

    /** safeGetUniform */ public Uniform m_108960_(String name) { return uniforms.computeIfAbsent(name, n -> new Uniform()); }

    /** A shader uniform's last values. */
    public static final class Uniform {
        private final float[] values = new float[4];

        /** set(float) */ public void m_5985_(float a) { values[0] = a; }
        /** set(float, float) */ public void m_7971_(float a, float b) { values[0] = a; values[1] = b; }
        /** set(float, float, float, float) */ public void m_5805_(float a, float b, float c, float d) { values[0] = a; values[1] = b; values[2] = c; values[3] = d; }
        public float[] values() { return values.clone(); }
    }
}
