// Stand-in for Minecraft's GameRenderer: the main camera; shaders are names only.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /** getMainCamera */ public Camera m_109153_() { return mainCamera; }
    /** getPositionTexShader */ public static ShaderInstance m_172817_() { return POSITION_TEX; }
    /** getPositionColorShader */ public static ShaderInstance m_172811_() { return POSITION_COLOR; }
    /** getDepthFar: four times the render distance in blocks */ public float m_172790_() { return minecraft.f_91066_.m_193772_() * 16F * 4F; }
}
