package com.example.teammanagement.training;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.player.EpisodeOutcome;
import com.example.teammanagement.cortex.player.PlayerSession;
import com.example.teammanagement.integration.BatteryShieldIntegration;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages player-based training arenas.
 * Players can join an arena, fight synthetic teams, and collect samples
 * for training data.
 *
 * Queue system: if no arenas are available, players join a queue.
 * When an arena frees up, the next queued player is auto-teleported.
 */
public final class PlayerArenaManager {

    private static final Logger LOGGER = LogManager.getLogger("PlayerArena");
    private static final Random RANDOM = new Random();

    // Player -> Arena mapping
    private static final Map<UUID, UUID> PLAYER_TO_ARENA = new ConcurrentHashMap<>();

    // Last join attempt per player
    private static final Map<UUID, Long> LAST_JOIN_ATTEMPT = new ConcurrentHashMap<>();

    // Join queue — FIFO, players wait here until an arena is available
    private static final Deque<UUID> JOIN_QUEUE = new ArrayDeque<>();

    // Saved position/inventory for players waiting in queue (outside arena)
    private static final Map<UUID, Vec3> QUEUED_ORIGINAL_POS = new ConcurrentHashMap<>();
    /**
     * This is filled only when playerArenaClearInventory is on.
     */
    private static final Map<UUID, List<ItemStack>> QUEUED_ORIGINAL_INV = new ConcurrentHashMap<>();

    // Saved position/inventory for players currently inside an arena
    private static final Map<UUID, Vec3> PLAYER_ORIGINAL_POS = new ConcurrentHashMap<>();
    /**
     * This is filled only when playerArenaClearInventory is on, and it is read back once by
     * leaveArena.
     */
    private static final Map<UUID, List<ItemStack>> PLAYER_ORIGINAL_INV = new ConcurrentHashMap<>();

    // Players who died during training and need a delayed teleport to the hub
    private static final Map<UUID, Long> PENDING_RESPAWN_TELEPORTS = new ConcurrentHashMap<>();
    /**
     * At 20 ticks per second this is half a second.
     */
    private static final long RESPAWN_TELEPORT_DELAY_TICKS = 10L;

    // TACZ integration via reflection
    private static boolean taczReflectionInitialized = false;
    /**
     * All reflection handles stay null until initTaczReflection reaches them.
     */
    private static Class<?> taczAbstractGunItemClass;
    private static Method taczSetGunIdMethod;
    private static Method taczSetDummyAmmoMethod;
    private static Method taczSetFireModeMethod;
    private static Class<?> taczGunItemManagerClass;
    private static Method taczGetGunItemMethod;
    private static Method taczGetGunIndexMethod;
    private static Method taczGunIndexGetGunDataMethod;
    // GunData accessors
    private static Method taczGunDataGetAmmoIdMethod;
    private static Method taczGunDataGetAmmoAmountMethod;   // Magazine capacity
    private static Method taczGunDataGetFireModeSetMethod;   // Available fire modes
    // GunIndexPOJO accessors
    private static Method taczGunIndexGetPojoMethod;
    private static Method taczPojoGetItemTypeMethod;
    // AmmoItemBuilder reflection fields for creating proper ammo
    private static Method taczAmmoItemBuilderCreateMethod;
    private static Method taczAmmoItemBuilderSetIdMethod;
    private static Method taczAmmoItemBuilderSetCountMethod;
    private static Method taczAmmoItemBuilderBuildMethod;
    private static Class<?> taczAmmoItemBuilderClass;
    // GunItemBuilder reflection fields for creating guns with custom ammo count
    private static Class<?> taczGunItemBuilderClass;
    private static Method taczGunItemBuilderCreateMethod;
    private static Method taczGunItemBuilderSetIdMethod;
    private static Method taczGunItemBuilderSetAmmoCountMethod;
    private static Method taczGunItemBuilderSetFireModeMethod;
    private static Method taczGunItemBuilderBuildMethod;

    /**
     * Represents a gun loadout from config: gun,weight[,ammo]
     */
    public record GunLoadout(String gunId, ResourceLocation gunItemId, ResourceLocation ammoItemId, int weight) {}

    /**
     * Check if a player is currently in an arena.
     */
    public static boolean isPlayerInArena(ServerPlayer player) {
        if (player == null) return false;
        return PLAYER_TO_ARENA.containsKey(player.m_20148_());
    }

    /**
     * Get the arena ID a player is in, or null if not in any arena.
     */
    public static UUID getPlayerArenaId(ServerPlayer player) {
        if (player == null) return null;
        return PLAYER_TO_ARENA.get(player.m_20148_());
    }

    /**
     * Check if a player is in the join queue.
     */
    public static boolean isInQueue(ServerPlayer player) {
        if (player == null) return false;
        // contains scans the whole deque, so the cost grows with queue length.
        return JOIN_QUEUE.contains(player.m_20148_());
    }

    /**
     * Get the 0-based position of a player in the queue, or -1 if not queued.
     */
    public static int getQueuePosition(ServerPlayer player) {
        if (player == null) return -1;
        UUID playerId = player.m_20148_();
        int pos = 0;
        for (UUID id : JOIN_QUEUE) {
            if (id.equals(playerId)) return pos;
            pos++;
        }
        return -1;
    }

    /**
     * Get the current queue size.
     */
    public static int getQueueSize() {
        return JOIN_QUEUE.size();
    }

