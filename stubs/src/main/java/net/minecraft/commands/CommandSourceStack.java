// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission level, and
// where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, int permissionLevel,
            Consumer<Component> output) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // The broadcastToOps flag is ignored. Minecraft also relays the message to operators when
        // the flag is true and the source is not silent.
        output.accept(message.get());
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        m_288197_(message, broadcastToOps);
    }

    public void m_81352_(Component message) {
        output.accept(message);
    }

    public void sendFailure(Component message) {
        m_81352_(message);
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public boolean hasPermission(int level) {
        return m_6761_(level);
    }

    public Entity m_81373_() {
        return entity;
    }

    public Entity getEntity() {
        return m_81373_();
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public ServerLevel getLevel() {
        return m_81372_();
    }

    public Vec3 m_81371_() {
        return position;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public MinecraftServer getServer() {
        return m_81377_();
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }
}
