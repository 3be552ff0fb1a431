// Stand-in for Minecraft's /worldborder command, the parts that place the border:
// `worldborder set <size>` and `worldborder center <x> <z>` (the level the command runs in).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.border.WorldBorder;

public final class WorldBorderCommand {
    private WorldBorderCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("worldborder").requires(s -> s.m_6761_(2))
                .then(Commands.literal("set").then(Commands.argument("distance", StringArgumentType.greedyString()).executes(ctx -> {
                    double size = Double.parseDouble(StringArgumentType.getString(ctx, "distance").trim());
                    // There is no range check and no failure when the size is unchanged, and 1 is
                    // returned, where vanilla fails on a same or out-of-range size and returns the
                    // change in size.
                    ctx.getSource().m_81372_().m_6857_().m_61917_(size);
                    ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                            "Set the world border to %.1f block(s) wide", size)), true);
                    return 1;
                })))
                .then(Commands.literal("center").then(Commands.argument("pos", StringArgumentType.greedyString()).executes(ctx -> {
                    String[] v = StringArgumentType.getString(ctx, "pos").trim().split("\\s+");
                    double x = Double.parseDouble(v[0]), z = Double.parseDouble(v[1]);
                    WorldBorder border = ctx.getSource().m_81372_().m_6857_();
                    border.m_61949_(x, z);
                    ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                            "Set the center of the world border to %.2f, %.2f", x, z)), true);
                    return 1;
                }))));
    }
}
