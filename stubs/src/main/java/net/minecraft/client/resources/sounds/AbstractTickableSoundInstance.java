// Stand-in for Minecraft's AbstractTickableSoundInstance: a sound that updates itself each tick; nothing is heard.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final SoundSource source;
    private boolean stopped;

    /** volume, pitch */ protected float f_119573_ = 1.0F, f_119574_ = 1.0F;
    /** looping */ protected boolean f_119578_;
    /** delay */ protected int f_119579_;
    /** attenuation */ protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative */ protected boolean f_119582_;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
    }

    /** tick */ public abstract void m_7788_();
    /** isStopped */ public boolean m_7801_() { return stopped; }
    /** stop */ protected final void m_119609_() { stopped = true; }
    public SoundEvent sound() { return sound; }
    public float volume() { return f_119573_; }
}
