/*
 * Exercises the close-combat policy at two levels. The first is the static long-term table, which
 * maps an abstract state to a best action, learns through update and is carried through NBT. The
 * second is the path from an encounter's recorded observations through analysis, state encoding
 * and the decision scorer.
 */
package com.example.teammanagement.cortex.close;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

/** The close-combat micro-policy, its decision from an encounter's window and its long-term table. */
class CloseCombatLongTermMemoryTest {
    private static final CloseCombatAbstractState STATE =
            new CloseCombatAbstractState("RUSH", "LEFT", "open", "none", "level", "low");

    @Test
    void rewardsChooseTheBestActionAndSurviveASaveFile() throws Exception {
        // The table is static and shared, so it is cleared first. An empty table answers
        // HOLD_TRACK for a state it has not seen.
        CloseCombatLongTermMemory.clear();
        assertEquals(CloseCombatAction.HOLD_TRACK, CloseCombatLongTermMemory.getBestAction(STATE));

        // Both updates use the same 0.5. A reward of -1.0 for HOLD_TRACK against 2.0 for
        // BACKPEDAL_TO_COVER must make the latter best.
        CloseCombatLongTermMemory.update(STATE, CloseCombatAction.HOLD_TRACK, -1.0, 0.5);
        CloseCombatLongTermMemory.update(STATE, CloseCombatAction.BACKPEDAL_TO_COVER, 2.0, 0.5);
        assertEquals(CloseCombatAction.BACKPEDAL_TO_COVER, CloseCombatLongTermMemory.getBestAction(STATE));

        // The table's saved form goes into a root tag under "close" and round-trips through a byte
        // stream. The table is cleared before reading, so the answers below can only come from the
        // reloaded data.
        CompoundTag root = new CompoundTag();
        root.m_128365_("close", CloseCombatLongTermMemory.saveNbt());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        NbtIo.m_128947_(root, file);
        CloseCombatLongTermMemory.clear();

        CompoundTag read = NbtIo.m_128939_(new ByteArrayInputStream(file.toByteArray()));
        CloseCombatLongTermMemory.loadNbt(read.m_128437_("close", 10));
        // Only one state was updated, so exactly one comes back.
        assertEquals(1, CloseCombatLongTermMemory.getStateCount());
        assertEquals(CloseCombatAction.BACKPEDAL_TO_COVER, CloseCombatLongTermMemory.getBestAction(STATE));
    }

    @Test
    void aHurtMobInACorridorBackpedalsToCoverWhereAHealthyOnePeels() {
        CloseCombatEncounterMemory hurt = new CloseCombatEncounterMemory(4);
        CloseCombatEncounterMemory healthy = new CloseCombatEncounterMemory(4);
        // Four observations fill both windows of size 4. The two series differ only in one value,
        // 0.3 for the hurt mob against 1.0 for the healthy one.
        for (long t = 0; t < 4; t++) {
            hurt.record(new CloseCombatObservation(t, 6.0, true, false, false, false, true, true, false, false, 0.3, 0.0), 0.0, 0.0, false);
            healthy.record(new CloseCombatObservation(t, 6.0, true, false, false, false, true, true, false, false, 1.0, 0.0), 0.0, 0.0, false);
        }
        assertEquals(CloseCombatAction.BACKPEDAL_TO_COVER, decide(hurt.analyze()));
        assertEquals(CloseCombatAction.PEEL_RIGHT_AND_FIRE, decide(healthy.analyze()));
    }

    /**
     * Encodes the analysis into an abstract state and lets the scorer choose from both.
     */
    private static CloseCombatAction decide(CloseCombatEncounterAnalysis analysis) {
        return CloseCombatDecisionScorer.choose(CloseCombatStateEncoder.encode(analysis), analysis).action();
    }
}
