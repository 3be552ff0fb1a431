// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; here, where messages to the
// player go.
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;

public record ServerGamePacketListenerImpl(BiConsumer<Component, Boolean> messages) {
}
