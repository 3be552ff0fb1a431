// Stand-in for Minecraft's GameTestHelper: a test's structure origin in a level, spawning relative to it, checks
// and success.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel m_177100_() {
        return level;
    }

    /** spawn: an entity of the type at a position relative to the test's origin. */
    public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) {
        E entity = type.m_20615_(level);
        BlockPos p = origin.m_7918_(x, y, z);
        entity.m_7678_(p.m_123341_() + 0.5D, p.m_123342_(), p.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(entity);
        return entity;
    }

    public long m_177436_() {
        return level.m_46467_();
    }

    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void m_177412_() {
        succeeded = true;
    }

    public boolean succeeded() {
        return succeeded;
    }
}
