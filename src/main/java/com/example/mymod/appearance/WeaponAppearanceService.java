package com.example.mymod.appearance;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The server side of weapon appearances: listing the player's weapons, and
 * reforging, locking and unlocking the slots of one of them. Every action is
 * answered with a {@link WeaponAppearanceSnapshotPacket}.
 *
 * <p>A reforge costs {@link #BASE_COST} experience levels plus one per locked
 * slot. It redraws every unlocked, unlocked-for-change slot; a slot that missed
 * ji {@link #JI_PITY} times in a row draws ji for certain. Each reforge also
 * moves the weapon toward its next slot; at 100 progress that slot opens. A
 * reforge that would redraw a ji result asks to be confirmed first.
 */
public final class WeaponAppearanceService {
	public static final int BASE_COST = 1;
	public static final int JI_PITY = 40;
	/** Progress gained per reforge, before the random bonus of 0 to 9. */
	public static final int PROGRESS_PER_REFORGE = 12;

	/** Snapshot modes: the weapon list, or one weapon's slots. */
	public static final byte MODE_SELECTION = 0;
	public static final byte MODE_REFORGE = 1;

	/** Entry id of the selection snapshot, which lists weapons of every entry. */
	public static final String ALL_ENTRIES = "fantasyweapons:all_appearance_entries";

	public enum Action {
		/** Lists the player's weapons. */
		OPEN,
		/** Shows one weapon's slots. */
		SELECT,
		/** Redraws the unlocked slots; asks for confirmation before losing a ji. */
		REFORGE,
		/** Redraws even when a ji would be lost. */
		CONFIRM_REFORGE,
		/** Locks or unlocks one slot against reforging. */
		TOGGLE_LOCK
	}

	private WeaponAppearanceService() {
	}

	public static void handle(ServerPlayer player, String entryId, Action action, @Nullable UUID instanceId, int slot) {
		if (action == Action.OPEN) {
			sendSelection(player);
			return;
		}
		Optional<WeaponAppearanceDefinition> definition = WeaponAppearanceRegistry.get(entryId);
		Optional<Integer> index = definition.flatMap(d -> find(player.m_150109_(), d, instanceId));
		if (definition.isEmpty() || index.isEmpty()) {
			// The weapon left the inventory or never existed: show the list again.
			sendSelection(player);
			return;
		}
		WeaponAppearanceDefinition def = definition.get();
		ItemStack stack = player.m_150109_().m_8020_(index.get());
		WeaponAppearanceData data = WeaponAppearanceData.read(stack, def).orElseThrow();
		switch (action) {
			case SELECT -> send(player, def, stack, data, 0, false, false, -1, "");
			case TOGGLE_LOCK -> {
				data.setLocked(slot, !data.isLocked(slot));
				data.save(stack);
				send(player, def, stack, data, 0, false, false, -1, "");
			}
			case REFORGE, CONFIRM_REFORGE -> reforge(player, def, stack, data, action == Action.CONFIRM_REFORGE);
			default -> {
			}
		}
	}

	/** Experience levels one reforge of this weapon costs. */
	public static int cost(WeaponAppearanceData data) {
		return BASE_COST + data.lockedCount();
	}

	private static void reforge(ServerPlayer player, WeaponAppearanceDefinition definition, ItemStack stack,
								WeaponAppearanceData data, boolean confirmed) {
		int cost = cost(data);
		if (player.f_36078_ < cost) {
			send(player, definition, stack, data, 0, false, false, -1, "message.fantasyweapons.appearance.not_enough_levels");
			return;
		}
		List<Integer> slots = new ArrayList<>();
		boolean losesJi = false;
		for (int slot = 0; slot < data.unlockedCount(); slot++) {
			if (data.isLocked(slot) || !definition.slot(slot).reforgeable()) continue;
			slots.add(slot);
			losesJi |= data.rarity(slot) == AppearanceRarity.JI;
		}
		if (slots.isEmpty()) {
			send(player, definition, stack, data, 0, false, false, -1, "message.fantasyweapons.appearance.nothing_to_reforge");
			return;
		}
		if (losesJi && !confirmed) {
			send(player, definition, stack, data, 0, false, true, -1, "message.fantasyweapons.appearance.confirm_extreme_reforge");
			return;
		}
		player.m_6749_(-cost);
		RandomSource random = player.m_217043_();
		int changedMask = 0;
		for (int slot : slots) {
			AppearanceSlotDefinition slotDefinition = definition.slot(slot);
			String before = data.optionId(slot);
			boolean pity = data.jiMisses(slot) + 1 >= JI_PITY;
			AppearanceOption drawn = pity
					? slotDefinition.draw(random, before, AppearanceRarity.JI)
					: slotDefinition.draw(random, before);
			data.setOption(slot, drawn);
			if (drawn.rarity() == AppearanceRarity.JI) data.resetJiMisses(slot);
			else data.incrementJiMisses(slot);
			if (!drawn.id().equals(before)) changedMask |= 1 << slot;
		}
		int unlockedSlot = -1;
		if (!data.allSlotsUnlocked()) {
			data.setProgress(data.progress() + PROGRESS_PER_REFORGE + random.m_188503_(10));
			if (data.progress() >= 100) unlockedSlot = data.unlockNext(definition, random);
		}
		data.save(stack);
		boolean critical = unlockedSlot >= 0;
		send(player, definition, stack, data, changedMask, critical, false, unlockedSlot,
				critical ? "message.fantasyweapons.appearance.slot_unlocked" : "");
	}

	/** Lists every weapon in the inventory that has appearance slots, giving new ones their data. */
	public static void sendSelection(ServerPlayer player) {
		Inventory inventory = player.m_150109_();
		List<WeaponAppearanceSnapshotPacket.Candidate> candidates = new ArrayList<>();
		for (int index = 0; index < inventory.m_6643_(); index++) {
			ItemStack stack = inventory.m_8020_(index);
			for (WeaponAppearanceDefinition definition : WeaponAppearanceRegistry.definitions()) {
				if (!definition.accepts(stack)) continue;
				WeaponAppearanceData data = prepare(stack, definition, player.m_217043_());
				candidates.add(new WeaponAppearanceSnapshotPacket.Candidate(definition.entryId(), data.instanceId(), index, stack.m_41777_()));
				break;
			}
		}
		ModMessages.sendToPlayer(new WeaponAppearanceSnapshotPacket(MODE_SELECTION, true, ALL_ENTRIES, candidates,
				new UUID(0L, 0L), ItemStack.f_41583_, player.f_36078_, 0, false, false, 0, -1, ""), player);
	}

	/** The stack's appearance, created on first sight and brought in line with its definition. */
	static WeaponAppearanceData prepare(ItemStack stack, WeaponAppearanceDefinition definition, RandomSource random) {
		Optional<WeaponAppearanceData> stored = WeaponAppearanceData.read(stack, definition);
		WeaponAppearanceData data = stored.orElseGet(() -> WeaponAppearanceData.create(definition, random));
		if (stored.isEmpty() || data.repair(definition, random)) data.save(stack);
		return data;
	}

	private static Optional<Integer> find(Inventory inventory, WeaponAppearanceDefinition definition, @Nullable UUID instanceId) {
		if (instanceId == null) return Optional.empty();
		for (int index = 0; index < inventory.m_6643_(); index++) {
			ItemStack stack = inventory.m_8020_(index);
			if (definition.accepts(stack) && WeaponAppearanceData.read(stack, definition)
					.filter(data -> data.instanceId().equals(instanceId)).isPresent()) {
				return Optional.of(index);
			}
		}
		return Optional.empty();
	}

	private static void send(ServerPlayer player, WeaponAppearanceDefinition definition, ItemStack stack,
							 WeaponAppearanceData data, int changedMask, boolean critical, boolean confirm,
							 int unlockedSlot, String messageKey) {
		ModMessages.sendToPlayer(new WeaponAppearanceSnapshotPacket(MODE_REFORGE, true, definition.entryId(), List.of(),
				data.instanceId(), stack.m_41777_(), player.f_36078_, cost(data), critical, confirm, changedMask,
				unlockedSlot, messageKey), player);
	}
}
