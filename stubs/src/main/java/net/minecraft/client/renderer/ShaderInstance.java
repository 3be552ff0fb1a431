// Stand-in for Minecraft's ShaderInstance (no shaders in the stand-in host).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
