// Stand-in for Minecraft's RenderStateShard: named states; setting one up does nothing.
package net.minecraft.client.renderer;

public class RenderStateShard {
    protected final String f_110133_;

    protected static final RenderStateShard f_285573_ = new RenderStateShard("f_285573_");
    /** RENDERTYPE_LIGHTNING_SHADER */ protected static final RenderStateShard f_173104_ = new RenderStateShard("rendertype_lightning_shader");
    /** LIGHTNING_TRANSPARENCY */ protected static final RenderStateShard f_110136_ = new RenderStateShard("lightning_transparency");
    /** TRANSLUCENT_TRANSPARENCY */ protected static final RenderStateShard f_110139_ = new RenderStateShard("translucent_transparency");
    /** NO_CULL */ protected static final RenderStateShard f_110110_ = new RenderStateShard("no_cull");
    /** LEQUAL_DEPTH_TEST */ protected static final RenderStateShard f_110113_ = new RenderStateShard("lequal_depth_test");
    /** COLOR_DEPTH_WRITE */ protected static final RenderStateShard f_110114_ = new RenderStateShard("color_depth_write");
    /** COLOR_WRITE */ protected static final RenderStateShard f_110115_ = new RenderStateShard("color_write");

    /** a cull state */ protected static final RenderStateShard f_110158_ = new RenderStateShard("no_cull_state");
    /** a layering state */ protected static final RenderStateShard f_110118_ = new RenderStateShard("view_offset_z_layering");

    public RenderStateShard(String name) { this.f_110133_ = name; }

    @Override public String toString() { return f_110133_; }

    /** POSITION_COLOR_TEX_SHADER */ protected static final RenderStateShard f_173101_ = new RenderStateShard("position_color_tex_shader");

    /** A blend set-up with its own setup and clear steps, run by no renderer here. */
    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name); }
    }

    /** A bound texture. */
    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(net.minecraft.resources.ResourceLocation texture, boolean blur, boolean mipmap) { super("texture:" + texture); }
    }
}
