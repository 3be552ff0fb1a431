/*
 * Persists TrainingArenaManager's state as the NBT file training_arenas.dat in the world's
 * data/team_management folder and keeps the prior file as a .bak copy. Loading runs on server
 * start, and saving runs on each save of the Level.f_46428_ level and on server stop. A load
 * prefers the main file and falls back to the backup when the main file is missing or fails to
 * read.
 */
package com.example.teammanagement.events;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.training.TrainingArenaManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teammanagement")
public final class TrainingPersistenceEvents {

    private static final String FILENAME = "training_arenas.dat";

    private TrainingPersistenceEvents() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld == null) return;
        loadFromWorld(overworld);
    }

    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;
        saveToWorld(level);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (ServerLevel level : event.getServer().m_129785_()) {
            if (level.m_46472_() == Level.f_46428_) {
                saveToWorld(level);
                break;
            }
        }
    }

    private static void saveToWorld(ServerLevel level) {
        try {
            Path dir = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data/team_management");
            // Creates the folder on the first save; an IOException here aborts the save and is
            // logged.
            Files.createDirectories(dir);

            Path filePath = dir.resolve(FILENAME);
            Path backupPath = dir.resolve(FILENAME + ".bak");

            // Keep the previous file as a backup; failing to do so does not stop the save
            if (Files.exists(filePath)) {
                try {
                    Files.deleteIfExists(backupPath);
                    Files.move(filePath, backupPath);
                } catch (IOException ignored) {
                }
            }

            CompoundTag tag = TrainingArenaManager.snapshotToTag();
            // If the process stops between the move and this write, only the .bak exists, and
            // loadFromWorld handles that case by reading the backup.
            NbtIo.m_128944_(tag, filePath.toFile());
        } catch (IOException e) {
            TeamManagementMod.LOGGER.error("Failed to save training arenas", e);
        }
    }

    private static void loadFromWorld(ServerLevel level) {
        try {
            Path dir = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data/team_management");
            Path filePath = dir.resolve(FILENAME);
            Path backupPath = dir.resolve(FILENAME + ".bak");

            // Example: with only training_arenas.dat.bak present, the backup is read as if it were
            // the main file; with neither file present, the method returns with no restore and no
            // log.
            if (!Files.exists(filePath)) {
                if (Files.exists(backupPath)) {
                    filePath = backupPath;
                } else {
                    return;
                }
            }

            CompoundTag tag;
            try {
                tag = NbtIo.m_128937_(filePath.toFile());
            } catch (IOException e) {
                // The backup is tried only when the failed read was the main file and a backup
                // exists; otherwise the first error goes to the outer catch and is logged.
                if (filePath.equals(backupPath) || !Files.exists(backupPath)) {
                    throw e;
                }
                tag = NbtIo.m_128937_(backupPath.toFile());
            }

            TrainingArenaManager.restoreFromTag(tag);
            TeamManagementMod.LOGGER.info("Restored training arenas from {}", filePath);
        } catch (IOException e) {
            TeamManagementMod.LOGGER.error("Failed to load training arenas", e);
        }
    }
}
