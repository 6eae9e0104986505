// Stand-in for Minecraft's OverlayTexture: only what this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY */ public static final int f_118083_ = 0xA0000;
    public static final int NO_OVERLAY = f_118083_;

    /** u: the overlay column of a whiteness from 0 to 1 */ public static int m_118088_(float whiteness) { return (int) (whiteness * 15.0F); }
    /** v: the overlay row; 3 tints red for a hurt entity, 10 leaves it */ public static int m_118096_(boolean hurt) { return hurt ? 3 : 10; }
    /** pack */ public static int m_118093_(int u, int v) { return u | v << 16; }

}
