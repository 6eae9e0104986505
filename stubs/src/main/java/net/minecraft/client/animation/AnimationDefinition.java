// Stand-in for Minecraft's AnimationDefinition: a clip of channels per bone.
package net.minecraft.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record AnimationDefinition(float lengthInSeconds, boolean looping, Map<String, List<AnimationChannel>> boneAnimations) {
    public static final class Builder {
        private final float length;
        private boolean looping;
        /**
         * build hands over an immutable copy of this map, unlike Minecraft, which passes the
         * builder's own mutable HashMap.
         */
        private final Map<String, List<AnimationChannel>> bones = new HashMap<>();

        private Builder(float length) { this.length = length; }

        /** withLength */ public static Builder m_232275_(float length) { return new Builder(length); }
        /** looping */ public Builder m_232274_() { looping = true; return this; }
        /** addAnimation */ public Builder m_232279_(String bone, AnimationChannel channel) {
            bones.computeIfAbsent(bone, b -> new ArrayList<>()).add(channel);
            return this;
        }
        /** build */ public AnimationDefinition m_232278_() { return new AnimationDefinition(length, looping, Map.copyOf(bones)); }
    }
}
