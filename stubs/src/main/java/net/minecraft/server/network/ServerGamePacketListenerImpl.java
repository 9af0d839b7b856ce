// Stand-in for Minecraft's ServerGamePacketListenerImpl (not served here): a player's connection.
// A kick says why on the console, then the player leaves.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void disconnect(Component reason) {
        MinecraftServer server = player.level().getServer();
        server.sendSystemMessage(Component.literal(player.getName().getString() + " was kicked: " + reason.getString()));
        server.getPlayerList().remove(player);
    }
}
