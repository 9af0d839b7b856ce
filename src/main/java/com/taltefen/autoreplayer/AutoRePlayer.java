/*
 * Fabric mod entry point that runs a per-player reset cycle across three persisted stores and a
 * file-reset service. A player's death raises their death count and, when enabled, their
 * health-penalty step, then marks them pending. After a pending player respawns they are kicked
 * one tick later. When they disconnect, the pending mark moves to in-progress and file deletion
 * runs two ticks later. Breaking blocks feeds mined progress into penalty recovery, and both
 * joining and recovery re-apply the stored max-health target.
 */
package com.taltefen.autoreplayer;

import com.taltefen.autoreplayer.command.ReplayerCommand;
import com.taltefen.autoreplayer.deadscore.DeadScoreStore;
import com.taltefen.autoreplayer.reset.PlayerFileResetService;
import com.taltefen.autoreplayer.reset.ResetStateStore;
import com.taltefen.autoreplayer.respenalty.ResPenaltyStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoRePlayer implements ModInitializer {
	public static final String MOD_ID = "autoreplayer";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Disconnect reason sent when a pending player is kicked after respawning.
	 */
	private static final Component KICK_MESSAGE =
			Component.literal("플레이어 데이터를 초기화하는 중입니다. 잠시 후 다시 접속해 주세요.");

	/**
	 * Created once in onInitialize and shared by every event callback, the command tree and the
	 * static getters below; each getter returns null if called before initialization.
	 */
	private static ResetStateStore stateStore;
	private static DeadScoreStore deadScoreStore;
	private static ResPenaltyStore resPenaltyStore;
	private static PlayerFileResetService resetService;

	/**
	 * Ticks between the disconnect task scheduling a deletion and the tick handler calling
	 * resetPlayerFiles; the countdown is decremented once per end of server tick.
	 */
	private static final int DELETE_DELAY_TICKS = 2;
	/**
	 * Because the tick handler decrements before testing, a value of 1 fires at the end of the
	 * first server tick after the respawn callback.
	 */
	private static final int RESPAWN_KICK_DELAY_TICKS = 1;

	/**
	 * Both maps are keyed by player UUID, so scheduling the same player again replaces the earlier
	 * countdown rather than adding a second one.
	 */
	private static final Map<UUID, PendingDeletion> pendingDeletions = new HashMap<>();
	private static final Map<UUID, PendingRespawnKick> pendingRespawnKicks = new HashMap<>();

	@Override
	public void onInitialize() {
		LOGGER.info("[@MODMAKER] AutoRePlayer Initializing...");

		// Stores start empty here; their contents are loaded only when SERVER_STARTED supplies a
		// running server instance.
		stateStore = new ResetStateStore();
		deadScoreStore = new DeadScoreStore();
		resPenaltyStore = new ResPenaltyStore();
		resetService = new PlayerFileResetService();

		registerCommands();
		registerLifecycleEvents();
		registerGameplayEvents();

		LOGGER.info("[@MODMAKER] AutoRePlayer Initialized. MC - Ver.26.1 / Made By @ExampleAuthor.");
	}

	private void registerCommands() {
		// The same store instances are handed to the command tree, so admin commands and the event
		// handlers act on one shared state.
		CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> {
			ReplayerCommand.register(dispatcher, stateStore, deadScoreStore, resPenaltyStore);
		});
	}

	private void registerLifecycleEvents() {
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			// Loading needs the server object, so it waits for this event instead of running in
			// onInitialize.
			stateStore.load(server);
			deadScoreStore.load(server);
			resPenaltyStore.load(server);
			stateStore.logCurrentLocks(server);
		});

		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			stateStore.save(server);
			deadScoreStore.save(server);
			resPenaltyStore.save(server);
			// Countdowns are not persisted, so any kick or deletion that has not fired yet is
			// dropped. The lock state that was just saved is what the next start loads.
			pendingRespawnKicks.clear();
			pendingDeletions.clear();
		});
	}

	private void registerGameplayEvents() {
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
			if (!(entity instanceof ServerPlayer player)) {
				return;
			}

			MinecraftServer server = player.level().getServer();
			if (server == null) {
				return;
			}

			UUID uuid = player.getUUID();

			// A player who is already locked is skipped, so a second death before the reset
			// finishes neither adds to the death count nor adds a penalty step.
			if (stateStore.isLocked(uuid)) {
				LOGGER.warn("[ARP] Duplicate death handling skipped: {} ({})", player.getName().getString(), uuid);
				return;
			}

			// Order matters: death count first, then the penalty step when enabled, and the
			// pending mark last. The respawn and disconnect handlers only react to that pending
			// mark.
			deadScoreStore.incrementDeathCount(server, uuid.toString(), player.getName().getString());

			if (resPenaltyStore.isEnabled()) {
				int penaltySteps = resPenaltyStore.incrementPenaltyStep(server, uuid.toString(), player.getName().getString());
				LOGGER.info("[ARP] resPenalty increased for {} ({}) | penaltySteps={}",
						player.getName().getString(), uuid, penaltySteps);
			}

			stateStore.addPending(server, uuid, player.getName().getString());
			LOGGER.info("[ARP] resetPending added for {} ({})", player.getName().getString(), uuid);
		});

		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			MinecraftServer server = newPlayer.level().getServer();
			if (server == null) {
				return;
			}

			UUID uuid = newPlayer.getUUID();
			// Only players marked pending by the death handler get a kick scheduled; everyone else
			// respawns normally.
			if (!stateStore.isPending(uuid)) {
				return;
			}

			pendingRespawnKicks.put(uuid, new PendingRespawnKick(RESPAWN_KICK_DELAY_TICKS));
			LOGGER.info("[ARP] respawn kick scheduled after {} ticks for {} ({})",
					RESPAWN_KICK_DELAY_TICKS, newPlayer.getName().getString(), uuid);
		});

		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// The UUID and name are captured as plain values before the work is deferred to the
			// queued task.
			ServerPlayer player = handler.player;
			UUID uuid = player.getUUID();
			String playerName = player.getName().getString();

			// server.execute queues the task on the server thread, the same thread where the tick
			// handler reads and writes both maps.
			server.execute(() -> {
				// Any kick still counting down for this player is dropped first, whether or not a
				// reset follows, because the player has already left.
				pendingRespawnKicks.remove(uuid);

				if (!stateStore.isPending(uuid)) {
					return;
				}

				// The pending mark is consumed here, so this path runs once per death. The
				// in-progress entry is removed only after resetPlayerFiles succeeds in the tick
				// handler.
				stateStore.movePendingToInProgress(server, uuid, playerName);
				pendingDeletions.put(uuid, new PendingDeletion(playerName, DELETE_DELAY_TICKS));

				LOGGER.info("[ARP] resetInProgress started for {} ({})", playerName, uuid);
				LOGGER.info("[ARP] file deletion scheduled after {} ticks for {} ({})",
						DELETE_DELAY_TICKS, playerName, uuid);
			});
		});

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			ServerPlayer player = handler.player;
			// Health is re-applied on join only while the penalty is enabled; with it off, joining
			// leaves the max-health attribute untouched.
			if (!resPenaltyStore.isEnabled()) {
				return;
			}
			applyResPenaltyHealth(player);
		});

		PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
			if (!(player instanceof ServerPlayer serverPlayer)) {
				return;
			}

			MinecraftServer server = serverPlayer.level().getServer();
			if (server == null) {
				return;
			}

			if (!resPenaltyStore.isEnabled()) {
				return;
			}

			String uuid = serverPlayer.getUUID().toString();
			String playerName = serverPlayer.getName().getString();

			// Each broken block adds exactly 1, whatever the block.
			resPenaltyStore.addMinedProgress(server, uuid, playerName, 1);

			// Apply every recovery step the accumulated progress now covers
			boolean recovered = false;
			// The store decides how much progress one step consumes. The loop stops at the first
			// step that cannot be applied.
			while (resPenaltyStore.applyOneRecoveryStep(server, uuid, playerName)) {
				recovered = true;
			}

			// The attribute is rewritten only when at least one step was applied, so ordinary
			// mining never touches max health.
			if (recovered) {
				applyResPenaltyHealth(serverPlayer);
				LOGGER.info("[ARP] resPenalty recovered for {} ({}) | penaltySteps={} | minedProgress={}",
						playerName,
						serverPlayer.getUUID(),
						resPenaltyStore.getPenaltySteps(uuid),
						resPenaltyStore.getMinedProgress(uuid));
			}
		});

		ServerTickEvents.END_SERVER_TICK.register(server -> {
			if (!pendingRespawnKicks.isEmpty()) {
				// The keys are copied because entries are removed inside the loop; removing
				// through the live keySet while iterating it would throw
				// ConcurrentModificationException.
				List<UUID> kickKeys = new ArrayList<>(pendingRespawnKicks.keySet());
				for (UUID uuid : kickKeys) {
					PendingRespawnKick pendingKick = pendingRespawnKicks.get(uuid);
					if (pendingKick == null) {
						continue;
					}

					// The countdown is decremented and then tested. A start of 1 reaches 0 on the
					// first tick and fires; a start of 2 needs two ticks.
					pendingKick.remainingTicks--;
					if (pendingKick.remainingTicks > 0) {
						continue;
					}

					// Pending is checked again when the countdown fires. If the lock was cleared
					// in the meantime, no kick happens, but the entry is still removed below.
					if (stateStore.isPending(uuid)) {
						ServerPlayer player = server.getPlayerList().getPlayer(uuid);
						// The player may already be gone or mid-disconnect; disconnect is called
						// only on a live connection.
						if (player != null && player.connection != null && !player.hasDisconnected()) {
							player.connection.disconnect(KICK_MESSAGE);
						}
					}

					pendingRespawnKicks.remove(uuid);
				}
			}

			// This early return only skips the deletion half; kick processing above has already
			// run on this tick.
			if (pendingDeletions.isEmpty()) {
				return;
			}

			List<UUID> deletionKeys = new ArrayList<>(pendingDeletions.keySet());
			for (UUID uuid : deletionKeys) {
				PendingDeletion pendingDeletion = pendingDeletions.get(uuid);
				if (pendingDeletion == null) {
					continue;
				}

				pendingDeletion.remainingTicks--;
				if (pendingDeletion.remainingTicks > 0) {
					continue;
				}

				// Each deletion is attempted once. On failure the entry is still removed, so there
				// is no retry, and the in-progress lock remains in the store.
				boolean success = resetService.resetPlayerFiles(server, uuid, pendingDeletion.playerName);
				if (success) {
					stateStore.removeInProgress(server, uuid);
					LOGGER.info("[ARP] reset complete for {} ({})", pendingDeletion.playerName, uuid);
				} else {
					LOGGER.error("[ARP] reset failed for {} ({}). Lock kept until admin action.", pendingDeletion.playerName, uuid);
				}

				pendingDeletions.remove(uuid);
			}
		});
	}

	/**
	 * Mutable countdown holder whose field the tick handler decrements in place.
	 */
	private static final class PendingRespawnKick {
		private int remainingTicks;

		private PendingRespawnKick(int remainingTicks) {
			this.remainingTicks = remainingTicks;
		}
	}

	/**
	 * Keeps the name captured at disconnect, because the player is offline when deletion runs and
	 * is only known by UUID.
	 */
	private static final class PendingDeletion {
		private final String playerName;
		private int remainingTicks;

		private PendingDeletion(String playerName, int remainingTicks) {
			this.playerName = playerName;
			this.remainingTicks = remainingTicks;
		}
	}

	/**
	 * Sets base max health to the store's target and only ever lowers current health to fit it.
	 * Example: a target of 14 with health 20 gives 14, while health 10 stays at 10.
	 */
	private static void applyResPenaltyHealth(ServerPlayer player) {
		AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
		if (maxHealth == null) {
			return;
		}

		double targetMaxHealth = resPenaltyStore.getTargetMaxHealth(player.getUUID().toString());
		maxHealth.setBaseValue(targetMaxHealth);

		if (player.getHealth() > targetMaxHealth) {
			player.setHealth((float) targetMaxHealth);
		}
	}

	public static ResPenaltyStore getResPenaltyStore() {
		return resPenaltyStore;
	}

	public static DeadScoreStore getDeadScoreStore() {
		return deadScoreStore;
	}

	public static ResetStateStore getStateStore() {
		return stateStore;
	}

	public static PlayerFileResetService getResetService() {
		return resetService;
	}
}
