// Stand-in for Minecraft's PanoramaRenderer: drawing is a no-op.
package net.minecraft.client.renderer;

public class PanoramaRenderer {
    public PanoramaRenderer(CubeMap cubeMap) { }

    /** render */ public void m_110003_(float delta, float alpha) { }
}
