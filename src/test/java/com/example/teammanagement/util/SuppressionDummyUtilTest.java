/*
 * Checks SuppressionDummyUtil.isSuppressionDummy on armor stands in a level from a server built on
 * a temporary directory. Four cases are checked: a stand marked by markSuppressionDummy, a stand
 * that only carries the suppression data, a plain stand and null.
 */
package com.example.teammanagement.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuppressionDummyUtilTest {
    /**
     * JUnit gives each test a fresh temporary directory for the server's files and deletes it
     * afterwards.
     */
    @TempDir
    Path dir;

    /** The persistent data TeamSuppressionGoal.spawnSuppressionTargets writes on each stand. */
    private static void writeSuppressionData(ArmorStand stand) {
        // Writes the six Suppression keys into the stand's persistent data; the data-only stand
        // below is recognised from these keys alone.
        CompoundTag data = stand.getPersistentData();
        data.m_128405_("SuppressionTeamId", 3);
        data.m_128359_("SuppressionTeamName", "3");
        data.m_128356_("SuppressionCreated", 100L);
        data.m_128359_("SuppressionType", "armor_stand");
        data.m_128359_("SuppressionVersion", "3.0");
        data.m_128405_("SuppressionIndex", 0);
    }

    @Test
    void recognisesSuppressionStandsButNotPlainOnes() {
        // The server built on the temporary directory supplies the level the stands need.
        ServerLevel level = new MinecraftServer(dir).m_129783_();
        ArmorStand marked = new ArmorStand(EntityType.ARMOR_STAND, level);
        writeSuppressionData(marked);
        SuppressionDummyUtil.markSuppressionDummy(marked);
        ArmorStand dataOnly = new ArmorStand(EntityType.ARMOR_STAND, level); // e.g. spawned before the marker existed
        writeSuppressionData(dataOnly);

        assertTrue(SuppressionDummyUtil.isSuppressionDummy(marked));
        assertTrue(SuppressionDummyUtil.isSuppressionDummy(dataOnly));
        // A stand with neither the marker nor the suppression data must not be recognised.
        assertFalse(SuppressionDummyUtil.isSuppressionDummy(new ArmorStand(EntityType.ARMOR_STAND, level)));
        // Null is accepted and reported as not a suppression dummy.
        assertFalse(SuppressionDummyUtil.isSuppressionDummy(null));
    }
}
