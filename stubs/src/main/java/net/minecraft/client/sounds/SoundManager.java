// Stand-in for Minecraft's SoundManager: remembers what plays; no sound output.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** play */ public void m_120367_(SoundInstance sound) { playing.add(sound); }
    /** Ticks the playing sounds that tick, and lets go of the stopped ones. */
    public void tick() {
        for (SoundInstance s : List.copyOf(playing)) {
            if (s instanceof net.minecraft.client.resources.sounds.AbstractTickableSoundInstance t) {
                t.m_7788_();
                if (t.m_7801_()) playing.remove(s);
            }
        }
    }
    /** stop(sound) */ public void m_120399_(SoundInstance sound) { playing.remove(sound); }
    /** isActive */ public boolean m_120403_(SoundInstance sound) { return playing.contains(sound); }
    /** stop */ public void m_120407_() { playing.clear(); }
}
