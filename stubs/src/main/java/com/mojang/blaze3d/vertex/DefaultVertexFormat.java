// Stand-in for Mojang's DefaultVertexFormat: only the formats this mod uses.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    /** POSITION_COLOR */ public static final VertexFormat f_85815_ = new VertexFormat("position_color");
}
