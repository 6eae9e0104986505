// Stand-in for Mojang's DefaultVertexFormat: only what this mod calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** POSITION_COLOR */ public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** NEW_ENTITY */ public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
    /** POSITION_TEX */ public static final VertexFormat f_85817_ = new VertexFormat("position_tex");
    /** POSITION_COLOR_TEX */ public static final VertexFormat f_85819_ = new VertexFormat("position_color_tex");

    private DefaultVertexFormat() {}
}
