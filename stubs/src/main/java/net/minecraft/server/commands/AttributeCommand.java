// Stand-in for Minecraft's /attribute command, the part that reads a value:
// `attribute <target> <attribute> get`, for the vanilla attributes the stand-in has (e.g. generic.movement_speed).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.Locale;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class AttributeCommand {
    private AttributeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("attribute").requires(s -> s.m_6761_(2))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("attribute", StringArgumentType.word())
                                .then(Commands.literal("get").executes(ctx -> {
                                    Entity e = EntityArgument.getEntity(ctx, "target");
                                    String id = StringArgumentType.getString(ctx, "attribute").replace("minecraft:", "");
                                    // Only these three attributes can be found, by matching
                                    // toString against the id; vanilla resolves any registered
                                    // attribute and throws a command error, not a message and 0,
                                    // when the target is not living or lacks it.
                                    Attribute attribute = Stream.of(Attributes.f_22276_, Attributes.f_22279_, Attributes.f_22284_)
                                            .filter(a -> a.toString().equals(id)).findFirst().orElse(null);
                                    if (!(e instanceof LivingEntity living) || attribute == null || living.m_21051_(attribute) == null) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Entity " + e.m_7755_().getString() + " has no attribute " + id));
                                        return 0;
                                    }
                                    double value = living.m_21051_(attribute).m_22135_();
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                                            "Value of attribute %s for entity %s is %.4f", id, e.m_7755_().getString(), value)), false);
                                    return (int) value;
                                })))));
    }
}
