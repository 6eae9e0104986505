// Stand-in for Minecraft's AnimationDefinition: a length, looping, and rotation channels per part.
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HierarchicalModel;

public record AnimationDefinition(float lengthInSeconds, boolean looping, Map<String, List<Channel>> boneAnimations) {
    /** One channel: rotation keyframes (seconds, degrees about x, y, z), linearly blended. */
    public record Channel(float[] times, float[][] rotations) {}

    void apply(HierarchicalModel<?> model, long elapsedMillis, float scale) {
        float t = elapsedMillis / 1000F;
        if (looping && lengthInSeconds > 0F) t %= lengthInSeconds;
        final float at = t;
        boneAnimations.forEach((bone, channels) -> model.m_233393_(bone).ifPresent(part -> {
            for (Channel c : channels) {
                int n = c.times.length;
                if (n == 0) continue;
                int i = 0;
                while (i < n - 1 && c.times[i + 1] <= at) i++;
                int j = Math.min(n - 1, i + 1);
                float span = c.times[j] - c.times[i];
                float k = span <= 0F ? 0F : Math.max(0F, Math.min(1F, (at - c.times[i]) / span));
                float[] a = c.rotations[i], b = c.rotations[j];
                float d = (float) Math.PI / 180F * scale;
                part.f_104203_ += (a[0] + (b[0] - a[0]) * k) * d;
                part.f_104204_ += (a[1] + (b[1] - a[1]) * k) * d;
                part.f_104205_ += (a[2] + (b[2] - a[2]) * k) * d;
            }
        }));
    }
}
