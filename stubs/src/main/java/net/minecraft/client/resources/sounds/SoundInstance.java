// Stand-in for Minecraft's SoundInstance: only what this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    /** createUnseededRandom */ static RandomSource m_235150_() { return RandomSource.m_216327_(); }
}
