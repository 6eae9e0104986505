// Stand-in for Minecraft's SoundManager: tickable sounds are kept and ticked until they stop; nothing is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** play */ public void m_120367_(SoundInstance sound) { playing.add(sound); }
    /** isActive */ public boolean m_120403_(SoundInstance sound) { return playing.contains(sound); }
    /** tick: each tickable sound ticks, and stopped ones end */
    public void m_120389_(boolean paused) {
        for (SoundInstance s : List.copyOf(playing)) if (s instanceof AbstractTickableSoundInstance t) t.m_7788_();
        playing.removeIf(s -> s instanceof AbstractTickableSoundInstance t && t.m_7801_());
    }
    public List<SoundInstance> playing() { return List.copyOf(playing); }
}
