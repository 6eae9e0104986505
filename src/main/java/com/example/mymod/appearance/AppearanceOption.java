package com.example.mymod.appearance;

import java.util.Map;
import java.util.Objects;

/**
 * One choice in an appearance slot: its id, grade, draw weight, name key and
 * free-form properties (such as appearance_key, visual_family or legacy).
 */
public record AppearanceOption(String id, AppearanceRarity rarity, int weight, String nameKey,
		Map<String, String> properties) {

	public AppearanceOption {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(rarity, "rarity");
		properties = properties == null ? Map.of() : Map.copyOf(properties);
	}

	/** The property's value, or "" when the option has none. */
	public String property(String key) {
		return properties.getOrDefault(key, "");
	}

	/** A legacy option is kept for old stacks but never drawn. */
	public boolean legacy() {
		return "true".equals(property("legacy"));
	}
}
