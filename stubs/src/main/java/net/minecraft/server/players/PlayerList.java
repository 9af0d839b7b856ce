// Stand-in for Minecraft's PlayerList (not served here): the players online. A player who leaves
// has their data, stats and advancements saved under <world>/players, the old data file kept as
// .dat_old, as the game does.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players.values()) {
            if (player.getName().getString().equals(name)) {
                return player;
            }
        }
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.put(player.getUUID(), player);
        server.sendSystemMessage(Component.literal(player.getName().getString() + " joined the game (" + player.getUUID() + ")"));
        // Join listeners receive null for the packet sender here, whereas Fabric passes a usable
        // sender.
        ServerPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(player.connection, null, server));
    }

    public void remove(ServerPlayer player) {
        players.remove(player.getUUID());
        try {
            save(player);
        } catch (IOException e) {
            server.sendSystemMessage(Component.literal("Failed to save player data: " + e));
        }
        player.disconnect();
        server.sendSystemMessage(Component.literal(player.getName().getString() + " left the game"));
        ServerPlayConnectionEvents.DISCONNECT.fire(listener -> listener.accept(player.connection, server));
    }

    private void save(ServerPlayer player) throws IOException {
        Path root = server.getWorldPath(LevelResource.ROOT).resolve("players");
        String uuid = player.getUUID().toString();
        Path data = root.resolve("data").resolve(uuid + ".dat");
        Files.createDirectories(data.getParent());
        if (Files.exists(data)) {
            Files.move(data, data.resolveSibling(uuid + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
        }
        // Player data is written as plain name and health lines rather than the game's NBT, and
        // stats and advancements as empty JSON objects.
        Files.writeString(data, "name=" + player.getName().getString() + "\nhealth=" + player.getHealth() + "\n");
        for (String kind : List.of("stats", "advancements")) {
            Path file = root.resolve(kind).resolve(uuid + ".json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{}\n");
        }
    }
}
