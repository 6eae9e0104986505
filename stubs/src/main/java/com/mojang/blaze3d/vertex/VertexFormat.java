// Stand-in for Mojang's VertexFormat: only the names this mod uses.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }

    public enum Mode { LINES, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
