// Stand-in for Mojang's BufferUploader: there is no GPU; a finished buffer is recorded as a quad (its bounds and
// colour) for the host to print.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public final class BufferUploader {
    public static final List<String> DRAWN = new ArrayList<>();

    private BufferUploader() {
    }

    /** drawWithShader. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        if (buffer.vertexCount() == 0) return;
        DRAWN.add(String.format("quad %d,%d-%d,%d #%08x", buffer.x1(), buffer.y1(), buffer.x2(), buffer.y2(), buffer.color()));
    }
}
