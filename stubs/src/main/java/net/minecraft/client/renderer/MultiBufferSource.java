// Stand-in for Minecraft's MultiBufferSource: hands out a builder per render type; ending a batch draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    /** getBuffer */ VertexConsumer m_6299_(RenderType type);

    /** immediate: one shared builder for every type */
    static BufferSource m_109898_(BufferBuilder builder) { return m_109900_(java.util.Map.of(), builder); }
    /** immediateWithBuffers */
    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder shared) {
        return new BufferSource(shared, fixed);
    }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;
        private final Map<RenderType, BufferBuilder> started = new HashMap<>();

        protected BufferSource(BufferBuilder shared, Map<RenderType, BufferBuilder> fixed) {
            this.f_109904_ = shared;
            this.f_109905_ = fixed;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder builder = started.get(type);
            if (builder == null) {
                builder = f_109905_.getOrDefault(type, f_109904_);
                // Unlike the game, which ends the previous type's batch on the shared builder
                // before another type uses it, a builder already begun is reused here as is.
                if (!builder.m_85732_()) builder.m_166779_(type.m_173186_(), type.m_110508_());
                started.put(type, builder);
            }
            return builder;
        }

        /** endBatch: every started type */
        public void m_109911_() {
            for (RenderType type : Map.copyOf(started).keySet()) m_109912_(type);
        }

        /** endBatch(type) */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = started.remove(type);
            if (builder != null && !started.containsValue(builder)) builder.end();
        }
    }
}
