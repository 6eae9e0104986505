// Stand-in for Mojang's DefaultedVertexConsumer: only what this mod calls.
package com.mojang.blaze3d.vertex;

public abstract class DefaultedVertexConsumer implements VertexConsumer {
    protected boolean defaultColorSet;
    protected int defaultR = 255, defaultG = 255, defaultB = 255, defaultA = 255;

    @Override public void m_7404_(int red, int green, int blue, int alpha) {
        defaultR = red; defaultG = green; defaultB = blue; defaultA = alpha; defaultColorSet = true;
    }
    @Override public void m_141991_() { defaultColorSet = false; }
}
