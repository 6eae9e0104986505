// Stand-in for Minecraft's AnimationChannel: keyframes for one property of a part.
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;

public record AnimationChannel(Target target, Keyframe... keyframes) {
    /** Applies a sampled value to a part. */
    public interface Target { void apply(ModelPart part, Vector3f value); }

    /** Interpolates between keyframes a and b at t in 0..1 of their gap. */
    public interface Interpolation { Vector3f apply(Vector3f out, float t, Keyframe[] frames, int a, int b, float scale); }

    public static final class Targets {
        private Targets() {}
        /** POSITION */ public static final Target f_232296_ = ModelPart::m_252854_;
        /** ROTATION */ public static final Target f_232297_ = ModelPart::m_253123_;
        /** SCALE */ public static final Target f_232298_ = ModelPart::m_252899_;
    }

    public static final class Interpolations {
        private Interpolations() {}
        /** LINEAR */ public static final Interpolation f_232229_ = (out, t, frames, a, b, scale) ->
                frames[a].target().lerp(frames[b].target(), t, out).mul(scale);
        /** CATMULLROM */ public static final Interpolation f_232230_ = (out, t, frames, a, b, scale) -> {
            Vector3f p0 = frames[Math.max(0, a - 1)].target(), p1 = frames[a].target();
            Vector3f p2 = frames[b].target(), p3 = frames[Math.min(frames.length - 1, b + 1)].target();
            return out.set(catmull(t, p0.x(), p1.x(), p2.x(), p3.x()), catmull(t, p0.y(), p1.y(), p2.y(), p3.y()),
                    catmull(t, p0.z(), p1.z(), p2.z(), p3.z())).mul(scale);
        };

        private static float catmull(float t, float p0, float p1, float p2, float p3) {
            return 0.5F * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t + (3 * p1 - p0 - 3 * p2 + p3) * t * t * t);
        }
    }
}
