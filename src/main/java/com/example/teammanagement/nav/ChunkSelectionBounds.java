package com.example.teammanagement.nav;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Holds two chunk corners that are set one at a time and turns them into a selection. With both
 * set it is the inclusive rectangle between them in either order; with one set it is just that
 * chunk; with none it is empty. expand lists the rectangle row by row into an insertion-ordered
 * set up to a cap, and contains checks the bounds without building any set.
 */
public final class ChunkSelectionBounds {
    private ChunkPos pos1;
    private ChunkPos pos2;

    public ChunkPos pos1() {
        return pos1;
    }

    public ChunkPos pos2() {
        return pos2;
    }

    public void setPos1(ChunkPos pos) {
        this.pos1 = pos;
    }

    public void setPos2(ChunkPos pos) {
        this.pos2 = pos;
    }

    public void clear() {
        this.pos1 = null;
        this.pos2 = null;
    }

    public boolean isComplete() {
        return pos1 != null && pos2 != null;
    }

    public Set<ChunkPos> preview() {
        if (isComplete()) {
            return expand(Integer.MAX_VALUE);
        }
        if (pos1 != null) {
            return Set.of(pos1);
        }
        if (pos2 != null) {
            return Set.of(pos2);
        }
        return Set.of();
    }

    public int count(int maxExpansion) {
        if (!isComplete()) {
            return preview().size();
        }
        // Width and height are computed in long so far-apart corners cannot overflow; corners with
        // f_45578_ values -2 and 1 and f_45579_ values 3 and 0 give 4 × 4 = 16, and totals above
        // Integer.MAX_VALUE are clamped to it.
        long width = (long) maxX() - minX() + 1L;
        long height = (long) maxZ() - minZ() + 1L;
        long count = width * height;
        return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
    }

    public Set<ChunkPos> expand(int maxChunks) {
        // A negative cap is treated as zero, which returns an empty set.
        int limit = Math.max(0, maxChunks);
        if (limit == 0) {
            return Set.of();
        }
        if (!isComplete()) {
            return previewLimited(limit);
        }

        Set<ChunkPos> chunks = new LinkedHashSet<>();
        // The size checks in both loop conditions stop the walk as soon as the cap is reached, so
        // a capped result holds the first full rows plus part of the next.
        for (int z = minZ(); z <= maxZ() && chunks.size() < limit; z++) {
            for (int x = minX(); x <= maxX() && chunks.size() < limit; x++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        return chunks;
    }

    public boolean contains(ChunkPos pos) {
        if (pos == null) {
            return false;
        }
        if (!isComplete()) {
            return preview().contains(pos);
        }
        return pos.f_45578_ >= minX()
                && pos.f_45578_ <= maxX()
                && pos.f_45579_ >= minZ()
                && pos.f_45579_ <= maxZ();
    }

    private Set<ChunkPos> previewLimited(int limit) {
        Set<ChunkPos> out = new LinkedHashSet<>();
        if (pos1 != null && out.size() < limit) {
            out.add(pos1);
        }
        if (pos2 != null && out.size() < limit) {
            out.add(pos2);
        }
        return out;
    }

    /**
     * These four helpers read both corners and are only reached once isComplete holds.
     */
    private int minX() {
        return Math.min(pos1.f_45578_, pos2.f_45578_);
    }

    private int maxX() {
        return Math.max(pos1.f_45578_, pos2.f_45578_);
    }

    private int minZ() {
        return Math.min(pos1.f_45579_, pos2.f_45579_);
    }

    private int maxZ() {
        return Math.max(pos1.f_45579_, pos2.f_45579_);
    }
}
