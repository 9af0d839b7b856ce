/*
 * Registers the /repl command tree with four branches: a death ranking, moderator toggles for the
 * health penalty, a player's own recovery status, and a moderator list and unlock of reset locks.
 * Every branch reads or writes the store instances passed in by the mod initializer, so its
 * effects land on the same state the event handlers use. Handlers return 1 on success. They return
 * 0 only on the two failure paths: a non-player running minedscore, and an unlock name that
 * matches no locked player.
 */
package com.taltefen.autoreplayer.command;

import com.taltefen.autoreplayer.deadscore.DeadScoreStore;
import com.taltefen.autoreplayer.reset.ResetStateStore;
import com.taltefen.autoreplayer.respenalty.ResPenaltyStore;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Holds only static registration code; the private constructor prevents instances.
 */
public final class ReplayerCommand {
    private ReplayerCommand() {
    }

    /**
     * The stores arrive as parameters and are captured by every handler lambda, so each command
     * sees the instances live at registration time.
     */
    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            ResetStateStore stateStore,
            DeadScoreStore deadScoreStore,
            ResPenaltyStore resPenaltyStore
    ) {
        dispatcher.register(
                Commands.literal("repl")
                        .then(
                                Commands.literal("deadscore")
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            // Entries are printed in the order the store returns
                                            // them.
                                            List<DeadScoreStore.DeadScoreEntry> ranking = deadScoreStore.getSortedRanking();

                                            // A broadcast flag of false sends the message only to
                                            // the caller. Branches that change state pass true so
                                            // other operators also see the result.
                                            source.sendSuccess(
                                                    () -> Component.literal("[ DeadScore Ranking ]")
                                                            .withStyle(style -> style.withBold(true).withColor(ChatFormatting.DARK_RED)),
                                                    false
                                            );

                                            if (ranking.isEmpty()) {
                                                source.sendSuccess(
                                                        () -> Component.literal("No recorded players.")
                                                                .withStyle(ChatFormatting.GRAY),
                                                        false
                                                );
                                                // With no entries the header is still sent, followed
                                                // by the gray note, and the command still reports
                                                // success.
                                                return 1;
                                            }

                                            // Caps output at ten lines. For example, 3 entries
                                            // print No.1 to No.3, while 25 entries print only No.1
                                            // to No.10.
                                            int limit = Math.min(ranking.size(), 10);
                                            for (int i = 0; i < limit; i++) {
                                                DeadScoreStore.DeadScoreEntry entry = ranking.get(i);
                                                // Entries with no stored name are shown as (unknown)
                                                // instead of the text null.
                                                String name = entry.lastKnownName == null ? "(unknown)" : entry.lastKnownName;
                                                // no and name are fresh locals on each pass, so the
                                                // supplier lambda captures effectively final values
                                                // that belong to this entry.
                                                int no = i + 1;

                                                source.sendSuccess(
                                                        () -> Component.literal("No." + no + " - " + name + " (" + entry.deathCount + ")")
                                                                .withStyle(ChatFormatting.GRAY),
                                                        false
                                                );
                                            }

                                            return 1;
                                        })
                        )
                        .then(
                                Commands.literal("resPenalty")
                                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                                        .then(
                                                Commands.literal("on")
                                                        .executes(ctx -> {
                                                            // Enabling only sets the flag and changes no one's
                                                            // health right now. A player's target is next
                                                            // applied on join or when mining recovers a step.
                                                            resPenaltyStore.setEnabled(ctx.getSource().getServer(), true);
                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal("[ ResPenalty ] Enabled."),
                                                                    true
                                                            );
                                                            return 1;
                                                        })
                                        )
                                        .then(
                                                Commands.literal("off")
                                                        .executes(ctx -> {
                                                            MinecraftServer server = ctx.getSource().getServer();

                                                            // Only players currently online are touched by this
                                                            // loop.
                                                            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                                                                AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
                                                                if (maxHealth != null) {
                                                                    // Restores the base to DEFAULT_MAX_HEALTH and lowers
                                                                    // current health only if it is above that value.
                                                                    maxHealth.setBaseValue(ResPenaltyStore.DEFAULT_MAX_HEALTH);
                                                                    if (player.getHealth() > ResPenaltyStore.DEFAULT_MAX_HEALTH) {
                                                                        player.setHealth((float) ResPenaltyStore.DEFAULT_MAX_HEALTH);
                                                                    }
                                                                }
                                                            }

                                                            // Store data is cleared after the online players'
                                                            // health has been restored from the constant.
                                                            resPenaltyStore.clearAll(server);

                                                            ctx.getSource().sendSuccess(
                                                                    () -> Component.literal("[ ResPenalty ] Disabled and reset."),
                                                                    true
                                                            );
                                                            return 1;
                                                        })
                                        )
                        )
                        .then(
                                Commands.literal("minedscore")
                                        .executes(ctx -> {
                                            // getPlayer returns null when the source is not a
                                            // player, such as the server console, which the check
                                            // below turns into a failure.
                                            ServerPlayer player = ctx.getSource().getPlayer();

                                            if (player == null) {
                                                ctx.getSource().sendFailure(
                                                        Component.literal("[ MineScore ] This command can only be used by a player.")
                                                );
                                                return 0;
                                            }

                                            // While the penalty is off, the command only reports
                                            // that and succeeds without reading any per-player
                                            // values.
                                            if (!resPenaltyStore.isEnabled()) {
                                                ctx.getSource().sendSuccess(
                                                        () -> Component.literal("[ MineScore ] resPenalty is disabled."),
                                                        false
                                                );
                                                return 1;
                                            }

                                            // All figures come from the store, keyed by the UUID
                                            // string used in the block-break handler.
                                            String uuid = player.getUUID().toString();
                                            int penaltySteps = resPenaltyStore.getPenaltySteps(uuid);
                                            int minedProgress = resPenaltyStore.getMinedProgress(uuid);
                                            int nextNeed = resPenaltyStore.getBlocksNeededForNextHalfHeart(uuid);
                                            int fullNeed = resPenaltyStore.getBlocksNeededToFullRecovery(uuid);
                                            double maxHealth = resPenaltyStore.getTargetMaxHealth(uuid);

                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("[ MineScore ]"),
                                                    false
                                            );
                                            // Prints the store's target max health, not the live
                                            // attribute, next to the default, so the two can
                                            // differ if the attribute was changed elsewhere.
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Current max health: " + maxHealth + " / " + ResPenaltyStore.DEFAULT_MAX_HEALTH),
                                                    false
                                            );

                                            // With no penalty steps the three progress lines are
                                            // skipped.
                                            if (penaltySteps <= 0) {
                                                ctx.getSource().sendSuccess(
                                                        () -> Component.literal("You are fully recovered."),
                                                        false
                                            );
                                                return 1;
                                            }

                                            // Shows accumulated progress against
                                            // BLOCKS_PER_HALF_HEART; the two remaining-block
                                            // counts below are taken from the store as it reports
                                            // them.
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Progress to next half-heart: " + minedProgress + " / " + ResPenaltyStore.BLOCKS_PER_HALF_HEART),
                                                    false
                                            );
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Blocks needed for next half-heart: " + nextNeed),
                                                    false
                                            );
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Blocks needed for full recovery: " + fullNeed),
                                                    false
                                            );

                                            return 1;
                                        })
                        )
                        .then(
                                Commands.literal("locklist")
                                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))
                                        .then(
                                                Commands.argument("player", StringArgumentType.word())
                                                        .then(
                                                                Commands.literal("remove")
                                                                        .executes(ctx -> {
                                                                            String targetName = StringArgumentType.getString(ctx, "player");
                                                                            // Only locked players can match, by their last known
                                                                            // name, ignoring case.
                                                                            UUID matched = findByName(stateStore, targetName);

                                                                            if (matched == null) {
                                                                                ctx.getSource().sendFailure(
                                                                                        Component.literal("[ LockList ] Could not find a locked player with that name: " + targetName)
                                                                                );
                                                                                return 0;
                                                                            }

                                                                            // Clears the player's lock whether it is pending or
                                                                            // in progress. Because the tick handler re-checks
                                                                            // pending before kicking, a kick still counting down
                                                                            // will not fire.
                                                                            stateStore.removeAnyLock(ctx.getSource().getServer(), matched);

                                                                            ctx.getSource().sendSuccess(
                                                                                    () -> Component.literal("[ LockList ] Unlock: " + targetName + " (" + matched + ")"),
                                                                                    true
                                                                            );
                                                                            return 1;
                                                                        })
                                                        )
                                        )
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            Set<UUID> pending = stateStore.getPendingSnapshot();
                                            Set<UUID> inProgress = stateStore.getInProgressSnapshot();

                                            // When both sets are empty, a single note replaces the
                                            // two section headings.
                                            if (pending.isEmpty() && inProgress.isEmpty()) {
                                                source.sendSuccess(() -> Component.literal("[ LockList ]"), false);
                                                source.sendSuccess(() -> Component.literal("There are no locked players."), false);
                                                return 1;
                                            }

                                            source.sendSuccess(() -> Component.literal("[ LockList ]"), false);
                                            source.sendSuccess(() -> Component.literal("- resetPending"), false);

                                            // Each section prints (empty) on its own, so one set
                                            // can be empty while the other lists entries.
                                            if (pending.isEmpty()) {
                                                source.sendSuccess(() -> Component.literal("  (empty)"), false);
                                            } else {
                                                for (UUID uuid : pending) {
                                                    source.sendSuccess(
                                                            () -> Component.literal("  - " + stateStore.getKnownName(uuid) + " (" + uuid + ")"),
                                                            false
                                                    );
                                                }
                                            }

                                            source.sendSuccess(() -> Component.literal("- resetInProgress"), false);

                                            if (inProgress.isEmpty()) {
                                                source.sendSuccess(() -> Component.literal("  (empty)"), false);
                                            } else {
                                                for (UUID uuid : inProgress) {
                                                    source.sendSuccess(
                                                            () -> Component.literal("  - " + stateStore.getKnownName(uuid) + " (" + uuid + ")"),
                                                            false
                                                    );
                                                }
                                            }

                                            return 1;
                                        })
                        )
        );
    }

    /**
     * Searches pending first and then in-progress, returning the first UUID whose known name
     * matches ignoring case. Entries with no known name never match, and null means no locked
     * player has that name. If two locked players share a name apart from case, whichever the
     * store's set yields first wins.
     */
    private static UUID findByName(ResetStateStore store, String playerName) {
        Set<UUID> pending = store.getPendingSnapshot();
        Set<UUID> inProgress = store.getInProgressSnapshot();

        for (UUID uuid : pending) {
            String knownName = store.getKnownName(uuid);
            if (knownName != null && knownName.equalsIgnoreCase(playerName)) {
                return uuid;
            }
        }

        for (UUID uuid : inProgress) {
            String knownName = store.getKnownName(uuid);
            if (knownName != null && knownName.equalsIgnoreCase(playerName)) {
                return uuid;
            }
        }

        return null;
    }
}