    /**
     * Check if there are any queued players.
     */
    public static boolean hasQueuedPlayers() {
        return !JOIN_QUEUE.isEmpty();
    }

    /**
     * Try to join an available arena. If all arenas are busy, player is queued.
     * When queued: player is teleported to the Training Hub / Arena Selection area.
     */
    public static String tryJoinArena(ServerPlayer player) {
        if (!TeamConfig.COMMON.playerArenaEnabled.get()) {
            return "Player arenas are disabled in config.";
        }

        // Calls are refused when the player's level has f_46443_ set, as the message states.
        if (player == null || player.m_9236_().f_46443_) {
            return "Must be run on server side.";
        }

        UUID playerId = player.m_20148_();

        // Check if already in arena
        if (isPlayerInArena(player)) {
            return "You are already in a training arena. Use /tmtrain leave first.";
        }

        // Check if already in queue
        if (isInQueue(player)) {
            // Queue positions are 0-based internally and shown 1-based.
            return "You are already in the queue (position " + (getQueuePosition(player) + 1) + ").";
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return "Server not available.";
        }

        // Build the hub if needed
        if (!TrainingHubManager.isHubBuilt()) {
            TrainingHubManager.buildHub(server);
        }

        // Find available arena
        TrainingArenaInstance arena = findAvailableArena(server);
        if (arena == null) {
            // Queue: teleport to hub arena selection area, then queue
            TrainingHubManager.teleportPlayerToHub(player);
            return addToQueue(player);
        }

        // An arena is free: queue via the hub and let the queue place the player right away
        TrainingHubManager.teleportPlayerToHub(player);
        String result = addToQueue(player);
        processQueue();
        return isInQueue(player) ? result : null;
    }

    /**
     * Add player to the queue.
     */
    private static String addToQueue(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // Auto-teleport handles positioning; don't save hub location as original
        if (!TrainingHubManager.isPlayerInHub(playerId)) {
            QUEUED_ORIGINAL_POS.put(playerId, player.m_20182_());
        }
        JOIN_QUEUE.addLast(playerId);

        // Also save inventory
        if (TeamConfig.COMMON.playerArenaClearInventory.get()) {
            QUEUED_ORIGINAL_INV.put(playerId, saveInventory(player));
        }

        // Each enqueue reserves at most one arena. A BUILT, unowned arena is preferred; otherwise
        // one that is RESETTING or COLLECTING is held. If none qualifies, nothing is reserved.
        reserveNextAvailableArena();
        // This is the 1-based position the player just took, because the add happened above.
        return "No arenas available. You are in queue (position " + JOIN_QUEUE.size() + ").";
    }

    private static void reserveNextAvailableArena() {
        for (TrainingArenaInstance arena : TrainingArenaManager.getBuiltArenas()) {
            if (!arena.isValid() || arena.isReservedForPlayer()) continue;
            if (arena.state() == TrainingArenaInstance.State.BUILT && !arena.hasRuntimeOwnership()) {
                arena.setReservedForPlayer(true);
                return;
            }
        }

        for (TrainingArenaInstance arena : TrainingArenaManager.getBuiltArenas()) {
            if (!arena.isValid() || arena.isReservedForPlayer()) continue;
            if (arena.state() == TrainingArenaInstance.State.RESETTING || arena.state() == TrainingArenaInstance.State.COLLECTING) {
                arena.setReservedForPlayer(true);
                return;
            }
        }
    }

    /**
     * Remove player from queue and drop their saved queue position/inventory.
     */
    private static void removeFromQueue(UUID playerId) {
        JOIN_QUEUE.remove(playerId);
        QUEUED_ORIGINAL_POS.remove(playerId);
        QUEUED_ORIGINAL_INV.remove(playerId);
    }

    /**
     * Process the join queue.
     * Teleports the next queued player to an available arena.
     */
    public static void processQueue() {
        // An empty queue returns before the server lookup, so the per-tick call stays cheap.
        if (JOIN_QUEUE.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        while (!JOIN_QUEUE.isEmpty()) {
            TrainingArenaInstance arena = findAvailableArena(server);
            if (arena == null) break;

            // The head is only peeked first. An offline or dead head goes through removeFromQueue,
            // which also drops its saved state. A live head is then polled and its queued state is
            // discarded.
            UUID playerId = JOIN_QUEUE.peekFirst();
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null || !player.m_6084_()) {
                // Player disconnected while queued — clean up and try next
                removeFromQueue(playerId);
                continue;
            }

            JOIN_QUEUE.pollFirst();
            QUEUED_ORIGINAL_POS.remove(playerId);
            QUEUED_ORIGINAL_INV.remove(playerId);

            // Teleport to arena first
            if (TrainingHubManager.isPlayerInHub(playerId)) {
                TrainingHubManager.teleportPlayerToArena(player, arena);
            }

            String error = joinArenaInternal(server, player, arena);
            if (error != null) {
                // Failed to join — send back to the hub
                player.m_213846_(Component.m_237113_("§cFailed to join arena: " + error));
                if (TrainingHubManager.isHubBuilt()) {
                    TrainingHubManager.teleportPlayerToHub(player);
                }
                // Don't put back in queue — they'll need to use /tmtrain join again
                // But try to process remaining queue
                if (!JOIN_QUEUE.isEmpty()) {
                    updateQueuePositions(server);
                }
                continue;
            }

            player.m_213846_(Component.m_237113_("§aArena available! Joining now... (was in queue)"));

            // Update queue positions for remaining players
            if (!JOIN_QUEUE.isEmpty()) {
                updateQueuePositions(server);
            }
            // Only place one player per call
            break;
        }
    }

