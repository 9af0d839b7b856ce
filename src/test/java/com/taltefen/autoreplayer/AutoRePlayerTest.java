/*
 * Runs the mod end to end: Main.loadMods runs its entrypoints once for the class, then each test
 * gets a new MinecraftServer on its own temporary world folder and feeds it console lines through
 * run, reading back only what those lines print. Store files under the world's autoreplayer folder
 * are written before the first run to seed state, and read afterwards to check what the mod saved.
 * The server starts on the first run, so seeding has to come before it. Player file paths and
 * store entries are matched by the offline UUID that uuid derives from a name.
 */
package com.taltefen.autoreplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the mod as the stand-in server loads it, on a fresh world folder for each test, through the
 * same lines that its console takes.
 */
class AutoRePlayerTest {
    /**
     * Alice's UUID as text, the form in which lock_state.json and the locklist output show her.
     */
    private static final String ALICE = uuid("Alice").toString();

    /**
     * JUnit gives each test instance its own empty folder, so no store or player file carries over
     * between tests.
     */
    @TempDir
    Path world;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Null until the first run, or until a test calls start itself after stopping.
     */
    private MinecraftServer server;

    @BeforeAll
    static void loadMod() throws Exception {
        // The listeners land on the static Event objects, so each server started later in the
        // class fires the same mod callbacks.
        Main.loadMods();
    }

    @AfterEach
    void stopServer() {
        // Fires the stopping listeners. In the stop-and-restart test this stops the second server.
        server.stop();
    }

