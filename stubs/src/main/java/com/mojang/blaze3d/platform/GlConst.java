// Stand-in for Mojang's GlConst: the GL constants this mod names.
package com.mojang.blaze3d.platform;

public final class GlConst {
    private GlConst() {}

    public static final int GL_DEPTH_BUFFER_BIT = 256;
}
