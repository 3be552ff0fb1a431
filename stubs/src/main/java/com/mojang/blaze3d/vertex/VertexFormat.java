// Stand-in for Mojang's VertexFormat (drawing is not done by the stand-in host).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        LINES, TRIANGLES, QUADS
    }
}