    /**
     * Update queue positions and notify players of their new position.
     */
    private static void updateQueuePositions(MinecraftServer server) {
        int pos = 1;
        for (UUID queuedId : JOIN_QUEUE) {
            ServerPlayer queuedPlayer = server.m_6846_().m_11259_(queuedId);
            if (queuedPlayer != null) {
                queuedPlayer.m_213846_(Component.m_237113_(
                        "§eQueue update: You are now position " + pos));
            }
            pos++;
        }
    }

    /**
     * Remove a player from the join queue.
     */
    public static void leaveQueue(ServerPlayer player) {
        if (!isInQueue(player)) return;
        removeFromQueue(player.m_20148_());
        player.m_213846_(Component.m_237113_("§eLeft the arena queue."));
    }

    /**
     * Find an available arena for joining.
     */
    private static TrainingArenaInstance findAvailableArena(MinecraftServer server) {
        // Only valid, unowned arenas in the BUILT state qualify. Reserved ones are chosen first,
        // and the choice is random within each group.
        List<TrainingArenaInstance> reservedBuilt = new ArrayList<>();
        List<TrainingArenaInstance> otherBuilt = new ArrayList<>();
        for (TrainingArenaInstance arena : TrainingArenaManager.getBuiltArenas()) {
            if (!arena.isValid() || arena.hasRuntimeOwnership()) continue;
            if (arena.state() == TrainingArenaInstance.State.BUILT) {
                if (arena.isReservedForPlayer()) reservedBuilt.add(arena);
                else otherBuilt.add(arena);
            }
        }

        if (!reservedBuilt.isEmpty()) {
            return reservedBuilt.get(RANDOM.nextInt(reservedBuilt.size()));
        }

        if (!otherBuilt.isEmpty()) {
            return otherBuilt.get(RANDOM.nextInt(otherBuilt.size()));
        }

        return null;
    }

    /**
     * Internal: actually join a specific arena. Called from queue processing.
     * Returns null on success, error message on failure.
     */
    private static synchronized String joinArenaInternal(MinecraftServer server, ServerPlayer player, TrainingArenaInstance arena) {
        UUID playerId = player.m_20148_();
        UUID arenaId = arena.arenaId();

        // Double-check not already in arena (race condition protection)
        if (PLAYER_TO_ARENA.containsKey(playerId)) {
            return "Already in an arena (race condition).";
        }

        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            return "Arena dimension not loaded.";
        }

        // Check arena not occupied (double-check)
        if (arena.hasRuntimeOwnership()) {
            return "Arena became occupied. Try again.";
        }

        // Save original state
        Vec3 originalPos = player.m_20182_();
        // The snapshot is taken only when clearing is configured. Null means nothing is saved and
        // restorePlayerState leaves the inventory alone.
        List<ItemStack> originalInventory = TeamConfig.COMMON.playerArenaClearInventory.get() ? saveInventory(player) : null;

        // Track player -> arena mapping with the saved position/inventory
        PLAYER_TO_ARENA.put(playerId, arenaId);
        PLAYER_ORIGINAL_POS.put(playerId, originalPos);
        if (originalInventory != null) {
            PLAYER_ORIGINAL_INV.put(playerId, originalInventory);
        }

