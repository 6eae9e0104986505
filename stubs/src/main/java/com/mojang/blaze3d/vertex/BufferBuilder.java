// Stand-in for Mojang's BufferBuilder: keeps the vertices of one batch; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private boolean building;
    private int vertices;

    public BufferBuilder(int capacity) {}

    /** begin */ public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.mode = mode;
        this.building = true;
        this.vertices = 0;
    }
    /** building */ public boolean m_85732_() { return building; }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }
    @Override public void m_7404_(int r, int g, int b, int a) {}
    @Override public void m_141991_() {}

    /** end: the finished batch */ public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, vertices);
    }

    /** Ends the batch, if one is being built, and hands back its vertex count. */
    public int end() { return building ? m_231175_().vertexCount() : 0; }

    /** A finished batch: its mode and vertex count. */
    public record RenderedBuffer(VertexFormat.Mode mode, int vertexCount) {}
}
