/*
 * Keeps a per-world tally of player deaths in a JSON file under the world's autoreplayer folder,
 * and holds the whole file in memory as one object. load replaces that object from disk,
 * incrementDeathCount updates one entry by UUID and rewrites the file at once, and getDeathCount
 * and getSortedRanking read the in-memory copy. Every public method except save calls normalize
 * first, and save calls it before writing, so a file that parsed to null or lacked a players list
 * still yields an empty list.
 */
package com.taltefen.autoreplayer.deadscore;

import com.taltefen.autoreplayer.AutoRePlayer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class DeadScoreStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type FILE_TYPE = new TypeToken<DeadScoreFile>() {
    }.getType();

    private DeadScoreFile data = new DeadScoreFile();

    /**
     * Resets to an empty store before reading, so a missing file, an empty file (which Gson parses
     * to null) or a parse error leaves zero players instead of data from an earlier world.
     */
    public void load(MinecraftServer server) {
        Path file = getStorePath(server);
        this.data = new DeadScoreFile();

        if (!Files.exists(file)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            DeadScoreFile loaded = GSON.fromJson(reader, FILE_TYPE);
            if (loaded != null) {
                this.data = loaded;
            }
            normalize();
            AutoRePlayer.LOGGER.info("[ARP] Loaded deadscore file. players={}", this.data.players.size());
        } catch (Exception e) {
            AutoRePlayer.LOGGER.error("[ARP] Failed to load deadscore file: {}", file, e);
        }
    }

    public void save(MinecraftServer server) {
        Path file = getStorePath(server);

        try {
            Files.createDirectories(file.getParent());
            normalize();
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(data, FILE_TYPE, writer);
            }
        } catch (IOException e) {
            AutoRePlayer.LOGGER.error("[ARP] Failed to save deadscore file: {}", file, e);
        }
    }

    /**
     * Returns the count after the increment, so a player's first recorded death gives 1. The name
     * is refreshed on each call so the ranking shows the latest name, and the file is rewritten on
     * every death.
     */
    public int incrementDeathCount(MinecraftServer server, String uuid, String playerName) {
        normalize();

        DeadScoreEntry entry = findOrCreate(uuid, playerName);
        entry.lastKnownName = playerName;
        entry.deathCount += 1;
        save(server);
        return entry.deathCount;
    }

    /**
     * This is a linear scan by UUID string. uuid must be non-null because equals is called on it,
     * and an unknown player gives 0.
     */
    public int getDeathCount(String uuid) {
        normalize();

        for (DeadScoreEntry entry : data.players) {
            if (uuid.equals(entry.uuid)) {
                return entry.deathCount;
            }
        }

        return 0;
    }

    public List<DeadScoreEntry> getSortedRanking() {
        normalize();

        // Sorts a copy so the stored order is left alone: highest count first, with ties broken by
        // name ignoring case. A null name counts as empty and so comes first among ties. Example:
        // bob 5, Alice 5, carl 2 gives Alice, bob, carl.
        List<DeadScoreEntry> sorted = new ArrayList<>(data.players);
        sorted.sort(Comparator
                .comparingInt((DeadScoreEntry entry) -> entry.deathCount)
                .reversed()
                .thenComparing(entry -> entry.lastKnownName == null ? "" : entry.lastKnownName, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    private DeadScoreEntry findOrCreate(String uuid, String playerName) {
        normalize();

        for (DeadScoreEntry entry : data.players) {
            if (uuid.equals(entry.uuid)) {
                return entry;
            }
        }

        // A new entry starts at zero and is appended, and the caller then does the increment.
        DeadScoreEntry created = new DeadScoreEntry(uuid, playerName, 0);
        data.players.add(created);
        return created;
    }

    private void normalize() {
        if (data == null) {
            data = new DeadScoreFile();
        }
        if (data.players == null) {
            data.players = new ArrayList<>();
        }
    }

    private Path getStorePath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("autoreplayer").resolve("deadscore.json");
    }

    private static final class DeadScoreFile {
        private int schemaVersion = 1;
        private List<DeadScoreEntry> players = new ArrayList<>();
    }

    public static final class DeadScoreEntry {
        public String uuid;
        public String lastKnownName;
        public int deathCount;

        public DeadScoreEntry() {
        }

        public DeadScoreEntry(String uuid, String lastKnownName, int deathCount) {
            this.uuid = uuid;
            this.lastKnownName = lastKnownName;
            this.deathCount = deathCount;
        }
    }
}
