// Stand-in for Minecraft's SoundManager: nothing is heard; the host is told each sound by id.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    /** The host hears what the client plays. */
    public interface Listener { void played(SimpleSoundInstance sound); }
    public static Listener listener = sound -> {};

    private final List<AbstractTickableSoundInstance> ticking = new ArrayList<>();

    /** play */ public void m_120367_(SimpleSoundInstance sound) { listener.played(sound); }
    /** play(tickable): kept and ticked until it stops */ public void m_120367_(AbstractTickableSoundInstance sound) { ticking.add(sound); }
    /** isActive */ public boolean m_120403_(AbstractTickableSoundInstance sound) { return ticking.contains(sound); }
    /** tick: each tickable sound ticks, and stopped ones end */
    public void m_120389_(boolean paused) {
        for (AbstractTickableSoundInstance s : List.copyOf(ticking)) s.m_7788_();
        ticking.removeIf(AbstractTickableSoundInstance::m_7801_);
    }
}
