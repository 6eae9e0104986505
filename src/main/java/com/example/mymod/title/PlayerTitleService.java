/*
 * Decides which title each player wears and keeps clients in step. refresh unlocks every visible
 * title whose condition holds and clears a selection that is no longer unlocked or visible. It
 * then recomputes the worn id; when that id changes, it refreshes the player's names and
 * broadcasts a TitleNamePacket. Catalog snapshots go only to the player's own screen. The worn id
 * per UUID is cached in EFFECTIVE_TITLES, filled lazily by effectiveTitle and removed by
 * clearRuntimeState.
 */
package com.example.mymod.title;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerTitleService {
	/**
	 * An empty string means no title is worn; a missing key means the id has not been computed
	 * yet.
	 */
	private static final Map<UUID, String> EFFECTIVE_TITLES = new HashMap<>();

	private PlayerTitleService() {}

	public static void refresh(ServerPlayer player, boolean notifyNewlyUnlocked) {
		PlayerDataAccess.get(player).ifPresent(data -> {
			boolean anyUnlocked = false;
			for (PlayerTitleDefinition title : PlayerTitleRegistry.visibleTo(player)) {
				// unlockTitle returns true only for a new unlock, so the message and the snapshot
				// fire once per title, not on every refresh.
				if (title.matches(player) && data.unlockTitle(title.id())) {
					anyUnlocked = true;
					if (notifyNewlyUnlocked) {
						sendUnlockMessage(player, title);
					}
				}
			}
			// A blank selection is left alone. A non-blank one that is locked, or that names a
			// title the player cannot see, is cleared and auto mode is switched back on.
			if (!data.getSelectedTitle().isBlank()
					&& (!data.hasUnlockedTitle(data.getSelectedTitle())
					|| PlayerTitleRegistry.get(data.getSelectedTitle()).filter(title -> title.visibleTo(player)).isEmpty())) {
				data.setSelectedTitle("");
				data.setTitleAutoMode(true);
			}

			String effectiveTitle = resolveEffectiveTitle(player, data);
			// put returns null the first time a player is refreshed, so that first call always
			// counts as a change and triggers a name refresh and a broadcast.
			String previous = EFFECTIVE_TITLES.put(player.m_20148_(), effectiveTitle);
			if (!effectiveTitle.equals(previous)) {
				player.refreshDisplayName();
				player.refreshTabListName();
				broadcastName(player);
			}
			if (anyUnlocked) {
				sendSnapshot(player, false);
			}
		});
	}

	public static void broadcastName(ServerPlayer player) {
		// A missing title is sent as null, which the packet encodes as absent, so clients can drop
		// the title.
		ModMessages.sendToAll(new TitleNamePacket(player.m_20148_(), decoratedTitle(player).orElse(null)));
	}

	/** Sends the joining player the current title of every other online player. */
	public static void sendNamesTo(ServerPlayer joining) {
		// Each other player's title goes only to the joining player; the joiner is skipped.
		for (ServerPlayer onlooker : joining.f_8924_.m_6846_().m_11314_()) {
			if (onlooker != joining) {
				ModMessages.sendToPlayer(
						new TitleNamePacket(onlooker.m_20148_(), decoratedTitle(onlooker).orElse(null)),
						joining);
			}
		}
	}

	public static Optional<PlayerTitleDefinition> effectiveTitle(ServerPlayer player) {
		String cachedId = EFFECTIVE_TITLES.get(player.m_20148_());
		// On a cache miss refresh fills the cache. If the player has no data, nothing is stored,
		// and the empty-id fallback matches no registered title, so the result is empty.
		if (cachedId == null) {
			refresh(player, false);
			cachedId = EFFECTIVE_TITLES.getOrDefault(player.m_20148_(), "");
		}
		return PlayerTitleRegistry.get(cachedId).filter(title -> title.visibleTo(player));
	}

	public static Optional<Component> decoratedTitle(ServerPlayer player) {
		return effectiveTitle(player).map(PlayerTitleDefinition::decoratedName);
	}

	/**
	 * Unlocks a title directly, without checking its condition. Returns false if the title
	 * is unknown, not visible to the player or already unlocked.
	 */
	public static boolean unlockPermanent(ServerPlayer player, String titleId, boolean notify) {
		PlayerTitleDefinition title = PlayerTitleRegistry.get(titleId)
				.filter(candidate -> candidate.visibleTo(player))
				.orElse(null);
		if (title == null) {
			return false;
		}
		boolean[] unlocked = new boolean[] {false};
		// The one-element array lets the lambda report whether the unlock was new.
		PlayerDataAccess.update(player, data -> unlocked[0] = data.unlockTitle(titleId), true);
		if (!unlocked[0]) {
			return false;
		}
		if (notify) {
			sendUnlockMessage(player, title);
		}
		// Recompute the worn title and push a fresh catalog so an open screen shows the unlock.
		refresh(player, false);
		sendSnapshot(player, false);
		return true;
	}

	public static void handleAction(ServerPlayer player, TitleScreenAction action, String titleId) {
		PlayerDataAccess.get(player).ifPresent(data -> {
			// OPEN runs its own refresh with unlock notifications, so it clears this flag to skip
			// the plain refresh below.
			boolean shouldRefresh = true;
			switch (action) {
				// The stored selection is kept; resolveEffectiveTitle ignores it while auto mode
				// is on.
				case ENABLE_AUTO -> data.setTitleAutoMode(true);
				case HIDE -> {
					data.setTitleAutoMode(false);
					data.setSelectedTitle("");
				}
				// Unknown, invisible or locked ids are ignored silently; the refresh and the
				// snapshot still run.
				case EQUIP -> PlayerTitleRegistry.get(titleId)
						.filter(title -> title.visibleTo(player))
						.filter(title -> data.hasUnlockedTitle(title.id()))
						.ifPresent(title -> {
							data.setSelectedTitle(title.id());
							data.setTitleAutoMode(false);
						});
				case OPEN -> {
					refresh(player, true);
					shouldRefresh = false;
				}
			}
			if (shouldRefresh) {
				refresh(player, false);
			}
			// Every action ends with a snapshot flagged openAfterSync. If OPEN unlocked anything,
			// its refresh has already sent an unflagged one.
			sendSnapshot(player, true);
		});
	}

	public static void sendSnapshot(ServerPlayer player, boolean openAfterSync) {
		PlayerDataAccess.get(player).ifPresent(data -> {
			String effectiveId = resolveEffectiveTitle(player, data);
			List<TitleCatalogPacket.Entry> entries = PlayerTitleRegistry.visibleTo(player).stream()
					.map(title -> new TitleCatalogPacket.Entry(
							title.id(),
							title.displayName(),
							Component.m_237115_(title.descriptionKey()),
							Component.m_237115_(title.unlockHintKey()),
							title.rgbColor(),
							title.bold(),
							title.countsTowardCollection(),
							data.hasUnlockedTitle(title.id()),
							title.matches(player)))
					.toList();
			ModMessages.sendToPlayer(new TitleCatalogPacket(
					openAfterSync,
					data.isTitleAutoMode(),
					data.getSelectedTitle(),
					effectiveId,
					entries), player);
		});
	}

	/**
	 * Removing the entry makes the next effectiveTitle call recompute through refresh.
	 */
	public static void clearRuntimeState(UUID playerUuid) {
		EFFECTIVE_TITLES.remove(playerUuid);
	}

	private static void sendUnlockMessage(ServerPlayer player, PlayerTitleDefinition title) {
		// The author title gets its own fixed message; every other title is named in the unlock
		// message through its decorated name.
		Component message = title.id().equals(PlayerTitleRegistry.AUTHOR_ID)
				? Component.m_237115_("message.fantasyweapons.title.author_recognized")
				: Component.m_237110_("message.fantasyweapons.title.unlocked", title.decoratedName());
		player.m_213846_(message);
	}

	/**
	 * In manual mode the result is the selected id if it is still visible and unlocked, and empty
	 * otherwise, so HIDE's empty selection wears nothing. The condition is not rechecked here.
	 */
	private static String resolveEffectiveTitle(ServerPlayer player, PlayerData data) {
		if (!data.isTitleAutoMode()) {
			return PlayerTitleRegistry.get(data.getSelectedTitle())
					.filter(title -> title.visibleTo(player))
					.filter(title -> data.hasUnlockedTitle(title.id()))
					.map(PlayerTitleDefinition::id)
					.orElse("");
		}

		// In auto mode the result is the highest-priority title that is visible, unlocked and
		// whose condition still holds. For example, with black_emperor (700) and ember_monarch
		// (650) unlocked, taking off the king set fails both conditions, so the next lower
		// qualifying title is worn instead.
		return PlayerTitleRegistry.all().stream()
				.filter(title -> title.visibleTo(player))
				.filter(title -> data.hasUnlockedTitle(title.id()))
				.filter(title -> title.matches(player))
				.findFirst()
				.map(PlayerTitleDefinition::id)
				.orElse("");
	}
}
