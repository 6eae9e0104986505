// Stand-in for Mojang's BufferBuilder: counts the vertices written; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder extends DefaultedVertexConsumer {
    private final int capacity;
    private boolean building;
    private int vertices;

    public BufferBuilder(int capacity) { this.capacity = capacity; }

    /** begin */ public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { building = true; vertices = 0; }
    /** building */ public boolean m_85732_() { return building; }
    /** end */ public RenderedBuffer m_231175_() { building = false; return new RenderedBuffer(vertices); }
    public int vertices() { return vertices; }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }

    /** What end() hands to the uploader. */
    public record RenderedBuffer(int vertexCount) {}
}
