// Stand-in for Minecraft's MultiBufferSource: hands out vertex buffers by render type (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder = new BufferBuilder();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return builder;
        }

        /** endBatch. */
        public void m_109912_(RenderType type) {
        }
    }
}
