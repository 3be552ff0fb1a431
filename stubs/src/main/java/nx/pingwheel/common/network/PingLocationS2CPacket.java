// Stand-in for Ping Wheel's PingLocationS2CPacket: a ping (its channel, position, pinged entity, sequence, dimension
// and author) sent to a client, which shows it (PingView).
package nx.pingwheel.common.network;

import java.util.UUID;
import net.minecraft.world.phys.Vec3;
import nx.pingwheel.client.PingView;

public record PingLocationS2CPacket(String channel, Vec3 pos, UUID entity, int sequence, int dimension, UUID author)
        implements IPacket {
    @Override
    public void handleOnClient() {
        PingView.add(this);
    }
}
