// Stand-in for Minecraft's MultiBufferSource: a builder per render type, ended batch by batch.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;

public interface MultiBufferSource {
    /** getBuffer */ VertexConsumer m_6299_(RenderType type);

    /** immediateWithBuffers */
    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder shared) {
        return new BufferSource(shared, fixed);
    }

    /** immediate */
    static BufferSource m_109898_(BufferBuilder shared) { return new BufferSource(shared, Map.of()); }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixed) {
            this.builder = builder;
            this.fixedBuffers = fixed;
        }

        @Override public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder b = fixedBuffers.getOrDefault(type, builder);
            if (!b.m_85732_()) b.m_166779_(type.m_173186_(), type.m_110508_());
            return b;
        }
        /** endBatch(type) */ public void m_109912_(RenderType type) {
            BufferBuilder b = fixedBuffers.getOrDefault(type, builder);
            if (b.m_85732_()) b.m_231175_();
        }
        /** endBatch */ public void m_109911_() {
            if (builder.m_85732_()) builder.m_231175_();
            for (BufferBuilder b : fixedBuffers.values()) if (b.m_85732_()) b.m_231175_();
        }
        /** endLastBatch */ public void m_173043_() { m_109911_(); }
    }
}
