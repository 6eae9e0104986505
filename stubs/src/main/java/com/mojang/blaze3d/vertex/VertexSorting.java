// Stand-in for Mojang's VertexSorting: only what this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    /** ORTHOGRAPHIC_Z */ VertexSorting f_276450_ = new VertexSorting() {};
    /** DISTANCE_TO_ORIGIN */ VertexSorting f_276633_ = new VertexSorting() {};
}
