// Stand-in for Minecraft's Direction: the six axis directions with their unit steps.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** getNearest: the direction closest to a vector. */
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** getClockWise (around Y). */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** getCounterClockWise (around Y). */
    public Direction m_122428_() {
        return m_122427_().m_122424_();
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122430_() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    public enum Axis {
        X, Y, Z
    }

    public enum Plane {
        /**
         * Only HORIZONTAL exists. Minecraft's Direction.Plane also has VERTICAL.
         */
        HORIZONTAL;

        public Direction[] directions() {
            return new Direction[] {NORTH, EAST, SOUTH, WEST};
        }
    }
}
