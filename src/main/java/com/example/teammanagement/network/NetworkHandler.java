/*
 * Sets up one Forge SimpleChannel that carries every team-management packet in both directions,
 * and offers helpers to send to one player, to the server, or to all players. init fills CHANNEL,
 * and every send helper uses it, so init must run before any of them. Each message type is
 * registered with its encoder, decoder and handler under a sequential id, and both sides run the
 * same registration order so the ids agree. broadcastSync wraps a full team state in
 * S2CSyncTeamState and hands it to broadcastToAll.
 */
package com.example.teammanagement.network;

import com.example.teammanagement.network.msg.C2SChangeRole;
import com.example.teammanagement.network.msg.C2SCreateNavRegion;
import com.example.teammanagement.network.msg.C2SHyperslideCrawlKeyState;
import com.example.teammanagement.network.msg.C2SIssueOrder;
import com.example.teammanagement.network.msg.C2SLookoutOrder;
import com.example.teammanagement.network.msg.C2SRenameTeam;
import com.example.teammanagement.network.msg.C2SRequestTeamState;
import com.example.teammanagement.network.msg.C2SReviveDowned;
import com.example.teammanagement.network.msg.C2STaczBlockedShootResyncRequest;
import com.example.teammanagement.network.msg.C2STaczBoltingResyncRequest;
import com.example.teammanagement.network.msg.C2STaczShootDiagnosticRequest;
import com.example.teammanagement.network.msg.C2STaczShootIntent;
import com.example.teammanagement.network.msg.S2CControllableTeams;
import com.example.teammanagement.network.msg.S2CDownedCoverPos;
import com.example.teammanagement.network.msg.S2CEnemyDamaged;
import com.example.teammanagement.network.msg.S2COpenNavMapScreen;
import com.example.teammanagement.network.msg.S2COpenTeamScreen;
import com.example.teammanagement.network.msg.S2CReviveProgress;
import com.example.teammanagement.network.msg.S2CShowOrderHud;
import com.example.teammanagement.network.msg.S2CSyncSlideState;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.network.msg.S2CTaczBlockedShootResync;
import com.example.teammanagement.network.msg.S2CTaczBoltingResync;
import com.example.teammanagement.network.msg.S2CTeamDeltaState;
import com.example.teammanagement.team.TeamManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Holds only static state and methods; every message class that sends packets goes through the
 * channel kept here.
 */
public final class NetworkHandler {

    // 协议版本号（升级协议时改这里，客户端/服务端不一致会直接拒绝）
    private static final String PROTOCOL = "10";
    /**
     * Null until init runs, so calling sendTo, sendToServer or broadcastToAll earlier fails with a
     * NullPointerException.
     */
    public static SimpleChannel CHANNEL;

