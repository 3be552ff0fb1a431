// Stand-in for Minecraft's /tag command: `tag <targets> add|remove <name>` and `tag <targets> list` (entity tags).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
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
                        .then(Commands.literal("add").then(Commands.argument("name", StringArgumentType.word()).executes(ctx -> change(ctx, true))))
                        .then(Commands.literal("remove").then(Commands.argument("name", StringArgumentType.word()).executes(ctx -> change(ctx, false))))
                        .then(Commands.literal("list").executes(ctx -> {
                            Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                            TreeSet<String> tags = new TreeSet<>();
                            for (Entity e : targets) tags.addAll(e.m_19880_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(targets.size() + " entities have " + tags.size()
                                    + " total tags: " + String.join(", ", tags)), false);
                            return tags.size();
                        }))));
    }

    /** Adds the tag to (or removes it from) each target; the count of those it changed. */
    private static int change(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        int count = 0;
        // Vanilla throws an error when no target changes; here zero is reported as a success and
        // returned.
        for (Entity e : EntityArgument.getEntities(ctx, "targets")) if (add ? e.m_20049_(name) : e.m_20137_(name)) count++;
        int changed = count;
        ctx.getSource().m_288197_(() -> Component.m_237113_((add ? "Added tag '" + name + "' to " : "Removed tag '" + name + "' from ")
                + changed + " entities"), true);
        return changed;
    }
}
