// Stand-in for Pehkui's /scale command, the part that sets the base scale: `scale set <scale> <targets>`.
package virtuoel.pehkui.server.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import virtuoel.pehkui.api.ScaleTypes;

/**
 * Registers a permission-level-2 `scale set` command that parses the scale word with
 * Float.parseFloat and sets each target's BASE scale, returning the count.
 */
@Mod.EventBusSubscriber(modid = "pehkui")
public final class ScaleCommand {
    private ScaleCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("scale").requires(s -> s.m_6761_(2))
                .then(Commands.literal("set").then(Commands.argument("scale", StringArgumentType.word())
                        .then(Commands.argument("targets", EntityArgument.entities()).executes(ctx -> {
                            float scale = Float.parseFloat(StringArgumentType.getString(ctx, "scale"));
                            int n = 0;
                            for (Entity e : EntityArgument.getEntities(ctx, "targets")) {
                                ScaleTypes.BASE.getScaleData(e).setScale(scale);
                                n++;
                            }
                            int count = n;
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Set the base scale of " + count + " entities to " + scale), true);
                            return count;
                        })))));
    }
}
