// Stand-in for Minecraft's SoundManager: nothing is heard; the host is told each sound by id, as the level's sounds are.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    /** The host hears what the client plays. */
    public interface Listener { void played(SimpleSoundInstance sound); }
    public static Listener listener = sound -> net.minecraft.world.level.Level.watcher.sound(null, sound.sound(), 0, 0, 0);

    /** play */ public void m_120367_(SimpleSoundInstance sound) { listener.played(sound); }
}
