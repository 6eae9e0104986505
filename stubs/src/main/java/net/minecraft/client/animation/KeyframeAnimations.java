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

    /** animate: each bone's channels sampled at the elapsed time (wrapped when looping) and added to the part */
    public static void m_232319_(net.minecraft.client.model.HierarchicalModel<?> model, AnimationDefinition animation, long elapsedMillis,
                                 float scale, Vector3f cache) {
        float t = elapsedMillis / 1000F;
        if (animation.looping() && animation.lengthInSeconds() > 0F) t %= animation.lengthInSeconds();
        final float at = t;
        animation.boneAnimations().forEach((bone, channels) -> model.m_233393_(bone).ifPresent(part -> {
            for (AnimationChannel channel : channels) {
                Keyframe[] frames = channel.keyframes();
                if (frames.length == 0) continue;
                int b = 0;
                while (b < frames.length - 1 && frames[b].timestamp() < at) b++;
                int a = Math.max(0, b - 1);
                float gap = frames[b].timestamp() - frames[a].timestamp();
                float k = gap <= 0F ? 0F : Math.max(0F, Math.min(1F, (at - frames[a].timestamp()) / gap));
                frames[b].interpolation().apply(cache, k, frames, a, b, scale);
                channel.target().apply(part, cache);
            }
        }));
    }
}
