// Stand-in for Minecraft's GameRenderer: only the shaders this mod asks for.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");

    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();

    /** getMainCamera */ public net.minecraft.client.Camera m_109153_() { return mainCamera; }
    /** getDepthFar: the view distance in blocks */ public float m_172790_() { return 192.0F; }
    /** getPositionColorShader */ public static ShaderInstance m_172811_() { return POSITION_COLOR; }
}
