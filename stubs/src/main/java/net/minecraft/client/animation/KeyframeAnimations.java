// Stand-in for Minecraft's KeyframeAnimations: keyframe values in part units.
package net.minecraft.client.animation;

import org.joml.Vector3f;

public final class KeyframeAnimations {
    private KeyframeAnimations() {}

    /** posVec: y and z point the other way in part space */ public static Vector3f m_253186_(float x, float y, float z) { return new Vector3f(x, -y, z); }
    /** degreeVec: degrees to radians */ public static Vector3f m_253004_(float x, float y, float z) {
        return new Vector3f((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z));
    }
    /** scaleVec: relative to 1 */ public static Vector3f m_253128_(double x, double y, double z) { return new Vector3f((float) (x - 1), (float) (y - 1), (float) (z - 1)); }
}
