// Stand-in for Minecraft's Keyframe: a time in seconds, a target value and how to get there.
package net.minecraft.client.animation;

import org.joml.Vector3f;

public record Keyframe(float timestamp, Vector3f target, AnimationChannel.Interpolation interpolation) {}
