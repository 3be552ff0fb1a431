// Stand-in for PlayerRevive's server side: reviving a bleeding player.
package team.creative.playerrevive.server;

import net.minecraft.world.entity.player.Player;
import team.creative.playerrevive.PlayerRevive;

public final class PlayerReviveServer {
    private PlayerReviveServer() {
    }

    /** Ends the player's bleeding: it gets up with the health it has. */
    public static void revive(Player player) {
        player.getCapability(PlayerRevive.BLEEDING).ifPresent(b -> ((PlayerRevive.Bleeding) b).stop(player));
    }
}
