/*
 * Registers the /tmtrain command tree and maps each subcommand to a static handler that reads or
 * changes training state and reports the outcome to the command source. The requirement check sits
 * on the root literal, so every subcommand is gated by it, and /tmtrain with no subcommand runs
 * the same handler as status. Handlers hand the work to TrainingArenaManager, PlayerArenaManager,
 * DemoStore, TerrainQTable and TeamConfig and turn their results into messages. Each handler
 * returns 0 on failure and a positive value on success, normally 1, while build returns the number
 * of valid arenas.
 */
package com.example.teammanagement.training;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.player.DemoStore;
import com.example.teammanagement.cortex.player.PlayerSession;
import com.example.teammanagement.cortex.terrain.TerrainQTable;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TrainingCommands {
    private TrainingCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("tmtrain")
                .requires(source -> source.m_6761_(2))
                .executes(TrainingCommands::showStatus)
                .then(Commands.m_82127_("status").executes(TrainingCommands::showStatus))
                .then(Commands.m_82127_("build").executes(TrainingCommands::build))
                .then(Commands.m_82127_("start").executes(TrainingCommands::start))
                .then(Commands.m_82127_("stop").executes(TrainingCommands::stop))
                .then(Commands.m_82127_("reset").executes(TrainingCommands::reset))
                .then(Commands.m_82127_("terrain").executes(TrainingCommands::showTerrainStats))
                .then(Commands.m_82127_("freeze").executes(TrainingCommands::freeze))
                .then(Commands.m_82127_("unfreeze").executes(TrainingCommands::unfreeze))
                .then(Commands.m_82127_("demostatus").executes(TrainingCommands::showDemoStatus))
                .then(Commands.m_82127_("join").executes(TrainingCommands::joinArena))
                .then(Commands.m_82127_("leave").executes(TrainingCommands::leaveArena))
        );
    }

    private static int freeze(CommandContext<CommandSourceStack> ctx) {
        // save() follows set so the new flag value is persisted through the config instead of only
        // changing in memory; unfreeze mirrors this.
        TeamConfig.COMMON.trainingFrozen.set(true);
        TeamConfig.COMMON.trainingFrozen.save();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "Training FROZEN: Q-table writes and demo recording disabled. AI still plays using learned policy."
        ), true);
        return 1;
    }

    private static int unfreeze(CommandContext<CommandSourceStack> ctx) {
        TeamConfig.COMMON.trainingFrozen.set(false);
        TeamConfig.COMMON.trainingFrozen.save();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            "Training UNFROZEN: learning resumed."
        ), true);
        return 1;
    }

    private static int showDemoStatus(CommandContext<CommandSourceStack> ctx) {
        DemoStore store = DemoStore.get();
        int scoped = store.scopedSize();
        int global = store.globalSize();
        int scenarios = store.scenarioCount();
        int activeSessions = PlayerSession.all().size();
        // Config values are read on every call, so the report reflects any freeze or unfreeze done
        // since.
        boolean frozen = TeamConfig.COMMON.trainingFrozen.get();
        boolean enabled = TeamConfig.COMMON.playerDemoEnabled.get();
        double globalScale = TeamConfig.COMMON.playerDemoGlobalScale.get();

        // %.2f prints the scale with two decimals, e.g. 0.5 appears as 0.50, and each \n starts a
        // new line of the report.
        String msg = String.format(
            "Player Demo Status:\n"
            + "  enabled=%s frozen=%s globalScale=%.2f\n"
            + "  scoped states=%d (scenarios=%d)\n"
            + "  global states=%d\n"
            + "  active sessions=%d",
            enabled, frozen, globalScale,
            scoped, scenarios, global, activeSessions
        );
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static int showStatus(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(TrainingArenaManager::buildStatusComponent, false);
        return 1;
    }

    private static int build(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = getServerLevel(ctx.getSource());
        // getServerLevel has already sent the error, so only the failure code is returned.
        if (level == null) {
            return 0;
        }
        if (TrainingScenarioCatalog.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No training scenarios are registered."));
            return 0;
        }

        // Arenas are laid out from the block position derived from the command source's position.
        BlockPos origin = BlockPos.m_274446_(ctx.getSource().m_81371_());
        int built = TrainingArenaManager.buildArenas(level, origin);
        // Status is read after buildArenas so its counts include this attempt.
        TrainingArenaManager.TrainingStatus status = TrainingArenaManager.getStatus();
        if (built <= 0) {
            String buildError = TrainingArenaManager.getLastBuildError();
            // Positive built count but nothing valid returned: report the failed count and the
            // last build error, or point to /tmtrain status. Example: 0 returned with 2 invalid
            // gives "Built 0 valid training arenas, 2 failed." plus the error.
            if (status.builtArenaCount() > 0) {
                ctx.getSource().m_81352_(Component.m_237113_(
                    "Built 0 valid training arenas, " + status.invalidArenaCount() + " failed. "
                        + (buildError != null ? buildError : "Check /tmtrain status.")
                ));
                return 0;
            }
            // Nothing counted as built at all: show the last build error, or a generic message
            // when none was recorded.
            ctx.getSource().m_81352_(Component.m_237113_(buildError != null ? buildError : "Failed to build training arenas."));
            return 0;
        }
        int builtCount = built;
        int failedCount = status.invalidArenaCount();
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Built " + builtCount + " valid training arenas, " + failedCount + " failed."),
            true
        );
        // The command result equals the number of valid arenas, e.g. 3 when three were built.
        return built;
    }

    private static int start(CommandContext<CommandSourceStack> ctx) {
        // Checks run in order: config switch, server world, built arenas, then the manager's own
        // start, so the first failing reason is the one reported.
        if (!TeamConfig.COMMON.trainingRuntimeEnabled.get()) {
            ctx.getSource().m_81352_(Component.m_237113_("Training runtime is disabled in config."));
            return 0;
        }

        ServerLevel level = getServerLevel(ctx.getSource());
        if (level == null) {
            return 0;
        }

        TrainingArenaManager.TrainingStatus status = TrainingArenaManager.getStatus();
        if (status.builtArenaCount() <= 0) {
            ctx.getSource().m_81352_(Component.m_237113_("Build arenas first with /tmtrain build."));
            return 0;
        }

        if (!TrainingArenaManager.start(level)) {
            // A specific readiness blocker from the manager takes precedence over the generic
            // refusal message.
            String blocker = TrainingArenaManager.getStartReadinessBlocker();
            if (blocker != null) {
                ctx.getSource().m_81352_(Component.m_237113_(blocker));
                return 0;
            }
            ctx.getSource().m_81352_(Component.m_237113_("Training runtime is already started or no arenas are available."));
            return 0;
        }

        ctx.getSource().m_288197_(() -> Component.m_237113_("Training runtime started."), true);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) {
        // The manager's boolean alone decides the outcome; false is reported as the runtime not
        // running.
        if (!TrainingArenaManager.stop()) {
            ctx.getSource().m_81352_(Component.m_237113_("Training runtime is not running."));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("Training runtime stopped."), true);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) {
        // False from reset is reported as no arenas being built.
        if (!TrainingArenaManager.reset()) {
            ctx.getSource().m_81352_(Component.m_237113_("No training arenas are built."));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("Training runtime reset."), true);
        return 1;
    }

    private static int showTerrainStats(CommandContext<CommandSourceStack> ctx) {
        // The summary is one newline-separated string; String.split drops trailing empty strings,
        // so a final newline sends no blank message.
        String summary = TerrainQTable.getSummaryForDashboard();
        // Send each line separately
        for (String line : summary.split("\n")) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(line.replace('§', '§')), false);
        }
        return 1;
    }

    private static int joinArena(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            // Null means the join succeeded; any other string is the failure reason and is shown
            // as an error.
            String error = PlayerArenaManager.tryJoinArena(player);
            if (error != null) {
                ctx.getSource().m_81352_(Component.m_237113_(error));
                return 0;
            }
            // §a here and §e below are Minecraft formatting codes that colour the message.
            ctx.getSource().m_288197_(
                () -> Component.m_237113_("§aJoined training arena! Fight the enemies!"),
                true
            );
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_("This command can only be run by a player."));
        return 0;
    }

    private static int leaveArena(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            // No result is checked, so the success message goes out whenever the source is a
            // player.
            PlayerArenaManager.leaveTraining(player);
            ctx.getSource().m_288197_(
                () -> Component.m_237113_("§eLeft training system. Returned to original position."),
                true
            );
            return 1;
        }
        // Any source whose entity is not a ServerPlayer ends here with 0.
        ctx.getSource().m_81352_(Component.m_237113_("This command can only be run by a player."));
        return 0;
    }

    /**
     * Sends its own error when there is no level, so callers only need to return 0 on null.
     */
    private static ServerLevel getServerLevel(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        if (level == null) {
            source.m_81352_(Component.m_237113_("Training commands require a server world."));
            return null;
        }
        return level;
    }
}
