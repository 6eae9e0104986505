/*
 * Describes how one kind of weapon's appearance is set up: its id, a title key, a predicate
 * choosing which stacks it applies to, one to five slot definitions and optional per-slot starting
 * option ids. The shorter constructors chain into the map form. initialOption uses those ids to
 * seed slots and falls back to a random draw.
 */
package com.example.mymod.appearance;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class WeaponAppearanceDefinition {
	public static final int SLOT_COUNT = 5;

	private final String entryId;
	private final String titleKey;
	private final Predicate<ItemStack> acceptedItem;
	private final List<AppearanceSlotDefinition> slots;
	private final Map<Integer, String> initialOptionIds;

	public WeaponAppearanceDefinition(
			String entryId,
			String titleKey,
			Predicate<ItemStack> acceptedItem,
			List<AppearanceSlotDefinition> slots
	) {
		this(entryId, titleKey, acceptedItem, slots, Map.of());
	}

	public WeaponAppearanceDefinition(
			String entryId,
			String titleKey,
			Predicate<ItemStack> acceptedItem,
			List<AppearanceSlotDefinition> slots,
			String initialOptionId
	) {
		// A null or blank single id gives no starting options; otherwise the id applies to slot 0
		// only.
		this(entryId, titleKey, acceptedItem, slots,
				initialOptionId == null || initialOptionId.isBlank() ? Map.of() : Map.of(0, initialOptionId));
	}

	public WeaponAppearanceDefinition(
			String entryId,
			String titleKey,
			Predicate<ItemStack> acceptedItem,
			List<AppearanceSlotDefinition> slots,
			Map<Integer, String> initialOptionIds
	) {
		this.entryId = Objects.requireNonNull(entryId, "entryId");
		this.titleKey = Objects.requireNonNull(titleKey, "titleKey");
		this.acceptedItem = Objects.requireNonNull(acceptedItem, "acceptedItem");
		// Copies are taken so later changes to the caller's collections have no effect. The slot
		// count check runs on the copy.
		this.slots = List.copyOf(slots);
		this.initialOptionIds = initialOptionIds == null ? Map.of() : Map.copyOf(initialOptionIds);
		if (this.slots.isEmpty() || this.slots.size() > SLOT_COUNT) {
			throw new IllegalArgumentException("A weapon appearance definition must have one to five slots");
		}
	}

	public int slotCount() {
		return slots.size();
	}

	public String entryId() {
		return entryId;
	}

	public String titleKey() {
		return titleKey;
	}

	public boolean accepts(ItemStack stack) {
		return !stack.m_41619_() && acceptedItem.test(stack);
	}

	public List<AppearanceSlotDefinition> slots() {
		return slots;
	}

	public AppearanceSlotDefinition slot(int index) {
		// Throws for an index outside 0..slotCount-1.
		return slots.get(index);
	}

	public AppearanceOption initialOption(RandomSource random) {
		return initialOption(0, random);
	}

	public AppearanceOption initialOption(int slotIndex, RandomSource random) {
		String initialOptionId = initialOptionIds.getOrDefault(slotIndex, "");
		// A configured id is used only when it resolves in that slot and is not marked legacy.
		// Otherwise, or when no id is configured, a random draw from the slot is returned.
		if (!initialOptionId.isBlank()) {
			var option = slot(slotIndex).option(initialOptionId).orElse(null);
			if (option != null && !"true".equals(option.property("legacy"))) {
				return option;
			}
		}
		return slot(slotIndex).draw(random, "");
	}
}
