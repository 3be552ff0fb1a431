// Stand-in for Minecraft's Heightmap types.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR
    }
}
