/*
 * Drives PlayerSession recording from each ServerPlayer's end-of-tick update, keyed by the
 * scenario of the training arena the player stands in. Leaving every arena commits the open
 * session as TIMEOUT, and moving into an arena with a different scenario commits the old one as
 * TIMEOUT before a new one starts. Death commits PLAYER_DIED. Between those events session.tick
 * captures the player each tick, and growth in pendingCount is logged as a recorded action.
 */
package com.example.teammanagement.events;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.player.EpisodeOutcome;
import com.example.teammanagement.cortex.player.PlayerSession;
import com.example.teammanagement.training.TrainingArenaInstance;
import com.example.teammanagement.training.TrainingArenaManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家示范收集 tick 处理器。
 *
 * 每 tick 检测玩家是否在 Arena 中，如果在则捕获当前状态并记录动作。
 * 玩家死亡时提交 episode。
 */
@Mod.EventBusSubscriber(modid = "teammanagement")
public final class PlayerDemoTickHandler {

    private PlayerDemoTickHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // The flag counts as true if reading it throws; when it is off, a debug line is logged on
        // every tick and any open session is left untouched.
        if (!safeBool(() -> TeamConfig.COMMON.playerDemoEnabled.get(), true)) {
            TeamManagementMod.LOGGER.debug("[PlayerDemo] Disabled - skipping tick for {}", player.m_6302_());
            return;
        }

        // 检测玩家是否在任意 Arena 中
        TrainingArenaInstance arena = TrainingArenaManager
                .findArenaContaining(player.m_9236_().m_46472_(),
                        player.m_20185_(), player.m_20186_(), player.m_20189_());

        // An arena without a scenario counts the same as no arena, so any session there is
        // committed and closed below.
        String currentScenarioId = arena != null && arena.scenario() != null
                ? arena.scenario().scenarioId() : null;

        PlayerSession existing = PlayerSession.get(player.m_20148_());

        if (currentScenarioId == null) {
            if (existing != null) {
                TeamManagementMod.LOGGER.info("[PlayerDemo] Player {} left arena, committing TIMEOUT (had {} pending transitions)",
                        player.m_6302_(), existing.pendingCount());
                existing.commit(EpisodeOutcome.TIMEOUT);
                PlayerSession.remove(player.m_20148_());
            }
            return;
        }

        // Example: a session for scenario A while the player now stands in a B arena is committed
        // as TIMEOUT and removed, and existing is reset to null so a fresh B session is made
        // below.
        if (existing != null && !existing.scenarioId.equals(currentScenarioId)) {
            TeamManagementMod.LOGGER.info("[PlayerDemo] Scenario changed for {} ({} -> {}), committing TIMEOUT",
                    player.m_6302_(), existing.scenarioId, currentScenarioId);
            existing.commit(EpisodeOutcome.TIMEOUT);
            PlayerSession.remove(player.m_20148_());
            existing = null;
        }

        // getOrCreate is reached only when no usable session exists; the same null check on
        // existing decides the creation log line below.
        PlayerSession session = existing != null
                ? existing
                : PlayerSession.getOrCreate(player, currentScenarioId);

        if (existing == null) {
            TeamManagementMod.LOGGER.info("[PlayerDemo] Created new session for {} in scenario {}", 
                    player.m_6302_(), currentScenarioId);
        }

        // Comparing pending counts around tick shows whether this tick added a transition, and
        // only then is the debug line written.
        int pendingBefore = session.pendingCount();
        session.tick(player);
        int pendingAfter = session.pendingCount();
        if (pendingAfter > pendingBefore) {
            TeamManagementMod.LOGGER.debug("[PlayerDemo] {} recorded action ({} pending)", 
                    player.m_6302_(), pendingAfter);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The session is taken out before its PLAYER_DIED commit; the event fires for any
        // ServerPlayer, and players without a session are ignored.
        PlayerSession session = PlayerSession.remove(player.m_20148_());
        if (session != null) {
            session.commit(EpisodeOutcome.PLAYER_DIED);
        }
    }

    private static boolean safeBool(BoolSupplier s, boolean fallback) {
        try {
            return s.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    @FunctionalInterface
    private interface BoolSupplier {
        boolean get();
    }
}
