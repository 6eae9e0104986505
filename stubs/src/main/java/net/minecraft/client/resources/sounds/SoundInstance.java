// Stand-in for Minecraft's SoundInstance: a sound to play, by id.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    /** createUnseededRandom */ static net.minecraft.util.RandomSource m_235150_() { return net.minecraft.util.RandomSource.m_216327_(); }

    /** getLocation */ ResourceLocation m_7904_();
    /** getVolume */ float m_7769_();
    /** getPitch */ float m_7783_();
    /** getSource */ default net.minecraft.sounds.SoundSource m_8070_() { return net.minecraft.sounds.SoundSource.MASTER; }
    /** getX */ default double m_7772_() { return 0; }
    /** getY */ default double m_7780_() { return 0; }
    /** getZ */ default double m_7778_() { return 0; }
    /** getSound: the file it plays */ default Sound m_5891_() { return new Sound(m_7904_()); }
    // The same, under Mojang's names, as some of this mod's files call them.
    default ResourceLocation getLocation() { return m_7904_(); }
    default float getPitch() { return m_7783_(); }
    default net.minecraft.sounds.SoundSource getSource() { return m_8070_(); }
    default double getX() { return m_7772_(); }
    default double getY() { return m_7780_(); }
    default double getZ() { return m_7778_(); }
    default Sound getSound() { return m_5891_(); }
    /** Forge's getStream: the stream this sound plays from */
    default java.util.concurrent.CompletableFuture<net.minecraft.client.sounds.AudioStream> getStream(
            net.minecraft.client.sounds.SoundBufferLibrary buffers, Sound sound, boolean looping) {
        return buffers.m_120204_(sound.m_119790_(), looping);
    }
}
