// Stand-in for Minecraft's SoundManager: nothing is heard; the host is told each sound by id, as the level's sounds are.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    /** The host hears what the client plays. */
    public interface Listener { void played(SimpleSoundInstance sound); }
    public static Listener listener = sound -> net.minecraft.world.level.Level.watcher.sound(null, sound.sound(), 0, 0, 0);

    /** play */ public void m_120367_(SimpleSoundInstance sound) { listener.played(sound); }

    private final java.util.List<net.minecraft.client.resources.sounds.SoundInstance> playing = new java.util.ArrayList<>();
    /** play: any other sound keeps playing (ticking, if it ticks) until it stops; the host is told when it starts and stops */
    public void m_120367_(net.minecraft.client.resources.sounds.SoundInstance sound) {
        playing.add(sound);
        net.minecraft.world.level.Level.watcher.sound(null, net.minecraft.sounds.SoundEvent.m_262824_(sound.m_7904_()), sound.m_7772_(), sound.m_7780_(), sound.m_7778_());
    }
    private static void stopped(net.minecraft.client.resources.sounds.SoundInstance sound) {
        net.minecraft.world.level.Level.watcher.soundStopped(net.minecraft.sounds.SoundEvent.m_262824_(sound.m_7904_()));
    }
    /** The sounds playing now. */
    public java.util.List<net.minecraft.client.resources.sounds.SoundInstance> playing() { return java.util.List.copyOf(playing); }
    /** isActive */ public boolean m_120403_(net.minecraft.client.resources.sounds.SoundInstance sound) { return playing.contains(sound); }
    public void play(net.minecraft.client.resources.sounds.SoundInstance sound) { if (sound instanceof SimpleSoundInstance s) m_120367_(s); else m_120367_(sound); }
    public void stop(net.minecraft.client.resources.sounds.SoundInstance sound) { m_120399_(sound); }
    /** stop */ public void m_120399_(net.minecraft.client.resources.sounds.SoundInstance sound) { if (playing.remove(sound)) stopped(sound); }
    /** Ticks the sounds that tick and lets go of the stopped ones. */
    public void tick() {
        for (var s : java.util.List.copyOf(playing)) {
            if (s instanceof net.minecraft.client.resources.sounds.AbstractTickableSoundInstance t) {
                t.m_7788_();
                if (t.m_7801_() && playing.remove(s)) stopped(s);
            }
        }
    }
}
