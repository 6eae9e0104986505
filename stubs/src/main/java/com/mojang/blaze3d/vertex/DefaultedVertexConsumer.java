// Stand-in for Mojang's DefaultedVertexConsumer: only what this mod calls.
package com.mojang.blaze3d.vertex;

public abstract class DefaultedVertexConsumer implements VertexConsumer {
    @Override public void m_7404_(int red, int green, int blue, int alpha) {
    }
    @Override public void m_141991_() { }
}
