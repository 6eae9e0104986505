// Stand-in for Mojang's Window: the game window's size and GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 1600, height = 900;
    private double guiScale = 2;

    /** getGuiScale */ public double m_85449_() { return guiScale; }
    /** setGuiScale */ public void m_85378_(double scale) { guiScale = scale; }
    /** getWidth */ public int m_85441_() { return width; }
    /** getHeight */ public int m_85442_() { return height; }
    /** getGuiScaledWidth */ public int m_85445_() { return (int) Math.ceil(width / guiScale); }
    /** getGuiScaledHeight */ public int m_85446_() { return (int) Math.ceil(height / guiScale); }
    /** setWindowed: resizes the window */ public void m_166447_(int w, int h) { width = w; height = h; }
}
