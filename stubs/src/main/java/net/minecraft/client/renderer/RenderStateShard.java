// Stand-in for Minecraft's RenderStateShard: named setup and clear steps, run by no renderer here.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setup;
    private final Runnable clear;

    public RenderStateShard(String name, Runnable setup, Runnable clear) {
        this.name = name;
        this.setup = setup;
        this.clear = clear;
    }

    /** setupRenderState */ public void m_110185_() { setup.run(); }
    /** clearRenderState */ public void m_110188_() { clear.run(); }
    @Override public String toString() { return name; }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard() { super("shader", () -> {}, () -> {}); }
    }
    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", () -> {}, () -> {});
            this.texture = texture;
        }
        public ResourceLocation texture() { return texture; }
    }
    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) { super("cull", () -> {}, () -> {}); }
    }
    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String test) { super("depth_test", () -> {}, () -> {}); }
    }
    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask", () -> {}, () -> {}); }
    }
    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean on) { super("lightmap", () -> {}, () -> {}); }
    }
    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean on) { super("overlay", () -> {}, () -> {}); }
    }

    /** POSITION_COLOR_TEX_SHADER */ protected static final ShaderStateShard f_173101_ = new ShaderStateShard();
    /** POSITION_COLOR_SHADER */ protected static final ShaderStateShard f_173104_ = new ShaderStateShard();
    /** RENDERTYPE_LIGHTNING_SHADER */ protected static final ShaderStateShard f_173091_ = new ShaderStateShard();
    /** RENDERTYPE_ENTITY_TRANSLUCENT_SHADER */ protected static final ShaderStateShard f_173066_ = new ShaderStateShard();
    /** ADDITIVE_TRANSPARENCY */ protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("additive_transparency", () -> {}, () -> {});
    /** LIGHTNING_TRANSPARENCY */ protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> {}, () -> {});
    /** TRANSLUCENT_TRANSPARENCY */ protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    /** NO_CULL */ protected static final CullStateShard f_110110_ = new CullStateShard(false);
    /** LEQUAL_DEPTH_TEST */ protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=");
    /** NO_DEPTH_TEST */ protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always");
    /** COLOR_WRITE */ protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    /** COLOR_DEPTH_WRITE */ protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    /** LIGHTMAP */ protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    /** OVERLAY */ protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
}
