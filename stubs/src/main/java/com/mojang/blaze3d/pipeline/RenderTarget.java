// Stand-in for Mojang's RenderTarget: a frame buffer of the window's size (nothing is drawn into it).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    /** width, height */ public int f_83915_, f_83916_;

    /** bindWrite: there is no frame buffer to bind */ public void m_83947_(boolean setViewport) {}

    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }
}
