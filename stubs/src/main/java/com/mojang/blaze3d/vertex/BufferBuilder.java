// Stand-in for Mojang's BufferBuilder: nothing is drawn; it keeps the bounds (after the matrix) and the colour of
// the vertices it is given, so a finished buffer can be recorded as one quad.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private int vertices;
    private float minX, minY, maxX, maxY;
    private int color;

    /** begin. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        vertices = 0;
    }

    @Override
    public BufferBuilder m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(x, y, z, new Vector3f());
        boolean first = vertices == 0;
        minX = first ? p.x : Math.min(minX, p.x);
        minY = first ? p.y : Math.min(minY, p.y);
        maxX = first ? p.x : Math.max(maxX, p.x);
        maxY = first ? p.y : Math.max(maxY, p.y);
        return this;
    }

    @Override
    public BufferBuilder m_85950_(float r, float g, float b, float a) {
        color = Math.round(a * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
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
        return new RenderedBuffer(vertices, Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY), color);
    }

    public record RenderedBuffer(int vertexCount, int x1, int y1, int x2, int y2, int color) {
    }
}