    /**
     * Creates the channel and registers every message type. The order of the registerMessage calls
     * decides each type's id, so adding a type in the middle shifts the ids of all the types after
     * it; change PROTOCOL whenever the list or a packet layout changes.
     */
    public static void init() {

        // The same PROTOCOL string is both supplied and required, so a peer reporting any other
        // value, such as "9" against "10", is refused on either side.
        CHANNEL = NetworkRegistry.newSimpleChannel(
                ResourceLocation.fromNamespaceAndPath("teammanagement", "main"), // 通道 ID
                () -> PROTOCOL,                 // 版本供给：客户端/服务端建立连接时提供
                PROTOCOL::equals,               // 客户端版本校验：只有完全一致才接受
                PROTOCOL::equals                // 服务端版本校验：只有完全一致才接受
        );

        // The id is post-incremented, so S2CSyncTeamState gets 0, S2CTeamDeltaState gets 1, and so
        // on through all 24 registrations, ending with C2STaczShootDiagnosticRequest at 23.
        int id = 0;

        // Full team snapshot, which is also what broadcastSync sends; the delta type registered
        // next carries partial updates.
        CHANNEL.registerMessage(id++,
                S2CSyncTeamState.class,
                S2CSyncTeamState::encode,
                S2CSyncTeamState::decode,
                S2CSyncTeamState::handle);
        CHANNEL.registerMessage(id++,
                S2CTeamDeltaState.class,
                S2CTeamDeltaState::encode,
                S2CTeamDeltaState::decode,
                S2CTeamDeltaState::handle);

        // Registration does not restrict direction; the C2S/S2C prefix is the only marker. Each
        // handler has to check which side it runs on, as C2SCreateNavRegion.handle does by
        // requiring a sender.
        CHANNEL.registerMessage(id++,
                C2SRequestTeamState.class,
                C2SRequestTeamState::encode,
                C2SRequestTeamState::decode,
                C2SRequestTeamState::handle);

        CHANNEL.registerMessage(id++,
                C2SChangeRole.class,
                C2SChangeRole::encode,
                C2SChangeRole::decode,
                C2SChangeRole::handle);

        CHANNEL.registerMessage(id++,
                S2COpenTeamScreen.class,
                S2COpenTeamScreen::encode,
                S2COpenTeamScreen::decode,
                S2COpenTeamScreen::handle);

        CHANNEL.registerMessage(id++,
                C2SRenameTeam.class,
                C2SRenameTeam::encode,
                C2SRenameTeam::decode,
                C2SRenameTeam::handle);

        CHANNEL.registerMessage(id++,
                C2SIssueOrder.class,
                C2SIssueOrder::encode,
                C2SIssueOrder::decode,
                C2SIssueOrder::handle);

        CHANNEL.registerMessage(id++,
                S2CShowOrderHud.class,
                S2CShowOrderHud::encode,
                S2CShowOrderHud::decode,
                S2CShowOrderHud::handle);

        CHANNEL.registerMessage(id++,
                C2SLookoutOrder.class,
                C2SLookoutOrder::encode,
                C2SLookoutOrder::decode,
                C2SLookoutOrder::handle);

        CHANNEL.registerMessage(id++,
                S2CControllableTeams.class,
                S2CControllableTeams::encode,
                S2CControllableTeams::decode,
                S2CControllableTeams::handle);

        CHANNEL.registerMessage(id++,
                C2SReviveDowned.class,
                C2SReviveDowned::encode,
                C2SReviveDowned::decode,
                C2SReviveDowned::handle);

        CHANNEL.registerMessage(id++,
                S2CReviveProgress.class,
                S2CReviveProgress::encode,
                S2CReviveProgress::decode,
                S2CReviveProgress::handle);

        CHANNEL.registerMessage(id++,
                S2CDownedCoverPos.class,
                S2CDownedCoverPos::encode,
                S2CDownedCoverPos::decode,
                S2CDownedCoverPos::handle);

        CHANNEL.registerMessage(id++,
                S2CSyncSlideState.class,
                S2CSyncSlideState::encode,
                S2CSyncSlideState::decode,
                S2CSyncSlideState::handle);

        CHANNEL.registerMessage(id++,
                S2CEnemyDamaged.class,
                S2CEnemyDamaged::encode,
                S2CEnemyDamaged::decode,
                S2CEnemyDamaged::handle);

        CHANNEL.registerMessage(id++,
                S2COpenNavMapScreen.class,
                S2COpenNavMapScreen::encode,
                S2COpenNavMapScreen::decode,
                S2COpenNavMapScreen::handle);

        CHANNEL.registerMessage(id++,
                C2SCreateNavRegion.class,
                C2SCreateNavRegion::encode,
                C2SCreateNavRegion::decode,
                C2SCreateNavRegion::handle);

        CHANNEL.registerMessage(id++,
                C2SHyperslideCrawlKeyState.class,
                C2SHyperslideCrawlKeyState::encode,
                C2SHyperslideCrawlKeyState::decode,
                C2SHyperslideCrawlKeyState::handle);

        CHANNEL.registerMessage(id++,
                C2STaczShootIntent.class,
                C2STaczShootIntent::encode,
                C2STaczShootIntent::decode,
                C2STaczShootIntent::handle);

        // Each resync request is registered just before its matching response, so the pairs take
        // consecutive ids (19/20 and 21/22).
        CHANNEL.registerMessage(id++,
                C2STaczBlockedShootResyncRequest.class,
                C2STaczBlockedShootResyncRequest::encode,
                C2STaczBlockedShootResyncRequest::decode,
                C2STaczBlockedShootResyncRequest::handle);

        CHANNEL.registerMessage(id++,
                S2CTaczBlockedShootResync.class,
                S2CTaczBlockedShootResync::encode,
                S2CTaczBlockedShootResync::decode,
                S2CTaczBlockedShootResync::handle);
        CHANNEL.registerMessage(id++,
                C2STaczBoltingResyncRequest.class,
                C2STaczBoltingResyncRequest::encode,
                C2STaczBoltingResyncRequest::decode,
                C2STaczBoltingResyncRequest::handle);
        CHANNEL.registerMessage(id++,
                S2CTaczBoltingResync.class,
                S2CTaczBoltingResync::encode,
                S2CTaczBoltingResync::decode,
                S2CTaczBoltingResync::handle);
        CHANNEL.registerMessage(id++,
                C2STaczShootDiagnosticRequest.class,
                C2STaczShootDiagnosticRequest::encode,
                C2STaczShootDiagnosticRequest::decode,
                C2STaczShootDiagnosticRequest::handle);
    }

    /** 发给某个玩家 */
    public static void sendTo(ServerPlayer player, Object msg) {
        // Sends over that one player's connection only; other players receive nothing.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /**
     * 发送给服务端：
     * 在客户端运行时生效。
     * 在单人游戏里也是通过内部网络通道发给服务端逻辑。
     */
    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }

    /**
     * Returns silently when no server is running, so callers on either side can use it without
     * checking first.
     */
    public static void broadcastToAll(Object msg) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // The ALL target reaches every player connected to the current server.
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }

    /** 广播完整状态 */
    public static void broadcastSync(TeamManager.TeamState state) {
        // Builds a new full-state message on each call; every connected player receives the whole
        // state, not a delta.
        broadcastToAll(new S2CSyncTeamState(state));
    }
}
