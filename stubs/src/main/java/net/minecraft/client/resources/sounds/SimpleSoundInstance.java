// Stand-in for Minecraft's SimpleSoundInstance: a sound with its pitch and volume.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float pitch, float volume) {
    /** forUI(sound, pitch, volume) */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) { return new SimpleSoundInstance(sound, pitch, volume); }
    /** forUI(sound, pitch) */
    public static SimpleSoundInstance m_263171_(net.minecraft.core.Holder<SoundEvent> sound, float pitch) { return new SimpleSoundInstance(sound.m_203334_(), pitch, 0.25F); }
}
