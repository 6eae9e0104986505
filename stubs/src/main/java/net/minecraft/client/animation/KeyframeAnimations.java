// Stand-in for Minecraft's KeyframeAnimations: only what this mod calls.
package net.minecraft.client.animation;

public final class KeyframeAnimations {
    private KeyframeAnimations() {}
}
