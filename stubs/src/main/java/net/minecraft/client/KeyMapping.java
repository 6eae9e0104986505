// Stand-in for Minecraft's KeyMapping: a named key that is down or up and counts its clicks.
package net.minecraft.client;

public class KeyMapping {
    private boolean down;

    public KeyMapping(String name, int defaultKey, String category) {
    }

    /** isDown */ public boolean m_90857_() { return down; }
    /** setDown */ public void m_7249_(boolean value) { down = value; }
}
