package com.example.mymod.kingarmor.boss;

/** Timing rules between the King's duel moves. */
public final class RoyalDuelFlow {
	private RoyalDuelFlow() {
	}

	/**
	 * NONE is -1, so it never matches a real family. Unlisted moves all share family 4.
	 */
	public static int weaponFamily(RoyalDuelMove move) {
		return switch (move) {
			case SWORD, SWORD_LUNGE, VICTORY -> 0;
			case MOON -> 1;
			case FOX -> 2;
			case METEOR, CAVALRY, HEAVY_LEAP, SPEAR_DRIVE -> 3;
			case NONE -> -1;
			default -> 4;
		};
	}

	/** No draw delay when chaining into a move of the same weapon family. */
	public static int drawTicks(RoyalDuelMove previous, RoyalDuelMove next, boolean chain) {
		// Chaining from NONE always pays the full DRAW_TICKS.
		return chain && previous != RoyalDuelMove.NONE && weaponFamily(previous) == weaponFamily(next)
				? 0 : RoyalDuelMove.DRAW_TICKS;
	}

	/** Tick at which the move releases: for melee moves, the last impact plus its follow-through. */
	public static int releaseTick(RoyalDuelMove move, boolean lastHit) {
		return switch (move) {
			// SWORD hits at 14, 32 and 55, so a landed last hit releases at 67. Otherwise it waits
			// the full duration of 73.
			case SWORD, SWORD_LUNGE, SPEAR_DRIVE, AXE, AXE_BREAKER -> lastHit ? move.hitTick(move.hitCount() - 1) + 12 : move.duration;
			case VICTORY -> 72 + (lastHit ? 0 : 12);
			case LEAP -> 28;
			default -> move.duration;
		};
	}

	/** Pause before the next move; chained moves get shorter gaps. */
	public static int gap(RoyalDuelMove move, boolean hit, boolean chain) {
		if (!chain) {
			return move.recovery;
		}
		if (RoyalTactics.mobility(move)) {
			return 4;
		}
		if (move == RoyalDuelMove.VICTORY && hit) {
			return 0;
		}
		return hit ? 4 : 12;
	}

	static boolean cavalryReady(long now, long entered, long ended, boolean sustained,
								boolean alternative) {
		// When no run has ended yet, ended is Long.MIN_VALUE. That case is tested first because
		// now - Long.MIN_VALUE would overflow.
		return now - entered >= 1_200L && (ended == Long.MIN_VALUE || now - ended >= 1_800L)
				&& sustained && !alternative;
	}

	/** Tick of the first threatening moment of a move. */
	static int firstThreat(RoyalDuelMove move) {
		// Moves with hits threaten from their first hit tick. Hitless moves use the table, or 200
		// if unlisted.
		if (move.hitCount() > 0) {
			return move.hitTick(0);
		}
		return switch (move) {
			case FOX -> 50;
			case METEOR -> 112;
			case CAVALRY -> 32;
			case HEAVY_LEAP -> 38;
			case WAR_STOMP -> 40;
			default -> 200;
		};
	}
}
