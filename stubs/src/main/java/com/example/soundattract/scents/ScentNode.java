// Stand-in for the Sound Attract mod's scent node: a trace an entity left at a block at a game time, whose
// strength (1 when left) fades to nothing.
package com.example.soundattract.scents;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public final class ScentNode {
    private final UUID entityId;
    private final BlockPos pos;
    private final long timestamp;
    double strength = 1.0D;

    ScentNode(UUID entityId, BlockPos pos, long timestamp) {
        this.entityId = entityId;
        this.pos = pos;
        this.timestamp = timestamp;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public double getStrength() {
        return strength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
