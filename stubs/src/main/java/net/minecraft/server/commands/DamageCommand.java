// Stand-in for Minecraft's /damage command: hurts the targets by an amount (generic damage).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class DamageCommand {
    private DamageCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("damage").requires(s -> s.m_6761_(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0)).executes(ctx -> {
                            // Vanilla takes one target, a float amount and a damage type, and
                            // fails when hurt is refused; here refusals only lower the count.
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            int hurt = 0;
                            for (Entity e : EntityArgument.getEntities(ctx, "targets")) {
                                if (e.m_6469_(new DamageSource("generic", Set.of(), null, null), amount)) hurt++;
                            }
                            int count = hurt;
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Applied " + amount + " damage to " + count + " entities"), true);
                            return count;
                        }))));
    }
}
