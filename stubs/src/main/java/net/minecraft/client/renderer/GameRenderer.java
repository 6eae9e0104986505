// Stand-in for Minecraft's GameRenderer: the main camera and the view distance.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /** getMainCamera */ public Camera m_109153_() { return mainCamera; }
    /** getDepthFar: the render distance in blocks, times four */ public float m_172790_() { return minecraft.f_91066_.m_193772_() * 16 * 4.0F; }
    /** getPositionColorShader */ public static ShaderInstance m_172811_() { return POSITION_COLOR; }

    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    /** getPositionTexShader */ public static ShaderInstance m_172817_() { return POSITION_TEX; }
}
