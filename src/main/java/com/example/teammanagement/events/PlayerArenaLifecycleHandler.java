/*
 * Forwards three server events to PlayerArenaManager: a ServerPlayer's death while in an arena, a
 * player logout, and the end phase of each server tick. On logout a player in an arena leaves it
 * with a DISCONNECTED outcome, a player only waiting in the queue is taken out of it, and a player
 * in neither is left alone.
 */
package com.example.teammanagement.events;

import com.example.teammanagement.cortex.player.EpisodeOutcome;
import com.example.teammanagement.training.PlayerArenaManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家 Arena 生命周期事件处理器。
 *
 * 监听玩家死亡、登出和服务器 tick，驱动 Arena 状态机。
 */
@Mod.EventBusSubscriber
public final class PlayerArenaLifecycleHandler {

    // ===== 死亡事件 =====
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!PlayerArenaManager.isPlayerInArena(player)) return;
        PlayerArenaManager.onPlayerDeath(player);
    }

    // ===== 登出事件 =====
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Arena membership is checked before the queue, so a player reported as being in both is
        // only removed from the arena.
        if (PlayerArenaManager.isPlayerInArena(player)) {
            PlayerArenaManager.leaveArena(player, EpisodeOutcome.DISCONNECTED);
        } else if (PlayerArenaManager.isInQueue(player)) {
            PlayerArenaManager.leaveQueue(player);
        }
    }

    // ===== 服务器 tick =====
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.side.isClient()) return;
        PlayerArenaManager.onServerTick();
    }

}
