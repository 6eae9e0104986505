// Stand-in for Mojang's Tesselator: one shared builder; end draws nothing.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(2097152);

    /** getInstance */ public static Tesselator m_85913_() { return INSTANCE; }
    /** getBuilder */ public BufferBuilder m_85915_() { return builder; }
    /** end */ public void m_85914_() { builder.end(); }
}
