/*
 * Builds a grid of training arenas from structure templates, then runs a per-tick state machine in
 * each active arena. The machine spawns opposing mobs from the pillager-gunner tag, or a player
 * against such mobs, steers them at each other, detects when an episode ends and resets the arena.
 * Shared state lives in static collections, and most public entry points are synchronized on the
 * class. BUILT_ARENAS holds every arena from the last build or restore, and ACTIVE_ARENA_IDS holds
 * the subset the tick loop drives. COMPLETED_EPISODES counts finished episodes, and draining it
 * decays the exploration epsilon. The expected order is buildArenas or restoreFromTag, then start,
 * then tick once per server tick, with stop, reset or clearRuntimeState to tear things down; spawn
 * positions come from a chain of block searches run at build time, with runtime fallbacks when
 * they are missing.
 */
package com.example.teammanagement.training;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.integration.BatteryShieldIntegration;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.orders.TeamPingManager;
import com.example.teammanagement.team.TeamManager;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static and the private constructor prevents instances, so the class acts as one
 * server-wide training runtime. Its state lasts until buildArenas, restoreFromTag or
 * clearRuntimeState replaces it.
 */
public final class TrainingArenaManager {
    /**
     * These messages are handed to TrainingRuntimeReadiness.blocker and surface from
     * getStartReadinessBlocker when the matching capability flag is off.
     */
    private static final String PARTICIPANT_LIFECYCLE_BLOCKER =
            "Training runtime build is ready, but participant lifecycle capability is disabled.";
    private static final String SAME_ARENA_ISOLATION_BLOCKER =
            "Training runtime build is ready, but same-arena isolation capability is disabled.";
    /**
     * Supplies the entity type ids for side A and side B, but resolveTrainingParticipantType uses
     * them only as a fallback when no registered entity type carries
     * DownedManager.PILLAGER_GUNNER_TAG.
     */
    private static final TrainingEncounterPreset DEFAULT_ENCOUNTER =
            TrainingEncounterPreset.PILLAGER_GUNNER_VS_PILLAGER_GUNNER;

    /**
     * The same 8 blocks serve two purposes. buildArenas offsets each structure this far into its
     * grid cell, and buildArenaPartition puts the wall ring this far outside the structure bounds,
     * so the ring's low edge lands exactly on the cell edge.
     */
    private static final int ARENA_PARTITION_MARGIN = 8;
    /**
     * Sets how many rows the partition walls rise above the structure's top layer;
     * buildArenaPartition builds those upper rows from its second block state.
     */
    private static final int ARENA_PARTITION_HEIGHT = 12;

    private static boolean taczGunReflectionInitTried;
    private static Class<?> taczIGunClass;
    private static Method taczGunItemGetGunId;
    private static Method taczGunItemSetGunId;
    private static Method taczTimelessApiGetCommonGunIndex;
    private static Method taczTimelessApiGetAllCommonGunIndex;
    private static Method taczGunItemBuilderCreate;
    private static Method taczGunItemBuilderSetId;
    private static Method taczGunItemBuilderSetAmmoCount;
    private static Method taczGunItemBuilderBuild;

    private TrainingArenaManager() {
    }

    /**
     * Immutable snapshot that getStatus fills while holding the class lock. queuedEpisodeCount is
     * the number of finished episodes not yet turned into epsilon decay steps.
     */
    public record TrainingStatus(
            boolean enabled,
            boolean started,
            int builtArenaCount,
            int validArenaCount,
            int invalidArenaCount,
            int activeArenaCount,
            int queuedEpisodeCount,
            double trainingEpsilon
    ) {
    }

    /**
     * Keyed by arena UUID and kept in insertion order. That order decides which arenas start and
     * restoreFromTag activate first, and which arena wins ties in the hub position search.
     */
    private static final LinkedHashMap<UUID, TrainingArenaInstance> BUILT_ARENAS = new LinkedHashMap<>();
    private static final LinkedHashSet<ChunkPos> ACTIVE_ARENA_CHUNKS = new LinkedHashSet<>();
    /**
     * Holds the arenas that tick drives, always a subset of the BUILT_ARENAS keys. It is filled up
     * to trainingMaxActiveArenas, and an arena leaves it when it is parked for a player
     * reservation.
     */
    private static final LinkedHashSet<UUID> ACTIVE_ARENA_IDS = new LinkedHashSet<>();
    private static final Logger LOGGER = LogManager.getLogger("TrainingArena");
    /**
     * The entries carry no data: each one stands for one finished episode, and drainEpisodeQueue
     * turns each into one epsilon decay step.
     */
    private static final ArrayDeque<Object> COMPLETED_EPISODES = new ArrayDeque<>();
    /**
     * Per-arena copy of the chunks each arena covers, written on a successful build, on reset and
     * on restore and emptied on stop and clear. The ForgeChunkManager tickets themselves are taken
     * in forceLoadArenaChunks.
     */
    private static final Map<UUID, Set<ChunkPos>> FORCED_CHUNKS = new LinkedHashMap<>();
    /**
     * Counter for temporary team ids, starting at 1_000_000. buildArenas and clearRuntimeState
     * rewind it to that start, and restoreFromTag never sets it below the start.
     */
    private static final AtomicInteger NEXT_TEMP_TEAM_ID = new AtomicInteger(1_000_000);
    /**
     * Used only by the post-spawn watchdog in spawnParticipant. The watchdog waits on a pool
     * thread and then hands its lookup back to the server thread.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    /**
     * Set by start once its readiness checks pass, and by restoreFromTag when the snapshot was
     * started. tick returns at once while it is false.
     */
    private static boolean started;
    /**
     * Exploration rate shown in the status. It restarts from trainingEpsilonStart on build, reset
     * and clear, is read back from the snapshot on restore, and only drainEpisodeQueue lowers it.
     */
    private static double trainingEpsilon = 1.0D;
    /**
     * Keeps only the most recent build failure; a later failure in the same build overwrites an
     * earlier one.
     */
    private static String lastBuildError;
    /**
     * Holds the most recent spawn warning or failure. The spawning helpers overwrite it, and it is
     * cleared only after a participant preparation completes.
     */
    private static String lastRuntimeError;
    /**
     * Both values shape findStructureInteriorSpawn: the probe starts at most 2 blocks inside the
     * structure edge and then walks 4 more blocks inward.
     */
    private static final int SPAWN_PROBE_DEPTH = 4;
    private static final int SPAWN_PROBE_INWARD_MARGIN = 2;

    /**
     * Pairs a scenario with its loaded template and measured size, so buildArenas can take the
     * largest X, Y and Z over all usable templates before laying out the grid.
     */
    private record ResolvedArenaTemplate(
            TrainingScenarioDefinition scenario,
            StructureTemplate template,
            int sizeX,
            int sizeY,
            int sizeZ,
            int cellWidth,
            int cellDepth
    ) {
    }

    public static synchronized String getLastBuildError() {
        return lastBuildError;
    }

    public static synchronized String getLastRuntimeError() {
        return lastRuntimeError;
    }

