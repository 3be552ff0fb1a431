// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to a set of players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    /**
     * Adding a player sends no boss bar packets here, unlike vanilla.
     */
    public void m_6543_(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** removeAllPlayers. */
    public void m_7706_() {
        players.clear();
    }

    public Collection<ServerPlayer> m_8324_() {
        return List.copyOf(players);
    }

}
