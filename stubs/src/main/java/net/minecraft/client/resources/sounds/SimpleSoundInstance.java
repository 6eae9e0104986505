// Stand-in for Minecraft's SimpleSoundInstance: a one-shot sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, boolean relative) {
        super(sound, source, RandomSource.m_216327_());
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119582_ = relative;
        this.f_119580_ = relative ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
    }

    /** forUI(sound, pitch, volume) */ public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) { return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, true); }
    /** forUI(holder, pitch) */ public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) { return m_119755_(sound.m_203334_(), pitch, 0.25F); }
}
