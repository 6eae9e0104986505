// Stand-in for Minecraft's KeyMapping: a named key and whether it is held.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name, int key, String category) { this.name = name; }

    /** isDown */ public boolean m_90857_() { return down; }
    /** setDown */ public void m_7249_(boolean down) { this.down = down; }
    /** getName */ public String m_90860_() { return name; }
}
