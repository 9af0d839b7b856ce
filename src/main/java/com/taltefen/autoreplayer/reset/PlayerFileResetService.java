/*
 * Wipes a player's saved progress by deleting their player data file, its .dat_old backup, their
 * stats file and their advancements file, taking paths from PlayerPaths. resetPlayerFiles attempts
 * all four deletes first, then logs each outcome, then decides overall success, so one failed
 * delete does not stop the others. Each delete yields a FileDeleteResult whose status drives both
 * the log line and the verdict. A file already absent counts as success, and only a FAILED status
 * makes the reset return false.
 */
package com.taltefen.autoreplayer.reset;

import com.taltefen.autoreplayer.AutoRePlayer;
import com.taltefen.autoreplayer.util.PlayerPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class PlayerFileResetService {
    public boolean resetPlayerFiles(MinecraftServer server, UUID uuid, String playerName) {
        Path dataPath = PlayerPaths.dataPath(server, uuid);
        // The backup sits beside the data file and is named from the UUID's string form plus
        // .dat_old.
        Path dataOldPath = dataPath.resolveSibling(uuid + ".dat_old");
        Path statsPath = PlayerPaths.statsPath(server, uuid);
        Path advancementsPath = PlayerPaths.advancementsPath(server, uuid);
        FileDeleteResult dataResult = deleteIfExists(dataPath);
        FileDeleteResult dataOldResult = deleteOptionalBackup(dataOldPath);
        FileDeleteResult statsResult = deleteIfExists(statsPath);
        FileDeleteResult advancementsResult = deleteIfExists(advancementsPath);

        logResult(playerName, uuid, "data", dataPath, dataResult);
        logResult(playerName, uuid, "data_old", dataOldPath, dataOldResult);
        logResult(playerName, uuid, "stats", statsPath, statsResult);
        logResult(playerName, uuid, "advancements", advancementsPath, advancementsResult);

        // True only when no result is FAILED. For example, data deleted, backup skipped, stats
        // absent and advancements deleted still gives true.
        boolean success = isSuccessful(dataResult, dataOldResult, statsResult, advancementsResult);

        if (!success) {
            AutoRePlayer.LOGGER.error("[ARP] Final reset confirmation failed for {} ({})", playerName, uuid);
        }

        return success;
    }

    /**
     * Differs from deleteIfExists only in reporting a missing file as SKIPPED, which changes the
     * log message. Both statuses count as acceptable.
     */
    private FileDeleteResult deleteOptionalBackup(Path path) {
        if (!Files.exists(path)) {
            return FileDeleteResult.skipped();
        }

        return deleteIfExists(path);
    }

    private boolean isSuccessful(FileDeleteResult... results) {
        for (FileDeleteResult result : results) {
            if (!result.isAcceptable()) {
                return false;
            }
        }
        return true;
    }

    private FileDeleteResult deleteIfExists(Path path) {
        if (!Files.exists(path)) {
            return FileDeleteResult.notFound();
        }

        try {
            Files.delete(path);

            // Checks again after deleting, so a delete call that returns while the file is still
            // there is reported as a failure instead of a success.
            if (Files.exists(path)) {
                return FileDeleteResult.failed("delete returned but file still exists");
            }

            return FileDeleteResult.deleted();
        } catch (IOException e) {
            // The exception's simple class name and message become the reason shown in the failure
            // log.
            return FileDeleteResult.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private void logResult(String playerName, UUID uuid, String category, Path path, FileDeleteResult result) {
        if (result.status == FileDeleteStatus.DELETED) {
            AutoRePlayer.LOGGER.info("[ARP] delete success | player={} | uuid={} | type={} | path={}", playerName, uuid, category, path);
            return;
        }

        if (result.status == FileDeleteStatus.NOT_FOUND) {
            AutoRePlayer.LOGGER.info("[ARP] file absent (treated as success) | player={} | uuid={} | type={} | path={}", playerName, uuid, category, path);
            return;
        }

        if (result.status == FileDeleteStatus.SKIPPED) {
            AutoRePlayer.LOGGER.info("[ARP] file skipped (optional backup file missing) | player={} | uuid={} | type={} | path={}", playerName, uuid, category, path);
            return;
        }

        // Reached only for FAILED, the one status that carries a reason.
        AutoRePlayer.LOGGER.error("[ARP] delete failed | player={} | uuid={} | type={} | path={} | reason={}", playerName, uuid, category, path, result.reason);
    }

    private enum FileDeleteStatus {
        DELETED,
        NOT_FOUND,
        SKIPPED,
        FAILED
    }

    /**
     * Immutable outcome of one delete. reason is set only by failed and is null otherwise.
     */
    private static final class FileDeleteResult {
        private final FileDeleteStatus status;
        private final String reason;

        private FileDeleteResult(FileDeleteStatus status, String reason) {
            this.status = status;
            this.reason = reason;
        }

        static FileDeleteResult deleted() {
            return new FileDeleteResult(FileDeleteStatus.DELETED, null);
        }

        static FileDeleteResult notFound() {
            return new FileDeleteResult(FileDeleteStatus.NOT_FOUND, null);
        }

        static FileDeleteResult skipped() {
            return new FileDeleteResult(FileDeleteStatus.SKIPPED, null);
        }

        static FileDeleteResult failed(String reason) {
            return new FileDeleteResult(FileDeleteStatus.FAILED, reason);
        }

        boolean isAcceptable() {
            return this.status == FileDeleteStatus.DELETED
                    || this.status == FileDeleteStatus.NOT_FOUND
                    || this.status == FileDeleteStatus.SKIPPED;
        }
    }
}
