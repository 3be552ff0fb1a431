// Stand-in for Minecraft's LocalPlayer: the client's own player; messages to it show on the client's screen (the
// host prints them).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.function.BiConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private final BiConsumer<Component, Boolean> display;

    public LocalPlayer(ClientLevel level, GameProfile profile, BiConsumer<Component, Boolean> display) {
        super(level, profile);
        this.display = display;
    }

    @Override
    public boolean m_7578_() {
        return true;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        display.accept(message, actionBar);
    }
}
