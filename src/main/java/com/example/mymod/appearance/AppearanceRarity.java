package com.example.mymod.appearance;

/**
 * The grade of an appearance option, from the common ming to the rare ji. The
 * serialized name is what weapon stacks store.
 */
public enum AppearanceRarity {
	MING("ming"),
	YAO("yao"),
	JI("ji");

	private final String serializedName;

	AppearanceRarity(String serializedName) {
		this.serializedName = serializedName;
	}

	public String serializedName() {
		return serializedName;
	}

	/** The rarity stored under this name; an unknown or empty name reads as MING. */
	public static AppearanceRarity byName(String name) {
		for (AppearanceRarity rarity : values()) {
			if (rarity.serializedName.equals(name)) {
				return rarity;
			}
		}
		return MING;
	}
}
