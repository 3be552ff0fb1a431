/*
 * Registers an operator-gated qlearning command whose start, stop and status subcommands control
 * and report on the Cortex dashboard web server held by CortexDashboardServer. Each handler first
 * asks isRunning and replies to the command source. The start and status handlers then call
 * sendLink, which rebuilds the dashboard address from the configured port. Handlers return 1 when
 * they act or report and 0 when refused or failed.
 */
package com.example.teammanagement.command;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.CortexDashboardServer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

public class QLearningCommand {
    
    /**
     * All three subcommands hang off one root literal, and the requires check with level 2 applies
     * to each of them, so a source that fails it cannot reach any of them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("qlearning")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("start")
                    .executes(QLearningCommand::startDashboard)
                )
                .then(Commands.m_82127_("stop")
                    .executes(QLearningCommand::stopDashboard)
                )
                .then(Commands.m_82127_("status")
                    .executes(QLearningCommand::statusDashboard)
                )
        );
    }
    
    /**
     * Order matters here: the config switch is checked before anything else, and a second start is
     * turned away with the link rather than starting another server.
     */
    private static int startDashboard(CommandContext<CommandSourceStack> ctx) {
        if (!TeamConfig.COMMON.enableTacticalCortex.get()) {
            ctx.getSource().m_81352_(Component.m_237113_("Tactical Cortex is disabled in config."));
            return 0;
        }

        if (CortexDashboardServer.isRunning()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("Dashboard is already running!"), false);
            sendLink(ctx.getSource());
            return 1;
        }
        
        // Falls back to 8080 if reading the configured port throws, so a bad config value still
        // lets the server start.
        int port = 8080;
        try {
            port = TeamConfig.COMMON.tacticalCortexDashboardPort.get();
        } catch (Exception ignored) {}
        
        // start returns nothing, so success is judged by asking isRunning again right after it.
        CortexDashboardServer.start(port);
        
        if (CortexDashboardServer.isRunning()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("Cortex Dashboard started successfully."), true);
            sendLink(ctx.getSource());
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("Failed to start dashboard. Check server logs."));
            return 0;
        }
    }
    
    private static int stopDashboard(CommandContext<CommandSourceStack> ctx) {
        if (!CortexDashboardServer.isRunning()) {
            ctx.getSource().m_81352_(Component.m_237113_("Dashboard is not running."));
            return 0;
        }
        
        CortexDashboardServer.stop();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Cortex Dashboard stopped."), true);
        return 1;
    }
    
    /**
     * Always returns 1, since reporting a stopped server is not a failure; only the running case
     * adds the link.
     */
    private static int statusDashboard(CommandContext<CommandSourceStack> ctx) {
        boolean running = CortexDashboardServer.isRunning();
        
        MutableComponent msg = Component.m_237113_("Cortex Dashboard Status: ");
        if (running) {
            msg.m_7220_(Component.m_237113_("RUNNING").m_130940_(ChatFormatting.GREEN));
            ctx.getSource().m_288197_(() -> msg, false);
            sendLink(ctx.getSource());
        } else {
            msg.m_7220_(Component.m_237113_("STOPPED").m_130940_(ChatFormatting.RED));
            ctx.getSource().m_288197_(() -> msg, false);
        }
        
        return 1;
    }
    
    private static void sendLink(CommandSourceStack src) {
        int port = 8080;
        try {
            port = TeamConfig.COMMON.tacticalCortexDashboardPort.get();
        } catch (Exception ignored) {}
        
        String url = "http://localhost:" + port;
        MutableComponent link = Component.m_237113_("Click here to open Dashboard: ")
                .m_7220_(Component.m_237113_(url)
                        .m_130938_(style -> style
                                .m_131140_(ChatFormatting.AQUA)
                                .m_131162_(true)
                                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Open in Browser")))));
        src.m_288197_(() -> link, false);
    }
}
