// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    /** NO_OVERLAY */ public static final int f_118083_ = 10 << 16;

    /** pack */ public static int m_118090_(int u, int v) { return u | v << 16; }
    /** u */ public static int m_118088_(float whiteOverlay) { return (int) (whiteOverlay * 15F); }
    /** v */ public static int m_118096_(boolean hurt) { return hurt ? 3 : 10; }
}
