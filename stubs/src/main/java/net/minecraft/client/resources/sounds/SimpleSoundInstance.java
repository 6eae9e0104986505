// Stand-in for Minecraft's SimpleSoundInstance: a sound by id, with its source, volume, pitch and place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume, pitch;
    private final double x, y, z;

    /**
     * Drops the random source, looping flag, delay, attenuation and relative flag, unlike
     * Minecraft, which keeps them all and reports them through its getters.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** forUI(sound, pitch, volume) */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, volume, pitch, SoundInstance.m_235150_(), false, 0, Attenuation.NONE, 0, 0, 0, true);
    }
    /** forUI(sound, pitch) */
    public static SimpleSoundInstance m_263171_(net.minecraft.core.Holder<SoundEvent> sound, float pitch) { return m_119755_(sound.m_203334_(), pitch, 0.25F); }

    public SoundEvent sound() { return SoundEvent.m_262824_(location); }
    public float pitch() { return pitch; }
    public float volume() { return volume; }

    @Override public ResourceLocation m_7904_() { return location; }
    @Override public float m_7769_() { return volume; }
    @Override public float m_7783_() { return pitch; }
    @Override public SoundSource m_8070_() { return source; }
    @Override public double m_7772_() { return x; }
    @Override public double m_7780_() { return y; }
    @Override public double m_7778_() { return z; }
}
