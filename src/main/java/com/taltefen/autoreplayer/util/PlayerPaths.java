/*
 * Builds paths to a player's save files under the world's players folder, named by UUID:
 * data/<uuid>.dat, stats/<uuid>.json and advancements/<uuid>.json.
 */
package com.taltefen.autoreplayer.util;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class PlayerPaths {

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private PlayerPaths() {
    }

    public static Path playersRoot(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("players");
    }

    public static Path dataPath(MinecraftServer server, UUID uuid) {
        return playersRoot(server).resolve("data").resolve(uuid + ".dat");
    }

    public static Path statsPath(MinecraftServer server, UUID uuid) {
        return playersRoot(server).resolve("stats").resolve(uuid + ".json");
    }

    public static Path advancementsPath(MinecraftServer server, UUID uuid) {
        return playersRoot(server).resolve("advancements").resolve(uuid + ".json");
    }
}
