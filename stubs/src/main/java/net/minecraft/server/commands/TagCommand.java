// Stand-in for Minecraft's /tag command: `tag <targets> add|remove <name>` and `tag <targets> list` (entity tags).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.Collection;
import java.util.TreeSet;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class TagCommand {
    private TagCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tag").requires(s -> s.m_6761_(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.literal("add").then(Commands.argument("name", StringArgumentType.word()).executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            int count = 0;
                            for (Entity e : EntityArgument.getEntities(ctx, "targets")) if (e.m_20049_(name)) count++;
                            int added = count;
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Added tag '" + name + "' to " + added + " entities"), true);
                            return added;
                        })))
                        .then(Commands.literal("remove").then(Commands.argument("name", StringArgumentType.word()).executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            int count = 0;
                            for (Entity e : EntityArgument.getEntities(ctx, "targets")) if (e.m_20137_(name)) count++;
                            int removed = count;
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Removed tag '" + name + "' from " + removed + " entities"), true);
                            return removed;
                        })))
                        .then(Commands.literal("list").executes(ctx -> {
                            Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                            TreeSet<String> tags = new TreeSet<>();
                            for (Entity e : targets) tags.addAll(e.m_19880_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(targets.size() + " entities have " + tags.size()
                                    + " total tags: " + String.join(", ", tags)), false);
                            return tags.size();
                        }))));
    }
}
