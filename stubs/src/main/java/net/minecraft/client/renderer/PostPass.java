// Stand-in for Minecraft's PostPass: one post-processing pass with its shader; running it draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.function.IntSupplier;
import org.joml.Matrix4f;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect = new EffectInstance();

    public PostPass(Object resourceManager, String name, RenderTarget in, RenderTarget out) {}

    /** getEffect */ public EffectInstance m_110074_() { return effect; }
    /** setOrthoMatrix */ public void m_253214_(Matrix4f matrix) {}
    /** addAuxAsset */ public void m_110069_(String name, IntSupplier texture, int width, int height) {}
    /** process */ public void m_110065_(float time) {}
    @Override public void close() {}
}
