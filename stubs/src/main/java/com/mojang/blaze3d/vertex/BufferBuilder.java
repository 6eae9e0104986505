// Stand-in for Mojang's BufferBuilder: counts the vertices written; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private int vertices;

    public BufferBuilder(int capacity) { }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.vertices = 0;
        this.building = true;
    }
    /** building */ public boolean m_85732_() { return building; }
    /** end: hands back the count of vertices written since begin */
    public int end() {
        building = false;
        int n = vertices;
        vertices = 0;
        return n;
    }
    public int vertices() { return vertices; }
    /** end: the finished batch */
    public RenderedBuffer m_231175_() {
        VertexFormat.Mode drawn = mode;
        return new RenderedBuffer(drawn, end());
    }
    /** A finished batch: its mode and vertex count. */
    public record RenderedBuffer(VertexFormat.Mode mode, int vertexCount) {}
    public VertexFormat.Mode mode() { return mode; }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }
    @Override public void m_7404_(int r, int g, int b, int a) {}
    @Override public void m_141991_() {}
}
