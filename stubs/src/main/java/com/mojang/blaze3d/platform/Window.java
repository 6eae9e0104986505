// Stand-in for Mojang's Window: a size and a GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 854, height = 480;
    private double guiScale = 2.0;

    /** getWidth */ public int m_85441_() { return width; }
    /** getHeight */ public int m_85442_() { return height; }
    /** getGuiScaledWidth */ public int m_85445_() { return (int) Math.ceil(width / guiScale); }
    /** getGuiScaledHeight */ public int m_85446_() { return (int) Math.ceil(height / guiScale); }
    /** getGuiScale */ public double m_85449_() { return guiScale; }
    /** setWindowed: resizes the window */
    public void m_166447_(int width, int height) {
        this.width = width;
        this.height = height;
    }
    public void setWindowed(int width, int height) { m_166447_(width, height); }

    /** setGuiScale */ public void m_85378_(double scale) { guiScale = scale; }
}
