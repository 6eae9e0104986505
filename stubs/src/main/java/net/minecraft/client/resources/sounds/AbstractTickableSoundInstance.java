// Stand-in for Minecraft's AbstractTickableSoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
}
