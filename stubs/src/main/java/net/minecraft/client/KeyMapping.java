// Stand-in for Minecraft's KeyMapping: a named key that is down or up and counts its clicks.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;
    private boolean down;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    /** isDown */ public boolean m_90857_() { return down; }
    /** setDown */ public void m_7249_(boolean value) { down = value; }
}
