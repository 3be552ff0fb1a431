/*
 * Tags entities as training-arena participants by writing a flag, an arena UUID and an optional
 * side label into their persistent data, then reads those tags back to decide whether two entities
 * may interact. The getters only return values while the participant flag is set. The deny check
 * builds on those getters, and canInteract just inverts it. Clearing is split in two: one method
 * removes the tags from the entity, the other drops per-UUID state held by the cortex and
 * combat-memory classes.
 */
package com.example.teammanagement.training;

import com.example.teammanagement.cortex.CortexSensors;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.cortex.close.CloseCombatEncounterMemory;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/**
 * Runtime isolation/tagging helpers for training arena participants.
 */
public final class TrainingIsolation {

    /**
     * These strings are the persistent-data keys, so every read, write and removal here must use
     * the same constants.
     */
    public static final String TRAINING_ARENA_ID = "tm_training_arena_id";
    public static final String TRAINING_SIDE = "tm_training_side";
    public static final String TRAINING_PARTICIPANT = "tm_training_participant";

    private TrainingIsolation() {
    }

    /**
     * A null entity or arena id writes nothing, so no half-tagged entity is created; a null or
     * blank side leaves any side already stored untouched.
     */
    public static void markParticipant(Entity entity, UUID arenaId, String side) {
        if (entity == null || arenaId == null) {
            return;
        }

        entity.getPersistentData().m_128379_(TRAINING_PARTICIPANT, true);
        entity.getPersistentData().m_128362_(TRAINING_ARENA_ID, arenaId);
        if (side != null && !side.isBlank()) {
            entity.getPersistentData().m_128359_(TRAINING_SIDE, side);
        }
    }

    public static boolean isTrainingParticipant(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(TRAINING_PARTICIPANT);
    }

    /**
     * Returns null for unflagged entities even when an arena id key is present, for example one
     * written by setArenaId alone.
     */
    public static UUID getArenaId(Entity entity) {
        if (!isTrainingParticipant(entity)) {
            return null;
        }

        return entity.getPersistentData().m_128403_(TRAINING_ARENA_ID)
                ? entity.getPersistentData().m_128342_(TRAINING_ARENA_ID)
                : null;
    }

    /**
     * Writes only the arena id and never the participant flag, so on an unmarked entity getArenaId
     * still returns null afterwards.
     */
    public static void setArenaId(Entity entity, UUID arenaId) {
        if (entity == null || arenaId == null) {
            return;
        }

        entity.getPersistentData().m_128362_(TRAINING_ARENA_ID, arenaId);
    }

    @Nullable
    public static String getSide(Entity entity) {
        if (!isTrainingParticipant(entity)) {
            return null;
        }

        // A blank stored side is turned into null, so callers only need a null check.
        String side = entity.getPersistentData().m_128461_(TRAINING_SIDE);
        return side != null && !side.isBlank() ? side : null;
    }

    /**
     * Two entities that are not participants both yield null ids and so give false, never a match
     * on null.
     */
    public static boolean sameArena(Entity first, Entity second) {
        UUID firstArenaId = getArenaId(first);
        UUID secondArenaId = getArenaId(second);

        if (firstArenaId == null || secondArenaId == null) {
            return false;
        }

        return firstArenaId.equals(secondArenaId);
    }

    /**
     * Mandatory runtime guard:
     * - trained entity can only interact with participants from the same training arena
     * - trained entity can never interact with normal gameplay entities
     * - normal gameplay entity can never interact with trained participants
     */
    public static boolean shouldDenyCrossArenaInteraction(Entity first, Entity second) {
        boolean firstTraining = isTrainingParticipant(first);
        boolean secondTraining = isTrainingParticipant(second);

        // Neither entity is tagged, so this is ordinary gameplay and nothing is denied.
        if (!firstTraining && !secondTraining) {
            return false;
        }

        // Exactly one side is a participant: a training entity and a normal entity are always kept
        // apart.
        if (firstTraining != secondTraining) {
            return true;
        }

        // Both are participants, so interaction is allowed only when their arena ids are equal; a
        // participant with no stored id is denied against everyone, itself included.
        return !sameArena(first, second);
    }

    public static boolean canInteract(Entity first, Entity second) {
        return !shouldDenyCrossArenaInteraction(first, second);
    }

    public static void clearParticipantMarks(Entity entity) {
        if (entity == null) {
            return;
        }

        entity.getPersistentData().m_128473_(TRAINING_PARTICIPANT);
        entity.getPersistentData().m_128473_(TRAINING_ARENA_ID);
        entity.getPersistentData().m_128473_(TRAINING_SIDE);
    }

    /**
     * Leaves persistent-data tags in place; clearParticipantMarks has to be called separately to
     * remove those.
     */
    public static void clearParticipantRuntime(UUID entityId) {
        if (entityId == null) {
            return;
        }

        TacticalCortex.forget(entityId);
        CloseCombatEncounterMemory.clear(entityId);
        CortexSensors.clearCache(entityId);
    }
}
