/*
 * Tracks which players are locked for a reset, in two stages, pending and then in progress, along
 * with the last known name of each locked player. It mirrors this state to lock_state.json in the
 * world's autoreplayer folder. Every mutator writes the whole file straight away, so locks survive
 * a restart and load can restore them, after which logCurrentLocks reports any that are left. A
 * player is locked while in either set. movePendingToInProgress moves a player from the first
 * stage to the second, while removeInProgress and removeAnyLock release them.
 */
package com.taltefen.autoreplayer.reset;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class ResetStateStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type FILE_TYPE = new TypeToken<LockStateFile>() {
    }.getType();

    private final Set<UUID> pending = new HashSet<>();
    private final Set<UUID> inProgress = new HashSet<>();
    /**
     * Maps a locked UUID to the player name last passed in, for log output.
     */
    private final Map<UUID, String> names = new HashMap<>();

    public boolean isPending(UUID uuid) {
        return this.pending.contains(uuid);
    }

    public boolean isInProgress(UUID uuid) {
        return this.inProgress.contains(uuid);
    }

    public boolean isLocked(UUID uuid) {
        return isPending(uuid) || isInProgress(uuid);
    }

    /**
     * Returns a read-only copy, so callers can iterate while locks are added or removed.
     */
    public Set<UUID> getPendingSnapshot() {
        return Collections.unmodifiableSet(new HashSet<>(this.pending));
    }

    public Set<UUID> getInProgressSnapshot() {
        return Collections.unmodifiableSet(new HashSet<>(this.inProgress));
    }

    /**
     * A UUID without a stored name, such as one read from a file lacking names, shows as
     * (unknown).
     */
    public String getKnownName(UUID uuid) {
        return this.names.getOrDefault(uuid, "(unknown)");
    }

    public void addPending(MinecraftServer server, UUID uuid, String playerName) {
        this.pending.add(uuid);
        this.names.put(uuid, playerName);
        save(server);
    }

    /**
     * Works even if the player was never pending, and the stored name is overwritten with the one
     * passed in.
     */
    public void movePendingToInProgress(MinecraftServer server, UUID uuid, String playerName) {
        this.pending.remove(uuid);
        this.inProgress.add(uuid);
        this.names.put(uuid, playerName);
        save(server);
    }

    public void removeInProgress(MinecraftServer server, UUID uuid) {
        this.inProgress.remove(uuid);

        // Right after the remove, only pending can still hold the UUID. The name is therefore kept
        // only when the player is still pending, for example after addPending was called again
        // during the reset.
        if (!this.pending.contains(uuid) && !this.inProgress.contains(uuid)) {
            this.names.remove(uuid);
        }

        save(server);
    }

    /**
     * Clears both stages and the name at once, whatever state the player was in.
     */
    public void removeAnyLock(MinecraftServer server, UUID uuid) {
        this.pending.remove(uuid);
        this.inProgress.remove(uuid);
        this.names.remove(uuid);
        save(server);
    }

    public void load(MinecraftServer server) {
        Path file = getStorePath(server);

        // Clearing first means a missing or empty file leaves no locks, instead of locks from an
        // earlier world.
        this.pending.clear();
        this.inProgress.clear();
        this.names.clear();

        if (!Files.exists(file)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            LockStateFile data = GSON.fromJson(reader, FILE_TYPE);

            if (data == null) {
                return;
            }

            if (data.pending != null) {
                this.pending.addAll(data.pending);
            }

            if (data.inProgress != null) {
                this.inProgress.addAll(data.inProgress);
            }

            if (data.names != null) {
                this.names.putAll(data.names);
            }

            // A player whose reset is in progress is no longer counted as pending
            this.pending.removeAll(this.inProgress);

            AutoRePlayer.LOGGER.info(
                    "[ARP] Loaded lock state file. pending={}, inProgress={}",
                    this.pending.size(),
                    this.inProgress.size()
            );
        } catch (Exception e) {
            AutoRePlayer.LOGGER.error("[ARP] Failed to load lock state file: {}", file, e);
        }
    }

    public void save(MinecraftServer server) {
        Path file = getStorePath(server);

        try {
            Files.createDirectories(file.getParent());

            // Copies the sets into plain lists and a map for writing, so the order of UUIDs in the
            // file follows HashSet iteration and carries no meaning.
            LockStateFile data = new LockStateFile();
            data.pending = new ArrayList<>(this.pending);
            data.inProgress = new ArrayList<>(this.inProgress);
            data.names = new HashMap<>(this.names);

            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(data, FILE_TYPE, writer);
            }
        } catch (IOException e) {
            AutoRePlayer.LOGGER.error("[ARP] Failed to save lock state file: {}", file, e);
        }
    }

    public void logCurrentLocks(MinecraftServer server) {
        // Lists pending locks before in-progress ones, each with its known name.
        if (this.pending.isEmpty() && this.inProgress.isEmpty()) {
            AutoRePlayer.LOGGER.info("[ARP] No remaining player locks.");
            return;
        }

        AutoRePlayer.LOGGER.warn("[ARP] Remaining player locks detected after server start.");

        for (UUID uuid : this.pending) {
            AutoRePlayer.LOGGER.warn("[ARP] PENDING - {} ({})", getKnownName(uuid), uuid);
        }

        for (UUID uuid : this.inProgress) {
            AutoRePlayer.LOGGER.warn("[ARP] IN_PROGRESS - {} ({})", getKnownName(uuid), uuid);
        }
    }

    private Path getStorePath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("autoreplayer").resolve("lock_state.json");
    }

    private static final class LockStateFile {
        List<UUID> pending = new ArrayList<>();
        List<UUID> inProgress = new ArrayList<>();
        Map<UUID, String> names = new HashMap<>();
    }
}
