// Stand-in for Minecraft's ServerPlayer: the server's side of a connected player; what is sent to the player goes
// to its connection's sink (the launcher prints it).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (f_8906_ != null) f_8906_.messages().accept(message, actionBar);
    }

    /** teleportTo. */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != level) {
            level.removeEntity(this);
            level = target;
            target.addEntity(this);
        }
        m_7678_(x, y, z, yRot, xRot);
    }
}
