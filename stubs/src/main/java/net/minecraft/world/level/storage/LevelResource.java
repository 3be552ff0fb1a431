// Stand-in for Minecraft's LevelResource: a path within the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource f_78182_ = new LevelResource(".");
}
