// Stand-in for Minecraft's PanoramaRenderer: turns with time; drawing is a no-op.
package net.minecraft.client.renderer;

public class PanoramaRenderer {
    private final CubeMap cubeMap;
    private float spin;

    public PanoramaRenderer(CubeMap cubeMap) { this.cubeMap = cubeMap; }

    /** render */ public void m_110003_(float delta, float alpha) { spin += delta; }
}
