package com.example.mymod.appearance;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.util.RandomSource;

/**
 * One appearance slot of a weapon: its id, title key and options. A slot with a
 * single option is fixed and cannot be reforged.
 */
public final class AppearanceSlotDefinition {
	private final String id;
	private final String titleKey;
	private final List<AppearanceOption> options;

	public AppearanceSlotDefinition(String id, String titleKey, List<AppearanceOption> options) {
		this.id = Objects.requireNonNull(id, "id");
		this.titleKey = Objects.requireNonNull(titleKey, "titleKey");
		this.options = List.copyOf(options);
		if (this.options.isEmpty()) {
			throw new IllegalArgumentException("An appearance slot needs at least one option");
		}
	}

	public String id() {
		return id;
	}

	public String titleKey() {
		return titleKey;
	}

	public List<AppearanceOption> options() {
		return options;
	}

	public Optional<AppearanceOption> option(String optionId) {
		return options.stream().filter(option -> option.id().equals(optionId)).findFirst();
	}

	public boolean reforgeable() {
		return options.size() > 1;
	}

	/**
	 * Draws an option by weight, never a legacy one and never {@code excludedId}
	 * (the option being replaced; "" excludes nothing). When nothing else is left
	 * the first option is returned.
	 */
	public AppearanceOption draw(RandomSource random, String excludedId) {
		return drawFrom(random, excludedId, null);
	}

	/** As {@link #draw}, but only among options of the given rarity; any rarity when none has it. */
	public AppearanceOption draw(RandomSource random, String excludedId, AppearanceRarity rarity) {
		return drawFrom(random, excludedId, rarity);
	}

	private AppearanceOption drawFrom(RandomSource random, String excludedId, AppearanceRarity rarity) {
		List<AppearanceOption> pool = options.stream()
				.filter(option -> !option.legacy() && option.weight() > 0 && !option.id().equals(excludedId))
				.filter(option -> rarity == null || option.rarity() == rarity)
				.toList();
		if (pool.isEmpty()) {
			return rarity == null ? options.get(0) : drawFrom(random, excludedId, null);
		}
		int total = pool.stream().mapToInt(AppearanceOption::weight).sum();
		int roll = random.m_188503_(total);
		for (AppearanceOption option : pool) {
			roll -= option.weight();
			if (roll < 0) {
				return option;
			}
		}
		return pool.get(pool.size() - 1);
	}
}
