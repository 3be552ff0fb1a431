package com.example.teammanagement.cortex.player;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.CortexSensors;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.training.TrainingArenaInstance;
import com.example.teammanagement.training.TrainingArenaManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/**
 * PlayerSession.java — per-player rolling tick buffer + active inference engine.
 *
 * Lifecycle:
 *   1. getOrCreate(player, scenarioId) returns the player's session, creating it if needed.
 *   2. tick() appends a PlayerTick to the rolling deque.
 *   3. Every N ticks (configurable), once the window is full, tick() also calls
 *      PlayerActionInference.infer() against the current window to produce a
 *      sampled (tactical, range) action.
 *   4. commit(outcome) flushes all buffered actions to DemoStore with the
 *      outcome weight, then clears the buffer for the next episode.
 *
 * Synchronized tick() and commit() guard against simultaneous session end and tick.
 */
public final class PlayerSession {

    /** One pending transition awaiting an outcome credit. */
    public static final class PendingTransition {
        public final int stateHash;
        public final TacticalCortex.CortexAction action;
        public PendingTransition(int stateHash, TacticalCortex.CortexAction action) {
            this.stateHash = stateHash;
            this.action = action;
        }
    }

    /**
     * A concurrent map lets getOrCreate, pruneStale and all() run without locking the sessions
     * themselves.
     */
    private static final Map<UUID, PlayerSession> SESSIONS = new ConcurrentHashMap<>();

    /** Milliseconds of inactivity before a session is considered stale for pruning. */
    private static final long IDLE_TIMEOUT_MS = 30_000L; // 30 seconds

    /** Retrieves or creates a session for a player. */
    public static PlayerSession getOrCreate(ServerPlayer player, String scenarioId) {
        // scenarioId is used only when the session is first created. Later calls return the
        // existing session with its original scenarioId.
        return SESSIONS.computeIfAbsent(player.m_20148_(), id -> new PlayerSession(id, scenarioId));
    }

    /** Retrieves an existing session (without creating). */
    public static PlayerSession get(UUID playerId) {
        return SESSIONS.get(playerId);
    }

    /** Removes a session and returns it. */
    public static PlayerSession remove(UUID playerId) {
        return SESSIONS.remove(playerId);
    }

    /** Returns all active sessions. */
    public static Collection<PlayerSession> all() {
        return SESSIONS.values();
    }

    /** Removes sessions that have been idle for >IDLE_TIMEOUT_MS. */
    public static void pruneStale() {
        long now = System.currentTimeMillis();
        // lastTickMs only advances in tick() after the enabled check, so with player demos
        // disabled every session is pruned after 30 s. Pruning drops pending transitions without
        // committing them.
        SESSIONS.entrySet().removeIf(e -> now - e.getValue().lastTickMs > IDLE_TIMEOUT_MS);
    }

    public final UUID playerId;
    public final UUID episodeId;
    public final String scenarioId;

    /**
     * This holds the newest windowCap samples, oldest first.
     */
    private final Deque<PlayerTick> window;
    /**
     * Filled two at a time by inference and emptied only by commit().
     */
    private final List<PendingTransition> pendingTransitions;
    private Vec3 lastPosition;
    private float lastHealth;
    private float lastShield;
    private long lastTickMs;
    private int ticksSinceLastInference;
    private int shotsFiredSinceLastTick;

    private PlayerSession(UUID playerId, String scenarioId) {
        this.playerId = playerId;
        this.episodeId = UUID.randomUUID();
        this.scenarioId = scenarioId == null ? "" : scenarioId;
        // This only sets the deque's initial size. tick() re-reads the cap and trims, so a changed
        // config takes effect without a new session.
        int cap = safeInt(() -> TeamConfig.COMMON.playerDemoInferenceWindowTicks.get(), 20);
        this.window = new ArrayDeque<>(cap);
        this.pendingTransitions = new ArrayList<>();
        this.lastTickMs = System.currentTimeMillis();
        this.ticksSinceLastInference = 0;
    }

    /** Notes a shot fired since the last tick (called externally). */
    public void onShotFired() {
        // The counter is consumed and reset by the next tick(), so any number of shots between two
        // ticks counts as one shotFired sample.
        shotsFiredSinceLastTick++;
    }

