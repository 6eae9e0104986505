// Stand-in for Minecraft's AnimationDefinition: only what this mod calls.
package net.minecraft.client.animation;

public record AnimationDefinition(float lengthInSeconds) {
}
