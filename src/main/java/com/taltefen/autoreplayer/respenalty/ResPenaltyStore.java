/*
 * Keeps a per-world JSON record of each player's death penalty on maximum health and of the
 * mined-block progress that pays it back, held in memory as one ResPenaltyFile. load replaces the
 * in-memory data from the world folder, and the mutating methods write the whole file back through
 * save. Entries are found by a linear scan on uuid and are created only by mutating calls, so
 * getters never add players. normalize repairs a null file or null player list left by
 * deserialization before the list is used.
 */
package com.taltefen.autoreplayer.respenalty;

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
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class ResPenaltyStore {

    public static final double DEFAULT_MAX_HEALTH = 20.0D;
    public static final double MIN_MAX_HEALTH = 4.0D;

    /**
     * Mined blocks needed to clear one penalty step.
     */
    public static final int BLOCKS_PER_HALF_HEART = 6912;
    /**
     * Target health subtracts steps directly, so one death costs 2 health points and each recovery
     * step returns 1.
     */
    public static final int PENALTY_STEPS_PER_DEATH = 2;

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private static final Type FILE_TYPE = new TypeToken<ResPenaltyFile>() {
    }.getType();

    /**
     * Empty and disabled until load replaces it.
     */
    private ResPenaltyFile data = new ResPenaltyFile();

    private void normalize() {
        if (data == null) {
            data = new ResPenaltyFile();
        }
        if (data.players == null) {
            data.players = new ArrayList<>();
        }
    }

    public void load(MinecraftServer server) {
        Path file = getStorePath(server);
        // Reset first so a missing or unreadable file leaves defaults rather than the previous
        // world's data.
        data = new ResPenaltyFile();

        if (!Files.exists(file)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            ResPenaltyFile loaded = GSON.fromJson(reader, FILE_TYPE);
            // Gson yields null for an empty file, in which case the defaults stay.
            if (loaded != null) {
                data = loaded;
            }
            // A JSON file without a players field leaves the list null, and normalize restores it.
            normalize();

            AutoRePlayer.LOGGER.info(
                    "[AutoRePlayer] Loaded resPenalty file. enabled={}, players={}",
                    data.enabled,
                    data.players.size()
            );
        } catch (Exception e) {
            // Any exception, including malformed JSON, is logged here rather than thrown out of
            // load, and data keeps whatever it held when the exception occurred.
            AutoRePlayer.LOGGER.error("[AutoRePlayer] Failed to load resPenalty file: {}", file, e);
        }
    }

    public void save(MinecraftServer server) {
        Path file = getStorePath(server);

        try {
            // Creates the autoreplayer folder on the first save.
            Files.createDirectories(file.getParent());

            normalize();
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(data, FILE_TYPE, writer);
            }
        } catch (IOException e) {
            AutoRePlayer.LOGGER.error("[AutoRePlayer] Failed to save resPenalty file: {}", file, e);
        }
    }

    public boolean isEnabled() {
        return data.enabled;
    }

    public void setEnabled(MinecraftServer server, boolean enabled) {
        data.enabled = enabled;
        save(server);
    }

    public void clearAll(MinecraftServer server) {
        data.enabled = false;
        data.players.clear();
        save(server);
    }

    /**
     * 玩家死亡时：
     * 扣 2 HP = 2 惩罚步数
     */
    public int incrementPenaltyStep(MinecraftServer server, String uuid, String playerName) {
        normalize();

        ResPenaltyEntry entry = findOrCreate(uuid, playerName);
        entry.lastKnownName = playerName;
        // A new player's first death gives 2 steps, so the target max health is 18.0.
        entry.penaltySteps += PENALTY_STEPS_PER_DEATH;

        save(server);
        return entry.penaltySteps;
    }

    public int getPenaltySteps(String uuid) {
        normalize();

        for (ResPenaltyEntry entry : data.players) {
            if (uuid.equals(entry.uuid)) {
                return entry.penaltySteps;
            }
        }

        return 0;
    }

    public int getMinedProgress(String uuid) {
        normalize();

        for (ResPenaltyEntry entry : data.players) {
            if (uuid.equals(entry.uuid)) {
                return entry.minedProgress;
            }
        }

        return 0;
    }

    /**
     * 真正累加已挖方块进度。
     */
    public int addMinedProgress(MinecraftServer server, String uuid, String playerName, int amount) {
        normalize();

        // Non-positive amounts neither create an entry nor write the file.
        if (amount <= 0) {
            return getMinedProgress(uuid);
        }

        ResPenaltyEntry entry = findOrCreate(uuid, playerName);
        entry.lastKnownName = playerName;
        entry.minedProgress += amount;

        save(server);
        return entry.minedProgress;
    }

    /**
     * 累计到治疗阈值时，执行一次治疗：
     * - 惩罚步数 -1
     * - 已挖方块进度 -6912
     */
    public boolean applyOneRecoveryStep(MinecraftServer server, String uuid, String playerName) {
        normalize();

        ResPenaltyEntry entry = findOrCreate(uuid, playerName);
        entry.lastKnownName = playerName;

        // With no penalty, leftover progress is discarded, so blocks mined while healthy cannot be
        // banked toward a later death.
        if (entry.penaltySteps <= 0) {
            entry.minedProgress = 0;
            save(server);
            return false;
        }

        // No save on this path, so a newly created entry stays in memory until the next write.
        if (entry.minedProgress < BLOCKS_PER_HALF_HEART) {
            return false;
        }

        // Only one step is cleared per call: 3 steps and 15000 progress become 2 steps and 8088,
        // so a caller can repeat while this returns true.
        entry.minedProgress -= BLOCKS_PER_HALF_HEART;
        entry.penaltySteps -= 1;

        save(server);
        return true;
    }

    public int getBlocksNeededForNextHalfHeart(String uuid) {
        int penaltySteps = getPenaltySteps(uuid);
        if (penaltySteps <= 0) {
            return 0;
        }

        int progress = getMinedProgress(uuid);
        // Progress at or past the threshold clamps to 0.
        int remaining = BLOCKS_PER_HALF_HEART - progress;
        return Math.max(remaining, 0);
    }

    public int getBlocksNeededToFullRecovery(String uuid) {
        int penaltySteps = getPenaltySteps(uuid);
        if (penaltySteps <= 0) {
            return 0;
        }

        int progress = getMinedProgress(uuid);
        // With 3 steps and 1000 progress, this gives 3 * 6912 - 1000 = 19736.
        return Math.max(penaltySteps * BLOCKS_PER_HALF_HEART - progress, 0);
    }

    public double getTargetMaxHealth(String uuid) {
        int penaltySteps = getPenaltySteps(uuid);
        // 2 steps give 18.0, and 20 steps would give 0 but clamp to 4.0, so steps beyond 16 do not
        // lower health further but must still be mined off.
        return Math.max(MIN_MAX_HEALTH, DEFAULT_MAX_HEALTH - penaltySteps);
    }

    public void resetPlayerProgress(MinecraftServer server, String uuid, String playerName) {
        normalize();

        ResPenaltyEntry entry = findOrCreate(uuid, playerName);
        entry.lastKnownName = playerName;
        entry.penaltySteps = 0;
        entry.minedProgress = 0;

        save(server);
    }

    public List<ResPenaltyEntry> getEntriesSnapshot() {
        normalize();
        // The list is copied, but the entries inside it are the live objects.
        return new ArrayList<>(data.players);
    }

    /**
     * Scanning before adding keeps one entry per uuid, and new entries start with zero steps and
     * progress.
     */
    private ResPenaltyEntry findOrCreate(String uuid, String playerName) {
        normalize();

        for (ResPenaltyEntry entry : data.players) {
            if (uuid.equals(entry.uuid)) {
                return entry;
            }
        }

        ResPenaltyEntry created = new ResPenaltyEntry(uuid, playerName, 0, 0);
        data.players.add(created);
        return created;
    }

    private Path getStorePath(MinecraftServer server) {
        // Resolves to the world root, then autoreplayer/respenalty.json.
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("autoreplayer")
                .resolve("respenalty.json");
    }

    public static final class ResPenaltyFile {
        public int schemaVersion = 1;
        public boolean enabled = false;
        public List<ResPenaltyEntry> players = new ArrayList<>();
    }

    public static final class ResPenaltyEntry {
        public String uuid;
        public String lastKnownName;
        public int penaltySteps;
        public int minedProgress;

        /**
         * Gson can create entries through this no-argument constructor when reading the file.
         */
        public ResPenaltyEntry() {
        }

        public ResPenaltyEntry(String uuid, String lastKnownName, int penaltySteps, int minedProgress) {
            this.uuid = uuid;
            this.lastKnownName = lastKnownName;
            this.penaltySteps = penaltySteps;
            this.minedProgress = minedProgress;
        }
    }
}
