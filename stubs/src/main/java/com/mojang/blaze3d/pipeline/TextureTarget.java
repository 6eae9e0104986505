// Stand-in for Mojang's TextureTarget: only what this mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean depth, boolean onMac) { super(width, height); }
}
