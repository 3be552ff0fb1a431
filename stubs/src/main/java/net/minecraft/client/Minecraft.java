// Stand-in for Minecraft's client (Minecraft): the client's level, player, options and open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public final Options f_91066_ = new Options();
    public Screen f_91080_;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }
}
