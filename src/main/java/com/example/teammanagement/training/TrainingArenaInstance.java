/*
 * Holds one training arena's fixed build geometry together with its mutable runtime bookkeeping.
 * Geometry fields are set once in the constructor, while state, participants, temporary team ids,
 * validity, cleanup and reservation flags change only through the setters. The state field and
 * tickInState move together: setState zeroes the counter and tick advances it, so tickInState
 * counts ticks spent in the current state. The predicate methods judge the instance by which
 * fields are filled in, not by its state.
 */
package com.example.teammanagement.training;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class TrainingArenaInstance {

    /**
     * Lifecycle phases; a new instance starts in BUILT, and only setState moves between them, with
     * no transition order enforced here.
     */
    public enum State {
        BUILT,      // 结构已建成，但未初始化运行时
        PREPARING,
        WARMUP,
        RUNNING,
        COLLECTING,
        RESETTING,
        PAUSED
    }

    private final UUID arenaId;
    private final TrainingScenarioDefinition scenario;
    private final BlockPos anchor;
    private final ResourceKey<Level> dimension;
    private final BlockPos boundsMin;
    private final BlockPos boundsMax;
    private final BlockPos spawnPosA;
    private final BlockPos spawnPosB;
    /**
     * Immutable after construction, so later changes to the caller's set never reach it.
     */
    private final Set<ChunkPos> coveredChunks;
    /**
     * Insertion-ordered and duplicate-free; changed only by addParticipantA/B and
     * clearRuntimeOwnership.
     */
    private final Set<UUID> participantsA;
    private final Set<UUID> participantsB;
    private State state;
    /**
     * Null until setTemporaryTeamIds assigns a value, and null again after clearRuntimeOwnership.
     */
    private Integer temporaryTeamIdA;
    private Integer temporaryTeamIdB;
    private boolean valid;
    private String buildError;
    private boolean cleanupNeeded;
    private long tickInState;
    private long seedingDeadlineGameTime;
    private boolean reservedForPlayer;  // 是否为玩家预留

    public TrainingArenaInstance(
        UUID arenaId,
        TrainingScenarioDefinition scenario,
        BlockPos anchor,
        ResourceKey<Level> dimension,
        BlockPos boundsMin,
        BlockPos boundsMax,
        BlockPos spawnPosA,
        BlockPos spawnPosB,
        Set<ChunkPos> coveredChunks
    ) {
        this.arenaId = arenaId;
        this.scenario = scenario;
        this.anchor = anchor;
        this.dimension = dimension;
        this.boundsMin = boundsMin;
        this.boundsMax = boundsMax;
        this.spawnPosA = spawnPosA;
        this.spawnPosB = spawnPosB;
        // Set.copyOf throws NullPointerException for a null set or a null element, so callers must
        // pass a non-null, possibly empty, set.
        this.coveredChunks = Set.copyOf(coveredChunks);
        this.participantsA = new LinkedHashSet<>();
        this.participantsB = new LinkedHashSet<>();
        this.state = State.BUILT;
        this.temporaryTeamIdA = null;
        this.temporaryTeamIdB = null;
        this.valid = true;
        this.buildError = null;
        this.cleanupNeeded = false;
        this.tickInState = 0L;
        this.seedingDeadlineGameTime = 0L;
        this.reservedForPlayer = false;
    }

    public UUID arenaId() {
        return arenaId;
    }

    public TrainingScenarioDefinition scenario() {
        return scenario;
    }

    public BlockPos anchor() {
        return anchor;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BlockPos boundsMin() {
        return boundsMin;
    }

    public BlockPos boundsMax() {
        return boundsMax;
    }

    public BlockPos spawnPosA() {
        return spawnPosA;
    }

    public BlockPos spawnPosB() {
        return spawnPosB;
    }

    public Set<ChunkPos> coveredChunks() {
        return coveredChunks;
    }

    /**
     * Returns a snapshot that callers cannot use to change membership; Set.copyOf does not keep
     * the backing set's insertion order.
     */
    public Set<UUID> participantsA() {
        return Set.copyOf(participantsA);
    }

    public Set<UUID> participantsB() {
        return Set.copyOf(participantsB);
    }

    public Integer temporaryTeamIdA() {
        return temporaryTeamIdA;
    }

    public Integer temporaryTeamIdB() {
        return temporaryTeamIdB;
    }

    public boolean isValid() {
        return valid;
    }

    public String buildError() {
        return buildError;
    }

    public boolean cleanupNeeded() {
        return cleanupNeeded;
    }

    /**
     * True as soon as any one position, any covered chunk or a build error is present. Example:
     * null positions, no chunks and buildError set gives true here but false from
     * hasBuildMetadata.
     */
    public boolean wasBuildAttempted() {
        return boundsMin != null
            || boundsMax != null
            || spawnPosA != null
            || spawnPosB != null
            || !coveredChunks.isEmpty()
            || buildError != null;
    }

    /**
     * Needs all four positions and at least one chunk at once, unlike wasBuildAttempted, which
     * needs just one.
     */
    public boolean hasBuildMetadata() {
        return boundsMin != null
            && boundsMax != null
            && spawnPosA != null
            && spawnPosB != null
            && !coveredChunks.isEmpty();
    }

    /**
     * True while the instance still holds anything that clearRuntimeOwnership releases; state,
     * validity and reservation do not count.
     */
    public boolean hasRuntimeOwnership() {
        return !participantsA.isEmpty()
            || !participantsB.isEmpty()
            || temporaryTeamIdA != null
            || temporaryTeamIdB != null
            || cleanupNeeded;
    }

    public State state() {
        return state;
    }

    public long tickInState() {
        return tickInState;
    }

    /**
     * The counter resets even when the same state is set again, which restarts timing for that
     * state.
     */
    public void setState(State state) {
        this.state = state;
        this.tickInState = 0L;
    }

    /**
     * Null ids are ignored, and an id already present leaves the set unchanged.
     */
    public void addParticipantA(UUID entityId) {
        if (entityId != null) {
            participantsA.add(entityId);
        }
    }

    public void addParticipantB(UUID entityId) {
        if (entityId != null) {
            participantsB.add(entityId);
        }
    }

    public void setTemporaryTeamIds(Integer teamIdA, Integer teamIdB) {
        this.temporaryTeamIdA = teamIdA;
        this.temporaryTeamIdB = teamIdB;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setBuildError(String buildError) {
        this.buildError = buildError;
    }

    public void setCleanupNeeded(boolean cleanupNeeded) {
        this.cleanupNeeded = cleanupNeeded;
    }

    public long seedingDeadlineGameTime() {
        return seedingDeadlineGameTime;
    }

    public void setSeedingDeadlineGameTime(long seedingDeadlineGameTime) {
        this.seedingDeadlineGameTime = seedingDeadlineGameTime;
    }

    /**
     * Clears exactly the fields hasRuntimeOwnership checks, so that method returns false straight
     * after; state, validity, build error, seeding deadline, tick counter and reservation stay as
     * they are.
     */
    public void clearRuntimeOwnership() {
        participantsA.clear();
        participantsB.clear();
        temporaryTeamIdA = null;
        temporaryTeamIdB = null;
        cleanupNeeded = false;
    }

    /**
     * 是否为玩家预留
     */
    public boolean isReservedForPlayer() {
        return reservedForPlayer;
    }

    /**
     * 设置玩家预留状态
     */
    public void setReservedForPlayer(boolean reserved) {
        this.reservedForPlayer = reserved;
    }

    /**
     * Only advances the per-state counter; nothing here changes state when a count is reached.
     */
    public void tick() {
        tickInState++;
    }
}
