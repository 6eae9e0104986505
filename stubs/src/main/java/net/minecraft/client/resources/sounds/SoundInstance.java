// Stand-in for Minecraft's SoundInstance: a sound to play, by id.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    /** createUnseededRandom */ static net.minecraft.util.RandomSource m_235150_() { return net.minecraft.util.RandomSource.m_216327_(); }

    /** getLocation */ ResourceLocation m_7904_();
    /** getVolume */ float m_7769_();
    /** getPitch */ float m_7783_();
    /** Forge's getStream: the stream this sound plays from */
    default java.util.concurrent.CompletableFuture<net.minecraft.client.sounds.AudioStream> getStream(
            net.minecraft.client.sounds.SoundBufferLibrary buffers, Sound sound, boolean looping) {
        return buffers.m_120204_(sound.m_119790_(), looping);
    }
}