    /**
     * Returns null when start may proceed, otherwise the first problem found, checked in this
     * order: no arenas, a valid arena without build metadata, no valid arena at all, then the
     * runtime capability flags.
     */
    public static synchronized String getStartReadinessBlocker() {
        if (BUILT_ARENAS.isEmpty()) {
            return "Build arenas first with /tmtrain build.";
        }
        boolean hasValidArena = false;
        // Invalid arenas are skipped here, so an arena whose build failed neither blocks start nor
        // counts as usable.
        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            if (!arena.isValid()) {
                continue;
            }
            hasValidArena = true;
            if (!arena.hasBuildMetadata()) {
                return "Training runtime build is incomplete. Re-run /tmtrain build.";
            }
        }
        if (!hasValidArena) {
            return "No valid training arenas are available. Check /tmtrain status.";
        }
        // The capability flags are checked last, so any build problem is reported ahead of them.
        String runtimeBlocker = TrainingRuntimeReadiness.blocker(
                isParticipantLifecycleImplemented(),
                isSameArenaIsolationImplemented(),
                PARTICIPANT_LIFECYCLE_BLOCKER,
                SAME_ARENA_ISOLATION_BLOCKER
        );
        if (runtimeBlocker != null) {
            return runtimeBlocker;
        }
        return null;
    }

    public static synchronized TrainingStatus getStatus() {
        // Every built arena lands in exactly one of the two counters, so valid plus invalid always
        // equals builtArenaCount.
        int validArenaCount = 0;
        int invalidArenaCount = 0;
        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            if (arena.isValid()) {
                validArenaCount++;
            } else {
                invalidArenaCount++;
            }
        }
        return new TrainingStatus(
                TeamConfig.COMMON.trainingRuntimeEnabled.get(),
                started,
                BUILT_ARENAS.size(),
                validArenaCount,
                invalidArenaCount,
                ACTIVE_ARENA_IDS.size(),
                COMPLETED_EPISODES.size(),
                trainingEpsilon
        );
    }

    /**
     * Rebuilds the whole arena set at origin and returns how many arenas received both spawn
     * positions. Arenas that fail placement or spawn search are still stored, marked invalid with
     * their own error. A null level returns 0 with nothing changed, and a missing template manager
     * returns 0 after the old state has already been wiped.
     */
    public static synchronized int buildArenas(ServerLevel level, BlockPos origin) {
        if (level == null) {
            return 0;
        }
        lastBuildError = null;
        MinecraftServer server = level.m_7654_();
        // Old arenas are cleaned up while their UUIDs, bounds and temporary team ids are still
        // known. Their participants and teams are removed before the maps are cleared below.
        if (server != null) {
            for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
                resetArenaRuntimeState(server, arena);
            }
        }
        BUILT_ARENAS.clear();
        ACTIVE_ARENA_IDS.clear();
        FORCED_CHUNKS.clear();
        COMPLETED_EPISODES.clear();
        // Rewinding here lets a fresh build reuse the same temporary team id range.
        NEXT_TEMP_TEAM_ID.set(1_000_000);
        started = false;
        trainingEpsilon = TeamConfig.COMMON.trainingEpsilonStart.get();

        List<TrainingScenarioDefinition> scenarios = new ArrayList<>(TrainingScenarioCatalog.all());
        StructureTemplateManager templateManager = level.m_7654_() != null ? level.m_7654_().m_236738_() : null;
        if (templateManager == null) {
            lastBuildError = "Structure template manager is unavailable.";
            return 0;
        }

        int configuredPadding = Math.max(16, TeamConfig.COMMON.trainingArenaGridSpacing.get());
        List<ResolvedArenaTemplate> resolvedTemplates = new ArrayList<>();
        // A scenario whose template is missing or has a non-positive dimension is skipped entirely
        // and takes no grid cell. Only the last such message survives in lastBuildError.
        for (TrainingScenarioDefinition scenario : scenarios) {
            StructureTemplate template = resolveTemplate(templateManager, scenario.structureId());
            if (template == null) {
                lastBuildError = "Missing training structure template: " + scenario.structureId();
                continue;
            }
            Vec3i size = template.m_163801_();
            if (size == null || size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
                lastBuildError = "Invalid training structure size: " + scenario.structureId();
                continue;
            }
            resolvedTemplates.add(new ResolvedArenaTemplate(
                    scenario,
                    template,
                    size.m_123341_(),
                    size.m_123342_(),
                    size.m_123343_(),
                    size.m_123341_() + configuredPadding,
                    size.m_123343_() + configuredPadding
            ));
        }

        int gridWidthBlocks = 128;
        int gridDepthBlocks = 128;
        // The orElse(128) defaults only apply when no template resolved, and then the placement
        // loop below does not run at all.
        int maxSizeX = resolvedTemplates.stream().mapToInt(ResolvedArenaTemplate::sizeX).max().orElse(128);
        int maxSizeZ = resolvedTemplates.stream().mapToInt(ResolvedArenaTemplate::sizeZ).max().orElse(128);
        int maxSizeY = resolvedTemplates.stream().mapToInt(ResolvedArenaTemplate::sizeY).max().orElse(128);

        // Base grid is 128 blocks per layer; cells grow with the largest structure
        int cellWidth = maxSizeX + 16; // 16 block buffer between X edges
        int cellDepth = maxSizeZ + 16; // 16 block buffer between Z edges
        // Worked example: a largest template 40 wide and 30 deep gives cells of 56 by 46, so 128 /
        // 56 = 2 per row, 128 / 46 = 2 per column and 4 arenas per layer. Structures wider than
        // 112 still get one cell per row or column, because of the max with 1.
        int arenasPerRow = Math.max(1, gridWidthBlocks / cellWidth);
        int arenasPerCol = Math.max(1, gridDepthBlocks / cellDepth);
        int arenasPerLayer = arenasPerRow * arenasPerCol;
        // Layers stack upward by the tallest structure plus 16. A lower arena's walls end 11 rows
        // above its own height, while the next layer's subfloor starts 14 rows above the lower
        // base plus the tallest height, so stacked walls and floors do not meet.
        int verticalSpacing = maxSizeY + 16; // 16 block buffer between layers

        int builtCount = 0;
        // i counts only resolved templates, so skipped scenarios leave no gaps in the grid.
        for (int i = 0; i < resolvedTemplates.size(); i++) {
            ResolvedArenaTemplate resolved = resolvedTemplates.get(i);
            TrainingScenarioDefinition scenario = resolved.scenario();

            // Calculate grid position
            int layer = i / arenasPerLayer;
            // Cells fill a layer row by row and then move up a layer. With 4 cells per layer and 2
            // per row, index 5 maps to layer 1, cell 1, gridX 1 and gridZ 0.
            int indexInLayer = i % arenasPerLayer;
            int gridX = indexInLayer % arenasPerRow;
            int gridZ = indexInLayer / arenasPerRow;

            // Calculate world position with proper spacing
            int cellOriginX = origin.m_123341_() + gridX * cellWidth + ARENA_PARTITION_MARGIN;
            // The margin puts the structure 8 blocks inside its cell. With a cell width of
            // maxSizeX + 16, the widest structure's low wall sits on its cell edge and its high
            // wall ends one block before the next cell, so neighbouring partitions touch but do
            // not overlap.
            int cellOriginZ = origin.m_123343_() + gridZ * cellDepth + ARENA_PARTITION_MARGIN;
            int cellOriginY = origin.m_123342_() + layer * verticalSpacing;
            BlockPos placementOrigin = new BlockPos(cellOriginX, cellOriginY, cellOriginZ);

            BlockPos boundsMin = placementOrigin;
            // The far corner uses size minus one because bounds are inclusive block coordinates;
            // the min and max helpers then order the pair component by component.
            BlockPos boundsMax = placementOrigin.m_7918_(resolved.sizeX() - 1, resolved.sizeY() - 1, resolved.sizeZ() - 1);
            BlockPos normalizedMin = min(boundsMin, boundsMax);
            BlockPos normalizedMax = max(boundsMin, boundsMax);
            Set<ChunkPos> coveredChunks = computeCoveredChunks(normalizedMin, normalizedMax);

            // This first instance has no spawn positions; it is the one stored when placement or
            // spawn derivation fails.
            TrainingArenaInstance arena = new TrainingArenaInstance(
                    UUID.randomUUID(),
                    scenario,
                    placementOrigin,
                    level.m_46472_(),
                    normalizedMin,
                    normalizedMax,
                    null,
                    null,
                    coveredChunks
            );

            // Place the structure
            if (!placeStructure(level, resolved.template(), placementOrigin, normalizedMin, normalizedMax)) {
                // A failed placement still occupies its grid cell and is kept as an invalid arena,
                // so status can report its error.
                lastBuildError = "Failed to place training structure: " + scenario.structureId();
                LOGGER.error("[TrainingArena] BUILD FAILED for arena at {}: {}", placementOrigin, lastBuildError);
                arena.setValid(false);
                arena.setBuildError(lastBuildError);
                BUILT_ARENAS.put(arena.arenaId(), arena);
            } else {
                // Each side comes from the randomized search in findDerivedSpawn, so rebuilding
                // the same scenario can give different spawns.
                BlockPos spawnPosA = findDerivedSpawn(level, normalizedMin, normalizedMax, true);
                BlockPos spawnPosB = findDerivedSpawn(level, normalizedMin, normalizedMax, false);
                if (spawnPosA == null || spawnPosB == null) {
                    lastBuildError = "Failed to derive training spawn positions for structure: " + scenario.structureId();
                    LOGGER.error("[TrainingArena] SPAWN DERIVATION FAILED for arena {}: {}", arena.arenaId(), lastBuildError);
                    arena.setValid(false);
                    arena.setBuildError(lastBuildError);
                    BUILT_ARENAS.put(arena.arenaId(), arena);
                } else {
                    // The value is compared with 256 and logged through Math.sqrt, so it is used
                    // as the squared distance from A to the centre of B's block. A close pair only
                    // logs a warning, and the arena still counts as built.
                    double spawnDistance = spawnPosA.m_203198_(spawnPosB.m_123341_() + 0.5D, spawnPosB.m_123342_() + 0.5D, spawnPosB.m_123343_() + 0.5D);
                    if (spawnDistance < 256) { // Less than 16 blocks
                        LOGGER.warn("[TrainingArena] Arena {} has spawns too close ({} blocks). Mobs may immediately engage in TACZ combat.",
                                arena.arenaId(), String.format("%.1f", Math.sqrt(spawnDistance)));
                    }
                    // Only arenas that received both spawns get the wall ring and its floor.
                    buildArenaPartition(level, normalizedMin, normalizedMax);
                    // The arena is rebuilt with its spawns filled in, keeping the same UUID so its
                    // map entry and its forced-chunk entry line up.
                    arena = new TrainingArenaInstance(
                            arena.arenaId(),
                            scenario,
                            placementOrigin,
                            level.m_46472_(),
                            normalizedMin,
                            normalizedMax,
                            spawnPosA,
                            spawnPosB,
                            coveredChunks
                    );
                    BUILT_ARENAS.put(arena.arenaId(), arena);
                    // A separate set is stored, so later changes to this bookkeeping do not touch
                    // the arena's own coveredChunks set.
                    FORCED_CHUNKS.put(arena.arenaId(), new LinkedHashSet<>(coveredChunks));
                    builtCount++;
                }
            }
        }
        LOGGER.info("[TrainingArena] Built {} arenas from {} scenarios", builtCount, scenarios.size());
        // Picks the valid arena whose top Y is highest, with the first built arena winning ties,
        // and moves the training hub next to it. recalculateHubPosition repeats the same search on
        // demand.
        if (builtCount > 0 && !BUILT_ARENAS.isEmpty()) {
            BlockPos tallestMin = null;
            BlockPos tallestMax = null;
            int maxTopY = Integer.MIN_VALUE;
            for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
                if (arena.isValid() && arena.boundsMin() != null && arena.boundsMax() != null) {
                    int arenaTopY = Math.max(arena.boundsMin().m_123342_(), arena.boundsMax().m_123342_());
                    if (arenaTopY > maxTopY) {
                        maxTopY = arenaTopY;
                        tallestMin = arena.boundsMin();
                        tallestMax = arena.boundsMax();
                    }
                }
            }
            if (tallestMin != null && tallestMax != null) {
                TrainingHubManager.setHubPositionNearArena(tallestMin, tallestMax);
            }
        }
        return builtCount;
    }

    /**
     * Returns false without changing state when there is no level, no built arena, training is
     * already started or a readiness blocker exists. Otherwise it marks training started and
     * activates arenas in build order.
     */
    public static synchronized boolean start(ServerLevel level) {
        if (level == null || BUILT_ARENAS.isEmpty() || started) {
            return false;
        }
        if (getStartReadinessBlocker() != null) {
            return false;
        }
        // started is set before activation, so it stays true even when no arena qualifies and the
        // method returns false; stop is what clears it.
        started = true;
        ACTIVE_ARENA_IDS.clear();
        int maxActive = TeamConfig.COMMON.trainingMaxActiveArenas.get();
        int skippedInvalid = 0;
        int skippedNoMetadata = 0;
        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            if (!arena.isValid()) {
                skippedInvalid++;
                continue;
            }
            if (!arena.hasBuildMetadata()) {
                skippedNoMetadata++;
                continue;
            }
            // Arenas beyond trainingMaxActiveArenas are not activated and stay idle in
            // BUILT_ARENAS.
            if (ACTIVE_ARENA_IDS.size() >= maxActive) {
                break;
            }
            // PREPARING makes the next tick spawn participants in this arena.
            arena.setState(TrainingArenaInstance.State.PREPARING);
            ACTIVE_ARENA_IDS.add(arena.arenaId());
        }
        LOGGER.info("[TrainingArena] Activated {} arenas (skipped invalid: {}, no metadata: {})",
                ACTIVE_ARENA_IDS.size(), skippedInvalid, skippedNoMetadata);
        return !ACTIVE_ARENA_IDS.isEmpty();
    }

    /**
     * Returns false only when nothing is running. Otherwise every built arena, active or not,
     * loses its participants, has its validity recomputed and returns to BUILT; the arenas stay
     * built for another start.
     */
    public static synchronized boolean stop() {
        if (!started && ACTIVE_ARENA_IDS.isEmpty()) {
            return false;
        }
        started = false;
        ACTIVE_ARENA_IDS.clear();
        // The server can be null here. In that case cleanup can only clear the stored participant
        // ids and the temporary team state, because no entity lookup is possible.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            resetArenaRuntimeState(server, arena);
        }
        FORCED_CHUNKS.clear();
        return true;
    }

    /**
     * Works like stop, but also drops queued episodes, restarts epsilon and re-registers the
     * covered chunks of every arena, including invalid ones. The built arenas and the temporary
     * team counter are kept.
     */
    public static synchronized boolean reset() {
        if (BUILT_ARENAS.isEmpty()) {
            return false;
        }
        started = false;
        ACTIVE_ARENA_IDS.clear();
        COMPLETED_EPISODES.clear();
        FORCED_CHUNKS.clear();
        trainingEpsilon = TeamConfig.COMMON.trainingEpsilonStart.get();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            resetArenaRuntimeState(server, arena);
            FORCED_CHUNKS.put(arena.arenaId(), new LinkedHashSet<>(arena.coveredChunks()));
        }
        return true;
    }

    /**
     * Moves each active arena one step through PREPARING, WARMUP, RUNNING, COLLECTING and
     * RESETTING, then drains finished episodes into epsilon decay. Each branch advances an arena
     * at most one state per call, except that a successful PREPARING reaches WARMUP in the same
     * call in which it spawns.
     */
    public static synchronized void tick(MinecraftServer server) {
        if (server == null || !started) {
            return;
        }
        // The loop runs over a copy because arenas parked for a player reservation are removed
        // from ACTIVE_ARENA_IDS inside it.
        for (UUID arenaId : List.copyOf(ACTIVE_ARENA_IDS)) {
            TrainingArenaInstance arena = BUILT_ARENAS.get(arenaId);
            if (arena == null) {
                continue;
            }
            arena.tick();
            if (arena.state() == TrainingArenaInstance.State.PREPARING) {
                // A reserved arena leaves the training rotation before any mobs spawn and waits as
                // BUILT for the player arena flow.
                if (arena.isReservedForPlayer()) {
                    arena.setState(TrainingArenaInstance.State.BUILT);
                    ACTIVE_ARENA_IDS.remove(arenaId);
                    continue;
                }
                // On a spawn failure the arena goes to RESETTING. The next call cleans it up and
                // sends it back to PREPARING, so preparation is retried every other tick until it
                // succeeds or the arena gets reserved.
                if (!prepareArenaParticipants(server, arena)) {
                    arena.setState(TrainingArenaInstance.State.RESETTING);
                    continue;
                }
                arena.setState(TrainingArenaInstance.State.WARMUP);
            } else if (arena.state() == TrainingArenaInstance.State.WARMUP) {
                // Warmup lasts until tickInState reaches 60, re-seeding targets on every call.
                // Entering RUNNING sets the seeding deadline to the current game time plus 200; if
                // reading the game time throws, the error is swallowed and the deadline keeps its
                // earlier value.
                if (arena.tickInState() >= 60L) {
                    arena.setState(TrainingArenaInstance.State.RUNNING);
                    try {
                        ServerLevel arenaLevel = server.m_129880_(arena.dimension());
                        long now = arenaLevel != null ? arenaLevel.m_46467_() : 0L;
                        arena.setSeedingDeadlineGameTime(now + 200L);
                    } catch (Throwable ignored) {
                    }
                } else {
                    seedArenaCombat(server, arena);
                }
            } else if (arena.state() == TrainingArenaInstance.State.RUNNING && arena.tickInState() >= arena.scenario().timeoutTicks()) {
                arena.setState(TrainingArenaInstance.State.COLLECTING);
                COMPLETED_EPISODES.addLast(new Object());
                continue;
            } else if (arena.state() == TrainingArenaInstance.State.RUNNING && areAllParticipantsDead(server, arena)) {
                arena.setState(TrainingArenaInstance.State.COLLECTING);
                COMPLETED_EPISODES.addLast(new Object());
                continue;
            } else if (arena.state() == TrainingArenaInstance.State.RUNNING) {
                seedArenaCombat(server, arena);
            }
            // Reached only on the call after an episode ended, because both ending branches
            // continue past this block.
            if (arena.state() == TrainingArenaInstance.State.COLLECTING) {
                // A waiting player reserves the arena here. After the RESETTING cleanup, the arena
                // is then taken out of rotation instead of restarting.
                if (PlayerArenaManager.hasQueuedPlayers()) {
                    arena.setReservedForPlayer(true);
                }
                arena.setState(TrainingArenaInstance.State.RESETTING);
            } else if (arena.state() == TrainingArenaInstance.State.RESETTING) {
                // Cleanup always runs before the arena is either parked or sent back to PREPARING,
                // so no participant or temporary team from the finished episode carries into the
                // next one.
                cleanupArenaParticipants(server, arena);
                if (arena.isReservedForPlayer()) {
                    arena.setState(TrainingArenaInstance.State.BUILT);
                    ACTIVE_ARENA_IDS.remove(arenaId);
                    continue;
                }
                arena.setState(TrainingArenaInstance.State.PREPARING);
            }
        }
        // Runs on every started call, even when no arena changed, so queued episodes keep draining
        // at the configured budget.
        drainEpisodeQueue();
    }

    /**
     * Unlike stop and reset, this also forgets the built arenas. It clears lastBuildError but
     * leaves lastRuntimeError as it was.
     */
    public static synchronized void clearRuntimeState() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
                resetArenaRuntimeState(server, arena);
            }
        }
        BUILT_ARENAS.clear();
        ACTIVE_ARENA_IDS.clear();
        COMPLETED_EPISODES.clear();
        FORCED_CHUNKS.clear();
        NEXT_TEMP_TEAM_ID.set(1_000_000);
        started = false;
        trainingEpsilon = TeamConfig.COMMON.trainingEpsilonStart.get();
        lastBuildError = null;
    }

    /**
     * Each preparation that gets past its level check takes two fresh ids, so ids keep growing
     * until a build, clear or restore resets the counter.
     */
    public static synchronized int allocateTemporaryTeamId() {
        return NEXT_TEMP_TEAM_ID.getAndIncrement();
    }

    public static synchronized double getTrainingEpsilon() {
        return trainingEpsilon;
    }

    /**
     * Gets the scenario ID for a training entity based on its arena ID.
     * @param entity the training entity (must have valid training arena ID)
     * @return scenario ID, or null if not found
     */
    public static synchronized String getScenarioIdForEntity(Entity entity) {
        // The lookup goes through the arena id that TrainingIsolation stored on the entity, so an
        // entity without that tag, or from an arena no longer built, yields null.
        if (entity == null) {
            return null;
        }
        UUID arenaId = TrainingIsolation.getArenaId(entity);
        if (arenaId == null) {
            return null;
        }
        TrainingArenaInstance arena = BUILT_ARENAS.get(arenaId);
        return arena != null && arena.scenario() != null ? arena.scenario().scenarioId() : null;
    }

    public static synchronized TrainingArenaInstance getArena(UUID arenaId) {
        return arenaId == null ? null : BUILT_ARENAS.get(arenaId);
    }

    public static synchronized Collection<TrainingArenaInstance> getBuiltArenas() {
        // Returns an immutable copy, so callers can iterate over it without holding the class
        // lock.
        return List.copyOf(BUILT_ARENAS.values());
    }

    /**
     * Recalculates and updates the hub position based on currently built arenas.
     * Positions the hub near the tallest arena.
     */
    public static synchronized boolean recalculateHubPosition() {
        // Returns false when no arena is built, or when no valid arena has both bounds. Because
        // the comparison is strict, ties on top Y keep the earliest built arena.
        if (BUILT_ARENAS.isEmpty()) {
            return false;
        }

        // Find the highest arena (use it as the hub reference)
        BlockPos tallestMin = null;
        BlockPos tallestMax = null;
        int maxTopY = Integer.MIN_VALUE;

        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            if (arena.isValid() && arena.boundsMin() != null && arena.boundsMax() != null) {
                int arenaTopY = Math.max(arena.boundsMin().m_123342_(), arena.boundsMax().m_123342_());
                if (arenaTopY > maxTopY) {
                    maxTopY = arenaTopY;
                    tallestMin = arena.boundsMin();
                    tallestMax = arena.boundsMax();
                }
            }
        }

        if (tallestMin != null && tallestMax != null) {
            LOGGER.info("[TrainingArena] Recalculating hub position from tallest arena at Y={}", maxTopY);
            TrainingHubManager.setHubPositionNearArena(tallestMin, tallestMax);
            return true;
        }

        return false;
    }

    /**
     * Find the training arena that contains the given position
     * @param dimension the dimension
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @return the arena containing this position, or null if not in any arena
     */
    public static synchronized TrainingArenaInstance findArenaContaining(ResourceKey<Level> dimension, double x, double y, double z) {
        // Only valid arenas in the requested dimension are tested, and the first match in build
        // order is returned.
        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            if (!arena.isValid() || arena.dimension() == null || !arena.dimension().equals(dimension)) {
                continue;
            }

            BlockPos min = arena.boundsMin();
            BlockPos max = arena.boundsMax();
            if (min == null || max == null) {
                continue;
            }

            // The upper limits get +1 because the block at max covers coordinates up to max + 1.
            // With max X 20, both x = 20.9 and x = 21.0 count as inside.
            if (x >= min.m_123341_() && x <= max.m_123341_() + 1 &&
                y >= min.m_123342_() && y <= max.m_123342_() + 1 &&
                z >= min.m_123343_() && z <= max.m_123343_() + 1) {
                return arena;
            }
        }
        return null;
    }

    /**
     * Saves only the built layout and counters. Participants, temporary team ids, arena states and
     * the active set are not written, so a restore always starts arenas fresh.
     */
    public static synchronized CompoundTag snapshotToTag() {
        CompoundTag root = new CompoundTag();
        root.m_128379_("started", started);
        root.m_128347_("trainingEpsilon", trainingEpsilon);
        root.m_128405_("nextTempTeamId", NEXT_TEMP_TEAM_ID.get());
        ListTag arenaList = new ListTag();
        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            arenaList.add(arenaToTag(arena));
        }
        root.m_128365_("arenas", arenaList);
        return root;
    }

    /**
     * Replaces every arena with the saved ones and registers chunk bookkeeping only for arenas
     * that are valid and have build metadata. If the snapshot was started, arenas are reactivated
     * the same way start does it, but without the readiness check.
     */
    public static synchronized void restoreFromTag(CompoundTag root) {
        if (root == null) {
            return;
        }
        BUILT_ARENAS.clear();
        ACTIVE_ARENA_IDS.clear();
        FORCED_CHUNKS.clear();
        COMPLETED_EPISODES.clear();
        boolean wasStarted = root.m_128471_("started");
        // A missing epsilon falls back to the configured start. A missing counter leaves the
        // current one untouched, and a saved counter below the start is raised to it: a saved 5
        // becomes 1_000_000, while a saved 1_000_010 stays 1_000_010.
        trainingEpsilon = root.m_128441_("trainingEpsilon")
                ? root.m_128459_("trainingEpsilon")
                : TeamConfig.COMMON.trainingEpsilonStart.get();
        if (root.m_128441_("nextTempTeamId")) {
            NEXT_TEMP_TEAM_ID.set(Math.max(1_000_000, root.m_128451_("nextTempTeamId")));
        }
        ListTag arenaList = root.m_128437_("arenas", 10);
        int maxActive = TeamConfig.COMMON.trainingMaxActiveArenas.get();
        for (int i = 0; i < arenaList.size(); i++) {
            TrainingArenaInstance arena = arenaFromTag(arenaList.m_128728_(i));
            // Entries that arenaFromTag rejects are skipped without any error.
            if (arena == null) {
                continue;
            }
            BUILT_ARENAS.put(arena.arenaId(), arena);
            if (arena.isValid() && arena.hasBuildMetadata()) {
                FORCED_CHUNKS.put(arena.arenaId(), new LinkedHashSet<>(arena.coveredChunks()));
            }
        }
        // started is cleared first, so restoring a stopped snapshot leaves the runtime stopped
        // even if it was running before.
        started = false;
        if (!wasStarted) {
            return;
        }
        started = true;
        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            if (!arena.isValid() || !arena.hasBuildMetadata()) {
                continue;
            }
            if (ACTIVE_ARENA_IDS.size() >= maxActive) {
                break;
            }
            arena.setState(TrainingArenaInstance.State.PREPARING);
            ACTIVE_ARENA_IDS.add(arena.arenaId());
        }
    }

    /**
     * Positions are written through m_121878_ and left out when null, so arenaFromTag reads a
     * missing key back as null. Covered chunks go in as one compound per chunk under the key "p".
     */
    private static CompoundTag arenaToTag(TrainingArenaInstance arena) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("arenaId", arena.arenaId());
        tag.m_128359_("scenarioId", arena.scenario().scenarioId());
        if (arena.dimension() != null) {
            tag.m_128359_("dimension", arena.dimension().m_135782_().toString());
        }
        if (arena.anchor() != null) {
            tag.m_128356_("anchor", arena.anchor().m_121878_());
        }
        if (arena.boundsMin() != null) {
            tag.m_128356_("boundsMin", arena.boundsMin().m_121878_());
        }
        if (arena.boundsMax() != null) {
            tag.m_128356_("boundsMax", arena.boundsMax().m_121878_());
        }
        if (arena.spawnPosA() != null) {
            tag.m_128356_("spawnPosA", arena.spawnPosA().m_121878_());
        }
        if (arena.spawnPosB() != null) {
            tag.m_128356_("spawnPosB", arena.spawnPosB().m_121878_());
        }
        ListTag chunks = new ListTag();
        for (ChunkPos cp : arena.coveredChunks()) {
            CompoundTag c = new CompoundTag();
            c.m_128356_("p", cp.m_45588_());
            chunks.add(c);
        }
        tag.m_128365_("coveredChunks", chunks);
        tag.m_128379_("valid", arena.isValid());
        if (arena.buildError() != null) {
            tag.m_128359_("buildError", arena.buildError());
        }
        return tag;
    }

    /**
     * Returns null only for a null tag or one without scenarioId. Every other missing field gets a
     * default: a random arena UUID, the Level.f_46428_ dimension, null positions and no chunks.
     */
    private static TrainingArenaInstance arenaFromTag(CompoundTag tag) {
        if (tag == null || !tag.m_128441_("scenarioId")) {
            return null;
        }
        String scenarioId = tag.m_128461_("scenarioId");
        TrainingScenarioDefinition scenario = TrainingScenarioCatalog.get(scenarioId);
        UUID arenaId = tag.m_128403_("arenaId") ? tag.m_128342_("arenaId") : UUID.randomUUID();
        ResourceKey<Level> dimension = tag.m_128441_("dimension")
                ? ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.parse(tag.m_128461_("dimension")))
                : Level.f_46428_;
        BlockPos anchor = tag.m_128441_("anchor") ? BlockPos.m_122022_(tag.m_128454_("anchor")) : null;
        BlockPos boundsMin = tag.m_128441_("boundsMin") ? BlockPos.m_122022_(tag.m_128454_("boundsMin")) : null;
        BlockPos boundsMax = tag.m_128441_("boundsMax") ? BlockPos.m_122022_(tag.m_128454_("boundsMax")) : null;
        BlockPos spawnPosA = tag.m_128441_("spawnPosA") ? BlockPos.m_122022_(tag.m_128454_("spawnPosA")) : null;
        BlockPos spawnPosB = tag.m_128441_("spawnPosB") ? BlockPos.m_122022_(tag.m_128454_("spawnPosB")) : null;
        Set<ChunkPos> coveredChunks = new LinkedHashSet<>();
        ListTag chunks = tag.m_128437_("coveredChunks", 10);
        for (int i = 0; i < chunks.size(); i++) {
            coveredChunks.add(new ChunkPos(chunks.m_128728_(i).m_128454_("p")));
        }
        // An arena whose scenario left the catalog still loads; its placeholder structure id is
        // the "teammanagement" namespace plus the saved scenario id.
        if (scenario == null) {
            // Fallback: create placeholder scenario if not found in current catalog
            scenario = new TrainingScenarioDefinition(scenarioId, ResourceLocation.parse("teammanagement:" + scenarioId), "unknown", 600);
        }
        TrainingArenaInstance arena = new TrainingArenaInstance(
                arenaId,
                scenario,
                anchor,
                dimension,
                boundsMin,
                boundsMax,
                spawnPosA,
                spawnPosB,
                coveredChunks
        );
        // A saved valid flag is honoured only when both spawns were saved too, so an arena from a
        // failed build comes back invalid.
        boolean valid = tag.m_128471_("valid") && spawnPosA != null && spawnPosB != null;
        arena.setValid(valid);
        if (tag.m_128441_("buildError")) {
            arena.setBuildError(tag.m_128461_("buildError"));
        }
        return arena;
    }

    /**
     * Reads status and readiness through their synchronized getters, then appends the last build
     * error, the last runtime error and each invalid arena's own error, leaving out blank
     * messages.
     */
    public static Component buildStatusComponent() {
        TrainingStatus status = getStatus();
        MutableComponent component = Component.m_237113_("Training Runtime:\n")
                .m_130946_("  Enabled: " + status.enabled() + "\n")
                .m_130946_("  Started: " + status.started() + "\n")
                .m_130946_("  Built arenas: " + status.builtArenaCount() + "\n")
                .m_130946_("  Valid arenas: " + status.validArenaCount() + "\n")
                .m_130946_("  Invalid arenas: " + status.invalidArenaCount() + "\n")
                .m_130946_("  Active arenas: " + status.activeArenaCount() + "\n")
                .m_130946_("  Queued episodes: " + status.queuedEpisodeCount() + "\n")
                .m_130946_("  Training epsilon: " + String.format(Locale.ROOT, "%.4f", status.trainingEpsilon()));
        String blocker = getStartReadinessBlocker();
        if (blocker != null) {
            component = component.m_130946_("\n  Start readiness: " + blocker);
        }
        if (lastBuildError != null && !lastBuildError.isBlank()) {
            component = component.m_130946_("\n  Last build error: " + lastBuildError);
        }
        if (lastRuntimeError != null && !lastRuntimeError.isBlank()) {
            component = component.m_130946_("\n  Last runtime error: " + lastRuntimeError);
        }
        for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
            if (!arena.isValid() && arena.buildError() != null && !arena.buildError().isBlank()) {
                component = component.m_130946_("\n  Invalid arena " + arena.scenario().scenarioId() + ": " + arena.buildError());
            }
        }
        return component;
    }

    /**
     * Takes at most trainingEpisodeApplyBudgetPerTick entries per call and leaves the rest for
     * later calls. Each entry multiplies epsilon by the decay while epsilon is above the minimum,
     * then clamps it there. With epsilon 0.06, decay 0.5 and minimum 0.05, one entry gives 0.03,
     * which is raised to 0.05; later entries then change nothing.
     */
    private static void drainEpisodeQueue() {
        int budget = TeamConfig.COMMON.trainingEpisodeApplyBudgetPerTick.get();
        for (int i = 0; i < budget && !COMPLETED_EPISODES.isEmpty(); i++) {
            COMPLETED_EPISODES.pollFirst();
            if (trainingEpsilon > TeamConfig.COMMON.trainingMinEpsilon.get()) {
                trainingEpsilon *= TeamConfig.COMMON.trainingEpsilonDecay.get();
                if (trainingEpsilon < TeamConfig.COMMON.trainingMinEpsilon.get()) {
                    trainingEpsilon = TeamConfig.COMMON.trainingMinEpsilon.get();
                }
            }
        }
    }

    private static boolean isParticipantLifecycleImplemented() {
        return TrainingRuntimeReadiness.participantLifecycleImplemented();
    }

    private static boolean isSameArenaIsolationImplemented() {
        return TrainingRuntimeReadiness.sameArenaIsolationImplemented();
    }

    /**
     * Used by build, stop, reset and clear. It removes participants and temporary teams, then ties
     * validity to build metadata alone, so an arena marked invalid by a runtime spawn failure
     * becomes valid again when its build had completed.
     */
    private static void resetArenaRuntimeState(MinecraftServer server, TrainingArenaInstance arena) {
        if (arena == null) {
            return;
        }
        cleanupArenaParticipants(server, arena);
        arena.setValid(arena.hasBuildMetadata());
        arena.setState(TrainingArenaInstance.State.BUILT);
    }

    /**
     * Spawns one round in the arena: loads its chunks, removes anything left from the previous
     * round, takes two new temporary team ids, then spawns side A and side B. It returns false and
     * marks the arena invalid when the level is missing or the first member of either side fails;
     * later members that fail are only logged.
     */
    public static boolean prepareArenaParticipants(MinecraftServer server, TrainingArenaInstance arena) {
        if (server == null || arena == null) {
            return false;
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            lastRuntimeError = "Training spawn failed: arena level is unavailable.";
            arena.setValid(false);
            return false;
        }

        // Chunks are forced first, so the cleanup and the spawns below run against loaded chunks.
        forceLoadArenaChunks(level, arena);
        cleanupArenaParticipants(server, arena);

        // Dynamic team sizes: 90% chance for 1v1, 10% chance for 2v2
        boolean is2v2 = level.m_213780_().m_188500_() < 0.1D;
        // The draw comes from the level random each round, so a 2v2 round happens with probability
        // 0.1 and consecutive rounds can differ in size.
        int countPerTeam = is2v2 ? 2 : 1;

        int teamIdA = allocateTemporaryTeamId();
        int teamIdB = allocateTemporaryTeamId();
        arena.setTemporaryTeamIds(teamIdA, teamIdB);

        // Spawn Team A (negative side)
        for (int i = 0; i < countPerTeam; i++) {
            // Side tags come out as "a" and "a1" here, and "b" and "b1" for side B; they are
            // stored through TrainingIsolation.markParticipant.
            String side = "a" + (i == 0 ? "" : i);
            BlockPos basePos = arena.spawnPosA();
            // The first member uses the stored spawn. Extra members, or a first member when no
            // spawn is stored, get a random column within 5 blocks of the stored spawn, or
            // anywhere in the arena when none is stored.
            if (i > 0 || basePos == null) {
                // Additional participants spawn randomly near the team's base spawn
                basePos = findRandomSpawnNear(level, arena.boundsMin(), arena.boundsMax(), arena.spawnPosA(), true, 5);
            }
            BlockPos spawnPos = getOrFindSpawnPos(level, arena, basePos, true);
            // Look toward team B spawn
            BlockPos lookAtPos = arena.spawnPosB() != null ? arena.spawnPosB() : arena.boundsMax();
            LivingEntity participant = spawnParticipant(level, DEFAULT_ENCOUNTER.entityTypeA(), spawnPos, lookAtPos, arena.arenaId(), side, teamIdA,
                    buildTemporaryTeamName(arena, "A"));
            // Each side faces the other side's stored spawn; if that is missing, side A faces the
            // max bounds corner and side B the min corner.
            if (participant != null) {
                arena.addParticipantA(participant.m_20148_());
            } else {
                LOGGER.error("[TrainingArena] Failed to spawn Team A participant {} in arena {}", i, arena.arenaId());
                // Only the first member of each side is required. Its failure on side B also
                // removes all of side A through the arena-wide cleanup.
                if (i == 0) {
                    cleanupArenaParticipants(server, arena);
                    arena.setValid(false);
                    return false;
                }
            }
        }

        // Spawn Team B (positive side)
        for (int i = 0; i < countPerTeam; i++) {
            String side = "b" + (i == 0 ? "" : i);
            BlockPos basePos = arena.spawnPosB();
            if (i > 0 || basePos == null) {
                basePos = findRandomSpawnNear(level, arena.boundsMin(), arena.boundsMax(), arena.spawnPosB(), false, 5);
            }
            BlockPos spawnPos = getOrFindSpawnPos(level, arena, basePos, false);
            // Look toward team A spawn
            BlockPos lookAtPos = arena.spawnPosA() != null ? arena.spawnPosA() : arena.boundsMin();
            LivingEntity participant = spawnParticipant(level, DEFAULT_ENCOUNTER.entityTypeB(), spawnPos, lookAtPos, arena.arenaId(), side, teamIdB,
                    buildTemporaryTeamName(arena, "B"));
            if (participant != null) {
                arena.addParticipantB(participant.m_20148_());
            } else {
                LOGGER.error("[TrainingArena] Failed to spawn Team B participant {} in arena {}", i, arena.arenaId());
                if (i == 0) {
                    cleanupArenaParticipants(server, arena);
                    arena.setValid(false);
                    return false;
                }
            }
        }

        // The cleanup flag, validity and runtime error are set only once both sides exist. Targets
        // are then seeded immediately instead of waiting for the next tick.
        arena.setCleanupNeeded(true);
        arena.setValid(true);
        lastRuntimeError = null;
        seedArenaCombat(server, arena);
        return true;
    }

    /**
     * Prepares an arena with a player as Team A against spawned mobs as Team B.
     * @param server the server
     * @param arena the arena to use
     * @param player the player who will be Team A
     * @return true if successful
     */
    public static boolean prepareArenaWithPlayer(MinecraftServer server, TrainingArenaInstance arena, ServerPlayer player) {
        // Player version of prepareArenaParticipants. The player becomes side A with the first
        // temporary team id and the configured player health, and one or two bots form side B.
        // Unlike the mob-only version, any bot failure aborts and cleans up, which unassigns the
        // player from the team but leaves the player in the world.
        if (server == null || arena == null || player == null) {
            return false;
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            lastRuntimeError = "Player arena spawn failed: arena level is unavailable.";
            arena.setValid(false);
            return false;
        }

        forceLoadArenaChunks(level, arena);
        cleanupArenaParticipants(server, arena);

        int teamIdA = allocateTemporaryTeamId();
        int teamIdB = allocateTemporaryTeamId();
        arena.setTemporaryTeamIds(teamIdA, teamIdB);

        // Set arena ID for player isolation
        TrainingIsolation.setArenaId(player, arena.arenaId());

        // Assign player to Team A
        TeamManager.assignToTeam(null, player, teamIdA, buildTemporaryTeamName(arena, "A"));
        // The player is tagged with the arena id and recorded as a side A participant, so cleanup
        // and the death check treat the player like any other participant.
        arena.addParticipantA(player.m_20148_());

        int playerHealth = TeamConfig.COMMON.playerArenaHealthAmount.get();
        player.m_21051_(Attributes.f_22276_).m_22100_(playerHealth);
        player.m_21153_(playerHealth);

        LOGGER.debug("[PlayerArena] Player {} is now Team A (id={}) in arena {}", player.m_6302_(), teamIdA, arena.arenaId());

        // Randomly choose one or two bots
        boolean is2v2 = level.m_213780_().m_188500_() < 0.1D;
        // The same 0.1 draw as for mob rounds decides whether two bots spawn instead of one.
        int countPerTeam = is2v2 ? 2 : 1;

        // Spawn Team B bots
        for (int i = 0; i < countPerTeam; i++) {
            String side = "b" + (i == 0 ? "" : i);
            BlockPos basePos = arena.spawnPosB();
            if (i > 0 || basePos == null) {
                basePos = findRandomSpawnNear(level, arena.boundsMin(), arena.boundsMax(), arena.spawnPosB(), false, 5);
            }
            BlockPos spawnPos = getOrFindSpawnPos(level, arena, basePos, false);
            BlockPos lookAtPos = arena.spawnPosA() != null ? arena.spawnPosA() : arena.boundsMin();
            LivingEntity participant = spawnParticipant(level, DEFAULT_ENCOUNTER.entityTypeB(), spawnPos, lookAtPos, arena.arenaId(), side, teamIdB,
                    buildTemporaryTeamName(arena, "B"));
            if (participant != null) {
                arena.addParticipantB(participant.m_20148_());
            } else {
                LOGGER.error("[PlayerArena] Failed to spawn Team B participant {} at {}", i, arena.arenaId());
                cleanupArenaParticipants(server, arena);
                arena.setValid(false);
                return false;
            }
        }

        arena.setCleanupNeeded(true);
        arena.setValid(true);
        lastRuntimeError = null;
        seedArenaCombat(server, arena);
        return true;
    }

    /**
     * Returns the stored spawn unchanged when one exists. Otherwise it tries a fresh derivation,
     * then up to 50 random columns, and can return null, in which case spawnParticipant rejects
     * the spawn.
     */
    private static BlockPos getOrFindSpawnPos(ServerLevel level, TrainingArenaInstance arena, BlockPos storedPos, boolean negativeSide) {
        if (storedPos != null) {
            LOGGER.debug("[TrainingArena] Arena {} using stored spawn pos {}", arena.arenaId(), storedPos);
            return storedPos;
        }
        LOGGER.warn("[TrainingArena] Arena {} storedPos is null, attempting runtime spawn derivation", arena.arenaId());
        BlockPos found = findDerivedSpawn(level, arena.boundsMin(), arena.boundsMax(), negativeSide);
        if (found != null) {
            LOGGER.info("[TrainingArena] Arena {} found derived spawn at {}", arena.arenaId(), found);
            return found;
        }
        // Fallback: pick a completely random position in the arena
        found = findRandomSpawnInArena(level, arena.boundsMin(), arena.boundsMax());
        if (found != null) {
            LOGGER.info("[TrainingArena] Arena {} using random spawn at {}", arena.arenaId(), found);
        } else {
            LOGGER.error("[TrainingArena] Arena {} could not find ANY spawn position!", arena.arenaId());
        }
        return found;
    }

    /**
     * Example: bounds X from 8 to 47 give chunk columns 0 to 2 (8 >> 4 = 0, 47 >> 4 = 2). Each
     * chunk is fetched through the chunk source and also gets a ForgeChunkManager ticket owned by
     * the arena UUID under the "teammanagement" id.
     */
    private static void forceLoadArenaChunks(ServerLevel level, TrainingArenaInstance arena) {
        if (level == null || arena == null) {
            return;
        }
        BlockPos min = arena.boundsMin();
        BlockPos max = arena.boundsMax();
        if (min == null || max == null) {
            return;
        }
        int minChunkX = min.m_123341_() >> 4;
        int maxChunkX = max.m_123341_() >> 4;
        int minChunkZ = min.m_123343_() >> 4;
        int maxChunkZ = max.m_123343_() >> 4;
        LOGGER.debug("[TrainingArena] Forcing chunks X=[{},{}] Z=[{},{}]", minChunkX, maxChunkX, minChunkZ, maxChunkZ);
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                level.m_7726_().m_62227_(cx, cz, true);
                // Also register ticket to prevent chunk unloading
                ForgeChunkManager.forceChunk(level, "teammanagement", arena.arenaId(), cx, cz, true, true);
            }
        }
    }

    private static BlockPos findRandomSpawnInArena(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax) {
        // Searches the bounds widened by 4 blocks horizontally and 2 vertically, with the low Y
        // clamped to the level minimum, over 50 random columns. Each column goes through
        // findGrassBlock, and the block above the hit becomes the spawn.
        int minX = boundsMin.m_123341_() - 4;
        int maxX = boundsMax.m_123341_() + 4;
        int minZ = boundsMin.m_123343_() - 4;
        int maxZ = boundsMax.m_123343_() + 4;
        int minY = Math.max(level.m_141937_(), boundsMin.m_123342_() - 2);
        int maxY = boundsMax.m_123342_() + 2;

        // Try random positions
        for (int attempts = 0; attempts < 50; attempts++) {
            int x = minX + level.m_213780_().m_188503_(maxX - minX + 1);
            int z = minZ + level.m_213780_().m_188503_(maxZ - minZ + 1);
            BlockPos pos = findGrassBlock(level, x, z, minY, maxY);
            if (pos != null) {
                return pos.m_7494_();
            }
        }
        return null;
    }

    /**
     * Find random spawn position near a center point within arena bounds
     * @param level the server level
     * @param boundsMin arena min bounds
     * @param boundsMax arena max bounds
     * @param centerPos center position to spawn near
     * @param negativeSide whether this is for side A (negative) or side B (positive)
     * @param radius how far from center to search (in blocks)
     * @return a valid spawn position near the center, or null if none found
     */
    private static BlockPos findRandomSpawnNear(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax, BlockPos centerPos, boolean negativeSide, int radius) {
        // With no centre it falls back to the whole-arena random search. Otherwise it intersects a
        // square of the given radius around the centre with the bounds widened by 4, then tries 20
        // random columns over the three heights starting one below the base. Example: centre X 10,
        // radius 5 and bounds X 0 to 30 give X 5 to 15.
        if (centerPos == null) {
            return findRandomSpawnInArena(level, boundsMin, boundsMax);
        }

        // Expand search area to include grass platform
        int expandedMinX = Math.max(boundsMin.m_123341_() - 4, centerPos.m_123341_() - radius);
        int expandedMaxX = Math.min(boundsMax.m_123341_() + 4, centerPos.m_123341_() + radius);
        int expandedMinZ = Math.max(boundsMin.m_123343_() - 4, centerPos.m_123343_() - radius);
        int expandedMaxZ = Math.min(boundsMax.m_123343_() + 4, centerPos.m_123343_() + radius);

        int grassLevel = boundsMin.m_123342_() - 1; // Same as main spawn logic
        int expandedMinY = grassLevel;
        int expandedMaxY = grassLevel + 2;

        // Try random positions
        for (int attempts = 0; attempts < 20; attempts++) {
            int x = expandedMinX + level.m_213780_().m_188503_(expandedMaxX - expandedMinX + 1);
            int z = expandedMinZ + level.m_213780_().m_188503_(expandedMaxZ - expandedMinZ + 1);
            BlockPos pos = findGrassBlock(level, x, z, expandedMinY, expandedMaxY);
            if (pos != null) {
                LOGGER.debug("[TrainingArena] Found nearby random spawn at {} (radius {} from {})", pos.m_7494_(), radius, centerPos);
                return pos.m_7494_();
            }
        }

        return null;
    }

    private static LivingEntity spawnParticipant(
            ServerLevel level,
            ResourceLocation entityTypeId,
            BlockPos spawnPos,
            BlockPos lookAtPos,
            UUID arenaId,
            String side,
            int teamId,
            String teamName
    ) {
        // teamId must be positive; clearTemporaryTeamState likewise treats a non-positive id as no
        // team.
        if (level == null || entityTypeId == null || spawnPos == null || arenaId == null || teamId <= 0) {
            LOGGER.warn("[TrainingArena] spawnParticipant: invalid params - level={}, spawnPos={}, teamId={}",
                    level != null, spawnPos, teamId);
            return null;
        }
        // Ensure chunk is loaded before spawning
        int chunkX = spawnPos.m_123341_() >> 4;
        int chunkZ = spawnPos.m_123343_() >> 4;
        // The chunk is fetched the same way forceLoadArenaChunks does it; a null chunk aborts the
        // spawn before any entity exists.
        LevelChunk chunk = level.m_7726_().m_62227_(chunkX, chunkZ, true);
        if (chunk == null) {
            LOGGER.warn("[TrainingArena] spawnParticipant: chunk not loaded at {},{}", chunkX, chunkZ);
            lastRuntimeError = "Training spawn failed: chunk not loaded at spawn position.";
            return null;
        }
        // Verify chunk is available for entity operations
        boolean chunkLoaded = level.m_7726_().m_5563_(chunkX, chunkZ);
        LOGGER.debug("[TrainingArena] Chunk status at [{},{}]: loaded={}, chunkType={}",
                chunkX, chunkZ, chunkLoaded, chunk.getClass().getSimpleName());

        // Usually a random type from the gunner tag, so participants can differ in type; the id
        // passed in is only the fallback.
        EntityType<?> entityType = resolveTrainingParticipantType(entityTypeId, level);
        if (entityType == null) {
            lastRuntimeError = "Training spawn failed: no training participant entity type was available.";
            return null;
        }

        Entity entity;
        try {
            entity = entityType.m_20615_(level);
        } catch (Throwable ignored) {
            lastRuntimeError = "Training spawn failed: entity creation threw for "
                    + BuiltInRegistries.f_256780_.m_7981_(entityType) + ".";
            return null;
        }
        if (!(entity instanceof LivingEntity living)) {
            lastRuntimeError = "Training spawn failed: created entity was not living.";
            return null;
        }

        // Use updated spawn position if resolveSafeSpawn found a better spot
        BlockPos resolvedSpawn = resolveSafeSpawn(level, spawnPos);
        // resolveSafeSpawn returns spawnPos itself when no nearby spot passes its floor, feet and
        // head test, so the spawn then goes ahead at the requested block.
        if (resolvedSpawn == null) {
            LOGGER.warn("[TrainingArena] spawnParticipant: resolveSafeSpawn returned null for original pos {}", spawnPos);
            lastRuntimeError = "Training spawn failed: could not resolve safe spawn position.";
            living.m_146870_();
            return null;
        }

        // Log detailed position info
        BlockState feetBlock = level.m_8055_(resolvedSpawn);
        BlockState headBlock = level.m_8055_(resolvedSpawn.m_7494_());
        BlockState floorBlock = level.m_8055_(resolvedSpawn.m_7495_());
        LOGGER.info("[TrainingArena] Spawning {} at {} (orig: {}) - floor: {}, feet: {}, head: {}",
                entityTypeId, resolvedSpawn, spawnPos,
                floorBlock.m_60734_().m_7705_(),
                feetBlock.m_60734_().m_7705_(),
                headBlock.m_60734_().m_7705_());

        // Calculate yaw to face the lookAtPos (target spawn)
        float yRot = 0.0F;
        if (lookAtPos != null) {
            // Example: a target 10 blocks toward +Z gives atan2(10, 0) = 90 degrees and yaw 0, and
            // a target 10 blocks toward +X gives 0 degrees and yaw -90. Only whole block
            // coordinates enter the angle.
            double dx = lookAtPos.m_123341_() - resolvedSpawn.m_123341_();
            double dz = lookAtPos.m_123343_() - resolvedSpawn.m_123343_();
            // Calculate yaw angle: atan2 returns angle from positive X axis, we need 0 = looking +Z
            yRot = (float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
            LOGGER.debug("[TrainingArena] Setting {} look direction toward {} (yaw={})", entityTypeId, lookAtPos, yRot);
        }

        // The entity is placed at the centre of the block in X and Z, with its yaw, before it
        // enters the world.
        living.m_7678_(resolvedSpawn.m_123341_() + 0.5D, resolvedSpawn.m_123342_(), resolvedSpawn.m_123343_() + 0.5D, yRot, 0.0F);
        if (living instanceof Mob mob) {
            try {
                // Any exception from this call is swallowed, and the spawn continues.
                mob.m_6518_(level, level.m_6436_(resolvedSpawn), MobSpawnType.COMMAND, (SpawnGroupData) null, null);
            } catch (Throwable ignored) {
            }
            // Keep training mobs from despawning
            mob.m_21530_();
        }
        // If adding fails, null is returned and the entity was never in the world.
        if (!level.m_7967_(living)) {
            LOGGER.error("[TrainingArena] addFreshEntity returned FALSE for {} at {}", entityTypeId, resolvedSpawn);
            lastRuntimeError = "Training spawn failed: addFreshEntity returned false for "
                    + BuiltInRegistries.f_256780_.m_7981_(entityType) + ".";
            return null;
        }

        // Verify entity is actually alive and in world after adding
        int entityChunkX = living.m_20183_().m_123341_() >> 4;
        // These lookups only feed the log line that follows; nothing below depends on them.
        int entityChunkZ = living.m_20183_().m_123343_() >> 4;
        LevelChunk entityChunk = level.m_7726_().m_62227_(entityChunkX, entityChunkZ, false);
        LOGGER.info("[TrainingArena] SPAWNED {} at {} (UUID: {}, alive: {}, in world: {}, chunk loaded: {}, chunkType: {})",
                entityTypeId, living.m_20183_(), living.m_20148_(),
                living.m_6084_(), living.isAddedToWorld(),
                level.m_7726_().m_5563_(entityChunkX, entityChunkZ),
                entityChunk != null ? entityChunk.getClass().getSimpleName() : "null");

        // Monitor if entity dies within 5 ticks (250ms)
        final UUID entityUUID = living.m_20148_();
        final ResourceLocation mobType = entityTypeId;
        final long spawnTick = level.m_46467_();
        // The check only logs. It sleeps 250 ms on a pool thread, then runs on the server through
        // its executor and reports the participant as missing or not alive, without changing arena
        // state. An interrupt skips the check.
        EXECUTOR_SERVICE.submit(() -> {
            try {
                Thread.sleep(250L); // 5 ticks
                level.m_7654_().execute(() -> {
                    Entity entity2 = level.m_8791_(entityUUID);
                    if (entity2 == null) {
                        LOGGER.error("[TrainingArena] {} DIED WITHIN 5 TICKS! UUID {} not found (spawned at tick {})",
                                mobType, entityUUID, spawnTick);
                    } else if (!entity2.m_6084_()) {
                        LOGGER.error("[TrainingArena] {} DIED WITHIN 5 TICKS! at {} (health: {}, spawned at tick {})",
                                mobType, entity2.m_20183_(), ((LivingEntity) entity2).m_21223_(), spawnTick);
                    }
                });
            } catch (InterruptedException ignored) {
            }
        });

        TeamManager.AssignResult assignResult = TeamManager.assignToTeam(null, living, teamId, teamName);
        // OK and MOVED_TEAM both count as success; any other result removes the already added
        // entity and fails the spawn.
        if (assignResult != TeamManager.AssignResult.OK && assignResult != TeamManager.AssignResult.MOVED_TEAM) {
            LOGGER.error("[TrainingArena] Team assignment failed: {} for {} at {}", assignResult, entityTypeId, living.m_20183_());
            lastRuntimeError = "Training spawn failed: team assignment returned " + assignResult + ".";
            try {
                living.m_146870_();
            } catch (Throwable ignored) {
            }
            return null;
        }
        // Tagging comes after a successful team assignment, so an entity that failed assignment is
        // never marked as belonging to this arena.
        TrainingIsolation.markParticipant(living, arenaId, side);

        // Set training mob health to configured amount and equip shield armor
        if (living != null) {
            // Health and shields are applied last, to an entity that is already in the world and
            // on its team. The shield goes on twice: through the chestplate data in
            // equipShieldArmor and through BatteryShieldIntegration.applyShield.
            int mobHealth = TeamConfig.COMMON.mobArenaHealthAmount.get();
            living.m_21051_(Attributes.f_22276_).m_22100_(mobHealth);
            living.m_21153_(mobHealth);

            // Equip shield armor for damage absorption (use config value)
            int mobShieldAmount = TeamConfig.COMMON.mobArenaShieldAmount.get();
            equipShieldArmor(living, mobShieldAmount);

            LOGGER.info("[TrainingArena] Mob {} set to {} health, {} shield (BatteryShield: {})",
                    living.m_7755_().getString(), mobHealth, mobShieldAmount,
                    BatteryShieldIntegration.isAvailable());

            // Also apply the shield directly through BatteryShield
            BatteryShieldIntegration.applyShield(living, mobShieldAmount);
        }

        return living;
    }

    /**
     * On each call, points the first recorded member of each side at the first member of the
     * other; second members in a 2v2 are not targeted here. Nothing happens once the seeding
     * deadline has passed. A deadline of 0 counts as unset, so seeding is unlimited during
     * preparation and warmup.
     */
    private static void seedArenaCombat(MinecraftServer server, TrainingArenaInstance arena) {
        if (server == null || arena == null) {
            return;
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            return;
        }
        // Stop seeding once the deadline set at RUNNING start has passed
        long deadline = arena.seedingDeadlineGameTime();
        if (deadline > 0L && level.m_46467_() > deadline) {
            return;
        }
        // The first member is whichever id the arena's participant set yields first.
        UUID aId = arena.participantsA().stream().findFirst().orElse(null);
        UUID bId = arena.participantsB().stream().findFirst().orElse(null);
        if (aId == null || bId == null) {
            LOGGER.warn("[TrainingArena] seedArenaCombat: missing participant UUID - A={}, B={}, arena={}, participantsA.size={}, participantsB.size={}",
                    aId, bId, arena.arenaId(), arena.participantsA().size(), arena.participantsB().size());
            return;
        }
        LivingEntity a = findLivingEntity(server, level, aId);
        LivingEntity b = findLivingEntity(server, level, bId);

        // Debug logging for entity lookup
        LOGGER.debug("[TrainingArena] seedArenaCombat: entity lookup - A UUID={} entity={} (null={}), B UUID={} entity={} (null={}), arena={}",
                aId, a != null ? a.m_6095_().m_20675_() : "null", a == null,
                bId, b != null ? b.m_6095_().m_20675_() : "null", b == null,
                arena.arenaId());

        // A dead or missing member only ends this call with a diagnostic log; ending the episode
        // is left to areAllParticipantsDead.
        if (a == null || b == null || !a.m_6084_() || !b.m_6084_()) {
            // Log death details
            String deathInfo = "";
            if (a != null && !a.m_6084_()) {
                deathInfo += String.format(" A[pos=%s,health=%.1f,deathTime=%d,removed=%s]",
                        a.m_20183_(), a.m_21223_(), a.f_20919_, a.m_213877_());
            } else if (a == null) {
                Entity entity = level.m_8791_(aId);
                deathInfo += String.format(" A[LOOKUP_FAILED: level.getEntity returned %s]", entity != null ? entity.m_6095_().m_20675_() : "null");
            }
            if (b != null && !b.m_6084_()) {
                deathInfo += String.format(" B[pos=%s,health=%.1f,deathTime=%d,removed=%s]",
                        b.m_20183_(), b.m_21223_(), b.f_20919_, b.m_213877_());
            } else if (b == null) {
                Entity entity = level.m_8791_(bId);
                deathInfo += String.format(" B[LOOKUP_FAILED: level.getEntity returned %s]", entity != null ? entity.m_6095_().m_20675_() : "null");
            }
            LOGGER.warn("[TrainingArena] seedArenaCombat: entity dead or missing shortly after spawn - A={} (alive: {}), B={} (alive: {}), arena={}{}",
                    a != null, a != null && a.m_6084_(), b != null, b != null && b.m_6084_(), arena.arenaId(), deathInfo);
            return;
        }
        // Point each side's first participant at the other
        if (a instanceof Mob ma && (ma.m_5448_() == null || !ma.m_5448_().m_6084_() || ma.m_5448_() != b)) {
            // A target is reassigned only when the mob has none, its target is not alive or it
            // points at someone else. With a player as side A, only side B gets a target, because
            // a player is not a Mob. Exceptions are swallowed separately for each side.
            try {
                ma.m_6710_(b);
                ma.m_21561_(true);
                ma.m_21563_().m_24960_(b, 30.0F, 30.0F);
            } catch (Throwable ignored) {
            }
        }
        if (b instanceof Mob mb && (mb.m_5448_() == null || !mb.m_5448_().m_6084_() || mb.m_5448_() != a)) {
            try {
                mb.m_6710_(a);
                mb.m_21561_(true);
                mb.m_21563_().m_24960_(a, 30.0F, 30.0F);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Collects the ids from both participant sets plus every living entity inside the bounds
     * tagged with this arena id, so strays that were never recorded are removed too. It then
     * clears both temporary teams and the arena's runtime ownership. With a null server only the
     * recorded ids are visited; whenever the level resolves, the bounds must be non-null.
     */
    private static void cleanupArenaParticipants(MinecraftServer server, TrainingArenaInstance arena) {
        if (arena == null) {
            return;
        }
        LinkedHashSet<UUID> entityIds = new LinkedHashSet<>();
        entityIds.addAll(arena.participantsA());
        entityIds.addAll(arena.participantsB());
        ServerLevel level = server != null ? server.m_129880_(arena.dimension()) : null;
        if (level != null) {
            for (LivingEntity entity : level.m_45976_(LivingEntity.class, toAabb(arena.boundsMin(), arena.boundsMax()))) {
                UUID entityArenaId = TrainingIsolation.getArenaId(entity);
                if (arena.arenaId().equals(entityArenaId)) {
                    entityIds.add(entity.m_20148_());
                }
            }
        }
        for (UUID entityId : entityIds) {
            cleanupParticipant(server, level, entityId);
        }
        clearTemporaryTeamState(arena.temporaryTeamIdA());
        clearTemporaryTeamState(arena.temporaryTeamIdB());
        arena.clearRuntimeOwnership();
        arena.setCleanupNeeded(false);
    }

    /**
     * Returns true only when at least one participant is recorded, the level resolves and no
     * participant is found alive in any level; a participant that cannot be found counts as dead.
     */
    private static boolean areAllParticipantsDead(MinecraftServer server, TrainingArenaInstance arena) {
        if (arena == null) {
            return false;
        }

        Set<UUID> allParticipants = new LinkedHashSet<>();
        allParticipants.addAll(arena.participantsA());
        allParticipants.addAll(arena.participantsB());

        if (allParticipants.isEmpty()) {
            return false; // No participants registered yet
        }

        ServerLevel level = server != null ? server.m_129880_(arena.dimension()) : null;
        if (level == null) {
            return false;
        }

        for (UUID entityId : allParticipants) {
            LivingEntity entity = findLivingEntity(server, level, entityId);
            if (entity != null && entity.m_6084_()) {
                return false; // At least one participant is still alive
            }
        }

        return true; // All participants are dead
    }

    /**
     * The isolation runtime entry is cleared by UUID even when the entity is gone. Players are
     * unmarked and unassigned but stay in the world, while other entities are removed.
     */
    private static void cleanupParticipant(MinecraftServer server, ServerLevel preferredLevel, UUID entityId) {
        if (entityId == null) {
            return;
        }
        TrainingIsolation.clearParticipantRuntime(entityId);
        LivingEntity living = findLivingEntity(server, preferredLevel, entityId);
        if (living == null) {
            return;
        }
        TrainingIsolation.clearParticipantMarks(living);
        TeamManager.unassign(living);
        if (living instanceof ServerPlayer) {
            return;
        }
        try {
            living.m_146870_();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks in the preferred level first and then in every other level, so a participant that
     * changed dimension is still found. An entity with the id that is not living is ignored.
     */
    private static LivingEntity findLivingEntity(MinecraftServer server, ServerLevel preferredLevel, UUID entityId) {
        if (entityId == null) {
            return null;
        }
        if (preferredLevel != null) {
            Entity entity = preferredLevel.m_8791_(entityId);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        if (server == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            if (preferredLevel != null && level.m_46472_().equals(preferredLevel.m_46472_())) {
                continue;
            }
            Entity entity = level.m_8791_(entityId);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    private static void clearTemporaryTeamState(Integer teamId) {
        // A null or non-positive id means no team was allocated, so nothing is cleared. Otherwise
        // pings and orders are cleared, and the team itself is removed only if it is empty.
        if (teamId == null || teamId <= 0) {
            return;
        }
        TeamPingManager.clear(teamId);
        TeamOrders.clearRuntimeState(teamId);
        TeamManager.removeEmptyTeam(teamId);
    }

    /**
     * Scans the whole entity type registry on every call and skips types whose tag check throws.
     * With several tagged types, one is picked with level.f_46441_. A fallback sets
     * lastRuntimeError as a warning even though the spawn can still succeed, and a null result
     * makes spawnParticipant fail.
     */
    private static EntityType<?> resolveTrainingParticipantType(ResourceLocation fallbackEntityTypeId, ServerLevel level) {
        if (level == null) {
            return null;
        }
        List<EntityType<?>> gunnerTypes = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            if (type == null) {
                continue;
            }
            try {
                if (type.m_204039_(DownedManager.PILLAGER_GUNNER_TAG)) {
                    gunnerTypes.add(type);
                }
            } catch (Throwable ignored) {
            }
        }
        if (!gunnerTypes.isEmpty()) {
            return gunnerTypes.get(level.f_46441_.m_188503_(gunnerTypes.size()));
        }
        EntityType<?> fallback = BuiltInRegistries.f_256780_.m_6612_(fallbackEntityTypeId).orElse(null);
        if (fallback != null) {
            lastRuntimeError = "Training spawn warning: no forge:pillager_gunner entity found, using fallback entity type "
                    + fallbackEntityTypeId + ".";
        } else {
            lastRuntimeError = "Training spawn failed: no forge:pillager_gunner entity and fallback type was missing.";
        }
        return fallback;
    }

    private static boolean equipRandomTaczGun(Mob mob) {
        if (mob == null) {
            return false;
        }
        if (!initTaczGunReflection()) {
            lastRuntimeError = "Training spawn warning: TACZ reflection initialization failed.";
            return false;
        }
        List<ResourceLocation> candidates = new ArrayList<>();
        try {
            Object entries = taczTimelessApiGetAllCommonGunIndex.invoke(null);
            if (entries instanceof Set<?> set) {
                for (Object entry : set) {
                    if (entry instanceof Map.Entry<?, ?> e) {
                        Object key = e.getKey();
                        if (key instanceof ResourceLocation gunId) {
                            candidates.add(gunId);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        if (candidates.isEmpty()) {
            lastRuntimeError = "Training spawn warning: no valid TACZ gun ids were discovered.";
            return false;
        }

        ResourceLocation selectedGunId = candidates.get(mob.m_217043_().m_188503_(candidates.size()));
        ItemStack selected = null;
        try {
            Object builder = taczGunItemBuilderCreate.invoke(null);
            taczGunItemBuilderSetId.invoke(builder, selectedGunId);
            taczGunItemBuilderSetAmmoCount.invoke(builder, 9999);
            Object built = taczGunItemBuilderBuild.invoke(builder);
            if (built instanceof ItemStack stack && !stack.m_41619_()) {
                selected = stack;
            }
        } catch (Throwable t) {
            lastRuntimeError = "Training spawn warning: TACZ GunItemBuilder threw for " + selectedGunId + ".";
            return false;
        }
        if (selected == null || selected.m_41619_()) {
            lastRuntimeError = "Training spawn warning: TACZ GunItemBuilder produced empty stack for " + selectedGunId + ".";
            return false;
        }

        mob.m_8061_(EquipmentSlot.MAINHAND, selected);
        mob.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        return true;
    }

    private static boolean initTaczGunReflection() {
        if (taczGunReflectionInitTried) {
            return taczGunItemBuilderBuild != null && taczTimelessApiGetAllCommonGunIndex != null;
        }
        taczGunReflectionInitTried = true;
        try {
            // Use IGun interface for getGunId/setGunId, and API for index/builder
            taczIGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            taczGunItemGetGunId = taczIGunClass.getMethod("getGunId", ItemStack.class);
            taczGunItemSetGunId = taczIGunClass.getMethod("setGunId", ItemStack.class, ResourceLocation.class);
            Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
            taczTimelessApiGetCommonGunIndex = timelessApi.getMethod("getCommonGunIndex", ResourceLocation.class);
            taczTimelessApiGetAllCommonGunIndex = timelessApi.getMethod("getAllCommonGunIndex");
            Class<?> builderCls = Class.forName("com.tacz.guns.api.item.builder.GunItemBuilder");
            taczGunItemBuilderCreate = builderCls.getMethod("create");
            taczGunItemBuilderSetId = builderCls.getMethod("setId", ResourceLocation.class);
            taczGunItemBuilderSetAmmoCount = builderCls.getMethod("setAmmoCount", int.class);
            taczGunItemBuilderBuild = builderCls.getMethod("build");
            return true;
        } catch (Throwable ignored) {
            taczIGunClass = null;
            taczGunItemGetGunId = null;
            taczGunItemSetGunId = null;
            taczTimelessApiGetCommonGunIndex = null;
            taczTimelessApiGetAllCommonGunIndex = null;
            taczGunItemBuilderCreate = null;
            taczGunItemBuilderSetId = null;
            taczGunItemBuilderSetAmmoCount = null;
            taczGunItemBuilderBuild = null;
            return false;
        }
    }

    /**
     * Clamps the requested Y into the level's usable range, then tests up to 13 heights in the
     * order start, +1, -1, +2, -2 and so on up to +6 and -6. It returns the first height whose
     * floor is solid and whose feet and head blocks are open; if none passes, the non-null request
     * comes back unchanged.
     */
    private static BlockPos resolveSafeSpawn(ServerLevel level, BlockPos requestedPos) {
        if (level == null || requestedPos == null) {
            return requestedPos;
        }
        int minY = level.m_141937_();
        int maxY = level.m_151558_() - 2;
        int startY = Math.max(minY + 1, Math.min(maxY, requestedPos.m_123342_()));
        for (int dy = 0; dy <= 6; dy++) {
            // Check upward
            BlockPos upward = findSafeSpawnAt(level, requestedPos.m_123341_(), startY + dy, requestedPos.m_123343_(), minY, maxY);
            if (upward != null) {
                return upward;
            }
            // Check downward
            if (dy != 0) {
                BlockPos downward = findSafeSpawnAt(level, requestedPos.m_123341_(), startY - dy, requestedPos.m_123343_(), minY, maxY);
                if (downward != null) {
                    return downward;
                }
            }
        }
        return requestedPos;
    }

    private static BlockPos findSafeSpawnAt(ServerLevel level, int x, int y, int z, int minY, int maxY) {
        // Heights outside minY + 1 to maxY are rejected before any block state is read.
        if (y < minY + 1 || y > maxY) {
            return null;
        }
        BlockPos feet = new BlockPos(x, y, z);
        BlockPos floor = feet.m_7495_();
        BlockPos head = feet.m_7494_();
        if (!isSolidFloor(level, floor)) {
            return null;
        }
        if (!isOpenForSpawn(level, feet)) {
            return null;
        }
        if (!isOpenForSpawn(level, head)) {
            return null;
        }
        return feet;
    }

    /**
     * A floor must fail m_60795_ and pass m_280555_; isValidGrassSpawn applies the same two
     * checks.
     */
    private static boolean isSolidFloor(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && state.m_280555_();
    }

    /**
     * A block counts as open when it passes m_60795_ or when its shape at that position passes
     * m_83281_.
     */
    private static boolean isOpenForSpawn(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Draws a one-block wall ring 8 blocks outside the structure on every side, from the
     * structure's base, clamped to the level, up to 12 rows above its top, then lays a two-layer
     * floor under the whole ring. Example: bounds Y 64 to 79 give walls from 64 to 91, and rows 80
     * to 91 use the upper block state.
     */
    private static void buildArenaPartition(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax) {
        if (level == null || boundsMin == null || boundsMax == null) {
            return;
        }
        int wallMinX = boundsMin.m_123341_() - ARENA_PARTITION_MARGIN;
        int wallMaxX = boundsMax.m_123341_() + ARENA_PARTITION_MARGIN;
        int wallMinZ = boundsMin.m_123343_() - ARENA_PARTITION_MARGIN;
        int wallMaxZ = boundsMax.m_123343_() + ARENA_PARTITION_MARGIN;
        int baseY = Math.max(level.m_141937_(), boundsMin.m_123342_());
        int topY = Math.min(level.m_151558_() - 1, boundsMax.m_123342_() + ARENA_PARTITION_HEIGHT);

        BlockState partitionState = Blocks.f_50721_.m_49966_();
        BlockState transparentState = Blocks.f_50375_.m_49966_();
        int structureTopY = boundsMax.m_123342_();

        for (int y = baseY; y <= topY; y++) {
            BlockState wallState = y > structureTopY ? transparentState : partitionState;
            // The X runs include the corners, and the Z runs stop one short of each end, so each
            // corner column is set only once.
            for (int x = wallMinX; x <= wallMaxX; x++) {
                level.m_7731_(new BlockPos(x, y, wallMinZ), wallState, 3);
                level.m_7731_(new BlockPos(x, y, wallMaxZ), wallState, 3);
            }
            for (int z = wallMinZ + 1; z < wallMaxZ; z++) {
                level.m_7731_(new BlockPos(wallMinX, y, z), wallState, 3);
                level.m_7731_(new BlockPos(wallMaxX, y, z), wallState, 3);
            }
        }

        // Add supporting floor beneath the partition
        int floorY = baseY - 1;
        // The floor spans the whole ring, including the ground under the structure, one block
        // below its base, which is the Y that findDerivedSpawn searches. Layers below the level's
        // minimum height are skipped.
        if (floorY >= level.m_141937_()) {
            BlockState floorState = Blocks.f_50440_.m_49966_();
            BlockState subfloorState = Blocks.f_50493_.m_49966_();
            for (int x = wallMinX; x <= wallMaxX; x++) {
                for (int z = wallMinZ; z <= wallMaxZ; z++) {
                    level.m_7731_(new BlockPos(x, floorY, z), floorState, 3);
                    if (floorY - 1 >= level.m_141937_()) {
                        level.m_7731_(new BlockPos(x, floorY - 1, z), subfloorState, 3);
                    }
                }
            }
        }
    }

    private static String buildTemporaryTeamName(TrainingArenaInstance arena, String side) {
        // Example: a scenario id "yard" gives the side A team name "Training yard A".
        return "Training " + arena.scenario().scenarioId() + " " + side;
    }

    private static AABB toAabb(BlockPos boundsMin, BlockPos boundsMax) {
        // The max corner gets +1 in every axis so the box covers the whole max block, the same
        // rule findArenaContaining uses.
        return new AABB(
                boundsMin.m_123341_(),
                boundsMin.m_123342_(),
                boundsMin.m_123343_(),
                boundsMax.m_123341_() + 1.0D,
                boundsMax.m_123342_() + 1.0D,
                boundsMax.m_123343_() + 1.0D
        );
    }

    private static StructureTemplate resolveTemplate(StructureTemplateManager templateManager, ResourceLocation structureId) {
        try {
            // A missing template and an exception while loading both give null, which buildArenas
            // reports as a missing template.
            return templateManager.m_230407_(structureId).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean placeStructure(
            ServerLevel level,
            StructureTemplate template,
            BlockPos placementOrigin,
            BlockPos boundsMin,
            BlockPos boundsMax
    ) {
        if (level == null || template == null || placementOrigin == null) {
            return false;
        }
        // With trainingStrictStructureReset on, every block in the bounds is first set to
        // Blocks.f_50016_. The same position is then passed as both placement positions, and any
        // exception counts as a failed placement.
        if (TeamConfig.COMMON.trainingStrictStructureReset.get()) {
            clearBounds(level, boundsMin, boundsMax);
        }
        StructurePlaceSettings settings = new StructurePlaceSettings();
        try {
            return template.m_230328_(
                    level,
                    placementOrigin,
                    placementOrigin,
                    settings,
                    level.f_46441_,
                    2
            );
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void clearBounds(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax) {
        if (level == null || boundsMin == null || boundsMax == null) {
            return;
        }
        // Sets every block of the inclusive box one at a time, so a 40 by 16 by 30 arena means
        // 19,200 calls.
        for (int x = boundsMin.m_123341_(); x <= boundsMax.m_123341_(); x++) {
            for (int y = boundsMin.m_123342_(); y <= boundsMax.m_123342_(); y++) {
                for (int z = boundsMin.m_123343_(); z <= boundsMax.m_123343_(); z++) {
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Picks one of three strategies at random per call: edge of the ground ring, inside the
     * structure, or middle of the ground ring. It then falls back to the edge search and finally a
     * spiral scan, returning null only when all of them fail. The ring is the bounds widened by 8,
     * matching the partition, one block below the base. Side A searches toward the low end and
     * side B toward the high end.
     */
    private static BlockPos findDerivedSpawn(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax, boolean negativeSide) {
        if (level == null || boundsMin == null || boundsMax == null) {
            return null;
        }

        // Grass level - the ground plane below the structure
        // Expand margin to search more area around the structure
        int grassMinX = boundsMin.m_123341_() - 8;
        int grassMaxX = boundsMax.m_123341_() + 8;
        int grassMinZ = boundsMin.m_123343_() - 8;
        int grassMaxZ = boundsMax.m_123343_() + 8;
        int grassY = boundsMin.m_123342_() - 1;

        // Ties go to X, so a square footprint is split along X.
        boolean useX = grassMaxX - grassMinX >= grassMaxZ - grassMinZ;
        int centerX = (grassMinX + grassMaxX) / 2;
        int centerZ = (grassMinZ + grassMaxZ) / 2;

        LOGGER.debug("[TrainingArena] Finding spawn on grass platform: grass=[{},{}] to [{},{}] (Y={}), side={}",
            grassMinX, grassMinZ, grassMaxX, grassMaxZ, grassY, negativeSide ? "negative" : "positive");

        // Randomize spawn strategy
        int spawnType = level.m_213780_().m_188503_(3); // 0=grass edge, 1=inside structure, 2=grass middle
        BlockPos candidate = null;

        switch (spawnType) {
            case 0 -> {
                LOGGER.debug("[TrainingArena] Trying grass platform edge spawn (type=0)");
                // Spawn on grass platform at edges (outside structure)
                candidate = findGrassPlatformEdgeSpawn(level, grassMinX, grassMaxX, grassMinZ, grassMaxZ, grassY, negativeSide, useX, centerX, centerZ);
                if (candidate != null) {
                    LOGGER.info("[TrainingArena] Spawned on grass EDGE at {} (side={})", candidate, negativeSide ? "A" : "B");
                }
            }
            case 1 -> {
                LOGGER.debug("[TrainingArena] Trying inside-structure spawn (type=1)");
                candidate = findStructureInteriorSpawn(level, boundsMin, boundsMax, negativeSide);
                if (candidate != null) {
                    LOGGER.info("[TrainingArena] Spawned INSIDE structure at {} (side={})", candidate, negativeSide ? "A" : "B");
                }
            }
            case 2 -> {
                LOGGER.debug("[TrainingArena] Trying middle grass spawn (type=2)");
                // Spawn on grass platform in middle area
                candidate = findGrassPlatformMiddleSpawn(level, grassMinX, grassMaxX, grassMinZ, grassMaxZ, grassY, boundsMin, boundsMax, negativeSide);
                if (candidate != null) {
                    LOGGER.info("[TrainingArena] Spawned on grass MIDDLE at {} (side={})", candidate, negativeSide ? "A" : "B");
                }
            }
        }

        // Fallback to grass edge if randomized spawn fails
        if (candidate == null) {
            LOGGER.debug("[TrainingArena] Randomized spawn failed, falling back to grass edge");
            candidate = findGrassPlatformEdgeSpawn(level, grassMinX, grassMaxX, grassMinZ, grassMaxZ, grassY, negativeSide, useX, centerX, centerZ);
        }

        // Final fallback: search entire arena area including grass
        if (candidate == null) {
            LOGGER.debug("[TrainingArena] Grass edge fallback failed, trying full arena scan");
            candidate = findAnyValidSpawnInArena(level, boundsMin, boundsMax);
        }

        if (candidate == null) {
            LOGGER.warn("[TrainingArena] FAILED to find spawn position for bounds [{},{}] to [{},{}] (Y={}-{}), side={}",
                boundsMin.m_123341_(), boundsMin.m_123343_(), boundsMax.m_123341_(), boundsMax.m_123343_(), boundsMin.m_123342_(), boundsMax.m_123342_(),
                negativeSide ? "negative" : "positive");
        } else {
            LOGGER.debug("[TrainingArena] Found spawn at {} for side {}", candidate, negativeSide ? "negative" : "positive");
        }

        return candidate;
    }

    /**
     * Fallback spawn finder that scans the entire arena area (including grass) for valid spawns
     */
    private static BlockPos findAnyValidSpawnInArena(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax) {
        // Expand search area to include grass platform
        int expandedMinX = boundsMin.m_123341_() - 4;
        // Scans rings of growing radius around the structure's centre, visiting only each ring's
        // perimeter, skipping cells outside the bounds widened by 4, and returns the first column
        // that findValidSpawnColumn accepts. Example: bounds X 0 to 20 and Z 0 to 10 give centre
        // (10, 5) and maxRadius max(28, 18) / 2 = 14, whose ring spans X -4 to 24.
        int expandedMaxX = boundsMax.m_123341_() + 4;
        int expandedMinZ = boundsMin.m_123343_() - 4;
        int expandedMaxZ = boundsMax.m_123343_() + 4;
        int grassLevel = boundsMin.m_123342_() - 1; // Grass is usually one block below structure
        int expandedMinY = grassLevel;
        int expandedMaxY = grassLevel + 2;

        LOGGER.debug("[TrainingArena] Full scan (grass level only): X=[{},{}] Z=[{},{}] Y=[{},{}]",
            expandedMinX, expandedMaxX, expandedMinZ, expandedMaxZ, expandedMinY, expandedMaxY);

        // Scan from center outward to find first valid spawn
        int centerX = (boundsMin.m_123341_() + boundsMax.m_123341_()) / 2;
        int centerZ = (boundsMin.m_123343_() + boundsMax.m_123343_()) / 2;
        int maxRadius = Math.max(expandedMaxX - expandedMinX, expandedMaxZ - expandedMinZ) / 2;

        for (int radius = 0; radius <= maxRadius; radius++) {
            for (int x = centerX - radius; x <= centerX + radius; x++) {
                for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                    if (radius > 0 && x > centerX - radius && x < centerX + radius && z > centerZ - radius && z < centerZ + radius) {
                        continue; // Skip interior, only check perimeter
                    }
                    if (x < expandedMinX || x > expandedMaxX || z < expandedMinZ || z > expandedMaxZ) {
                        continue;
                    }
                    BlockPos candidate = findValidSpawnColumn(level, x, z, expandedMinY, expandedMaxY);
                    if (candidate != null) {
                        LOGGER.debug("[TrainingArena] Found spawn at {} in full scan", candidate);
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static BlockPos findDerivedSpawnAlongX(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax, int startX, int endX, int stepX, int centerZ) {
        // Iterate along X, testing columns within the structure's Y range
        int maxOffset = Math.max(centerZ - boundsMin.m_123343_(), boundsMax.m_123343_() - centerZ);
        for (int x = startX; stepX > 0 ? x <= endX : x >= endX; x += stepX) {
            for (int z : orderedOffsets(centerZ, boundsMin.m_123343_(), boundsMax.m_123343_(), maxOffset)) {
                BlockPos candidate = findValidSpawnColumn(level, x, z, boundsMin.m_123342_(), boundsMax.m_123342_());
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static BlockPos findDerivedSpawnAlongZ(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax, int centerX, int startZ, int endZ, int stepZ) {
        // Iterate along Z, testing columns within the structure's Y range
        int maxOffset = Math.max(centerX - boundsMin.m_123341_(), boundsMax.m_123341_() - centerX);
        for (int z = startZ; stepZ > 0 ? z <= endZ : z >= endZ; z += stepZ) {
            for (int x : orderedOffsets(centerX, boundsMin.m_123341_(), boundsMax.m_123341_(), maxOffset)) {
                BlockPos candidate = findValidSpawnColumn(level, x, z, boundsMin.m_123342_(), boundsMax.m_123342_());
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Find a spawn position on the grass platform outside the structure
     * @param negativeSide true for side A (negative X), false for side B (positive X)
     */
    private static BlockPos findGrassPlatformSpawn(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax, boolean negativeSide, int centerCoord, boolean useX) {
        // Expand bounds slightly to find spawn position outside structure
        int expandedMinX = boundsMin.m_123341_() - 4;
        int expandedMaxX = boundsMax.m_123341_() + 4;
        int expandedMinZ = boundsMin.m_123343_() - 4;
        int expandedMaxZ = boundsMax.m_123343_() + 4;
        int grassLevel = boundsMin.m_123342_() - 1; // Grass is usually one block below structure
        int expandedMinY = grassLevel;
        int expandedMaxY = grassLevel + 2;

        if (useX) {
            // Structure is wider in X, spawn on A side (negative X) for side A, B side (positive X) for side B
            int startX = negativeSide ? expandedMinX : expandedMaxX;
            int endX = negativeSide ? Math.min(startX + 8, expandedMaxX) : Math.max(startX - 8, expandedMinX);
            int stepX = negativeSide ? 1 : -1;

            for (int x = startX; stepX > 0 ? x <= endX : x >= endX; x += stepX) {
                for (int zOffset = 0; zOffset <= 8; zOffset++) {
                    int zPos = centerCoord + (zOffset % 2 == 0 ? zOffset / 2 : -(zOffset / 2 + 1));
                    if (zPos >= expandedMinZ && zPos <= expandedMaxZ) {
                        BlockPos spawnPos = findGrassBlock(level, x, zPos, expandedMinY, expandedMaxY);
                        if (spawnPos != null) {
                            return spawnPos.m_7494_(); // Spawn one block above the grass
                        }
                    }
                }
            }
        } else {
            // Structure is wider in Z, spawn on A side (negative Z) for side A, B side (positive Z) for side B
            int startZ = negativeSide ? expandedMinZ : expandedMaxZ;
            int endZ = negativeSide ? Math.min(startZ + 8, expandedMaxZ) : Math.max(startZ - 8, expandedMinZ);
            int stepZ = negativeSide ? 1 : -1;

            for (int z = startZ; stepZ > 0 ? z <= endZ : z >= endZ; z += stepZ) {
                for (int xOffset = 0; xOffset <= 8; xOffset++) {
                    int xPos = centerCoord + (xOffset % 2 == 0 ? xOffset / 2 : -(xOffset / 2 + 1));
                    if (xPos >= expandedMinX && xPos <= expandedMaxX) {
                        BlockPos spawnPos = findGrassBlock(level, xPos, z, expandedMinY, expandedMaxY);
                        if (spawnPos != null) {
                            return spawnPos.m_7494_(); // Spawn one block above the grass
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find a spawn position on the grass platform outside the structure (at the edges)
     * @param negativeSide true for side A (negative X), false for side B (positive X)
     */
    private static BlockPos findGrassPlatformEdgeSpawn(ServerLevel level, int grassMinX, int grassMaxX, int grassMinZ, int grassMaxZ, int grassY, boolean negativeSide, boolean useX, int centerX, int centerZ) {
        // Tests one line of columns 2 blocks inside the ring's low edge for side A, or its high
        // edge for side B, across the longer axis, stepping out from the centre on the other axis.
        // Offsets 0, 1, 2, 3 and 4 map to centre, centre - 1, centre + 1, centre - 2 and centre +
        // 2. For a ring Z from -8 to 28, the offsets run 0 to 16 and cover Z 2 to 18 around centre
        // 10.
        int edgeMargin = 2; // Stay a bit away from the very edge

        if (useX) {
            // Structure is wider in X, spawn near A side (negative X) for side A, B side (positive X) for side B
            int spawnX = negativeSide ? grassMinX + edgeMargin : grassMaxX - edgeMargin;
            int zRange = (grassMaxZ - grassMinZ) / 2 - edgeMargin; // Stay away from Z edges too

            for (int zOffset = 0; zOffset <= zRange; zOffset++) {
                int z = centerZ + (zOffset % 2 == 0 ? zOffset / 2 : -(zOffset / 2 + 1));
                if (z >= grassMinZ + edgeMargin && z <= grassMaxZ - edgeMargin) {
                    BlockPos floorPos = new BlockPos(spawnX, grassY, z);
                    BlockPos spawnPos = floorPos.m_7494_();
                    BlockPos headPos = spawnPos.m_7494_();
                    if (isValidGrassSpawn(level, floorPos, spawnPos, headPos)) {
                        LOGGER.debug("[TrainingArena] Found grass edge spawn at X edge [{},{}]", spawnX, z);
                        return spawnPos;
                    }
                }
            }
        } else {
            // Structure is wider in Z, spawn near A side (negative Z) for side A, B side (positive Z) for side B
            int spawnZ = negativeSide ? grassMinZ + edgeMargin : grassMaxZ - edgeMargin;
            int xRange = (grassMaxX - grassMinX) / 2 - edgeMargin; // Stay away from X edges too

            for (int xOffset = 0; xOffset <= xRange; xOffset++) {
                int x = centerX + (xOffset % 2 == 0 ? xOffset / 2 : -(xOffset / 2 + 1));
                if (x >= grassMinX + edgeMargin && x <= grassMaxX - edgeMargin) {
                    BlockPos floorPos = new BlockPos(x, grassY, spawnZ);
                    BlockPos spawnPos = floorPos.m_7494_();
                    BlockPos headPos = spawnPos.m_7494_();
                    if (isValidGrassSpawn(level, floorPos, spawnPos, headPos)) {
                        LOGGER.debug("[TrainingArena] Found grass edge spawn at Z edge [{},{}]", x, spawnZ);
                        return spawnPos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check if a position is valid for spawning on the grass platform
     */
    private static boolean isValidGrassSpawn(ServerLevel level, BlockPos floorPos, BlockPos spawnPos, BlockPos headPos) {
        // Accepts a floor that is Blocks.f_50440_ or Blocks.f_50493_, or that passes the same two
        // solidity checks as isSolidFloor, and requires both the feet and head blocks to pass
        // level.m_46859_.
        BlockState floorState = level.m_8055_(floorPos);
        boolean isGrassOrDirt = floorState.m_60713_(Blocks.f_50440_) ||
                               floorState.m_60713_(Blocks.f_50493_);
        boolean isSolid = !floorState.m_60795_() && floorState.m_280555_();
        boolean hasAirAbove = level.m_46859_(spawnPos) && level.m_46859_(headPos);

        // Accept grass/dirt floor OR any solid floor (for robustness)
        return (isGrassOrDirt || isSolid) && hasAirAbove;
    }

    /**
     * Find a spawn position INSIDE the structure only
     */
    private static BlockPos findStructureInteriorSpawn(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax, boolean negativeSide) {
        // Try to find interior spawn on the actual floor/ground level inside the structure
        boolean useX = boundsMax.m_123341_() - boundsMin.m_123341_() >= boundsMax.m_123343_() - boundsMin.m_123343_();
        // Example: bounds X 0 to 40 give sizeX 40. Side A then starts at min(2, 10) = 2 and probes
        // X 2 to 6, and side B starts at max(38, 30) = 38 and probes down to 34; a structure with
        // sizeX 4 starts at min(2, 1) = 1. The Y window runs from the base to 4 above it, and
        // findValidSpawnColumn widens it further.
        int centerX = (boundsMin.m_123341_() + boundsMax.m_123341_()) / 2;
        int centerZ = (boundsMin.m_123343_() + boundsMax.m_123343_()) / 2;

        // Start searching from the actual floor level (bottom of the structure)
        int floorY = boundsMin.m_123342_();
        int maxY = floorY + 4;

        if (useX) {
            // Structure is wider in X, spawn on A side (negative X) for side A, B side (positive X) for side B
            int sizeX = boundsMax.m_123341_() - boundsMin.m_123341_();
            int probeStartX = negativeSide
                ? Math.min(boundsMin.m_123341_() + SPAWN_PROBE_INWARD_MARGIN, boundsMin.m_123341_() + sizeX / 4)
                : Math.max(boundsMax.m_123341_() - SPAWN_PROBE_INWARD_MARGIN, boundsMax.m_123341_() - sizeX / 4);
            int startX = probeStartX;
            int endX = negativeSide ? startX + SPAWN_PROBE_DEPTH : startX - SPAWN_PROBE_DEPTH;
            int stepX = negativeSide ? 1 : -1;

            return findSpawnAtFloorLevelX(level, boundsMin, boundsMax, startX, endX, stepX, centerZ, floorY, maxY);
        } else {
            // Structure is wider in Z, spawn on A side (negative Z) for side A, B side (positive Z) for side B
            int sizeZ = boundsMax.m_123343_() - boundsMin.m_123343_();
            int probeStartZ = negativeSide
                ? Math.min(boundsMin.m_123343_() + SPAWN_PROBE_INWARD_MARGIN, boundsMin.m_123343_() + sizeZ / 4)
                : Math.max(boundsMax.m_123343_() - SPAWN_PROBE_INWARD_MARGIN, boundsMax.m_123343_() - sizeZ / 4);
            int startZ = probeStartZ;
            int endZ = negativeSide ? startZ + SPAWN_PROBE_DEPTH : startZ - SPAWN_PROBE_DEPTH;
            int stepZ = negativeSide ? 1 : -1;

            return findSpawnAtFloorLevelZ(level, boundsMin, boundsMax, centerX, startZ, endZ, stepZ, floorY, maxY);
        }
    }

    /**
     * Find a spawn position on the actual floor level (inside structure) by scanning along X
     */
    private static BlockPos findSpawnAtFloorLevelX(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax, int startX, int endX, int stepX, int centerZ, int floorY, int maxY) {
        // For each X on the probe line, every Z across the structure depth is tried from the
        // centre outward, so an X closer to the edge wins over a Z closer to the centre.
        int maxOffset = Math.max(centerZ - boundsMin.m_123343_(), boundsMax.m_123343_() - centerZ);
        for (int x = startX; stepX > 0 ? x <= endX : x >= endX; x += stepX) {
            for (int z : orderedOffsets(centerZ, boundsMin.m_123343_(), boundsMax.m_123343_(), maxOffset)) {
                BlockPos candidate = findValidSpawnColumn(level, x, z, floorY, maxY);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Find a spawn position on the actual floor level (inside structure) by scanning along Z
     */
    private static BlockPos findSpawnAtFloorLevelZ(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax, int centerX, int startZ, int endZ, int stepZ, int floorY, int maxY) {
        // Same search as the X version with the axes swapped: each Z on the probe line is tried
        // against every X of the structure width, centre first.
        int maxOffset = Math.max(centerX - boundsMin.m_123341_(), boundsMax.m_123341_() - centerX);
        for (int z = startZ; stepZ > 0 ? z <= endZ : z >= endZ; z += stepZ) {
            for (int x : orderedOffsets(centerX, boundsMin.m_123341_(), boundsMax.m_123341_(), maxOffset)) {
                BlockPos candidate = findValidSpawnColumn(level, x, z, floorY, maxY);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Find a spawn position on the grass platform in the middle area (between structure and edges)
     */
    private static BlockPos findGrassPlatformMiddleSpawn(ServerLevel level, int grassMinX, int grassMaxX, int grassMinZ, int grassMaxZ, int grassY, BlockPos boundsMin, BlockPos boundsMax, boolean negativeSide) {
        // Tries up to 20 random ring cells. Side A draws from the 8 columns below the structure in
        // X (boundsMin - 8 to boundsMin - 1), and side B from boundsMax to boundsMax + 7. Z can be
        // anywhere in the ring except its last row. Cells on the footprint are rejected, which can
        // only happen in side B's first column. This strategy always splits along X, whatever
        // shape the footprint has.
        int structureMinX = boundsMin.m_123341_();
        int structureMaxX = boundsMax.m_123341_();
        int structureMinZ = boundsMin.m_123343_();
        int structureMaxZ = boundsMax.m_123343_();

        // Try to find a spot on the grass platform that's not under or over the structure
        for (int attempt = 0; attempt < 20; attempt++) {
            int x, z;

            if (negativeSide) {
                // Spawn on A side (negative X side) in the middle area of the grass platform
                x = grassMinX + level.m_213780_().m_188503_(Math.max(1, structureMinX - grassMinX)); // Between grass edge and structure
                z = grassMinZ + level.m_213780_().m_188503_(grassMaxZ - grassMinZ);
            } else {
                // Spawn on B side (positive X side) in the middle area of the grass platform
                x = structureMaxX + level.m_213780_().m_188503_(Math.max(1, grassMaxX - structureMaxX)); // Between structure and grass edge
                z = grassMinZ + level.m_213780_().m_188503_(grassMaxZ - grassMinZ);
            }

            // Make sure we're not spawning on top of the structure itself
            if (x >= structureMinX && x <= structureMaxX && z >= structureMinZ && z <= structureMaxZ) {
                continue; // Try again if we're on the structure
            }

            BlockPos floorPos = new BlockPos(x, grassY, z);
            BlockPos spawnPos = floorPos.m_7494_();
            BlockPos headPos = spawnPos.m_7494_();

            if (isValidGrassSpawn(level, floorPos, spawnPos, headPos)) {
                return spawnPos;
            }
        }
        return null;
    }

    /**
     * Find a grass block starting from top and going down
     */
    private static BlockPos findGrassBlock(ServerLevel level, int x, int z, int minY, int maxY) {
        // Try to find a suitable spawn position by scanning from top to bottom
        // First, try to find preferred ground blocks specifically
        for (int y = maxY; y >= minY; y--) {
            // Makes two top-down passes over the column. The first accepts only Blocks.f_50440_,
            // f_50493_ or f_50069_; the second accepts any block that fails m_60795_ and passes
            // m_280296_. Both passes require the two blocks above to pass level.m_46859_. A
            // preferred block lower in the column therefore beats any other block higher up; the
            // ground block itself is returned, and callers step up one for the feet.
            BlockPos pos = new BlockPos(x, y, z);
            BlockPos above1 = pos.m_7494_();
            BlockPos above2 = above1.m_7494_();

            BlockState state = level.m_8055_(pos);
            boolean isSolid = !state.m_60795_() && state.m_280296_();
            boolean hasAirAbove = level.m_46859_(above1) && level.m_46859_(above2);

            boolean isPreferred = state.m_60713_(Blocks.f_50440_) ||
                                  state.m_60713_(Blocks.f_50493_) ||
                                  state.m_60713_(Blocks.f_50069_);

            if (isSolid && hasAirAbove && isPreferred) {
                return pos;
            }
        }

        // If no preferred blocks found, try any solid block
        for (int y = maxY; y >= minY; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockPos above1 = pos.m_7494_();
            BlockPos above2 = above1.m_7494_();

            BlockState state = level.m_8055_(pos);
            boolean isSolid = !state.m_60795_() && state.m_280296_();
            boolean hasAirAbove = level.m_46859_(above1) && level.m_46859_(above2);

            if (isSolid && hasAirAbove) {
                return pos;
            }
        }

        // No suitable block found - return null
        return null;
    }

    private static BlockPos findValidSpawnColumn(ServerLevel level, int x, int z, int minY, int maxY) {
        // Widens the Y window by 3 below and 4 above, clamps it to the level, and tests feet
        // heights from the top down, so the highest valid standing spot wins. Example: minY 63 and
        // maxY 65 give feet heights 69 down to 61, with floors down to 60. Passing searchMaxY + 1
        // keeps the top height inside findSafeSpawnAt's accepted range.
        int searchMinY = Math.max(level.m_141937_(), minY - 3);
        int searchMaxY = Math.min(level.m_151558_() - 2, maxY + 4);
        for (int y = searchMaxY; y >= searchMinY + 1; y--) {
            BlockPos candidate = findSafeSpawnAt(level, x, y, z, searchMinY, searchMaxY + 1);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Yields center, center + 1, center - 1, center + 2 and so on, keeping only values between min
     * and max. Example: center 10, range 8 to 11 and maxOffset 2 give 10, 11, 9, 8. The contains
     * checks drop duplicates by scanning the list each time.
     */
    private static List<Integer> orderedOffsets(int center, int min, int max, int maxOffset) {
        List<Integer> ordered = new ArrayList<>();
        for (int offset = 0; offset <= maxOffset; offset++) {
            int positive = center + offset;
            if (positive >= min && positive <= max && !ordered.contains(positive)) {
                ordered.add(positive);
            }
            if (offset == 0) {
                continue;
            }
            int negative = center - offset;
            if (negative >= min && negative <= max && !ordered.contains(negative)) {
                ordered.add(negative);
            }
        }
        return ordered;
    }

    private static BlockPos offset(BlockPos origin, BlockPos offset) {
        return origin.m_7918_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
    }

    private static BlockPos min(BlockPos first, BlockPos second) {
        // Works component by component, so the result can mix coordinates from both inputs.
        return new BlockPos(
                Math.min(first.m_123341_(), second.m_123341_()),
                Math.min(first.m_123342_(), second.m_123342_()),
                Math.min(first.m_123343_(), second.m_123343_())
        );
    }

    private static BlockPos max(BlockPos first, BlockPos second) {
        return new BlockPos(
                Math.max(first.m_123341_(), second.m_123341_()),
                Math.max(first.m_123342_(), second.m_123342_()),
                Math.max(first.m_123343_(), second.m_123343_())
        );
    }

    private static Set<ChunkPos> computeCoveredChunks(BlockPos boundsMin, BlockPos boundsMax) {
        // Covers every chunk column from the one holding the min corner to the one holding the max
        // corner, inclusive, as converted by SectionPos.m_123171_. Chunks are added X-major, with
        // all Z values for one X before the next X.
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        int minChunkX = SectionPos.m_123171_(boundsMin.m_123341_());
        int maxChunkX = SectionPos.m_123171_(boundsMax.m_123341_());
        int minChunkZ = SectionPos.m_123171_(boundsMin.m_123343_());
        int maxChunkZ = SectionPos.m_123171_(boundsMax.m_123343_());
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunks.add(new ChunkPos(chunkX, chunkZ));
            }
        }
        return chunks;
    }

    /**
     * Equips a shield-compatible netherite chestplate on the entity to generate shield.
     * Works with BatteryShield for damage absorption.
     * @param entity the entity to equip
     * @param shieldAmount the desired shield amount
     */
    private static void equipShieldArmor(LivingEntity entity, int shieldAmount) {
        // Rounds the amount up to a count of 25-point steps and maps it to core_level: up to 25
        // gives 0, 26 to 50 gives 1, 51 to 100 gives 2, 101 to 125 gives 3, and above 125 gives 4.
        // Example: 60 gives (60 + 24) / 25 = 3, so core_level 2. shield_max and shield_value both
        // get the exact amount. Zero or negative amounts equip nothing, and exceptions are logged.
        if (entity == null || shieldAmount <= 0) {
            return;
        }

        try {
            // Shield per pre_level
            int shieldPreLevel = 25;

            // Calculate core_level needed to reach desired shield amount
            int coreLevel = switch ((shieldAmount + shieldPreLevel - 1) / shieldPreLevel) {
                case 1 -> 0;
                case 2 -> 1;
                case 3, 4 -> 2;
                case 5 -> 3;
                default -> 4;
            };

            // Create netherite chestplate with BatteryShield energy storage
            ItemStack chestplate = new ItemStack(Items.f_42481_);
            CompoundTag tag = chestplate.m_41784_();
            // Set core_level which determines max shield capacity via pre_level
            tag.m_128405_("core_level", coreLevel);
            // Set shield_value and shield_max to the actual shield amount
            tag.m_128350_("shield_max", shieldAmount);
            tag.m_128350_("shield_value", shieldAmount);

            // Equip the chestplate
            entity.m_8061_(EquipmentSlot.CHEST, chestplate);

            LOGGER.info("[TrainingArena] Equipped {} with shield-compatible netherite chestplate (core_level={}, shield={})",
                    entity.m_7755_().getString(), coreLevel, shieldAmount);
        } catch (Exception e) {
            LOGGER.warn("[TrainingArena] Failed to equip shield armor to {}: {}", entity.m_7755_().getString(), e.getMessage());
        }
    }
}
