// Stand-in for Minecraft's VoxelShape: the stand-in's blocks are either a full cube or empty.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);
    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    /** max along an axis (a full cube reaches 1). */
    public double m_83297_(net.minecraft.core.Direction.Axis axis) {
        return empty ? Double.NEGATIVE_INFINITY : 1.0D;
    }

    public boolean m_83281_() {
        return empty;
    }
}
