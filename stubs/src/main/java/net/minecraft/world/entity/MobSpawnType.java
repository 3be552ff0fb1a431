// Stand-in for Minecraft's MobSpawnType.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, COMMAND, SPAWN_EGG, EVENT, MOB_SUMMONED
}
