// Stand-in for Minecraft's GameRenderer: only the shaders this mod asks for.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");

    /** getPositionColorShader */ public static ShaderInstance m_172811_() { return POSITION_COLOR; }
}
