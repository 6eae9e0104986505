// Stand-in for Minecraft's OverlayTexture: only what this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY */ public static final int f_118083_ = 0xA0000;
    public static final int NO_OVERLAY = f_118083_;

}
