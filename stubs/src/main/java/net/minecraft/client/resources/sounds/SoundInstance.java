// Stand-in for Minecraft's SoundInstance: a sound to play, by id.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    /** createUnseededRandom */ static net.minecraft.util.RandomSource m_235150_() { return net.minecraft.util.RandomSource.m_216327_(); }

    /** getLocation */ ResourceLocation m_7904_();
    /** getVolume */ float m_7769_();
    /** getPitch */ float m_7783_();
}
