// Stand-in for Mojang's BufferBuilder: counts the vertices it is given; nothing is drawn.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    /** begin. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        vertices = 0;
    }

    @Override
    public BufferBuilder m_252986_(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    @Override
    public BufferBuilder m_85950_(float r, float g, float b, float a) {
        return this;
    }

    @Override
    public BufferBuilder m_7421_(float u, float v) {
        return this;
    }

    @Override
    public BufferBuilder m_85969_(int light) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    /** end: the finished buffer. */
    public RenderedBuffer m_231175_() {
        return new RenderedBuffer(vertices);
    }

    public record RenderedBuffer(int vertexCount) {
    }
}
