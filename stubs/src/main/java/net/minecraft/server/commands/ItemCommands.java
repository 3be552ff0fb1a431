// Stand-in for Minecraft's /item command, the part that arms entities:
// `item replace entity <targets> weapon.mainhand with <item>`.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCommands {
    private ItemCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("item").requires(s -> s.m_6761_(2))
                .then(Commands.literal("replace").then(Commands.literal("entity")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .then(Commands.literal("weapon.mainhand").then(Commands.literal("with")
                                        .then(Commands.argument("item", StringArgumentType.greedyString()).executes(ctx -> {
                                            String id = StringArgumentType.getString(ctx, "item").trim();
                                            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
                                            if (item == null) {
                                                ctx.getSource().m_81352_(Component.m_237113_("Unknown item '" + id + "'"));
                                                return 0;
                                            }
                                            int count = 0;
                                            for (Entity e : EntityArgument.getEntities(ctx, "targets")) {
                                                if (e instanceof LivingEntity living) {
                                                    living.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
                                                    count++;
                                                }
                                            }
                                            int n = count;
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Replaced a slot on " + n + " entities with [" + id + "]"), true);
                                            return count;
                                        }))))))));
    }
}
