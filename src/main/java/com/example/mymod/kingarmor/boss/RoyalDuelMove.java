/*
 * Lists each duel move with its duration, recovery, cooldown, an external flag and its hit ticks.
 * Timing helpers read the hit list. Victory's constants define four tiers that grow its blade and
 * a box-shaped strike volume.
 */
package com.example.mymod.kingarmor.boss;

/** Duel moves of the King with their timings and hit ticks. */
public enum RoyalDuelMove {
	/**
	 * This entry has no hits and is what decode() falls back to.
	 */
	NONE(0, 0, 0, false),
	AXE(84, 26, 100, false, 18, 36, 64),
	AXE_PURSUIT(62, 20, 160, false, 18, 36),
	SWORD(73, 22, 85, false, 14, 32, 55),
	MOON(42, 24, 140, true, 31, 34, 37),
	LEAP(32, 14, 70, false, 22),
	VICTORY(92, 24, 260, false, 18, 72),
	/**
	 * These moves declare no hits, so hitCount() is 0 and any hitTick() call would be out of
	 * range.
	 */
	METEOR(240, 30, 400, true),
	CAVALRY(422, 24, 360, true),
	FOX(115, 24, 240, true),
	WAR_STOMP(210, 30, 700, true),
	HEAVY_LEAP(40, 22, 180, true),
	SWORD_LUNGE(52, 20, 110, false, 16, 34),
	AXE_BREAKER(68, 26, 150, false, 20, 50),
	SPEAR_DRIVE(60, 22, 130, false, 20, 42);

	public static final int DRAW_TICKS = 6;
	/**
	 * Tier ticks come out as 35, 44, 53 and 62. Tier 4 coincides with VICTORY_LOCK_TICK.
	 */
	public static final int VICTORY_GUARD_TICK = 26;
	public static final int VICTORY_TIER_TICKS = 9;
	public static final int VICTORY_LOCK_TICK = 62;
	public static final int VICTORY_RELEASE_TICK = 66;
	public static final int VICTORY_HIT_TICK = 72;
	public static final int LEAP_TAKEOFF = 8;
	public static final int LEAP_LAND = 22;
	public static final double LEAP_RANGE = 42.0;
	public static final double LEAP_HEIGHT = 3.4;
	public static final float VICTORY_PHYSICAL = 5.0f;
	public static final float VICTORY_MAGIC = 2.0f;
	public static final double VICTORY_LENGTH = 33.0;
	public static final double VICTORY_HALF_WIDTH = 2.6;
	public static final double VICTORY_SWEEP_RADIUS = 14.2;

	/** Tick at which the given Victory tier is reached. */
	public static int victoryTierTick(int tier) {
		return VICTORY_GUARD_TICK + VICTORY_TIER_TICKS * tier;
	}

	public static int victoryTier(double tick) {
		// For example, tick 40 gives floor(14 / 9) = 1. Ticks before 26 clamp to 0, and ticks from
		// 62 on clamp to 4.
		return (int) Math.max(0, Math.min(4,
				Math.floor((tick - VICTORY_GUARD_TICK) / VICTORY_TIER_TICKS)));
	}

	/** Grows smoothly from 0.32 to 1.77 across four tier steps. */
	public static double victoryBladeScale(double tick) {
		double s = 0.32;
		for (int k = 1; k <= 4; k++) {
			// Each step ramps 0.3625 over six ticks, starting two ticks before its tier tick; step
			// 1 runs from 33 to 39. Adding all four steps gives 0.32 + 1.45 = 1.77.
			s += 0.3625 * smooth((tick - victoryTierTick(k) + 2.0) / 6.0);
		}
		return s;
	}

	public final int duration;
	public final int recovery;
	public final int cooldown;
	public final boolean external;
	/**
	 * nextHit() returns the first hit tick that is not below the given tick, so hits must be
	 * listed in ascending order.
	 */
	private final int[] hits;

	RoyalDuelMove(int duration, int recovery, int cooldown, boolean external, int... hits) {
		this.duration = duration;
		this.recovery = recovery;
		this.cooldown = cooldown;
		this.external = external;
		this.hits = hits;
	}

	public int hitCount() {
		return hits.length;
	}

	public int hitTick(int index) {
		return hits[index];
	}

	/**
	 * Only an exact tick match counts, so SWORD at 32 gives 1 and at 33 gives -1.
	 */
	public int hitIndex(int tick) {
		for (int i = 0; i < hits.length; i++) {
			if (hits[i] == tick) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * For example, SWORD at tick 20.5 returns 32, and after 55 it returns -1.
	 */
	public int nextHit(double tick) {
		for (int hit : hits) {
			if (hit >= tick) {
				return hit;
			}
		}
		return -1;
	}

	public boolean major() {
		return this == VICTORY || this == METEOR || this == CAVALRY || this == WAR_STOMP
				|| this == FOX || this == MOON;
	}

	public static double cavalryWeight(boolean underCombat) {
		return underCombat ? 6.0 : 0.4;
	}

	public static double stompWeight(boolean underCombat) {
		return underCombat ? 9.0 : 2.0;
	}

	public static RoyalDuelMove decode(int id) {
		// IDs are ordinals, so reordering the constants changes which move an ID decodes to.
		return id >= 0 && id < values().length ? values()[id] : NONE;
	}

	public static double smooth(double progress) {
		progress = Math.max(0.0, Math.min(1.0, progress));
		// This is the smoothstep curve 3p² - 2p³ on the clamped input, so 0.5 gives 0.5.
		return progress * progress * (3.0 - 2.0 * progress);
	}

	/** Whether a box, relative to the King, lies within Victory's strike volume. */
	public static boolean insideVictory(double forward, double side,
										double bottomRelative, double topRelative) {
		// The box must start at or ahead of the King, at most 33 forward and 2.6 to either side.
		// Its top must be at or above the King's base and its bottom at most 8 up.
		return forward >= 0.0 && forward <= VICTORY_LENGTH
				&& Math.abs(side) <= VICTORY_HALF_WIDTH
				&& topRelative >= 0.0 && bottomRelative <= 8.0;
	}
}
