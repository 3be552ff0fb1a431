// Stand-in for Mojang's BufferUploader: there is no GPU; a finished buffer is dropped.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    /** drawWithShader. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
