/*
 * Loads recorded player demonstrations from the world's data/team_management folder on server
 * start and writes them back through DemoPersistence. Sessions are committed with DISCONNECTED on
 * logout and on server stop, and the stop handler commits every listed session before it saves. A
 * tick counter lets the stale-session prune and the autosave check run only every 200th server
 * tick, with lastAutosaveMs measuring the autosave interval.
 */
package com.example.teammanagement.events;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.player.DemoPersistence;
import com.example.teammanagement.cortex.player.EpisodeOutcome;
import com.example.teammanagement.cortex.player.PlayerSession;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 主世界（Overworld）的玩家示范持久化。
 * - Level.Save 时保存
 * - ServerStopping 时保存
 * - 周期 autosave（config.playerDemoAutosaveIntervalMinutes）
 */
@Mod.EventBusSubscriber(modid = "teammanagement")
public final class PlayerDemoPersistenceEvents {

    /**
     * Wall-clock time of the last autosave or load; it is zero until onServerStarted sets it, so
     * without a start event the first 200-tick check saves at once.
     */
    private static long lastAutosaveMs = 0L;
    /**
     * Counts end-phase server ticks; only every 200th one passes the gate in onServerTick.
     */
    private static int tickCounter = 0;

    private PlayerDemoPersistenceEvents() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().m_129783_();
        // With no overworld nothing is loaded and lastAutosaveMs keeps its previous value.
        if (overworld == null) return;
        DemoPersistence.load(demoDir(overworld));
        lastAutosaveMs = System.currentTimeMillis();
    }

    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only the level whose dimension key is Level.f_46428_ triggers a save, so each round of
        // level saves writes the demo data once rather than once per dimension.
        if (level.m_46472_() != Level.f_46428_) return;
        DemoPersistence.save(demoDir(level));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // 服务器停止时把所有 session commit 掉（DISCONNECTED）
        for (PlayerSession session : PlayerSession.all()) {
            session.commit(EpisodeOutcome.DISCONNECTED);
        }
        // 然后保存
        for (ServerLevel level : event.getServer().m_129785_()) {
            if (level.m_46472_() == Level.f_46428_) {
                DemoPersistence.save(demoDir(level));
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The session returned by remove is the one committed; null means the player had none, and
        // nothing is committed.
        PlayerSession session = PlayerSession.remove(player.m_20148_());
        if (session != null) {
            session.commit(EpisodeOutcome.DISCONNECTED);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;
        // Example: ticks 1 to 199 return here, and tick 200 runs the prune and the autosave check.
        if ((tickCounter % 200) != 0) return; // 每 10 秒检查一次 session 超时

        PlayerSession.pruneStale();

        // 周期 autosave：读取当前世界并保存
        long now = System.currentTimeMillis();
        // Falls back to 5 minutes if reading the config throws; with 5, intervalMs is 300,000, so
        // saves happen at most every five minutes of wall time, checked only on 200-tick
        // boundaries.
        int intervalMin = safeInt(() -> TeamConfig.COMMON.playerDemoAutosaveIntervalMinutes.get(), 5);
        long intervalMs = (long) intervalMin * 60_000L;
        if (now - lastAutosaveMs < intervalMs) return;
        // The timestamp moves forward before the save is attempted, so a failed save waits a full
        // interval before the next try.
        lastAutosaveMs = now;

        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            ServerLevel overworld = server.m_129783_();
            if (overworld == null) return;
            DemoPersistence.save(demoDir(overworld));
        } catch (Throwable t) {
            TeamManagementMod.LOGGER.error("Player demo autosave failed", t);
        }
    }

    private static Path demoDir(ServerLevel level) {
        // Resolves data/team_management under the server's LevelResource.f_78182_ path, the same
        // folder TrainingPersistenceEvents uses.
        return level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data/team_management");
    }

    /**
     * Returns the supplier's value, or fallback on any Throwable, Errors included.
     */
    private static int safeInt(IntSupplier s, int fallback) {
        try {
            return s.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Local int supplier so the config read can be wrapped by safeInt's catch.
     */
    @FunctionalInterface
    private interface IntSupplier {
        int get();
    }
}
