// Stand-in for Minecraft's dedicated server (not served here): a world folder, the players online,
// the command dispatcher, and a tick that runs only when asked. Each console line of the stand-in
// server (see Main) is run by runLine.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private static final Set<String> PLAYER_LINES = Set.of("join", "die", "respawn", "break", "quit", "health", "as");

    private final Path worldPath;
    private final PrintStream console;
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<Runnable> tasks = new ArrayList<>();

    public MinecraftServer(Path worldPath, PrintStream console) {
        this.worldPath = worldPath;
        this.console = console;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * Queues the task; it runs at the start of the next tick.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void sendSystemMessage(Component message) {
        // Prints only the text. Minecraft's server sends the message to its logger.
        console.println(message.getString());
    }

    public void start() {
        CommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher, null, null));
        ServerLifecycleEvents.SERVER_STARTED.fire(listener -> listener.accept(this));
    }

    /**
     * Only fires SERVER_STOPPING. Minecraft's stop also saves the players and worlds.
     */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.fire(listener -> listener.accept(this));
    }

    public void tick() {
        List<Runnable> queued = new ArrayList<>(tasks);
        tasks.clear();
        queued.forEach(Runnable::run);
        ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.accept(this));
    }

    /**
     * One console line: a player's action, "tick [N]", or else a command run as the console.
     */
    public void runLine(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].equals("tick")) {
            for (int i = count(words, 1); i > 0; i--) {
                tick();
            }
            return;
        }
        if (!PLAYER_LINES.contains(words[0])) {
            runCommand(line, new CommandSourceStack(this, null, Permissions.ALL));
            return;
        }
        if (words[0].equals("join")) {
            playerList.placeNewPlayer(new ServerPlayer(this, words[1]));
            return;
        }
        ServerPlayer player = playerList.getPlayerByName(words[1]);
        if (player == null) {
            console.println("No player online by that name: " + words[1]);
            return;
        }
        double maxHealth = player.getAttribute(Attributes.MAX_HEALTH).getBaseValue();
        switch (words[0]) {
            case "die" -> {
                player.setHealth(0.0F);
                ServerLivingEntityEvents.AFTER_DEATH.fire(listener -> listener.accept(player, null));
            }
            case "respawn" -> {
                player.setHealth((float) maxHealth);
                // The old and new player are one object here. Minecraft respawns into a new
                // ServerPlayer.
                ServerPlayerEvents.AFTER_RESPAWN.fire(listener -> listener.afterRespawn(player, player, false));
            }
            case "break" -> {
                for (int i = count(words, 2); i > 0; i--) {
                    PlayerBlockBreakEvents.AFTER.fire(listener -> listener.afterBlockBreak(null, player, null, null, null));
                }
            }
            case "quit" -> playerList.remove(player);
            case "health" -> console.println(words[1] + ": max health " + maxHealth + ", health " + player.getHealth());
            default -> runCommand(words.length > 2 ? words[2] : "", new CommandSourceStack(this, player, Permissions.NONE));
        }
    }

    private static int count(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : 1;
    }

    private void runCommand(String command, CommandSourceStack source) {
        try {
            dispatcher.execute(command.trim().replaceFirst("^/", ""), source);
        } catch (CommandSyntaxException e) {
            console.println(e.getMessage());
        }
    }
}
