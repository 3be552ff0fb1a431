// Stand-in for Curtain's fake player: a server player with no client behind it (what is sent to it is dropped),
// spawned by `/player <name> spawn` (PlayerCommand).
package dev.dubhe.curtain.features.player.patches;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class EntityPlayerMPFake extends ServerPlayer {
    private EntityPlayerMPFake(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(server, level, profile);
        this.f_8906_ = new ServerGamePacketListenerImpl((message, actionBar) -> {
        });
    }

    /** A fake player named name at x y z: it joins the server's player list and the level. */
    public static EntityPlayerMPFake createFake(String name, MinecraftServer server, double x, double y, double z, ServerLevel level) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        EntityPlayerMPFake fake = new EntityPlayerMPFake(server, level, new GameProfile(id, name));
        fake.m_7678_(x, y, z, 0.0F, 0.0F);
        server.m_6846_().add(fake);
        level.m_7967_(fake);
        return fake;
    }
}
