/*
 * Keeps Hyperslide's crawl flag in line with a separate crawl key, at the end of each player tick
 * and at lowest listener priority. Where m_9236_().m_5776_() holds, the key is read from a
 * keybinding looked up by name and is forwarded to the server as a C2SHyperslideCrawlKeyState when
 * it changes. Elsewhere it comes from SERVER_CRAWL_KEYS, which setServerCrawlKey fills.
 * HyperslideCrawlPolicy turns the config flag, Hyperslide's presence, the key and the current
 * crawl flag into one action, and HyperslideReflection applies it. If Hyperslide's state cannot be
 * read, the initialization failure is logged once at debug level.
 */
package com.example.teammanagement.compat.hyperslide;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SHyperslideCrawlKeyState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teammanagement", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HyperslideCrawlCompat {
    private static final String HYPERSLIDE_MOD_ID = "hyperslide";
    /**
     * Holds only players whose key is down; a release removes the entry, so a missing UUID reads
     * as not pressed.
     */
    private static final Map<UUID, Boolean> SERVER_CRAWL_KEYS = new ConcurrentHashMap<>();
    /**
     * Set once the failure has been logged and never cleared, so the message appears at most once
     * per run.
     */
    private static boolean loggedReflectionFailure;
    /**
     * Null until the first send, so the first eligible tick sends whatever the key state is. A
     * single value shared by every player this class sees.
     */
    private static Boolean lastSentClientCrawlKey;

    private HyperslideCrawlCompat() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Forge fires this event in both START and END phases; acting only on END handles each
        // tick once.
        if (event == null || event.phase != TickEvent.Phase.END || event.player == null) {
            return;
        }

        boolean enabled = isEnabled();
        boolean loaded = ModList.get().isLoaded(HYPERSLIDE_MOD_ID);
        Player player = event.player;
        // When m_5776_() is true and m_7578_() is false, the tick is skipped before any key read
        // or network send.
        if (player.m_9236_().m_5776_() && !player.m_7578_()) {
            return;
        }
        // The key is read, and on the client sent, before Hyperslide state is read, so the server
        // stays informed even while reflection fails.
        boolean crawlKeyDown = crawlKeyDown(player, enabled, loaded);
        // An empty read takes the failure branch on every such tick; the loggedReflectionFailure
        // flag keeps this cheap after the first log.
        HyperslideReflection.read(player).ifPresentOrElse(
                state -> {
                    // Example: enabled, loaded, key up and a crawl flag of true give
                    // CLEAR_CRAWL_AND_RESET_POSE; the same inputs with the key down give
                    // ENABLE_CRAWL.
                    HyperslideCrawlPolicy.Action action = HyperslideCrawlPolicy.decide(
                            enabled,
                            loaded,
                            crawlKeyDown,
                            state.crawlStateFromSlide());
                    switch (action) {
                        case CLEAR_CRAWL_AND_RESET_POSE -> clearImplicitCrawl(player);
                        case ENABLE_CRAWL -> HyperslideReflection.setCrawlWithoutSlide(player);
                        case NONE -> {
                        }
                    }
                },
                HyperslideCrawlCompat::logReflectionFailureIfNeeded);
    }

    /**
     * A null player is ignored. Releasing removes the entry rather than storing false, so repeated
     * releases are harmless.
     */
    public static void setServerCrawlKey(Player player, boolean down) {
        if (player == null) {
            return;
        }
        if (down) {
            SERVER_CRAWL_KEYS.put(player.m_20148_(), true);
        } else {
            SERVER_CRAWL_KEYS.remove(player.m_20148_());
        }
    }

    /**
     * Clears the flag and syncs it first. Only then, if the pose is SWIMMING and m_20072_() is
     * false, the pose is set to STANDING and m_6210_() is called.
     */
    private static void clearImplicitCrawl(Player player) {
        HyperslideReflection.setCrawl(player, false);
        try {
            if (player.m_20089_() == Pose.SWIMMING && !player.m_20072_()) {
                player.m_20124_(Pose.STANDING);
                player.m_6210_();
            }
        } catch (Throwable ignored) {
            // Pose reset is best-effort.
        }
    }

    /**
     * Any failure reading the config counts as enabled, so compat stays active if the config value
     * cannot be read.
     */
    private static boolean isEnabled() {
        try {
            return TeamConfig.COMMON.hyperslideSeparateCrawlKey.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Unlike isEnabled, a failure here counts as off, so nothing is logged.
     */
    private static boolean isDebugEnabled() {
        try {
            return TeamConfig.COMMON.hyperslideCompatDebug.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Keybinds is resolved by name on every call, so this class has no compile-time link to that
     * class. A missing class, field or method, or any other error, yields false.
     */
    private static boolean isClientCrawlKeyDown(Player player) {
        try {
            if (player == null || !player.m_9236_().m_5776_()) {
                return false;
            }
            Class<?> keybinds = Class.forName("com.example.teammanagement.client.Keybinds");
            Object keyMapping = keybinds.getField("HYPERSLIDE_CRAWL").get(null);
            if (keyMapping == null) {
                return false;
            }
            Object result = keyMapping.getClass().getMethod("m_90857_").invoke(keyMapping);
            // Counts as pressed only if m_90857_ returns a Boolean true; null or any other type
            // counts as released.
            return result instanceof Boolean down && down;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean crawlKeyDown(Player player, boolean enabled, boolean loaded) {
        if (player == null) {
            return false;
        }
        // This branch reads the local key and may send it to the server. The other branch uses
        // only what setServerCrawlKey recorded.
        if (player.m_9236_().m_5776_()) {
            boolean down = isClientCrawlKeyDown(player);
            syncClientKeyState(enabled, loaded, down);
            return down;
        }
        return SERVER_CRAWL_KEYS.getOrDefault(player.m_20148_(), false);
    }

    /**
     * Sends only when compat is enabled and Hyperslide is loaded. Example: with last sent false, a
     * press sends true once, held ticks send nothing, and the release sends false.
     */
    private static void syncClientKeyState(boolean enabled, boolean loaded, boolean down) {
        if (!enabled || !loaded) {
            return;
        }
        if (lastSentClientCrawlKey != null && lastSentClientCrawlKey == down) {
            return;
        }
        // The value is recorded before the send. A failed send is therefore not retried until the
        // key state changes again.
        lastSentClientCrawlKey = down;
        try {
            NetworkHandler.sendToServer(new C2SHyperslideCrawlKeyState(down));
        } catch (Throwable ignored) {
            // Sending the key state is best-effort.
        }
    }

    /**
     * Logs only when debug is on and an initialization failure exists. If read was empty for
     * another reason, such as the entity lacking the capability, nothing is logged and the flag
     * stays false.
     */
    private static void logReflectionFailureIfNeeded() {
        if (loggedReflectionFailure || !isDebugEnabled()) {
            return;
        }
        HyperslideReflection.lastInitializationFailure().ifPresent(t -> {
            loggedReflectionFailure = true;
            TeamManagementMod.LOGGER.debug(
                    "Hyperslide crawl compat is inactive because Hyperslide variables could not be reached",
                    t);
        });
    }
}
