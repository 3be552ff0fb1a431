// Stand-in for Minecraft's BlockHitResult: a ray cast that hit (or missed) a block.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean miss) {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos;
        this.miss = miss;
    }

    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(location, direction, pos, true);
    }

    public BlockPos m_82425_() {
        return blockPos;
    }

    public Direction m_82434_() {
        return direction;
    }

    @Override
    public Type m_6662_() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
