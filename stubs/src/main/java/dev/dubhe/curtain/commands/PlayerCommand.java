// Stand-in for Curtain's /player command, its spawn part: `/player <name> spawn [at <x> <y> <z>]` spawns a fake player
// (EntityPlayerMPFake) where the command runs, or at the position given.
package dev.dubhe.curtain.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import dev.dubhe.curtain.features.player.patches.EntityPlayerMPFake;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "curtain")
public final class PlayerCommand {
    private PlayerCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("player").requires(s -> s.m_6761_(2))
                .then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.literal("spawn").executes(ctx -> spawn(ctx, ctx.getSource().m_81371_()))
                                .then(Commands.literal("at").then(Commands.argument("position", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // Reads only three plain numbers; Carpet-style /player
                                            // takes a vec3 argument, which also accepts relative ~
                                            // coordinates.
                                            String[] v = StringArgumentType.getString(ctx, "position").trim().split("\\s+");
                                            return spawn(ctx, new Vec3(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])));
                                        }))))));
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx, Vec3 pos) {
        String name = StringArgumentType.getString(ctx, "player");
        CommandSourceStack source = ctx.getSource();
        EntityPlayerMPFake.createFake(name, source.m_81377_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, source.m_81372_());
        source.m_288197_(() -> Component.m_237113_(name + " joined the game"), false);
        return 1;
    }
}
