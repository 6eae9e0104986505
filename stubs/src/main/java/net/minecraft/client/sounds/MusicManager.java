// Stand-in for Minecraft's MusicManager: no music plays here.
package net.minecraft.client.sounds;

public class MusicManager {
    /** stopPlaying */ public void m_120186_() {}
}
