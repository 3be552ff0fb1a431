package com.example.teammanagement.cortex.close;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

class CloseCombatLongTermMemoryTest {
    private static final CloseCombatAbstractState STATE =
            new CloseCombatAbstractState("RUSH", "LEFT", "open", "none", "level", "low");

    @Test
    void rewardsChooseTheBestActionAndSurviveASaveFile() throws Exception {
        CloseCombatLongTermMemory.clear();
        assertEquals(CloseCombatAction.HOLD_TRACK, CloseCombatLongTermMemory.getBestAction(STATE));

        CloseCombatLongTermMemory.update(STATE, CloseCombatAction.HOLD_TRACK, -1.0, 0.5);
        CloseCombatLongTermMemory.update(STATE, CloseCombatAction.BACKPEDAL_TO_COVER, 2.0, 0.5);
        assertEquals(CloseCombatAction.BACKPEDAL_TO_COVER, CloseCombatLongTermMemory.getBestAction(STATE));

        CompoundTag root = new CompoundTag();
        root.m_128365_("close", CloseCombatLongTermMemory.saveNbt());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        NbtIo.m_128947_(root, file);
        CloseCombatLongTermMemory.clear();

        CompoundTag read = NbtIo.m_128939_(new ByteArrayInputStream(file.toByteArray()));
        CloseCombatLongTermMemory.loadNbt(read.m_128437_("close", 10));
        assertEquals(1, CloseCombatLongTermMemory.getStateCount());
        assertEquals(CloseCombatAction.BACKPEDAL_TO_COVER, CloseCombatLongTermMemory.getBestAction(STATE));
    }
}
