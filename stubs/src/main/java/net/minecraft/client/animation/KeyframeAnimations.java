// Stand-in for Minecraft's KeyframeAnimations: only what this mod calls.
package net.minecraft.client.animation;

import net.minecraft.client.model.HierarchicalModel;
import org.joml.Vector3f;

public final class KeyframeAnimations {
    private KeyframeAnimations() {}

    /** animate: the definition's channels are applied to the named parts at the elapsed time */
    public static void m_232319_(HierarchicalModel<?> model, AnimationDefinition animation, long elapsedMillis, float scale, Vector3f cache) {
        animation.apply(model, elapsedMillis, scale);
    }
}
