// Stand-in for Ping Wheel's IPlatformNetworkService: sends its messages. In the stand-in host the one client is the
// local player's (same UUID as its server player); a message sent to another player reaches no client.
package nx.pingwheel.common.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import nx.pingwheel.common.network.IPacket;

public interface IPlatformNetworkService {
    IPlatformNetworkService INSTANCE = (packet, player) -> {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) packet.handleOnClient();
    };

    void sendToClient(IPacket packet, ServerPlayer player);
}
