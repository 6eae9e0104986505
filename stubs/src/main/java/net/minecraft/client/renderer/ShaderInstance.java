// Stand-in for Minecraft's ShaderInstance: a named shader; none is compiled.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) { this.name = name; }

    /** getName */ public String m_173365_() { return name; }
}
