/*
 * Holds and stores the appearance state of one weapon item. This state covers the definition it
 * belongs to, a random instance UUID, how many slots are unlocked, an unlock progress value from 0
 * to 100, the option id and rarity chosen per slot, a per-slot miss counter and a bitmask of
 * locked slots. Instances come from create for a new weapon or from read for data already on the
 * stack. They are then changed through setters, repair or unlockNext, and written back only when
 * save is called. read, readUnlockedCount and readOptionId ignore stored data whose definition id
 * differs from the one requested.
 */
package com.example.mymod.appearance;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class WeaponAppearanceData {
	public static final String ROOT_KEY = "FantasyWeaponAppearance";
	public static final int CURRENT_VERSION = 2;

	private static final String VERSION_KEY = "Version";
	private static final String DEFINITION_KEY = "Definition";
	private static final String INSTANCE_KEY = "Instance";
	private static final String UNLOCKED_KEY = "Unlocked";
	private static final String PROGRESS_KEY = "Progress";
	private static final String RESULTS_KEY = "Results";
	private static final String LOCKS_KEY = "Locks";
	private static final String JI_MISSES_KEY = "JiMisses";
	private static final String OPTION_KEY = "Option";
	private static final String RARITY_KEY = "Rarity";

	private final String definitionId;
	private final int slotCount;
	private UUID instanceId;
	private int unlockedCount;
	private int progress;
	/**
	 * optionIds, rarities and jiMisses are allocated with SLOT_COUNT entries by create and read,
	 * whatever slotCount is, so entries beyond unlockedCount can still hold values.
	 */
	private final String[] optionIds;
	private final AppearanceRarity[] rarities;
	private final int[] jiMisses;
	/**
	 * Bit i set means slot i is locked. Bits at or above unlockedCount are ignored by isLocked and
	 * lockedCount and dropped by save.
	 */
	private int lockMask;

	private WeaponAppearanceData(
			String definitionId,
			int slotCount,
			UUID instanceId,
			int unlockedCount,
			int progress,
			String[] optionIds,
			AppearanceRarity[] rarities,
			int[] jiMisses,
			int lockMask
	) {
		this.definitionId = definitionId;
		// Clamped to 1..SLOT_COUNT, so 0 becomes 1 and 7 becomes 5.
		this.slotCount = Math.max(1, Math.min(WeaponAppearanceDefinition.SLOT_COUNT, slotCount));
		this.instanceId = instanceId;
		this.unlockedCount = unlockedCount;
		this.progress = progress;
		this.optionIds = optionIds;
		this.rarities = rarities;
		this.jiMisses = jiMisses;
		this.lockMask = lockMask;
	}

	public static WeaponAppearanceData create(WeaponAppearanceDefinition definition, RandomSource random) {
		WeaponAppearanceData data = new WeaponAppearanceData(
				definition.entryId(),
				definition.slotCount(),
				UUID.randomUUID(),
				1,
				0,
				new String[WeaponAppearanceDefinition.SLOT_COUNT],
				new AppearanceRarity[WeaponAppearanceDefinition.SLOT_COUNT],
				new int[WeaponAppearanceDefinition.SLOT_COUNT],
				0
		);
		// Slot 0 is always filled, either from the definition's configured starting id or from a
		// random draw.
		data.setOption(0, definition.initialOption(random));
		// When slot 0 cannot be reforged, slot 1 is unlocked at once: the post-increment yields
		// slot 1 and raises unlockedCount to 2, matching the first step of repair.
		if (!definition.slot(0).reforgeable()) {
			int slot = data.unlockedCount++;
			data.setOption(slot, definition.initialOption(slot, random));
			data.resetJiMisses(slot);
			data.progress = 0;
		}
		return data;
	}

	public static Optional<WeaponAppearanceData> read(ItemStack stack, WeaponAppearanceDefinition definition) {
		CompoundTag root = stack.m_41737_(ROOT_KEY);
		if (root == null || !definition.entryId().equals(root.m_128461_(DEFINITION_KEY))) {
			return Optional.empty();
		}

		// Stored data without an instance id gets a new random one, which is only persisted on the
		// next save.
		UUID instanceId = root.m_128403_(INSTANCE_KEY) ? root.m_128342_(INSTANCE_KEY) : UUID.randomUUID();
		// Clamped against this definition's own slot count and never below 1, so a stored 4
		// becomes 3 for a three-slot definition.
		int unlocked = Math.max(1, Math.min(definition.slotCount(), root.m_128451_(UNLOCKED_KEY)));
		int progress = Math.max(0, Math.min(100, root.m_128451_(PROGRESS_KEY)));
		String[] optionIds = new String[WeaponAppearanceDefinition.SLOT_COUNT];
		AppearanceRarity[] rarities = new AppearanceRarity[WeaponAppearanceDefinition.SLOT_COUNT];
		int[] jiMisses = new int[WeaponAppearanceDefinition.SLOT_COUNT];
		// Slots with no stored result default to MING rarity while their option id stays null,
		// which optionId reports as an empty string.
		Arrays.fill(rarities, AppearanceRarity.MING);
		int[] storedJiMisses = root.m_128465_(JI_MISSES_KEY);
		// Copies at most SLOT_COUNT stored counters. A shorter array leaves the rest at 0, and the
		// loop below raises negatives to 0.
		System.arraycopy(storedJiMisses, 0, jiMisses, 0, Math.min(storedJiMisses.length, jiMisses.length));
		for (int index = 0; index < jiMisses.length; index++) {
			jiMisses[index] = Math.max(0, jiMisses[index]);
		}

		// 10 is the compound tag type id
		ListTag results = root.m_128437_(RESULTS_KEY, 10);
		// Result entries are read by position, so entry i belongs to slot i, and entries beyond
		// SLOT_COUNT are ignored.
		for (int index = 0; index < Math.min(results.size(), optionIds.length); index++) {
			CompoundTag result = results.m_128728_(index);
			optionIds[index] = result.m_128461_(OPTION_KEY);
			rarities[index] = AppearanceRarity.byName(result.m_128461_(RARITY_KEY));
		}

		// Keeps only the lock bits of unlocked slots: with 3 unlocked the mask is 0b111, so a
		// stored 0b11010 becomes 0b010.
		int validMask = (1 << unlocked) - 1;
		int lockMask = root.m_128451_(LOCKS_KEY) & validMask;
		return Optional.of(new WeaponAppearanceData(
				definition.entryId(),
				definition.slotCount(),
				instanceId,
				unlocked,
				progress,
				optionIds,
				rarities,
				jiMisses,
				lockMask
		));
	}

	/**
	 * A lightweight query that needs no definition object. It returns 0 when there is no data for
	 * this id, otherwise 1..SLOT_COUNT, clamped to the global maximum rather than the definition's
	 * own slot count.
	 */
	public static int readUnlockedCount(ItemStack stack, String definitionId) {
		CompoundTag root = stack.m_41737_(ROOT_KEY);
		if (root == null || !definitionId.equals(root.m_128461_(DEFINITION_KEY))) {
			return 0;
		}
		return Math.max(1, Math.min(WeaponAppearanceDefinition.SLOT_COUNT, root.m_128451_(UNLOCKED_KEY)));
	}

	/**
	 * Returns an empty string for an out-of-range slot, missing or foreign data, a slot not yet
	 * unlocked, or a results list too short to reach the slot.
	 */
	public static String readOptionId(ItemStack stack, String definitionId, int slot) {
		if (slot < 0 || slot >= WeaponAppearanceDefinition.SLOT_COUNT) {
			return "";
		}
		CompoundTag root = stack.m_41737_(ROOT_KEY);
		if (root == null || !definitionId.equals(root.m_128461_(DEFINITION_KEY))) {
			return "";
		}
		int unlocked = Math.max(1, Math.min(WeaponAppearanceDefinition.SLOT_COUNT, root.m_128451_(UNLOCKED_KEY)));
		if (slot >= unlocked) {
			return "";
		}
		ListTag results = root.m_128437_(RESULTS_KEY, 10);
		return slot < results.size() ? results.m_128728_(slot).m_128461_(OPTION_KEY) : "";
	}

	/**
	 * The arrays are cloned, so edits to the copy leave this instance unchanged. The UUID object
	 * is shared, and UUIDs are immutable.
	 */
	public WeaponAppearanceData copy() {
		return new WeaponAppearanceData(
				definitionId,
				slotCount,
				instanceId,
				unlockedCount,
				progress,
				optionIds.clone(),
				rarities.clone(),
				jiMisses.clone(),
				lockMask
		);
	}

	/**
	 * Builds a new root and replaces the whole tag under ROOT_KEY, so no key that this method does
	 * not write survives a save.
	 */
	public void save(ItemStack stack) {
		CompoundTag root = new CompoundTag();
		root.m_128405_(VERSION_KEY, CURRENT_VERSION);
		root.m_128359_(DEFINITION_KEY, definitionId);
		root.m_128362_(INSTANCE_KEY, instanceId);
		root.m_128405_(UNLOCKED_KEY, unlockedCount);
		root.m_128405_(PROGRESS_KEY, progress);
		// Lock bits for slots not yet unlocked are dropped; with unlockedCount 2 only 0b11 is
		// kept.
		root.m_128405_(LOCKS_KEY, lockMask & ((1 << unlockedCount) - 1));
		root.m_128385_(JI_MISSES_KEY, jiMisses);

		ListTag results = new ListTag();
		// Always writes SLOT_COUNT entries, using an empty id and MING for unset slots, so the
		// positions read back line up with slot indexes.
		for (int index = 0; index < WeaponAppearanceDefinition.SLOT_COUNT; index++) {
			CompoundTag result = new CompoundTag();
			result.m_128359_(OPTION_KEY, optionIds[index] == null ? "" : optionIds[index]);
			result.m_128359_(RARITY_KEY, (rarities[index] == null ? AppearanceRarity.MING : rarities[index]).serializedName());
			results.add(result);
		}
		root.m_128365_(RESULTS_KEY, results);
		stack.m_41784_().m_128365_(ROOT_KEY, root);
	}

	/**
	 * Brings stored data in line with the current definition and returns true when anything
	 * changed, telling the caller that a save is needed.
	 */
	public boolean repair(WeaponAppearanceDefinition definition, RandomSource random) {
		boolean changed = false;
		// Applies the second-slot unlock from create to data that still has only one slot
		// unlocked.
		if (unlockedCount == 1 && !definition.slot(0).reforgeable()) {
			int slot = unlockedCount++;
			setOption(slot, definition.initialOption(slot, random));
			resetJiMisses(slot);
			progress = 0;
			changed = true;
		}
		for (int slot = 0; slot < unlockedCount; slot++) {
			// A slot that cannot be reforged is forced to the first option of its slot definition,
			// and its lock and miss counter are cleared.
			if (!definition.slot(slot).reforgeable()) {
				AppearanceOption fixedOption = definition.slot(slot).options().get(0);
				if (!fixedOption.id().equals(optionIds[slot]) || rarities[slot] != fixedOption.rarity()) {
					setOption(slot, fixedOption);
					changed = true;
				}
				if (isLocked(slot)) {
					lockMask &= ~(1 << slot);
					changed = true;
				}
				if (jiMisses[slot] != 0) {
					jiMisses[slot] = 0;
					changed = true;
				}
				continue;
			}

			String current = optionIds[slot];
			// For reforgeable slots, an id the slot does not know is redrawn. A legacy option is
			// swapped for the first non-legacy option with the same appearance_key. A known option
			// only has its rarity resynced.
			Optional<AppearanceOption> resolved = current == null ? Optional.empty() : definition.slot(slot).option(current);
			if (resolved.isEmpty()) {
				setOption(slot, definition.slot(slot).draw(random, ""));
				changed = true;
			} else if ("true".equals(resolved.get().property("legacy"))) {
				Optional<AppearanceOption> migrated = definition.slot(slot).options().stream()
						.filter(option -> !"true".equals(option.property("legacy")))
						.filter(option -> option.property("appearance_key").equals(resolved.get().property("appearance_key")))
						.findFirst();
				// With no matching replacement, the legacy option is kept unchanged.
				if (migrated.isPresent()) {
					setOption(slot, migrated.get());
					changed = true;
				}
			} else if (rarities[slot] != resolved.get().rarity()) {
				rarities[slot] = resolved.get().rarity();
				changed = true;
			}
		}
		return changed;
	}

	public UUID instanceId() {
		return instanceId;
	}

	public void regenerateInstanceId() {
		instanceId = UUID.randomUUID();
	}

	public int unlockedCount() {
		return unlockedCount;
	}

	public int progress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Clamps to 0..100, so 150 stores 100 and -5 stores 0.
		this.progress = Math.max(0, Math.min(100, progress));
	}

	public int jiMisses(int slot) {
		// An out-of-range slot reads as 0 rather than throwing.
		return slot >= 0 && slot < jiMisses.length ? jiMisses[slot] : 0;
	}

	public void incrementJiMisses(int slot) {
		if (slot >= 0 && slot < jiMisses.length) {
			// Capped at 100000, and out-of-range slots are ignored.
			jiMisses[slot] = Math.min(100000, jiMisses[slot] + 1);
		}
	}

	public void resetJiMisses(int slot) {
		if (slot >= 0 && slot < jiMisses.length) {
			jiMisses[slot] = 0;
		}
	}

	/**
	 * Returns -1 once every slot is unlocked. Otherwise it returns the newly opened index, drawing
	 * a fresh option, clearing misses and resetting progress to 0; with 2 of 4 slots unlocked it
	 * returns 2 and leaves 3 unlocked.
	 */
	public int unlockNext(WeaponAppearanceDefinition definition, RandomSource random) {
		if (unlockedCount >= slotCount) {
			return -1;
		}
		int slot = unlockedCount++;
		setOption(slot, definition.slot(slot).draw(random, ""));
		resetJiMisses(slot);
		progress = 0;
		return slot;
	}

	public String optionId(int slot) {
		return slot >= 0 && slot < optionIds.length && optionIds[slot] != null ? optionIds[slot] : "";
	}

	public AppearanceRarity rarity(int slot) {
		return slot >= 0 && slot < rarities.length && rarities[slot] != null ? rarities[slot] : AppearanceRarity.MING;
	}

	/**
	 * There is no bounds check: slot must be 0..SLOT_COUNT-1, or the array access throws.
	 */
	public void setOption(int slot, AppearanceOption option) {
		optionIds[slot] = option.id();
		rarities[slot] = option.rarity();
	}

	public boolean isLocked(int slot) {
		// A slot not yet unlocked reads as unlocked even if a stale bit is set for it.
		return slot >= 0 && slot < unlockedCount && (lockMask & (1 << slot)) != 0;
	}

	public void setLocked(int slot, boolean locked) {
		// Requests for slots outside the unlocked range are ignored.
		if (slot < 0 || slot >= unlockedCount) {
			return;
		}
		if (locked) {
			lockMask |= 1 << slot;
		} else {
			lockMask &= ~(1 << slot);
		}
	}

	public int lockedCount() {
		// Counts only bits within the unlocked range: a mask of 0b1011 with 2 unlocked keeps 0b11,
		// giving 2.
		return Integer.bitCount(lockMask & ((1 << unlockedCount) - 1));
	}

	public boolean allSlotsUnlocked() {
		// Compares against slotCount, which is below SLOT_COUNT for a definition with fewer slots.
		return unlockedCount >= slotCount;
	}

	public int slotCount() {
		return slotCount;
	}
}
