// Stand-in for Minecraft's client (Minecraft): the client's level, player, options, font, window and open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

public class Minecraft {
    private static Minecraft instance;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public Screen f_91080_;
    private final Window window = new Window();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private int fps = 60;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public Window m_91268_() {
        return window;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public int m_260875_() {
        return fps;
    }

    /** setScreen: the old screen is closed, the new one initialised at the window's size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }
}
