// Stand-in for Mojang's DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * An empty format here, whereas Minecraft's formats list their vertex elements.
     */
    public static final VertexFormat f_85815_ = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