    /**
     * Builds a PlayerTick sample and (every N ticks) runs inference to append
     * pending transitions.
     */
    public synchronized void tick(ServerPlayer player) {
        if (!safeBool(() -> TeamConfig.COMMON.playerDemoEnabled.get(), true)) return;

        // Both values are read each tick so config changes apply live; failed reads fall back to
        // 20 and 10.
        int windowCap = safeInt(() -> TeamConfig.COMMON.playerDemoInferenceWindowTicks.get(), 20);
        int interval = safeInt(() -> TeamConfig.COMMON.playerDemoInferenceIntervalTicks.get(), 10);

        Vec3 pos = player.m_20182_();
        // On the first tick there is no previous position, so yDelta is 0 and velocity takes the
        // constant shown.
        Vec3 velocity = lastPosition == null ? Vec3.f_82478_ : pos.m_82546_(lastPosition);
        double yDelta = lastPosition == null ? 0.0 : pos.f_82480_ - lastPosition.f_82480_;
        float health = player.m_21223_();
        float shield = readShieldValue(player);
        boolean isReloading = detectPlayerReloading(player);

        // Find nearest enemy (same-arena, different team, or no team)
        LivingEntity nearestEnemy = findNearestEnemy(player);
        Vec3 enemyPos = nearestEnemy != null ? nearestEnemy.m_20182_() : null;
        double enemyDist = nearestEnemy != null ? player.m_20270_(nearestEnemy) : -1;
        boolean playerLos = nearestEnemy != null && player.m_142582_(nearestEnemy);

        // Infer jump: airborne and rising since the last tick
        boolean jumped = !player.m_20096_() && velocity.f_82480_ > 0.05
                && (lastPosition == null || lastPosition.f_82480_ < pos.f_82480_ - 0.1);
        // Since velocity is pos minus lastPosition, the jump test above effectively needs a rise
        // of more than 0.1 blocks.
        boolean crouching = player.m_6047_();
        boolean shotFired = shotsFiredSinceLastTick > 0;
        shotsFiredSinceLastTick = 0;

        PlayerTick tick = new PlayerTick(
                player.m_9236_().m_46467_(),
                pos, velocity,
                player.m_146908_(), player.m_146909_(),
                enemyDist, enemyPos,
                shotFired, jumped, crouching,
                health, yDelta,
                shield, isReloading, playerLos
        );

        // Appending, then trimming from the head keeps the newest windowCap samples. A lowered cap
        // drops several old ones at once.
        window.addLast(tick);
        while (window.size() > windowCap) window.pollFirst();

        // lastPosition survives commit(), so the first sample of a new episode measures velocity
        // from the previous episode's last tick.
        lastPosition = pos;
        lastHealth = health;
        lastShield = shield;
        lastTickMs = System.currentTimeMillis();
        ticksSinceLastInference++;

        // The counter resets whenever inference runs, so this only logs when 50 ticks pass without
        // one. That happens with an interval of 50 or more, or while the window is not yet full.
        if (ticksSinceLastInference % 50 == 0) {
            TeamManagementMod.LOGGER.info(
                    "[PlayerSession] {} tick progress: window={}/{} ticksSinceInference={}/{} shotFired={} enemyDist={}",
                    player.m_6302_(), window.size(), windowCap,
                    ticksSinceLastInference, interval, shotFired, enemyDist);
        }

        // Both conditions must hold, and the counter keeps growing while the window fills. With
        // the defaults (window 20, interval 10), the first inference runs at tick 20 and then
        // every 10 ticks, so consecutive windows share 10 samples.
        if (ticksSinceLastInference >= interval && window.size() >= windowCap) {
            ticksSinceLastInference = 0;
            TeamManagementMod.LOGGER.info("[PlayerSession] Running inference for {} (window full: {} ticks)",
                    player.m_6302_(), window.size());
            PlayerActionInference.Result result = PlayerActionInference.infer(window);
            if (result != null) {
                // The state is sensed now, at the window's end, so the hash describes where the
                // movement finished, not where it began.
                CortexSensors.State state = PlayerSensors.sense(player);
                int stateHash = state.hashCode();
                int before = pendingTransitions.size();
                // Both labels share one stateHash, and commit() records them as two separate
                // transitions.
                pendingTransitions.add(new PendingTransition(stateHash, result.tacticalAction));
                pendingTransitions.add(new PendingTransition(stateHash, result.rangeAction));
                TeamManagementMod.LOGGER.info("[PlayerSession] {} recorded 2 transitions (tactical={} range={}) pending now: {} -> {}",
                        player.m_6302_(), result.tacticalAction, result.rangeAction, before, pendingTransitions.size());
                // Verbose inference log when debug is enabled
                boolean debug = safeBool(() -> TeamConfig.COMMON.debug.get(), false);
                if (debug) {
                    TeamManagementMod.LOGGER.info("[PlayerInference] player={} scenario={} hash={} tactical={} range={} {}",
                            player.m_7755_().getString(), scenarioId, stateHash,
                            result.tacticalAction, result.rangeAction, result.featuresDebug);
                }
            } else {
                TeamManagementMod.LOGGER.warn("[PlayerSession] {} inference returned NULL (window={} ticks)",
                        player.m_6302_(), window.size());
            }
        }
    }

    /**
     * Flush all pending transitions to DemoStore with the credit weight derived from
     * the episode outcome, then reset for the next episode.
     */
    public synchronized void commit(EpisodeOutcome outcome) {
        // Every transition of the episode gets this same weight and timestamp.
        double outcomeWeight = outcome.weight();
        long now = System.currentTimeMillis();
        DemoStore store = DemoStore.get();
        for (PendingTransition pt : pendingTransitions) {
            store.recordTransition(scenarioId, pt.stateHash, pt.action, outcomeWeight, now);
        }
        pendingTransitions.clear();
        // Clearing the window makes the next inference wait for windowCap fresh samples, so no
        // window spans two episodes. ticksSinceLastInference is not reset.
        window.clear();
        // Note: we keep the same episodeId/playerId/scenarioId for additional episodes.
    }

