// Stand-in for Mojang's DefaultVertexFormat: only what this mod calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** POSITION_COLOR */ public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** POSITION_TEX */ public static final VertexFormat f_85817_ = new VertexFormat("position_tex");

    private DefaultVertexFormat() {}

    /** POSITION_COLOR_TEX */ public static final VertexFormat f_85818_ = new VertexFormat("position_color_tex");
}
