/*
 * Operator commands under cortex move data between the running server and NBT .dat files in one
 * config directory: learned WarRoom data, player demo recordings and training arena snapshots.
 * Other subcommands give read-only reports on table size and the exploration rate. Single export
 * and import handle only the WarRoom tag, while export-all and import-all handle all three
 * datasets under one base name with the suffixes _warroom, _demos and _arenas. Demo data is not
 * serialized here: it is copied as a file to and from the world's data/team_management folder, and
 * import reloads it through DemoPersistence afterward. Handlers return 0 when they refuse input or
 * an I/O error escapes, with the import-all rule noted on that handler.
 */
package com.example.teammanagement.commands;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.cortex.WarRoom;
import com.example.teammanagement.cortex.player.DemoPersistence;
import com.example.teammanagement.training.TrainingArenaManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class CortexCommands {
    /**
     * A relative path, so it resolves against the server process's working directory; every
     * export, import and listing uses it.
     */
    private static final String EXPORT_DIR = "config/team_management/brains/";
    
    /**
     * StringArgumentType.string() accepts a single word or a quoted string, so names containing
     * spaces must be quoted; the level 2 requires check covers every subcommand.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("cortex")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("export")
                    .then(Commands.m_82129_("name", StringArgumentType.string())
                        .executes(ctx -> exportBrain(ctx, StringArgumentType.getString(ctx, "name")))
                    )
                )
                .then(Commands.m_82127_("export-all")
                    .then(Commands.m_82129_("name", StringArgumentType.string())
                        .executes(ctx -> exportAll(ctx, StringArgumentType.getString(ctx, "name")))
                    )
                )
                .then(Commands.m_82127_("import")
                    .then(Commands.m_82129_("filename", StringArgumentType.string())
                        .executes(ctx -> importBrain(ctx, StringArgumentType.getString(ctx, "filename")))
                    )
                )
                .then(Commands.m_82127_("import-all")
                    .then(Commands.m_82129_("filename", StringArgumentType.string())
                        .executes(ctx -> importAll(ctx, StringArgumentType.getString(ctx, "filename")))
                    )
                )
                .then(Commands.m_82127_("list")
                    .executes(CortexCommands::listBrains)
                )
                .then(Commands.m_82127_("stats")
                    .executes(CortexCommands::showStats)
                )
                .then(Commands.m_82127_("epsilon")
                    .executes(CortexCommands::showEpsilon)
                )
        );
    }
    
    /**
     * Writes the current WarRoom state to one file, creating the directory first so a fresh server
     * can export.
     */
    private static int exportBrain(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            Files.createDirectories(exportDir);
            
            // Appends the extension only when it is missing: "alpha" and "alpha.dat" both become
            // alpha.dat.
            String filename = name.endsWith(".dat") ? name : name + ".dat";
            Path filePath = exportDir.resolve(filename).normalize();
            // Normalizing the resolved path and requiring it to stay under the export directory
            // rejects names that climb out of it. For example, "../x" normalizes to
            // config/team_management/x.dat and is refused.
            if (!filePath.startsWith(exportDir.normalize())) {
                ctx.getSource().m_81352_(Component.m_237113_("Invalid brain name: " + name));
                return 0;
            }
            
            CompoundTag tag = WarRoom.save();
            NbtIo.m_128944_(tag, filePath.toFile());
            
            ctx.getSource().m_288197_(() -> 
                Component.m_237113_("Exported brain to: " + filename)
                    .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Export failed: " + e.getMessage()));
            TeamManagementMod.LOGGER.error("Export failed", e);
            return 0;
        }
    }
    
    /**
     * Uses exportBrain's extension rule and replaces the live WarRoom state with the file's
     * contents through WarRoom.load; a missing file is reported without touching the current
     * state.
     */
    private static int importBrain(CommandContext<CommandSourceStack> ctx, String filename) {
        try {
            String finalFilename = filename.endsWith(".dat") ? filename : filename + ".dat";
            Path filePath = Path.of(EXPORT_DIR).resolve(finalFilename);
            
            if (!Files.exists(filePath)) {
                ctx.getSource().m_81352_(Component.m_237113_("Brain file not found: " + finalFilename));
                return 0;
            }
            
            CompoundTag tag = NbtIo.m_128937_(filePath.toFile());
            WarRoom.load(tag);
            
            ctx.getSource().m_288197_(() -> 
                Component.m_237113_("Imported brain from: " + finalFilename)
                    .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Import failed: " + e.getMessage()));
            TeamManagementMod.LOGGER.error("Import failed", e);
            return 0;
        }
    }
    
    /**
     * An absent directory is reported the same way as an empty one, as success, since nothing has
     * been exported yet.
     */
    private static int listBrains(CommandContext<CommandSourceStack> ctx) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            
            if (!Files.exists(exportDir)) {
                ctx.getSource().m_288197_(() -> 
                    Component.m_237113_("No exported brains found."), false);
                return 1;
            }
            
            // Lists only the directory's direct entries, keeps names ending in .dat and reports
            // bare file names, so files written by export-all appear here too. The order follows
            // the file system listing.
            List<String> brains = Files.list(exportDir)
                .filter(path -> path.toString().endsWith(".dat"))
                .map(path -> path.getFileName().toString())
                .collect(Collectors.toList());
            
            if (brains.isEmpty()) {
                ctx.getSource().m_288197_(() -> 
                    Component.m_237113_("No exported brains found."), false);
            } else {
                // Joining with a newline plus two spaces, and using the same prefix, puts each
                // name on its own indented line.
                String brainList = String.join("\n  ", brains);
                ctx.getSource().m_288197_(() -> 
                    Component.m_237113_("Available brains:\n  " + brainList)
                        .m_130940_(ChatFormatting.YELLOW), false);
            }
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Failed to list brains: " + e.getMessage()));
            TeamManagementMod.LOGGER.error("List failed", e);
            return 0;
        }
    }
    
    private static int showStats(CommandContext<CommandSourceStack> ctx) {
        int stateCount = WarRoom.getStateCount();
        // Integer arithmetic rounds down: 50000 states give 2000000 / 1024 = 1953 KB, and any
        // count under 26 shows 0 KB.
        int memoryKB = (stateCount * 40) / 1024; // Estimate: ~40 bytes per state
        
        // The 50000 shown is fixed text, not a value read from WarRoom.
        ctx.getSource().m_288197_(() -> 
            Component.m_237113_("WarRoom Stats:\n")
                .m_130946_("  States learned: " + stateCount + " / 50000\n")
                .m_130946_("  Memory usage: ~" + memoryKB + " KB")
                .m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }
    
    /**
     * Writes up to three files that share one base name. Each dataset sits in its own try block,
     * so one failure is logged and skipped while the others still export. The result is 1 even
     * when none succeed; the message count tells how many did.
     */
    private static int exportAll(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            Files.createDirectories(exportDir);
            
            // Strips a trailing .dat, so "run1.dat" and "run1" both yield run1_warroom.dat,
            // run1_demos.dat and run1_arenas.dat.
            String baseName = name.endsWith(".dat") ? name.substring(0, name.length() - 4) : name;
            // Applies the same containment check as exportBrain to the base name, before the
            // suffixes are added.
            if (!exportDir.resolve(baseName).normalize().startsWith(exportDir.normalize())) {
                ctx.getSource().m_81352_(Component.m_237113_("Invalid brain name: " + name));
                return 0;
            }
            
            int exported = 0;
            StringBuilder details = new StringBuilder();
            
            try {
                Path warroomPath = exportDir.resolve(baseName + "_warroom.dat");
                CompoundTag warroomTag = WarRoom.save();
                NbtIo.m_128944_(warroomTag, warroomPath.toFile());
                exported++;
                details.append("\n  WarRoom: ").append(baseName).append("_warroom.dat");
            } catch (Exception e) {
                TeamManagementMod.LOGGER.warn("Failed to export WarRoom", e);
            }
            
            try {
                Path demosPath = exportDir.resolve(baseName + "_demos.dat");
                CompoundTag demoTag = new CompoundTag();
                
                // The demo file is copied as it is from the world save folder rather than rebuilt.
                // With no level or no source file, nothing is written, counted or listed.
                ServerLevel level = ctx.getSource().m_81372_();
                if (level != null) {
                    Path worldDataDir = level.m_7654_()
                        .m_129843_(LevelResource.f_78182_)
                        .resolve("data/team_management");
                    
                    Path sourceFile = worldDataDir.resolve("tm_player_demos.dat");
                    if (Files.exists(sourceFile)) {
                        Files.copy(sourceFile, demosPath, StandardCopyOption.REPLACE_EXISTING);
                        exported++;
                        details.append("\n  Demos: ").append(baseName).append("_demos.dat");
                    }
                }
            } catch (Exception e) {
                TeamManagementMod.LOGGER.warn("Failed to export demos", e);
            }
            
            try {
                Path arenasPath = exportDir.resolve(baseName + "_arenas.dat");
                CompoundTag arenasTag = TrainingArenaManager.snapshotToTag();
                NbtIo.m_128944_(arenasTag, arenasPath.toFile());
                exported++;
                details.append("\n  Arenas: ").append(baseName).append("_arenas.dat");
            } catch (Exception e) {
                TeamManagementMod.LOGGER.warn("Failed to export arenas", e);
            }
            
            // Copies into final locals because the message is built in a lambda, which can only
            // capture effectively final variables.
            final int finalExported = exported;
            final String finalDetails = details.toString();
            ctx.getSource().m_288197_(() -> 
                Component.m_237113_("Exported " + finalExported + " files to " + baseName + ":" + finalDetails)
                    .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Export failed: " + e.getMessage()));
            TeamManagementMod.LOGGER.error("Export-all failed", e);
            return 0;
        }
    }
    
    /**
     * Loads whichever of the three base-name files exist, each in its own try, so a bad file is
     * reported in the details and the rest still load. Returns 1 only if at least one dataset
     * loaded. A base name with no matching files reports all three as not found and returns 0.
     */
    private static int importAll(CommandContext<CommandSourceStack> ctx, String filename) {
        try {
            // Uses the same .dat stripping as exportAll, so a name given to either command finds
            // the same files.
            String baseName = filename.endsWith(".dat") ? filename.substring(0, filename.length() - 4) : filename;
            Path exportDir = Path.of(EXPORT_DIR);
            
            int imported = 0;
            StringBuilder details = new StringBuilder();
            
            Path warroomPath = exportDir.resolve(baseName + "_warroom.dat");
            if (Files.exists(warroomPath)) {
                try {
                    CompoundTag tag = NbtIo.m_128937_(warroomPath.toFile());
                    WarRoom.load(tag);
                    imported++;
                    details.append("\n  WarRoom: loaded");
                } catch (Exception e) {
                    TeamManagementMod.LOGGER.warn("Failed to import WarRoom", e);
                    details.append("\n  WarRoom: FAILED - ").append(e.getMessage());
                }
            } else {
                details.append("\n  WarRoom: file not found");
            }
            
            Path demosPath = exportDir.resolve(baseName + "_demos.dat");
            if (Files.exists(demosPath)) {
                try {
                    // If the source has no level, the demos file is skipped silently: it is not
                    // counted and gets no detail line.
                    ServerLevel level = ctx.getSource().m_81372_();
                    if (level != null) {
                        Path worldDataDir = level.m_7654_()
                            .m_129843_(LevelResource.f_78182_)
                            .resolve("data/team_management");
                        
                        // The file must be copied into the world data folder before
                        // DemoPersistence.load is given that folder, so the imported demos are
                        // what gets read. Creating the folder first covers a world that has none
                        // yet.
                        Files.createDirectories(worldDataDir);
                        Path targetFile = worldDataDir.resolve("tm_player_demos.dat");
                        Files.copy(demosPath, targetFile, StandardCopyOption.REPLACE_EXISTING);
                        
                        DemoPersistence.load(worldDataDir);
                        imported++;
                        details.append("\n  Demos: loaded");
                    }
                } catch (Exception e) {
                    TeamManagementMod.LOGGER.warn("Failed to import demos", e);
                    details.append("\n  Demos: FAILED - ").append(e.getMessage());
                }
            } else {
                details.append("\n  Demos: file not found");
            }
            
            Path arenasPath = exportDir.resolve(baseName + "_arenas.dat");
            if (Files.exists(arenasPath)) {
                try {
                    CompoundTag tag = NbtIo.m_128937_(arenasPath.toFile());
                    TrainingArenaManager.restoreFromTag(tag);
                    imported++;
                    // The arena count is read after restoreFromTag, so it reflects the restored
                    // set.
                    details.append("\n  Arenas: loaded (").append(TrainingArenaManager.getBuiltArenas().size()).append(" arenas)");
                } catch (Exception e) {
                    TeamManagementMod.LOGGER.warn("Failed to import arenas", e);
                    details.append("\n  Arenas: FAILED - ").append(e.getMessage());
                }
            } else {
                details.append("\n  Arenas: file not found");
            }
            
            final int finalImported = imported;
            final String finalDetails = details.toString();
            ctx.getSource().m_288197_(() -> 
                Component.m_237113_("Imported " + finalImported + " datasets from " + baseName + ":" + finalDetails)
                    .m_130940_(ChatFormatting.GREEN), true);
            return imported > 0 ? 1 : 0;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("Import failed: " + e.getMessage()));
            TeamManagementMod.LOGGER.error("Import-all failed", e);
            return 0;
        }
    }
    
    /**
     * Shows the live epsilon from TacticalCortex together with the configured minimum, decay and
     * tick interval, formatted to four or two decimals.
     */
    private static int showEpsilon(CommandContext<CommandSourceStack> ctx) {
        double eps = TacticalCortex.getCurrentEpsilonLive();
        double minE = TeamConfig.COMMON.tacticalCortexMinEpsilon.get();
        double decay = TeamConfig.COMMON.tacticalCortexEpsilonDecay.get();
        int interval = TeamConfig.COMMON.tacticalCortexTickInterval.get();
        
        ctx.getSource().m_288197_(() -> 
            Component.m_237113_("Tactical Cortex Epsilon: " + String.format("%.4f", eps))
                .m_130940_(ChatFormatting.AQUA), false);
        ctx.getSource().m_288197_(() -> 
            Component.m_237113_("  Min: " + String.format("%.2f", minE) + ", Decay: " + String.format("%.4f", decay) + ", Tick Interval: " + interval)
                .m_130940_(ChatFormatting.GRAY), false);
        
        // Epsilon at 0.99 or above warns of fully random actions. Otherwise, within 0.05 of the
        // minimum, it reports learned play: with a minimum of 0.05, any epsilon up to 0.10
        // qualifies. Values in between get no extra line.
        if (eps >= 0.99) {
            ctx.getSource().m_288197_(() -> 
                Component.m_237113_("WARNING: Epsilon at max - mobs taking 100% random actions!")
                    .m_130940_(ChatFormatting.RED), false);
        } else if (eps <= minE + 0.05) {
            ctx.getSource().m_288197_(() -> 
                Component.m_237113_("Epsilon at minimum - mobs taking mostly learned actions.")
                    .m_130940_(ChatFormatting.GREEN), false);
        }
        
        // Always returns 1, since this handler only reads and reports.
        return 1;
    }
}
