// Stand-in for Minecraft's /fill command: `fill <x1> <y1> <z1> <x2> <y2> <z2> <block>` sets every block of the box.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class FillCommand {
    private FillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("fill").requires(s -> s.m_6761_(2))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(ctx -> {
                    String[] v = StringArgumentType.getString(ctx, "args").trim().split("\\s+");
                    int[] c = new int[6];
                    for (int i = 0; i < 6; i++) c[i] = (int) Math.floor(Double.parseDouble(v[i]));
                    Blocks.f_50016_.m_49966_(); // the game's blocks are registered
                    Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(v[6]));
                    int count = 0;
                    // Coordinates are absolute only, there is no volume limit, and every block of
                    // the box is counted even if unchanged, while vanilla counts only changed
                    // blocks and fails when none change.
                    for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
                        for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                            for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                                ctx.getSource().m_81372_().m_7731_(new BlockPos(x, y, z), block.m_49966_(), 3);
                                count++;
                            }
                        }
                    }
                    int filled = count;
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Successfully filled " + filled + " block(s)"), true);
                    return filled;
                })));
    }
}
