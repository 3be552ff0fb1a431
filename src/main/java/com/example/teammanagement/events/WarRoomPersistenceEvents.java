/*
 * Saves the static WarRoom state as an NBT file in the server's data directory and reads it back
 * when the world loads. Saves happen on level save events and again at server stop. Every handler
 * acts only on the level whose key equals Level.f_46428_, so the file is written or read once per
 * cycle rather than once per level. Before each save, the previous file is moved to a ".bak" copy.
 * Loading uses the main file, or the backup when the main file is missing or fails to read. When
 * neither file exists, WarRoom is left untouched. IOExceptions are logged and not rethrown to the
 * event bus.
 */
package com.example.teammanagement.events;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.cortex.WarRoom;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 战场态势持久化事件处理
 * 职责：在世界保存/加载时保存/恢复战场态势数据
 */
@Mod.EventBusSubscriber(modid = "teammanagement")
public class WarRoomPersistenceEvents {

    /**
     * The backup name is this name plus ".bak", and save and load build both paths the same way,
     * so a rename must keep them in step.
     */
    private static final String WARROOM_FILENAME = "warroom.dat";

    /**
     * 世界保存时保存WarRoom数据
     */
    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        // Returns early when m_5776_ reports true, before the level is cast to ServerLevel.
        if (event.getLevel().m_5776_()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // 只在主世界保存时执行
        if (serverLevel.m_46472_() != Level.f_46428_) {
            return;
        }

        saveToWorld(serverLevel);
    }

    /**
     * 服务器停止时保存WarRoom数据
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Looks for the level keyed Level.f_46428_ and saves once; if no level matches, nothing is
        // written at shutdown.
        for (ServerLevel level : event.getServer().m_129785_()) {
            if (level.m_46472_() == Level.f_46428_) {
                saveToWorld(level);
                break;
            }
        }
    }

    /**
     * 世界加载时加载WarRoom数据
     */
    @SubscribeEvent
    public static void onWorldLoad(LevelEvent.Load event) {
        if (event.getLevel().m_5776_()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // 只在主世界加载时执行
        if (serverLevel.m_46472_() != Level.f_46428_) {
            return;
        }

        loadFromWorld(serverLevel);
    }

    private static void saveToWorld(ServerLevel level) {
        try {
            // The directory data/team_management is resolved under the path m_129843_ returns for
            // LevelResource.f_78182_, and loadFromWorld repeats this resolution exactly.
            Path dataDir = level.m_7654_()
                    .m_129843_(LevelResource.f_78182_)
                    .resolve("data/team_management");

            Files.createDirectories(dataDir);

            Path filePath = dataDir.resolve(WARROOM_FILENAME);
            Path backupPath = dataDir.resolve(WARROOM_FILENAME + ".bak");

            // 轮转备份
            if (Files.exists(filePath)) {
                try {
                    // The old backup is deleted first because Files.move without REPLACE_EXISTING
                    // fails when the target exists. A rotation failure is only logged, and the
                    // write below still goes ahead.
                    Files.deleteIfExists(backupPath);
                    Files.move(filePath, backupPath);
                } catch (IOException e) {
                    TeamManagementMod.LOGGER.warn("Failed to rotate WarRoom backup", e);
                }
            }

            // The main file has already been moved away at this point. If the write throws, only
            // the backup remains, and loadFromWorld will fall back to it.
            CompoundTag tag = WarRoom.save();
            NbtIo.m_128944_(tag, filePath.toFile());

            TeamManagementMod.LOGGER.debug("Saved WarRoom to {}", filePath);

        } catch (IOException e) {
            TeamManagementMod.LOGGER.error("Failed to save WarRoom", e);
        }
    }

    private static void loadFromWorld(ServerLevel level) {
        try {
            Path dataDir = level.m_7654_()
                    .m_129843_(LevelResource.f_78182_)
                    .resolve("data/team_management");

            Path filePath = dataDir.resolve(WARROOM_FILENAME);
            Path backupPath = dataDir.resolve(WARROOM_FILENAME + ".bak");

            // There are three cases: the main file exists and is read; only the backup exists and
            // is read in its place; neither exists and WarRoom keeps its current state.
            if (!Files.exists(filePath)) {
                if (!Files.exists(backupPath)) {
                    TeamManagementMod.LOGGER.info("No existing WarRoom file, starting fresh");
                    return;
                }
                TeamManagementMod.LOGGER.warn("WarRoom file missing, attempting to restore from backup...");
                filePath = backupPath;
            }

            CompoundTag tag;
            try {
                tag = NbtIo.m_128937_(filePath.toFile());
            } catch (IOException e) {
                // Rethrows when the file that failed was already the backup or no backup exists,
                // so the outer catch logs it and WarRoom.load is skipped.
                if (filePath.equals(backupPath) || !Files.exists(backupPath)) {
                    throw e;
                }
                TeamManagementMod.LOGGER.error("Main WarRoom file corrupted, falling back to backup!", e);
                // If the backup also fails to read, its IOException goes to the outer catch and
                // WarRoom is not loaded.
                tag = NbtIo.m_128937_(backupPath.toFile());
            }

            WarRoom.load(tag);
            TeamManagementMod.LOGGER.info("Loaded WarRoom from {}", filePath);

        } catch (IOException e) {
            TeamManagementMod.LOGGER.error("Failed to load WarRoom", e);
        }
    }
}
