// Stand-in for Minecraft's CommandSourceStack (not served here): who runs a command, with what
// permissions. Its replies go to the server console.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Permissions permissions;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, Permissions permissions) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Null for the console.
     */
    public ServerPlayer getPlayer() {
        return player;
    }

    public Permissions permissions() {
        return permissions;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        server.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        server.sendSystemMessage(message);
    }
}
