// Stand-in for Mojang's VertexSorting: only what this mod calls.
package com.mojang.blaze3d.vertex;

public final class VertexSorting {
    /** DISTANCE_TO_ORIGIN */ public static final VertexSorting f_276450_ = new VertexSorting("distance_to_origin");
    /** ORTHOGRAPHIC_Z */ public static final VertexSorting f_276633_ = new VertexSorting("orthographic_z");

    private final String name;

    private VertexSorting(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
