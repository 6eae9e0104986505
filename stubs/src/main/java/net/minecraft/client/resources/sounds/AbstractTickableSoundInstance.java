// Stand-in for Minecraft's AbstractTickableSoundInstance: a sound that updates itself each tick until it stops.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    /** tick */ public abstract void m_7788_();
    /** canStartSilent */ public boolean m_7784_() { return false; }
    /** isStopped */ public boolean m_7801_() { return stopped; }
    /** stop */ protected final void m_119609_() { stopped = true; f_119578_ = false; }
}
