/*
 * Maps a block state to a SemanticNavCell. The block's class is tested with instanceof first, and
 * a match there wins regardless of the air or hazard flags. Only when that gives UNKNOWN does
 * classifyKnownType decide from the air flag, the hazard flag, the blocks-motion flag and the
 * block class's simple name. Hazard is true when the state's fluid carries the given fluid tag or
 * the block is one of three listed blocks.
 */
package com.example.teammanagement.nav;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class SemanticBlockClassifier {
    private SemanticBlockClassifier() {
    }

    public static SemanticNavCell classify(BlockState state) {
        if (state == null) {
            return SemanticNavCell.UNKNOWN;
        }
        boolean hazard = state.m_60819_().m_205070_(FluidTags.f_13132_)
                || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50450_);
        Block block = state.m_60734_();
        SemanticNavCell instanceClass = classifyByInstance(block);
        if (instanceClass != SemanticNavCell.UNKNOWN) {
            return instanceClass;
        }
        // Any subclass of the listed types was already caught above, so the name checks here only
        // see classes whose simple names differ from them.
        return classifyKnownType(
                state.m_60795_(),
                hazard,
                state.m_280555_(),
                block.getClass().getSimpleName()
        );
    }

    /**
     * Takes plain values so it works without a block state. Order matters: air beats hazard,
     * hazard beats every type name, and an unmatched block counts as SOLID only if it blocks
     * motion, else AIR. Example: (false, false, true, "Foo") gives SOLID; (false, false, false,
     * "Foo") gives AIR.
     */
    static SemanticNavCell classifyKnownType(
            boolean air,
            boolean hazard,
            boolean blocksMotion,
            String blockTypeName
    ) {
        if (air) {
            return SemanticNavCell.AIR;
        }
        if (hazard) {
            return SemanticNavCell.HAZARD;
        }

        // A null name becomes empty, matches no type and falls through to the blocks-motion test.
        String type = blockTypeName == null ? "" : blockTypeName;
        if (isType(type, "StairBlock")) {
            return SemanticNavCell.STAIR_OR_SLOPE;
        }
        if (isType(type, "DoorBlock") || isType(type, "FenceGateBlock")) {
            return SemanticNavCell.DOOR_OR_GATE;
        }
        if (isType(type, "GlassBlock") || isType(type, "StainedGlassBlock") || isType(type, "IronBarsBlock")) {
            return SemanticNavCell.WINDOW_OR_GLASS;
        }
        if (isType(type, "LadderBlock") || isType(type, "VineBlock")) {
            return SemanticNavCell.CLIMB_SURFACE;
        }
        if (isType(type, "FenceBlock")
                || isType(type, "WallBlock")
                || isType(type, "TrapDoorBlock")
                || isType(type, "SlabBlock")) {
            return SemanticNavCell.PARTIAL;
        }
        if (blocksMotion) {
            return SemanticNavCell.SOLID;
        }
        return SemanticNavCell.AIR;
    }

    private static boolean isType(String actual, String expected) {
        // Accepts an exact name or a dotted suffix: "x.y.StairBlock" matches "StairBlock", but
        // "OakStairBlock" doesn't.
        return actual.equals(expected) || actual.endsWith("." + expected);
    }

    /**
     * Same groups and order as the name checks; UNKNOWN tells the caller to fall back to flags and
     * names.
     */
    private static SemanticNavCell classifyByInstance(Block block) {
        if (block instanceof StairBlock) {
            return SemanticNavCell.STAIR_OR_SLOPE;
        }
        if (block instanceof DoorBlock || block instanceof FenceGateBlock) {
            return SemanticNavCell.DOOR_OR_GATE;
        }
        if (block instanceof GlassBlock
                || block instanceof StainedGlassBlock
                || block instanceof IronBarsBlock) {
            return SemanticNavCell.WINDOW_OR_GLASS;
        }
        if (block instanceof LadderBlock || block instanceof VineBlock) {
            return SemanticNavCell.CLIMB_SURFACE;
        }
        if (block instanceof FenceBlock
                || block instanceof WallBlock
                || block instanceof TrapDoorBlock
                || block instanceof SlabBlock) {
            return SemanticNavCell.PARTIAL;
        }
        return SemanticNavCell.UNKNOWN;
    }
}
