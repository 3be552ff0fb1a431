// Stand-in for Minecraft's /item command, the part that arms entities:
// `item replace entity <targets> weapon.mainhand|armor.chest with <item>[{nbt}]`.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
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
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.f_41852_); // the vanilla items are registered
        var targets = Commands.argument("targets", EntityArgument.entities());
        // Only these two slots are registered; vanilla's slot argument accepts any slot name, and
        // its command also takes an optional count.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.MAINHAND, EquipmentSlot.CHEST}) {
            targets.then(Commands.literal(slot == EquipmentSlot.MAINHAND ? "weapon.mainhand" : "armor.chest").then(Commands.literal("with")
                    .then(Commands.argument("item", StringArgumentType.greedyString()).executes(ctx -> replace(ctx, slot)))));
        }
        dispatcher.register(Commands.literal("item").requires(s -> s.m_6761_(2))
                .then(Commands.literal("replace").then(Commands.literal("entity").then(targets))));
    }

    private static int replace(CommandContext<CommandSourceStack> ctx, EquipmentSlot slot) throws CommandSyntaxException {
        String arg = StringArgumentType.getString(ctx, "item").trim();
        int nbt = arg.indexOf('{');
        String id = nbt < 0 ? arg : arg.substring(0, nbt).trim();
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        if (item == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown item '" + id + "'"));
            return 0;
        }
        int count = 0;
        for (Entity e : EntityArgument.getEntities(ctx, "targets")) {
            // Vanilla fails when no target takes the item; here a count of zero is still reported
            // as a success.
            if (e instanceof LivingEntity living) {
                ItemStack stack = new ItemStack(item);
                if (nbt >= 0) stack.m_41784_().m_128391_(TagParser.m_129359_(arg.substring(nbt)));
                living.m_8061_(slot, stack);
                count++;
            }
        }
        int n = count;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Replaced a slot on " + n + " entities with [" + id + "]"), true);
        return count;
    }
}
