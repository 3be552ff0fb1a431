// Stand-in for Minecraft's MinecraftServer: the integrated server's tick count and levels.
package net.minecraft.server;

public class MinecraftServer {
    protected int tickCount;

    public int m_129921_() {
        return tickCount;
    }
}
