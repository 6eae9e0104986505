// Stand-in for Mojang's RenderTarget: a frame buffer of the window's size (nothing is drawn into it).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    /** width, height */ public int f_83915_, f_83916_;

    /** bindWrite: there is no frame buffer to bind */ public void m_83947_(boolean setViewport) {}
    /** blitToScreen */ public void m_83957_(int width, int height, boolean disableBlend) {}
    /** getDepthTextureId */ public int m_83980_() { return 0; }

    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    private static int nextTexture = 1;
    private final int texture = nextTexture++;
    /** getColorTextureId */ public int m_83975_() { return texture; }
    /** resize */ public void m_83938_(int width, int height) { f_83915_ = width; f_83916_ = height; }
    /** setFilterMode */ public void m_83936_(int mode) {}
    /** clear */ public void m_83954_(boolean onMac) {}
    /** setClearColor */ public void m_83931_(float r, float g, float b, float a) {}
    /** destroyBuffers */ public void m_83930_() {}
}
