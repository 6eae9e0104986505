// Stand-in for Minecraft's RenderType: a named vertex layout; drawing is a no-op.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    /**
     * Crumbling, sort and the setup and clear steps are dropped; the game keeps them and runs
     * setup and clear around each draw.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    private static final RenderType TRANSLUCENT_NO_CRUMBLING = plain("translucent_no_crumbling");
    private static final RenderType LIGHTNING = plain("lightning");

    private static RenderType plain(String name) {
        // Every type built here shares one format, quad mode and buffer size of 256, whereas the
        // game's types use their own formats, modes and sizes.
        return new RenderType(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    /** textBackground */ public static RenderType m_269058_() { return named("text_background"); }
    /** textBackgroundSeeThrough */ public static RenderType m_269508_() { return named("text_background_see_through"); }
    /** lightning */ public static RenderType m_110502_() { return LIGHTNING; }
    /** translucentNoCrumbling */ public static RenderType m_110481_() { return TRANSLUCENT_NO_CRUMBLING; }
    /** eyes */ public static RenderType m_110488_(ResourceLocation texture) { return named("eyes:" + texture); }
    /** entitySolid */ public static RenderType m_110452_(ResourceLocation texture) { return named("entity_solid:" + texture); }
    /** energySwirl */ public static RenderType m_110436_(ResourceLocation texture, float u, float v) { return named("energy_swirl:" + texture + ":" + u + ":" + v); }
    /** debugQuads */ public static RenderType m_173239_() { return named("debug_quads"); }
    /** armorGlint */ public static RenderType m_110484_() { return named("armor_glint"); }
    /** armorEntityGlint */ public static RenderType m_110487_() { return named("armor_entity_glint"); }
    /** glintTranslucent */ public static RenderType m_110490_() { return named("glint_translucent"); }
    /** glint */ public static RenderType m_110493_() { return named("glint"); }
    /** glintDirect */ public static RenderType m_110496_() { return named("glint_direct"); }
    /** entityGlint */ public static RenderType m_110499_() { return named("entity_glint"); }

    private static final List<RenderType> NAMED = new ArrayList<>();

    private static RenderType named(String name) {
        for (RenderType t : NAMED) if (t.f_110133_.equals(name)) return t;
        RenderType t = plain(name);
        NAMED.add(t);
        return t;
    }

    /** entityTranslucent / textured types: one type per texture */
    public static RenderType m_110473_(ResourceLocation texture) { return named("entity_translucent:" + texture); }
    /** armorCutoutNoCull */ public static RenderType m_110431_(ResourceLocation texture) { return named("armor_cutout_no_cull:" + texture); }
    /** entityCutoutNoCull */ public static RenderType m_110458_(ResourceLocation texture) { return named("entity_cutout_no_cull:" + texture); }
    /** entityTranslucentEmissive */ public static RenderType m_234338_(ResourceLocation texture) { return named("entity_translucent_emissive:" + texture); }

    /** create */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                         boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // The composite state is ignored, whereas the game's type sets up and clears each of its
        // shards.
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
    }

    /** format */ public VertexFormat m_110508_() { return format; }
    /** mode */ public VertexFormat.Mode m_173186_() { return mode; }
    /** bufferSize */ public int m_110507_() { return bufferSize; }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
        }

        /** builder */ public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }

        public List<RenderStateShard> shards() { return shards; }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            /**
             * Shards are appended in call order, so setting one state twice keeps both, whereas
             * each setter in the game replaces a single slot.
             */
            private CompositeStateBuilder set(RenderStateShard shard) { shards.add(shard); return this; }

            /** setTextureState */ public CompositeStateBuilder m_173290_(RenderStateShard s) { return set(s); }
            /** setShaderState */ public CompositeStateBuilder m_173292_(RenderStateShard s) { return set(s); }
            /** setLayeringState */ public CompositeStateBuilder m_110669_(RenderStateShard s) { return set(s); }
            /** setTransparencyState */ public CompositeStateBuilder m_110685_(RenderStateShard s) { return set(s); }
            /** setDepthTestState */ public CompositeStateBuilder m_110663_(RenderStateShard s) { return set(s); }
            /** setCullState */ public CompositeStateBuilder m_110661_(RenderStateShard s) { return set(s); }
            /** setWriteMaskState */ public CompositeStateBuilder m_110687_(RenderStateShard s) { return set(s); }
            /** createCompositeState */ public CompositeState m_110691_(boolean outline) { return new CompositeState(List.copyOf(shards), outline); }
        }
    }
}
