// Stand-in for Minecraft's PlayerList: the connected players and operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    /**
     * Fixed at 10 here; vanilla takes it from the server settings.
     */
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public int m_11312_() {
        return viewDistance;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