    /** Number of transitions buffered so far (for debug/telemetry). */
    public int pendingCount() { return pendingTransitions.size(); }

    // ---- helpers ----

    private static LivingEntity findNearestEnemy(ServerPlayer player) {
        // When the player is in a training arena, only entities in the same arena count
        TrainingArenaInstance playerArena =
                TrainingArenaManager.findArenaContaining(
                        player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_());

        // Inside an arena, any living entity in the same arena counts, whatever its team; arenas
        // are compared by identity. Outside, a teamed player skips teammates and teamless
        // entities, and a teamless player takes anyone.
        List<LivingEntity> nearby = player.m_9236_().m_45976_(
                LivingEntity.class, player.m_20191_().m_82400_(40.0));
        LivingEntity closest = null;
        double minDist = Double.MAX_VALUE;
        int arenaMatches = 0;
        for (LivingEntity e : nearby) {
            if (e == player || !e.m_6084_() || e.m_213877_()) continue;

            // If player is in an arena, only match enemies in the same arena
            if (playerArena != null) {
                TrainingArenaInstance entityArena =
                        TrainingArenaManager.findArenaContaining(
                                e.m_9236_().m_46472_(), e.m_20185_(), e.m_20186_(), e.m_20189_());
                if (entityArena == playerArena) {
                    arenaMatches++;
                    double d = player.m_20270_(e);
                    if (d < minDist) { minDist = d; closest = e; }
                }
                continue;
            }

            // If player is NOT in an arena, match enemies by team
            int teamId = TeamManager.getTeamId(player.m_20148_());
            int otherTeam = TeamManager.getTeamId(e.m_20148_());
            if (teamId > 0 && otherTeam == teamId) continue;
            if (teamId > 0 && otherTeam <= 0) continue;

            double d = player.m_20270_(e);
            if (d < minDist) { minDist = d; closest = e; }
        }
        if (playerArena != null && closest != null) {
            TeamManagementMod.LOGGER.debug("[PlayerSession] Found {} arena enemies for {}, closest is {} at {}m",
                    arenaMatches, player.m_6302_(), closest.m_7755_().getString(), minDist);
        } else if (playerArena != null) {
            TeamManagementMod.LOGGER.debug("[PlayerSession] No arena enemies found for {} ({} nearby, {} in same arena)",
                    player.m_6302_(), nearby.size(), arenaMatches);
        }
        return closest;
    }

    @FunctionalInterface
    private interface IntSupplier { int get(); }
    @FunctionalInterface
    private interface BoolSupplier { boolean get(); }

    private static int safeInt(IntSupplier s, int fallback) {
        try { return s.get(); } catch (Throwable ignored) { return fallback; }
    }

    private static boolean safeBool(BoolSupplier s, boolean fallback) {
        try { return s.get(); } catch (Throwable ignored) { return fallback; }
    }

    /**
     * Read the current Battery Shield value from the player's persistent NBT.
     * Returns 0.0 if the tag is missing or the read fails.
     * Called per-tick — must be cheap and crash-safe.
     */
    private static float readShieldValue(ServerPlayer player) {
        try {
            CompoundTag persistentData = player.getPersistentData();
            // The key is checked first, so a player without the tag reads as 0 shield.
            if (!persistentData.m_128441_("battery_shield:value")) {
                return 0.0f;
            }
            return persistentData.m_128457_("battery_shield:value");
        } catch (Throwable e) {
            return 0.0f;
        }
    }

    /**
     * Detect if the player is currently reloading using TACZ gun data.
     * Checks the main-hand weapon's NBT for reload state indicators.
     * Returns false if TACZ is not loaded or detection fails.
     */
    private static boolean detectPlayerReloading(ServerPlayer player) {
        // This is checked first, so the NBT reads below run only with TACZ loaded.
        if (!ModList.get().isLoaded("tacz")) {
            return false;
        }
        try {
            // Get the main-hand item
            ItemStack mainHand = player.m_21205_();
            if (mainHand == null || mainHand.m_41619_()) {
                return false;
            }
            // Check the item's NBT tags for reload state.
            CompoundTag tag = mainHand.m_41783_();
            if (tag == null) {
                return false;
            }
            // Look for common reload-state indicators
            if (tag.m_128441_("ReloadProgress") || tag.m_128441_("ReloadTime")) {
                int progress = tag.m_128451_("ReloadProgress");
                int time = tag.m_128451_("ReloadTime");
                // Reloading counts only while progress is below a positive total time. A zero or
                // negative ReloadTime never counts.
                if (time > 0 && progress < time) {
                    return true; // reload is active if progress < total time
                }
            }
            if (tag.m_128441_("ReloadState")) {
                String state = tag.m_128461_("ReloadState");
                // An empty state or NOT_RELOADING means idle; any other value counts as reloading.
                return !state.isEmpty() && !state.equals("NOT_RELOADING");
            }
            return false;
        } catch (Throwable e) {
            // Fail-soft: if anything fails, assume not reloading
            return false;
        }
    }
}
