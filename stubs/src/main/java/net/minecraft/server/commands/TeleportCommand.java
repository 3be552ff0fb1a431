// Stand-in for Minecraft's /tp command: moves the targets to a position, optionally turned to a yaw
// and pitch: `tp <targets> <x> <y> <z> [<yRot> <xRot>]` (absolute coordinates and angles).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class TeleportCommand {
    private TeleportCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tp").requires(s -> s.m_6761_(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", StringArgumentType.greedyString()).executes(ctx -> {
                            String[] v = StringArgumentType.getString(ctx, "location").trim().split("\\s+");
                            double x = Double.parseDouble(v[0]), y = Double.parseDouble(v[1]), z = Double.parseDouble(v[2]);
                            int count = 0;
                            for (Entity e : EntityArgument.getEntities(ctx, "targets")) {
                                // Angles apply only when both are given, so a lone fourth value is
                                // ignored, where vanilla's rotation argument rejects it. Relative
                                // ~ coordinates are not supported here.
                                float yRot = v.length > 4 ? Float.parseFloat(v[3]) : e.m_146908_();
                                float xRot = v.length > 4 ? Float.parseFloat(v[4]) : e.m_146909_();
                                e.m_7678_(x, y, z, yRot, xRot);
                                count++;
                            }
                            int n = count;
                            ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                                    "Teleported %d entities to %.1f, %.1f, %.1f", n, x, y, z)), true);
                            return count;
                        }))));
    }
}
