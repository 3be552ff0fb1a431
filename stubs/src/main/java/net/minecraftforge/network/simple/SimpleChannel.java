// Stand-in for Forge's SimpleChannel: each message is encoded into a FriendlyByteBuf by its registered encoder,
// decoded by its decoder and handed to its handler on the other side, in the same process. Serverbound messages
// carry the sending player; clientbound ones reach the client only for players whose client runs here.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private static final Set<UUID> CLIENTS = new HashSet<>();
    private static ServerPlayer clientPlayer;
    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> codecs = new HashMap<>();
    private final Map<Integer, Class<?>> ids = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    private record Codec<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    /** The player whose client runs in this process (null when none). */
    public static void connectClient(ServerPlayer player) {
        clientPlayer = player;
        CLIENTS.clear();
        if (player != null) CLIENTS.add(player.m_20148_());
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        if (ids.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Duplicate message id " + id + " on " + name);
        codecs.put(type, new Codec<>(id, encoder, decoder, handler));
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M msg, ServerPlayer sender) {
        Codec<M> codec = (Codec<M>) codecs.get(msg.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(codec.id());
        codec.encoder().accept(msg, buf);
        int id = buf.m_130242_();
        Codec<M> receiving = (Codec<M>) codecs.get(ids.get(id));
        M decoded = receiving.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        receiving.handler().accept(decoded, () -> context);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M msg) {
        for (ServerPlayer player : target.players().get()) {
            if (player != null && CLIENTS.contains(player.m_20148_())) deliver(msg, null);
        }
    }

    public <M> void sendToServer(M msg) {
        if (clientPlayer != null) deliver(msg, clientPlayer);
    }
}
