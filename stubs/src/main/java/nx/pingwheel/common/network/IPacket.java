// Stand-in for Ping Wheel's IPacket: a message of its network; one that reaches a client is handled there.
package nx.pingwheel.common.network;

public interface IPacket {
    void handleOnClient();
}
