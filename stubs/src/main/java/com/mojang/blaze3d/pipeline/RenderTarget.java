// Stand-in for Mojang's RenderTarget: a size and a texture id; no GL.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextTexture = 1;
    /** width, height */ public int f_83915_, f_83916_;
    private final int texture = nextTexture++;

    protected RenderTarget(int width, int height) { f_83915_ = width; f_83916_ = height; }

    /** getColorTextureId */ public int m_83975_() { return texture; }
    /** resize */ public void m_83941_(int width, int height, boolean onMac) { f_83915_ = width; f_83916_ = height; }
    /** resize(w, h) */ public void m_83938_(int width, int height) { m_83941_(width, height, false); }
    /** setFilterMode */ public void m_83936_(int mode) {}
    /** bindWrite */ public void m_83947_(boolean viewport) {}
    /** unbindWrite */ public void m_83970_() {}
    /** clear */ public void m_83954_(boolean onMac) {}
    /** setClearColor */ public void m_83931_(float r, float g, float b, float a) {}
    /** destroyBuffers */ public void m_83930_() {}
}