        try {
            // The player now claims the arena, so drop the reservation
            arena.setReservedForPlayer(false);

            // Spawn teams using arena's bound scenario
            boolean success = TrainingArenaManager.prepareArenaWithPlayer(server, arena, player);
            if (!success) {
                PLAYER_TO_ARENA.remove(playerId);
                restorePlayerState(player, originalPos, originalInventory);
                return "Failed to prepare arena. Check server logs.";
            }

            // Teleport player to their spawn (team A)
            BlockPos spawnPos = arena.spawnPosA();
            if (spawnPos == null) {
                PLAYER_TO_ARENA.remove(playerId);
                restorePlayerState(player, originalPos, originalInventory);
                return "Arena has no spawn position.";
            }
            // Adding 0.5 centres the player on the spawn block's X and Z.
            player.m_8999_(level, spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());

            // Apply loadout on every arena join
            if (TeamConfig.COMMON.playerArenaClearInventory.get()) {
                player.m_150109_().m_6211_();
            }

            // Give shield armor and apply the battery shield
            int shieldAmount = TeamConfig.COMMON.playerArenaShieldAmount.get();
            equipShieldArmor(player, shieldAmount);
            BatteryShieldIntegration.applyShield(player, shieldAmount);

            // Give a random gun and its ammo
            giveRandomGun(player);

            // Start player session for tracking
            String scenarioId = arena.scenario() != null ? arena.scenario().scenarioId() : "unknown";
            PlayerSession.getOrCreate(player, scenarioId);

            LOGGER.info("Player {} joined arena {} (scenario: {})",
                    player.m_6302_(), arenaId, scenarioId);

            return null; // Success

        } catch (Exception e) {
            PLAYER_TO_ARENA.remove(playerId);
            restorePlayerState(player, originalPos, originalInventory);
            LOGGER.error("Error joining arena for player {}", player.m_6302_(), e);
            return "Error joining arena: " + e.getMessage();
        }
    }

    /**
     * Leave the arena — teleport back to the Training Hub (NOT original position).
     */
    public static void leaveArena(ServerPlayer player, EpisodeOutcome outcome) {
        if (player == null) return;

        UUID playerId = player.m_20148_();
        // Removing the mapping first makes repeat calls return here. Death, win and leave paths
        // can therefore all call this without double-committing the session.
        UUID arenaId = PLAYER_TO_ARENA.remove(playerId);
        if (arenaId == null) return;

        // Get saved state
        Vec3 originalPos = PLAYER_ORIGINAL_POS.remove(playerId);
        List<ItemStack> originalInv = PLAYER_ORIGINAL_INV.remove(playerId);

        // Restore inventory immediately (but don't teleport to original pos)
        if (originalInv != null) {
            restorePlayerState(player, null, originalInv);
        }

        // Commit player session
        PlayerSession session = PlayerSession.get(playerId);
        if (session != null) {
            session.commit(outcome);
            PlayerSession.remove(playerId);
        }

        // Get arena
        TrainingArenaInstance arena = TrainingArenaManager.getArena(arenaId);
        if (arena != null) {
            arena.clearRuntimeOwnership();
            arena.setReservedForPlayer(false);

            // Check auto-self-play
            if (TeamConfig.COMMON.playerArenaAutoSelfPlay.get() && outcome != EpisodeOutcome.DISCONNECTED) {
                MinecraftServer server = player.m_20194_();
                if (server != null) {
                    boolean success = TrainingArenaManager.prepareArenaParticipants(server, arena);
                    if (!success) {
                        arena.setState(TrainingArenaInstance.State.RESETTING);
                    }
                } else {
                    arena.setState(TrainingArenaInstance.State.RESETTING);
                }
            } else {
                arena.setState(TrainingArenaInstance.State.RESETTING);
            }
        }

        // Teleport back to TRAINING HUB — NOT original position
        if (TrainingHubManager.isHubBuilt()) {
            // After a death the hub teleport is deferred by RESPAWN_TELEPORT_DELAY_TICKS and
            // handled by processPendingRespawnTeleports. Another death before then overwrites the
            // target tick.
            if (outcome == EpisodeOutcome.PLAYER_DIED) {
                // Death: give the death screen time to appear before teleporting back to hub
                MinecraftServer server = player.m_20194_();
                if (server != null) {
                    long targetTick = server.m_129921_() + RESPAWN_TELEPORT_DELAY_TICKS;
                    PENDING_RESPAWN_TELEPORTS.put(player.m_20148_(), targetTick);
                }
                // Don't send "returned to hub" message yet — death screen first
            } else {
                // Any other outcome: immediate teleport
                TrainingHubManager.teleportPlayerToHub(player);
                player.m_213846_(Component.m_237113_(
                        "§aMatch ended. Returned to Training Hub."));
            }

            // Auto-rejoin if configured — tell the player how to queue again
            if (TeamConfig.COMMON.playerArenaAutoRejoin.get() && outcome != EpisodeOutcome.DISCONNECTED) {
                player.m_213846_(Component.m_237113_(
                        "§7Use /tmtrain join to queue for another match, or /tmtrain leave to exit."));
            }
        }
    }

    /**
     * Handle death in arena — leave the arena with PLAYER_DIED outcome.
     */
    public static void onPlayerDeath(ServerPlayer player) {
        if (!isPlayerInArena(player)) return;
        leaveArena(player, EpisodeOutcome.PLAYER_DIED);
    }

    /**
     * Leave the training system entirely — return to original position.
     */
    public static void leaveTraining(ServerPlayer player) {
        if (player == null) return;

        UUID playerId = player.m_20148_();
        // This is harmless when the player is not queued; all three removals tolerate a missing
        // key.
        removeFromQueue(playerId);

        if (isPlayerInArena(player)) {
            leaveArena(player, EpisodeOutcome.LEFT);
        }

        // Return to original position
        TrainingHubManager.returnPlayerToOriginalPosition(player);

        player.m_213846_(Component.m_237113_(
                "§aLeft training arena system. Returned to original position."));
    }

    /**
     * Check if all enemies are dead (player won).
     */
    public static void checkWinCondition(ServerPlayer player) {
        UUID arenaId = getPlayerArenaId(player);
        if (arenaId == null) return;

        TrainingArenaInstance arena = TrainingArenaManager.getArena(arenaId);
        if (arena == null) return;

        // Check if all team B participants are dead
        boolean enemiesAlive = false;
        // If the dimension is not loaded, or team B has no participants, no enemy counts as alive
        // and the player is treated as the winner.
        ServerLevel level = player.m_20194_().m_129880_(arena.dimension());
        if (level != null) {
            for (UUID participantId : arena.participantsB()) {
                Entity entity = level.m_8791_(participantId);
                if (entity instanceof LivingEntity living && living.m_6084_()) {
                    enemiesAlive = true;
                    break;
                }
            }
        }

        if (!enemiesAlive) {
            // Player won - auto-leave arena and return to hub
            leaveArena(player, EpisodeOutcome.PLAYER_WON);
        }
    }

    /**
     * Save player's inventory.
     */
    private static List<ItemStack> saveInventory(ServerPlayer player) {
        List<ItemStack> saved = new ArrayList<>();
        // One entry is added per slot, including empty ones, so list index i matches slot i on
        // restore.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            saved.add(player.m_150109_().m_8020_(i).m_41777_());
        }
        return saved;
    }

    /**
     * Restore player state (inventory only — position handled by hub teleport).
     */
    private static void restorePlayerState(ServerPlayer player, Vec3 pos, List<ItemStack> inventory) {
        if (inventory != null) {
            player.m_150109_().m_6211_();
            // Only the slots both the snapshot and the inventory have are restored. Extra saved
            // entries are dropped.
            for (int i = 0; i < inventory.size() && i < player.m_150109_().m_6643_(); i++) {
                player.m_150109_().m_6836_(i, inventory.get(i));
            }
        }
    }

    /**
     * Arm the player with a single TACZ gun picked from the configured loadout weights,
     * loaded to its magazine capacity, plus reserve ammo. Falls back to a vanilla weapon
     * when TACZ or a usable loadout is missing.
     */
    private static void giveRandomGun(ServerPlayer player) {
        // The mod is checked before any reflection, so TACZ classes are never looked up when it is
        // absent.
        if (!ModList.get().isLoaded("tacz")) {
            giveFallbackWeapon(player);
            return;
        }

        GunLoadout loadout = selectWeightedLoadout();
        if (loadout == null) {
            giveFallbackWeapon(player);
            return;
        }

        try {
            initTaczReflection();
            // A null handle here means reflection setup failed before reaching GunItemManager.
            if (taczGetGunItemMethod == null) {
                giveFallbackWeapon(player);
                return;
            }

            String gunIdStr = loadout.gunId();
            ResourceLocation gunId = ResourceLocation.m_135820_(gunIdStr);
            if (gunId == null) {
                giveFallbackWeapon(player);
                return;
            }

            if (taczGunItemBuilderCreateMethod == null) {
                giveFallbackWeapon(player);
                return;
            }

            // A capacity of zero or less means GunData was unreadable. The configured ammo count
            // is used as the magazine size instead.
            int magazineCapacity = getMagazineCapacity(gunIdStr);
            if (magazineCapacity <= 0) magazineCapacity = TeamConfig.COMMON.playerArenaAmmoCount.get();

            // Build gun with proper magazine capacity
            Object gunBuilder = taczGunItemBuilderCreateMethod.invoke(null);
            taczGunItemBuilderSetIdMethod.invoke(gunBuilder, gunId);
            taczGunItemBuilderSetAmmoCountMethod.invoke(gunBuilder, magazineCapacity);
            ItemStack gunStack = (ItemStack) taczGunItemBuilderBuildMethod.invoke(gunBuilder);

            // Set fire mode if available
            if (taczGunItemBuilderSetFireModeMethod != null) {
                Object fireMode = getFirstFireMode(gunIdStr);
                if (fireMode != null) {
                    // The gun is built a second time with a fire mode. If that rebuild throws, the
                    // stack from the first build is kept.
                    try {
                        // Rebuild gun with fire mode
                        Object gunBuilderWithFireMode = taczGunItemBuilderCreateMethod.invoke(null);
                        taczGunItemBuilderSetIdMethod.invoke(gunBuilderWithFireMode, gunId);
                        taczGunItemBuilderSetAmmoCountMethod.invoke(gunBuilderWithFireMode, magazineCapacity);
                        taczGunItemBuilderSetFireModeMethod.invoke(gunBuilderWithFireMode, fireMode);
                        gunStack = (ItemStack) taczGunItemBuilderBuildMethod.invoke(gunBuilderWithFireMode);
                    } catch (Exception e) {
                        LOGGER.warn("[PlayerArena] Failed to set fire mode: {}", e.getMessage());
                    }
                }
            }

            player.m_21008_(InteractionHand.MAIN_HAND, gunStack);

            ResourceLocation ammoId = loadout.ammoItemId();
            if (ammoId == null) ammoId = inferAmmoTypeFromGun(loadout.gunId());
            if (ammoId != null) {
                try {
                    Object builder = taczAmmoItemBuilderCreateMethod.invoke(null);
                    taczAmmoItemBuilderSetIdMethod.invoke(builder, ammoId);
                    // Reserve ammo amount comes from config
                    int ammoCount = TeamConfig.COMMON.playerArenaAmmoCount.get();
                    taczAmmoItemBuilderSetCountMethod.invoke(builder, ammoCount);
                    ItemStack ammoStack = (ItemStack) taczAmmoItemBuilderBuildMethod.invoke(builder);
                    boolean added = player.m_150109_().m_36054_(ammoStack);
                    // Whatever the inventory did not take is passed to m_36176_ rather than lost.
                    if (!added && !ammoStack.m_41619_()) player.m_36176_(ammoStack, false);
                } catch (Exception e) {
                    LOGGER.warn("[PlayerArena] Failed to create ammo via AmmoItemBuilder: {}", e.getMessage());
                    // Any failure in the builder path goes to the plain registry item instead.
                    giveAmmoFallback(player, ammoId);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[PlayerArena] Failed to give TACZ gun to player", e);
            giveFallbackWeapon(player);
        }
    }

    private static GunLoadout selectWeightedLoadout() {
        List<? extends String> configList = TeamConfig.COMMON.playerArenaGunLoadouts.get();
        if (configList == null || configList.isEmpty()) return null;

        List<GunLoadout> loadouts = new ArrayList<>();
        int totalWeight = 0;

        for (String entry : configList) {
            if (entry == null) continue;
            // The expected format is "gun,weight[,ammo]". Entries with fewer than two fields, a
            // non-numeric weight or an unparsable gun id are skipped. Fields after the third are
            // ignored.
            String[] parts = entry.split(",");
            if (parts.length < 2) continue;

            String gunId = parts[0].trim();
            int weight;
            try {
                weight = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                continue;
            }

            ResourceLocation gunItemId = ResourceLocation.m_135820_(gunId);
            if (gunItemId == null) continue;

            ResourceLocation ammoItemId = parts.length >= 3 ? ResourceLocation.m_135820_(parts[2].trim()) : null;

            GunLoadout loadout = new GunLoadout(gunId, gunItemId, ammoItemId, weight);
            loadouts.add(loadout);
            totalWeight += weight;
        }

        // nextInt needs a positive bound, so an empty list or a total of zero or less returns null
        // and the caller hands out the fallback weapon.
        if (loadouts.isEmpty() || totalWeight <= 0) return null;

        // The roll falls in [0, totalWeight) and the first loadout whose running sum passes it
        // wins. With weights 3 and 1, the total is 4: rolls 0–2 pick the first and roll 3 picks
        // the second. An entry with weight 0 never moves the sum, so it is never picked.
        int roll = RANDOM.nextInt(totalWeight);
        int cumulative = 0;
        for (GunLoadout loadout : loadouts) {
            cumulative += loadout.weight();
            if (roll < cumulative) return loadout;
        }

        // With only positive weights the loop always returns. This line is reached only when
        // negative weights keep the running sum from passing the roll.
        return loadouts.get(loadouts.size() - 1);
    }

    private static void giveFallbackWeapon(ServerPlayer player) {
        if (TeamConfig.COMMON.playerArenaClearInventory.get()) {
            player.m_150109_().m_6211_();
        }
        player.m_21008_(InteractionHand.MAIN_HAND,
            new ItemStack(Items.f_42411_));
        player.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 64));
    }

    private static void initTaczReflection() {
        if (taczReflectionInitialized) return;
        
        try {
            taczAbstractGunItemClass = Class.forName("com.tacz.guns.api.item.gun.AbstractGunItem");
            taczSetGunIdMethod = taczAbstractGunItemClass.getMethod("setGunId", ItemStack.class, ResourceLocation.class);
            taczSetDummyAmmoMethod = taczAbstractGunItemClass.getMethod("setDummyAmmoAmount", ItemStack.class, int.class);
            taczSetFireModeMethod = taczAbstractGunItemClass.getMethod("setFireMode", ItemStack.class,
                Class.forName("com.tacz.guns.api.item.gun.FireMode"));
            
            taczGunItemManagerClass = Class.forName("com.tacz.guns.api.item.gun.GunItemManager");
            taczGetGunItemMethod = taczGunItemManagerClass.getMethod("getGunItemRegistryObject", String.class);
            
            Class<?> timelessAPIClass = Class.forName("com.tacz.guns.api.TimelessAPI");
            taczGetGunIndexMethod = timelessAPIClass.getMethod("getCommonGunIndex", ResourceLocation.class);

            // CommonGunIndex -> GunData
            Class<?> commonGunIndexClass = Class.forName("com.tacz.guns.resource.index.CommonGunIndex");
            taczGunIndexGetGunDataMethod = commonGunIndexClass.getMethod("getGunData");

            // GunData accessors
            Class<?> gunDataClass = Class.forName("com.tacz.guns.resource.pojo.data.gun.GunData");
            taczGunDataGetAmmoIdMethod = gunDataClass.getMethod("getAmmoId");
            taczGunDataGetAmmoAmountMethod = gunDataClass.getMethod("getAmmoAmount");
            taczGunDataGetFireModeSetMethod = gunDataClass.getMethod("getFireModeSet");

            // GunIndexPOJO access for gun type category
            Method getPojoMethod = commonGunIndexClass.getMethod("getPojo");
            taczGunIndexGetPojoMethod = getPojoMethod;
            Class<?> gunIndexPojoClass = Class.forName("com.tacz.guns.resource.pojo.GunIndexPOJO");
            taczPojoGetItemTypeMethod = gunIndexPojoClass.getMethod("getItemType");

            // AmmoItemBuilder reflection - for creating proper ammo items
            taczAmmoItemBuilderClass = Class.forName("com.tacz.guns.api.item.builder.AmmoItemBuilder");
            taczAmmoItemBuilderCreateMethod = taczAmmoItemBuilderClass.getMethod("create");
            taczAmmoItemBuilderSetIdMethod = taczAmmoItemBuilderClass.getMethod("setId", ResourceLocation.class);
            taczAmmoItemBuilderSetCountMethod = taczAmmoItemBuilderClass.getMethod("setCount", int.class);
            taczAmmoItemBuilderBuildMethod = taczAmmoItemBuilderClass.getMethod("build");

            // GunItemBuilder reflection - for creating guns with custom magazine capacity
            taczGunItemBuilderClass = Class.forName("com.tacz.guns.api.item.builder.GunItemBuilder");
            taczGunItemBuilderCreateMethod = taczGunItemBuilderClass.getMethod("create");
            taczGunItemBuilderSetIdMethod = taczGunItemBuilderClass.getMethod("setId", ResourceLocation.class);
            taczGunItemBuilderSetAmmoCountMethod = taczGunItemBuilderClass.getMethod("setAmmoCount", int.class);
            taczGunItemBuilderSetFireModeMethod = taczGunItemBuilderClass.getMethod("setFireMode",
                    Class.forName("com.tacz.guns.api.item.gun.FireMode"));
            taczGunItemBuilderBuildMethod = taczGunItemBuilderClass.getMethod("build");

        } catch (Exception e) {
            LOGGER.warn("[PlayerArena] TACZ reflection init failed: {}", e.getMessage());
        }
        // The flag is set even after a failure, so the lookup runs only once. Handles found before
        // the failure stay set and later ones stay null, which is why callers check them for null.
        taczReflectionInitialized = true;
    }

    /**
     * Infer the correct ammo type from the gun's GunData via TACZ reflection.
     */
    private static ResourceLocation inferAmmoTypeFromGun(String gunId) {
        try {
            initTaczReflection();
            if (taczGetGunIndexMethod == null || taczGunIndexGetGunDataMethod == null
                    || taczGunDataGetAmmoIdMethod == null) return null;

            ResourceLocation gunRl = ResourceLocation.m_135820_(gunId);
            if (gunRl == null) return null;

            // getCommonGunIndex returns an Optional; an empty one means the gun id is not known.
            Optional<?> indexOpt = (Optional<?>) taczGetGunIndexMethod.invoke(null, gunRl);
            if (indexOpt.isEmpty()) return null;

            Object gunIndex = indexOpt.get();
            Object gunData = taczGunIndexGetGunDataMethod.invoke(gunIndex);
            if (gunData == null) return null;

            Object ammoType = taczGunDataGetAmmoIdMethod.invoke(gunData);
            if (!(ammoType instanceof ResourceLocation)) return null;

            return (ResourceLocation) ammoType;
        } catch (Exception e) {
            LOGGER.debug("[PlayerArena] Failed to infer ammo type for gun {}: {}", gunId, e.getMessage());
            return null;
        }
    }

    /**
     * Get the magazine capacity for a gun from GunData via TACZ reflection.
     */
    private static int getMagazineCapacity(String gunId) {
        try {
            initTaczReflection();
            if (taczGetGunIndexMethod == null || taczGunIndexGetGunDataMethod == null
                    || taczGunDataGetAmmoAmountMethod == null) return -1;

            ResourceLocation gunRl = ResourceLocation.m_135820_(gunId);
            if (gunRl == null) return -1;

            Optional<?> indexOpt = (Optional<?>) taczGetGunIndexMethod.invoke(null, gunRl);
            if (indexOpt.isEmpty()) return -1;

            Object gunIndex = indexOpt.get();
            Object gunData = taczGunIndexGetGunDataMethod.invoke(gunIndex);
            if (gunData == null) return -1;

            Object ammoAmount = taczGunDataGetAmmoAmountMethod.invoke(gunData);
            if (!(ammoAmount instanceof Integer)) return -1;

            return (Integer) ammoAmount;
        } catch (Exception e) {
            LOGGER.debug("[PlayerArena] Failed to get magazine capacity for gun {}: {}", gunId, e.getMessage());
            return -1;
        }
    }

    /**
     * Get the first available fire mode for a gun from GunData via TACZ reflection.
     */
    private static Object getFirstFireMode(String gunId) {
        try {
            initTaczReflection();
            if (taczGetGunIndexMethod == null || taczGunIndexGetGunDataMethod == null
                    || taczGunDataGetFireModeSetMethod == null) return null;

            ResourceLocation gunRl = ResourceLocation.m_135820_(gunId);
            if (gunRl == null) return null;

            Optional<?> indexOpt = (Optional<?>) taczGetGunIndexMethod.invoke(null, gunRl);
            if (indexOpt.isEmpty()) return null;

            Object gunIndex = indexOpt.get();
            Object gunData = taczGunIndexGetGunDataMethod.invoke(gunIndex);
            if (gunData == null) return null;

            Object fireModeSet = taczGunDataGetFireModeSetMethod.invoke(gunData);
            if (!(fireModeSet instanceof Collection<?>)) return null;

            Collection<?> modes = (Collection<?>) fireModeSet;
            if (modes.isEmpty()) return null;

            // The mode returned is whichever the set's iterator yields first.
            return modes.iterator().next();
        } catch (Exception e) {
            LOGGER.debug("[PlayerArena] Failed to get fire mode for gun {}: {}", gunId, e.getMessage());
            return null;
        }
    }

    /**
     * Get the gun type name from CommonGunIndex.
     */
    private static String getGunTypeName(String gunId) {
        try {
            initTaczReflection();
            if (taczGetGunIndexMethod == null) return null;

            ResourceLocation gunRl = ResourceLocation.m_135820_(gunId);
            if (gunRl == null) return null;

            Optional<?> indexOpt = (Optional<?>) taczGetGunIndexMethod.invoke(null, gunRl);
            if (indexOpt.isEmpty()) return null;

            Object gunIndex = indexOpt.get();
            // CommonGunIndex and getType are looked up on every call; they are not cached like the
            // other handles.
            Class<?> commonGunIndexClass = Class.forName("com.tacz.guns.resource.index.CommonGunIndex");
            Method getTypeMethod = commonGunIndexClass.getMethod("getType");
            Object typeName = getTypeMethod.invoke(gunIndex);
            if (!(typeName instanceof String)) return null;
            return (String) typeName;
        } catch (Exception e) {
            LOGGER.debug("Failed to get gun type name for {}: {}", gunId, e.getMessage());
            return null;
        }
    }

    /** Helper for ammo fallback when AmmoItemBuilder is not available */
    private static void giveAmmoFallback(ServerPlayer player, ResourceLocation ammoId) {
        try {
            String ammoPath = ammoId.m_135815_();
            // The fallback item id is "tacz:ammo/" followed by the ammo id's path, whatever the
            // ammo id's namespace.
            ResourceLocation ammoItemId = ResourceLocation.fromNamespaceAndPath("tacz", "ammo/" + ammoPath);
            Item ammoItem = ForgeRegistries.ITEMS.getValue(ammoItemId);
            // A missing registry entry is rejected both as null and as Items.f_41852_.
            if (ammoItem != null && ammoItem != Items.f_41852_) {
                int ammoCount = TeamConfig.COMMON.playerArenaAmmoCount.get();
                ItemStack ammoStack = new ItemStack(ammoItem, ammoCount);
                player.m_150109_().m_36054_(ammoStack);
            }
        } catch (Exception e) {
            LOGGER.debug("[PlayerArena] Ammo fallback failed: {}", e.getMessage());
        }
    }

    /**
     * Process pending delayed respawn teleports for players who died during training.
     * Teleports them back to the Training Hub after the death screen has been visible.
     */
    private static void processPendingRespawnTeleports() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        long currentTick = server.m_129921_();
        Iterator<Map.Entry<UUID, Long>> it = PENDING_RESPAWN_TELEPORTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            UUID playerUUID = entry.getKey();
            long teleportTick = entry.getValue();
            if (currentTick >= teleportTick) {
                // The iterator removes the entry before teleporting, so an entry is acted on at
                // most once.
                it.remove(); // Remove before teleport to avoid re-entrancy
                ServerPlayer player = server.m_6846_().m_11259_(playerUUID);
                if (player != null && TrainingHubManager.isHubBuilt()) {
                    TrainingHubManager.teleportPlayerToHub(player);
                    player.m_213846_(Component.m_237113_(
                            "§aMatch ended. Returned to Training Hub."));
                }
            }
        }
    }

    /**
     * Periodic tick handler - check all arena states and process queue.
     */
    public static void onServerTick() {
        // Process queue each tick so freed arenas are picked up promptly
        processQueue();

        // Process delayed death-respawn teleports to hub
        processPendingRespawnTeleports();

        // Also periodically check arena states and clean up
        for (Iterator<Map.Entry<UUID, UUID>> it = PLAYER_TO_ARENA.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, UUID> entry = it.next();
            UUID playerId = entry.getKey();
            UUID arenaId = entry.getValue();
            
            TrainingArenaInstance arena = TrainingArenaManager.getArena(arenaId);
            if (arena == null) {
                // Arena was unregistered, clean up mapping
                it.remove();
                continue;
            }

            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                continue;
            }
            
            // Check if player is still in game
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            // A live player only gets a win check and keeps their mapping.
            if (player != null && player.m_6084_()) {
                // Check win condition
                checkWinCondition(player);
                continue;
            }

            // Player left or died, clean up
            it.remove();
            if (player != null) {
                // Commit session with death outcome
                PlayerSession session = PlayerSession.get(playerId);
                if (session != null) {
                    session.commit(EpisodeOutcome.PLAYER_DIED);
                    PlayerSession.remove(playerId);
                }
                arena.clearRuntimeOwnership();
                arena.setState(TrainingArenaInstance.State.RESETTING);
            }
        }
    }

    /**
     * Cleanup on server stop.
     */
    public static void onServerStop() {
        // All maps and the queue are emptied so no player or arena ids carry over into the next
        // server start.
        PLAYER_TO_ARENA.clear();
        LAST_JOIN_ATTEMPT.clear();
        JOIN_QUEUE.clear();
        QUEUED_ORIGINAL_POS.clear();
        QUEUED_ORIGINAL_INV.clear();
        PLAYER_ORIGINAL_POS.clear();
        PLAYER_ORIGINAL_INV.clear();
        PENDING_RESPAWN_TELEPORTS.clear();
    }

    /**
     * Equips a shield chestplate whose core level matches the requested shield amount.
     */
    private static void equipShieldArmor(ServerPlayer player, int shieldAmount) {
        if (player == null || shieldAmount <= 0) return;
        try {
            int shieldPreLevel = 25;
            // Ceiling division by 25. An amount of 60 gives (60 + 24) / 25 = 3, so core level 2.
            // An amount of 25 gives 1 (level 0) and 26 gives 2 (level 1). Any multiplier outside
            // 1–5, including amounts above 125, falls to the default of level 4.
            int requiredMultiplier = (shieldAmount + shieldPreLevel - 1) / shieldPreLevel;
            int coreLevel;
            switch (requiredMultiplier) {
                case 1 -> coreLevel = 0;
                case 2 -> coreLevel = 1;
                case 3, 4 -> coreLevel = 2;
                case 5 -> coreLevel = 3;
                default -> coreLevel = 4;
            }

            // Build shielded chestplate
            ItemStack chestplate = new ItemStack(Items.f_42481_);
            CompoundTag tag = chestplate.m_41784_();
            // These tag keys and the core level are written onto the chestplate so the shield
            // state travels with the item.
            tag.m_128405_("core_level", coreLevel);
            tag.m_128350_("shield_max", shieldAmount);
            tag.m_128350_("shield_value", shieldAmount);
            player.m_8061_(EquipmentSlot.CHEST, chestplate);
        } catch (Exception e) {
            LOGGER.warn("[PlayerArena] Failed to equip shield armor to {}: {}", player.m_6302_(), e.getMessage());
        }
    }
}
