// Stand-in for Mojang's RenderSystem: there is no GPU; render state calls do nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void setShaderTexture(int unit, net.minecraft.resources.ResourceLocation texture) {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }
}
