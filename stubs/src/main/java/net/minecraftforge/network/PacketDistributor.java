// Stand-in for Forge's PacketDistributor: which players a server message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(none -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    });

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> players.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> players.apply(null));
    }

    /**
     * Unlike Forge's, this target only lists players and has no send method or network direction.
     */
    public record PacketTarget(Supplier<List<ServerPlayer>> players) {
    }
}