    private static UUID uuid(String name) {
        // Name-based UUID of "OfflinePlayer:" plus the name, e.g. uuid("Alice") is the same value
        // on every call.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void start() {
        // Autoflush means each println reaches output at once, before run reads it.
        server = new MinecraftServer(world, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
    }

    /**
     * Starts the server on the first call, then returns what the lines print.
     */
    private String run(String... lines) {
        // A lazy start lets a test write store files first. serverStartLoadsTheStores shows the
        // mod reads them when the server starts.
        if (server == null) {
            start();
        }
        // Clearing first makes the result cover only these lines. The second run in
        // miningPaysOneStepBack returns just its own health line.
        output.reset();
        for (String line : lines) {
            server.runLine(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private Path store(String file) {
        return world.resolve("autoreplayer").resolve(file);
    }

    private void write(String file, String json) throws IOException {
        // Before the server has started, the autoreplayer folder may not exist yet.
        Files.createDirectories(store(file).getParent());
        Files.writeString(store(file), json);
    }

    private String read(String file) throws IOException {
        return Files.readString(store(file));
    }

    /**
     * Gives the field of the entry whose lastKnownName matches, or -1 when no entry does, so 0
     * proves an entry exists.
     */
    private int stored(String file, String name, String field) throws IOException {
        for (JsonElement entry : JsonParser.parseString(read(file)).getAsJsonObject().getAsJsonArray("players")) {
            if (entry.getAsJsonObject().get("lastKnownName").getAsString().equals(name)) {
                return entry.getAsJsonObject().get(field).getAsInt();
            }
        }
        return -1;
    }

    /**
     * For example playerFile("data", "Alice", ".dat") is players/data/<Alice's UUID>.dat in the
     * world folder.
     */
    private Path playerFile(String folder, String name, String suffix) {
        return world.resolve("players").resolve(folder).resolve(uuid(name) + suffix);
    }

    @Test
    void loadRegistersTheCommand() {
        // An empty store still prints a heading, which shows the command tree was registered when
        // the server started.
        assertEquals("[ DeadScore Ranking ]\nNo recorded players.\n", run("/repl deadscore"));
    }

    @Test
    void serverStartLoadsTheStoresAndInProgressWinsOverPending() throws IOException {
        String bob = uuid("Bob").toString();
        // Alice is in both pending and inProgress. The expected output shows her only under
        // resetInProgress.
        write("lock_state.json", "{\"pending\": [\"" + ALICE + "\", \"" + bob + "\"], \"inProgress\": [\"" + ALICE
                + "\"], \"names\": {\"" + ALICE + "\": \"Alice\", \"" + bob + "\": \"Bob\"}}");
        write("deadscore.json", "{\"players\": [{\"uuid\": \"" + bob + "\", \"lastKnownName\": \"Bob\", \"deathCount\": 3}]}");
        write("respenalty.json", "{\"enabled\": true}");

        assertEquals("[ LockList ]\n- resetPending\n  - Bob (" + bob + ")\n- resetInProgress\n  - Alice (" + ALICE + ")\n",
                run("/repl locklist"));
        assertTrue(run("/repl deadscore").contains("No.1 - Bob (3)"));
        // Carl has no respenalty entry while the store is enabled, so he reads full health.
        assertTrue(run("join Carl", "as Carl repl minedscore").contains("Current max health: 20.0 / 20.0"));
    }

    @Test
    void emptyNullAndUnparsableStoreFilesLoadAsEmpty() throws IOException {
        // Three bad forms: an empty file, a JSON null and broken JSON. Each must load as an empty
        // store.
        write("lock_state.json", "");
        write("deadscore.json", "null");
        write("respenalty.json", "{oops");

        assertTrue(run("/repl locklist").contains("There are no locked players."));
        assertTrue(run("/repl deadscore").contains("No recorded players."));
        assertTrue(run("join Alice", "as Alice repl minedscore").contains("resPenalty is disabled."));
    }

    @Test
    void serverStopSavesTheStoresAndDropsQueuedKicksAndDeletions() throws IOException {
        // Bob's quit plus one tick leaves his file deletion pending, and Alice's respawn queues a
        // kick. Stopping before another tick must drop both.
        run("join Bob", "die Bob", "quit Bob", "tick", "join Alice", "die Alice", "respawn Alice");
        // With the file gone, its presence after stop can only come from stop writing it.
        Files.delete(store("lock_state.json"));
        server.stop();
        assertTrue(read("lock_state.json").contains(ALICE));

        start();
        // Two ticks would carry out either queued step if it had survived into the new server.
        assertFalse(run("join Alice", "tick 2").contains("was kicked"));
        assertTrue(Files.exists(playerFile("data", "Bob", ".dat")));
    }

    @Test
    void deathCountsPenalizesAndLocks() throws IOException {
        // With the penalty on, one death gives one count, two penalty steps and a pending lock.
        run("/repl resPenalty on", "join Alice", "die Alice");

        assertEquals(1, stored("deadscore.json", "Alice", "deathCount"));
        assertEquals(2, stored("respenalty.json", "Alice", "penaltySteps"));
        // The saved JSON is pretty-printed with two-space indents, so the first pending entry sits
        // on its own line at four spaces.
        assertTrue(read("lock_state.json").contains("\"pending\": [\n    \"" + ALICE));
    }

    @Test
    void aFurtherDeathWhileLockedCountsNothing() throws IOException {
        // The second death comes while Alice is still locked, so both numbers stay at one death's
        // worth.
        run("/repl resPenalty on", "join Alice", "die Alice", "respawn Alice", "die Alice");

        assertEquals(1, stored("deadscore.json", "Alice", "deathCount"));
        assertEquals(2, stored("respenalty.json", "Alice", "penaltySteps"));
    }

    @Test
    void respawnOfAPendingPlayerKicksAtTheEndOfTheNextTick() {
        // The first run stops at the respawn, so no kick appears yet. The next tick's output must
        // hold it.
        assertFalse(run("join Alice", "die Alice", "respawn Alice").contains("was kicked"));
        assertTrue(run("tick").contains("Alice was kicked: 플레이어 데이터를 초기화하는 중입니다. 잠시 후 다시 접속해 주세요."));
    }

    @Test
    void anUnlockBeforeTheTickCancelsTheKick() {
        // The unlock comes from the console without a slash and lands before the tick, so the kick
        // must not fire.
        assertFalse(run("join Alice", "die Alice", "respawn Alice", "repl locklist Alice remove", "tick").contains("was kicked"));
    }

    @Test
    void disconnectOfAPendingPlayerDeletesTheirFilesTwoTicksLater() throws IOException {
        // The first join and quit leave Alice a player file. After one tick she is inProgress and
        // .dat_old exists. The second tick removes all four files and her lock.
        run("join Alice", "quit Alice", "join Alice", "die Alice", "quit Alice", "tick");
        assertTrue(Files.exists(playerFile("data", "Alice", ".dat_old")));
        assertTrue(read("lock_state.json").contains("\"inProgress\": [\n    \"" + ALICE));

        run("tick");
        for (Path file : new Path[] {playerFile("data", "Alice", ".dat"), playerFile("data", "Alice", ".dat_old"),
                playerFile("stats", "Alice", ".json"), playerFile("advancements", "Alice", ".json")}) {
            assertFalse(Files.exists(file), file.toString());
        }
        assertFalse(read("lock_state.json").contains(ALICE));
    }

    @Test
    void disconnectOfAPlayerWhoIsNotPendingDeletesNothing() {
        // Three ticks, more than the two a reset takes, still leave the file of an unlocked
        // player.
        run("join Alice", "quit Alice", "tick 3");

        assertTrue(Files.exists(playerFile("data", "Alice", ".dat")));
    }

    @Test
    void aFileThatCannotBeDeletedKeepsTheInProgressLock() throws IOException {
        // A non-empty directory at the .dat_old path cannot be deleted, so the reset fails part
        // way: .dat is gone but the lock stays inProgress.
        Files.createDirectories(playerFile("data", "Alice", ".dat_old").resolve("blocker"));

        run("join Alice", "die Alice", "quit Alice", "tick 2");

        assertTrue(read("lock_state.json").contains("\"inProgress\": [\n    \"" + ALICE));
        assertFalse(Files.exists(playerFile("data", "Alice", ".dat")));
    }

    @Test
    void joinWithPenaltyLowersMaxHealth() {
        // Two steps from one death take 20 down to 18.0 at the next join after the reset, and
        // health is capped to match.
        assertTrue(run("/repl resPenalty on", "join Alice", "die Alice", "quit Alice", "tick 2", "join Alice", "health Alice")
                .contains("Alice: max health 18.0, health 18.0"));
    }

    @Test
    void miningPaysOneStepBackEvery6912Blocks() throws IOException {
        // The death's penalty reaches max health only at a join, so it reads 20.0 until the 6912th
        // block. That block pays one step back, leaving 20 - 1 = 19.0 with progress reset to 0.
        assertTrue(run("/repl resPenalty on", "join Alice", "die Alice", "break Alice 6911", "health Alice")
                .contains("max health 20.0"));
        assertTrue(run("break Alice", "health Alice").contains("max health 19.0"));
        assertEquals(1, stored("respenalty.json", "Alice", "penaltySteps"));
        assertEquals(0, stored("respenalty.json", "Alice", "minedProgress"));
    }

    @Test
    void recoveryPaysSeveralStepsAtOnceWipesProgressWithoutPenaltyAndStopsAtTheFloor() throws IOException {
        // Alice has 3 steps at 13823, one short of 2 × 6912. Carl has 17 steps, which would mean
        // 20 - 17 = 3.
        write("respenalty.json", "{\"enabled\": true, \"players\": ["
                + "{\"uuid\": \"" + ALICE + "\", \"lastKnownName\": \"Alice\", \"penaltySteps\": 3, \"minedProgress\": 13823},"
                + "{\"uuid\": \"" + uuid("Carl") + "\", \"lastKnownName\": \"Carl\", \"penaltySteps\": 17, \"minedProgress\": 0}]}");

        // One block makes 13824 = 2 × 6912, so two steps are paid at once: 3 - 2 = 1 and max
        // health becomes 19.0.
        assertTrue(run("join Alice", "break Alice", "health Alice").contains("max health 19.0"));
        run("join Bob", "break Bob 5");
        // Bob gets an entry, but with no penalty his 5 blocks add no progress.
        assertEquals(0, stored("respenalty.json", "Bob", "minedProgress"));
        // Carl's max health stops at the 4.0 floor instead of 3.0.
        assertTrue(run("join Carl", "health Carl").contains("max health 4.0, health 4.0"));
    }

    @Test
    void deadscoreListsTheRanking() {
        run("join Alice", "die Alice");
        assertEquals("[ DeadScore Ranking ]\nNo.1 - Alice (1)\n", run("/repl deadscore"));
    }

    @Test
    void deadscoreBreaksTiesByNameIgnoringCaseAndShowsAtMostTen() throws IOException {
        // The file holds twelve players: Alice and bob tie at 3, and p0 to p8 tie at 1.
        StringBuilder players = new StringBuilder("{\"uuid\": \"b\", \"lastKnownName\": \"bob\", \"deathCount\": 3},"
                + "{\"uuid\": \"z\", \"lastKnownName\": \"zed\", \"deathCount\": 5},"
                + "{\"uuid\": \"a\", \"lastKnownName\": \"Alice\", \"deathCount\": 3}");
        for (int i = 0; i < 9; i++) {
            players.append(",{\"uuid\": \"").append(i).append("\", \"lastKnownName\": \"p").append(i).append("\", \"deathCount\": 1}");
        }
        write("deadscore.json", "{\"players\": [" + players + "]}");

        String ranking = run("/repl deadscore");
        assertTrue(ranking.startsWith("[ DeadScore Ranking ]\nNo.1 - zed (5)\nNo.2 - Alice (3)\nNo.3 - bob (3)\nNo.4 - p0 (1)\n"));
        // Ten lines end at p6, so p7 and p8 are cut.
        assertTrue(ranking.endsWith("No.10 - p6 (1)\n"));
    }

    @Test
    void resPenaltyOnEnablesAndOffRestoresHealthAndClears() throws IOException {
        assertTrue(run("/repl resPenalty on").contains("[ ResPenalty ] Enabled."));
        assertTrue(read("respenalty.json").contains("\"enabled\": true"));

        run("join Alice", "die Alice", "quit Alice", "tick 2", "join Alice");
        // Turning the penalty off lifts Alice's 18.0 back to 20.0 while she is online and empties
        // the stored players.
        assertTrue(run("/repl resPenalty off", "health Alice").contains("max health 20.0"));
        assertTrue(read("respenalty.json").contains("\"enabled\": false,\n  \"players\": []"));
    }

    @Test
    void minedscoreShowsProgress() {
        run("/repl resPenalty on", "join Alice", "die Alice", "break Alice 100");
        // Two steps give 18.0. 6812 = 6912 - 100, and full recovery needs 2 × 6912 - 100 = 13724.
        assertEquals("[ MineScore ]\nCurrent max health: 18.0 / 20.0\nProgress to next half-heart: 100 / 6912\n"
                + "Blocks needed for next half-heart: 6812\nBlocks needed for full recovery: 13724\n", run("as Alice repl minedscore"));
        assertTrue(run("join Bob", "as Bob repl minedscore").contains("You are fully recovered."));
    }

    @Test
    void locklistListsBothSets() {
        run("join Alice", "die Alice");
        assertEquals("[ LockList ]\n- resetPending\n  - Alice (" + ALICE + ")\n- resetInProgress\n  (empty)\n", run("/repl locklist"));
    }

    @Test
    void locklistRemoveUnlocksByNameIgnoringCase() {
        run("join Alice", "die Alice");
        // The lowercase name matches Alice, and the reply echoes the name as typed.
        assertEquals("[ LockList ] Unlock: alice (" + ALICE + ")\n", run("repl locklist alice remove"));
        assertTrue(run("/repl locklist").contains("There are no locked players."));
    }

    @Test
    void commandsRefuseTheWrongSource() {
        run("join Alice");
        // A player source has Permissions.NONE, so the requirement hides the node and the
        // dispatcher reports an unknown command.
        assertTrue(run("as Alice repl resPenalty on").startsWith("Unknown or incomplete command"));
        assertTrue(run("as Alice repl locklist").startsWith("Unknown or incomplete command"));
        // The console has no player, so minedscore refuses it.
        assertEquals("[ MineScore ] This command can only be used by a player.\n", run("repl minedscore"));
        assertEquals("[ LockList ] Could not find a locked player with that name: Bob\n", run("repl locklist Bob remove"));
    }
}
