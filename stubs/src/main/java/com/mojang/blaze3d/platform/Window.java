// Stand-in for Mojang's Window: a size and a GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private double guiScale = 1.0;

    public Window(int width, int height) { this.width = width; this.height = height; }

    /** getWidth */ public int m_85441_() { return width; }
    /** getHeight */ public int m_85442_() { return height; }
    /** getScreenWidth */ public int m_85443_() { return width; }
    /** getScreenHeight */ public int m_85444_() { return height; }
    /** getGuiScaledWidth */ public int m_85445_() { return (int) Math.ceil(width / guiScale); }
    /** getGuiScaledHeight */ public int m_85446_() { return (int) Math.ceil(height / guiScale); }
    /** getGuiScale */ public double m_85449_() { return guiScale; }
    /** setGuiScale */ public void m_85378_(double scale) { guiScale = scale; }
    /** setWindowed */ public void m_166447_(int width, int height) { this.width = width; this.height = height; }
}
