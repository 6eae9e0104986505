// Stand-in for Minecraft's RenderType: named types with a format, a mode and a buffer size; no GL.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> NAMED = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /** format */ public VertexFormat m_110508_() { return format; }
    /** mode */ public VertexFormat.Mode m_173186_() { return mode; }
    /** bufferSize */ public int m_110507_() { return bufferSize; }

    private static final class Composite extends RenderType {
        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, CompositeState state) {
            super(name, format, mode, size, crumbling, sort, () -> state.shards.forEach(RenderStateShard::m_110185_),
                    () -> state.shards.forEach(RenderStateShard::m_110188_));
        }
    }

    /** create */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                                      boolean crumbling, boolean sort, CompositeState state) {
        return new Composite(name, format, mode, size, crumbling, sort, state);
    }

    private static RenderType named(String name, VertexFormat format) {
        return NAMED.computeIfAbsent(name, n -> new Composite(n, format, VertexFormat.Mode.QUADS, 256, false, true,
                CompositeState.m_110628_().m_110691_(false)));
    }

    /** solid */ public static RenderType m_110451_() { return named("solid", DefaultVertexFormat.f_85812_); }
    /** cutout */ public static RenderType m_110463_() { return named("cutout", DefaultVertexFormat.f_85812_); }
    /** translucent */ public static RenderType m_110466_() { return named("translucent", DefaultVertexFormat.f_85812_); }
    /** lightning */ public static RenderType m_110502_() { return named("lightning", DefaultVertexFormat.f_85815_); }
    /** debugQuads */ public static RenderType m_173239_() { return named("debug_quads", DefaultVertexFormat.f_85815_); }
    /** lines */ public static RenderType m_110504_() { return named("lines", DefaultVertexFormat.f_85815_); }
    /** textBackground */ public static RenderType m_269058_() { return named("text_background", DefaultVertexFormat.f_85816_); }
    /** entityCutoutNoCull */ public static RenderType m_110458_(ResourceLocation t) { return named("entity_cutout_no_cull:" + t, DefaultVertexFormat.f_85812_); }
    /** entityCutout */ public static RenderType m_110446_(ResourceLocation t) { return named("entity_cutout:" + t, DefaultVertexFormat.f_85812_); }
    /** entitySolid */ public static RenderType m_110452_(ResourceLocation t) { return named("entity_solid:" + t, DefaultVertexFormat.f_85812_); }
    /** entityTranslucent */ public static RenderType m_110473_(ResourceLocation t) { return named("entity_translucent:" + t, DefaultVertexFormat.f_85812_); }
    /** eyes */ public static RenderType m_110488_(ResourceLocation t) { return named("eyes:" + t, DefaultVertexFormat.f_85812_); }
    /** energySwirl */ public static RenderType m_110436_(ResourceLocation t, float u, float v) { return named("energy_swirl:" + t + ":" + u + ":" + v, DefaultVertexFormat.f_85812_); }
    /** entityTranslucentEmissive */ public static RenderType m_234338_(ResourceLocation t) { return named("entity_translucent_emissive:" + t, DefaultVertexFormat.f_85812_); }
    /** text */ public static RenderType m_110497_(ResourceLocation t) { return named("text:" + t, DefaultVertexFormat.f_85816_); }
    /** armorCutoutNoCull */ public static RenderType m_110431_(ResourceLocation t) { return named("armor_cutout_no_cull:" + t, DefaultVertexFormat.f_85812_); }
    /** glint */ public static RenderType m_110490_() { return named("glint", DefaultVertexFormat.f_85817_); }
    /** glintDirect */ public static RenderType m_110493_() { return named("glint_direct", DefaultVertexFormat.f_85817_); }
    /** glintTranslucent */ public static RenderType m_110487_() { return named("glint_translucent", DefaultVertexFormat.f_85817_); }
    /** entityGlint */ public static RenderType m_110496_() { return named("entity_glint", DefaultVertexFormat.f_85817_); }
    /** entityGlintDirect */ public static RenderType m_110499_() { return named("entity_glint_direct", DefaultVertexFormat.f_85817_); }
    /** armorGlint */ public static RenderType m_110481_() { return named("armor_glint", DefaultVertexFormat.f_85817_); }
    /** armorEntityGlint */ public static RenderType m_110484_() { return named("armor_entity_glint", DefaultVertexFormat.f_85817_); }

    public static final class CompositeState {
        final java.util.List<RenderStateShard> shards = new java.util.ArrayList<>();

        private CompositeState() {}

        /** builder */ public static CompositeState m_110628_() { return new CompositeState(); }
        /** setShaderState */ public CompositeState m_173292_(ShaderStateShard s) { shards.add(s); return this; }
        /** setTextureState */ public CompositeState m_173290_(RenderStateShard s) { shards.add(s); return this; }
        /** setTransparencyState */ public CompositeState m_110685_(TransparencyStateShard s) { shards.add(s); return this; }
        /** setCullState */ public CompositeState m_110661_(CullStateShard s) { shards.add(s); return this; }
        /** setDepthTestState */ public CompositeState m_110663_(DepthTestStateShard s) { shards.add(s); return this; }
        /** setWriteMaskState */ public CompositeState m_110687_(WriteMaskStateShard s) { shards.add(s); return this; }
        /** setLightmapState */ public CompositeState m_110671_(LightmapStateShard s) { shards.add(s); return this; }
        /** setOverlayState */ public CompositeState m_110677_(OverlayStateShard s) { shards.add(s); return this; }
        /** createCompositeState */ public CompositeState m_110691_(boolean outline) { return this; }
    }
}
