// Stand-in for Minecraft's KeyMapping: a named key that is down or up and counts its clicks.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    /** isDown */ public boolean m_90857_() { return down; }
    /** setDown */
    public void m_7249_(boolean value) {
        if (value && !down) clickCount++;
        down = value;
    }
    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    /** getName */ public String m_90860_() { return name; }
}
