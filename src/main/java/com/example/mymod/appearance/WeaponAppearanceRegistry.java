/*
 * Holds the fixed set of weapon appearance definitions, keyed by each definition's entryId. The
 * set is built once from six factory calls when the class is first initialised. get returns an
 * empty Optional for an unknown id, and supports and hasAny answer from the same map.
 */
package com.example.mymod.appearance;

import com.example.mymod.Ochokochi.appearance.OchokochiAppearanceDefinition;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceDefinition;
import com.example.mymod.YingJie.appearance.YingJieAppearanceDefinition;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceDefinition;
import com.example.mymod.trident.appearance.JudgmentAppearanceDefinition;
import com.example.mymod.victory.appearance.VictoryAppearanceDefinition;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class WeaponAppearanceRegistry {
	private static final Map<String, WeaponAppearanceDefinition> DEFINITIONS;

	static {
		WeaponAppearanceDefinition victory = VictoryAppearanceDefinition.create();
		WeaponAppearanceDefinition ochokochi = OchokochiAppearanceDefinition.create();
		WeaponAppearanceDefinition celestialRift = CelestialRiftAppearanceDefinition.create();
		WeaponAppearanceDefinition superlight = SuperlightAppearanceDefinition.create();
		WeaponAppearanceDefinition yingJie = YingJieAppearanceDefinition.create();
		WeaponAppearanceDefinition judgment = JudgmentAppearanceDefinition.create();
		// Map.of rejects duplicate keys, so two definitions sharing an entryId would make class
		// initialisation fail.
		DEFINITIONS = Map.of(
				victory.entryId(),
				victory,
				ochokochi.entryId(),
				ochokochi,
				celestialRift.entryId(),
				celestialRift,
				superlight.entryId(),
				superlight,
				yingJie.entryId(),
				yingJie,
				judgment.entryId(),
				judgment
		);
	}

	private WeaponAppearanceRegistry() {
	}

	public static Optional<WeaponAppearanceDefinition> get(String entryId) {
		return Optional.ofNullable(DEFINITIONS.get(entryId));
	}

	public static boolean supports(String entryId) {
		return DEFINITIONS.containsKey(entryId);
	}

	public static boolean hasAny() {
		return !DEFINITIONS.isEmpty();
	}

	public static List<WeaponAppearanceDefinition> definitions() {
		// Returns an immutable copy whose order follows the iteration order of the Map.of map,
		// which is unspecified.
		return List.copyOf(DEFINITIONS.values());
	}
}
