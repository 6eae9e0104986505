package com.example.mymod.kingarmor.boss;

import java.util.EnumMap;

/**
 * The King's tactical reading of a duel: what he means to do (intent), how far he wants to stand,
 * how well each move fits, and the budget that paces his chains of attacks and rests.
 */
public final class RoyalTactics {
    private RoyalTactics() {}

    /** PRESS closes in, SPACE makes room, RANGED works from a distance. */
    public enum Intent { PRESS, SPACE, RANGED }

    /** Moves that reposition the King rather than strike. */
    public static boolean mobility(RoyalDuelMove move) {
        return move == RoyalDuelMove.LEAP || move == RoyalDuelMove.HEAVY_LEAP;
    }

    /** Moves fought from the saddle. */
    public static boolean mounted(RoyalDuelMove move) {
        return move == RoyalDuelMove.METEOR || move == RoyalDuelMove.CAVALRY;
    }

    /** The distance the King keeps from his target under an intent. */
    public static double range(Intent intent) {
        return switch (intent) {
            case PRESS -> 2.5;
            case SPACE -> 12.0;
            case RANGED -> 18.0;
        };
    }

    /** How far (min, max) each move reaches; a move fits a distance inside its band. */
    private static double[] band(RoyalDuelMove move) {
        return switch (move) {
            case AXE, AXE_PURSUIT, AXE_BREAKER -> new double[] { 0, 5 };
            case SWORD -> new double[] { 0, 6.5 };
            case SWORD_LUNGE -> new double[] { 0, 7.2 };
            case SPEAR_DRIVE, MOON -> new double[] { 0, 8 };
            case LEAP -> new double[] { 3, 42 };
            case HEAVY_LEAP -> new double[] { 8, 29 };
            case VICTORY -> new double[] { 0, 32 };
            case METEOR -> new double[] { 0, 70 };
            case CAVALRY -> new double[] { 24, 52 };
            case FOX -> new double[] { 9, 48 };
            case WAR_STOMP -> new double[] { 0, 26 };
            case NONE -> new double[] { 0, 0 };
        };
    }

    public static boolean reaches(RoyalDuelMove move, double distance) {
        double[] band = band(move);
        return move != RoyalDuelMove.NONE && distance >= band[0] && distance <= band[1];
    }

    /** The distance to the target expected once a move is done. */
    public static double projectedDistance(RoyalDuelMove move, double distance, Intent intent) {
        return switch (move) {
            case LEAP -> intent == Intent.SPACE ? 12.0 : 1.8;
            case HEAVY_LEAP, AXE_PURSUIT, SWORD_LUNGE, SPEAR_DRIVE -> Math.min(distance, 2.0);
            case CAVALRY, FOX -> Math.max(distance, 16.0);
            default -> distance;
        };
    }

    private static final EnumMap<Intent, EnumMap<RoyalDuelMove, Double>> PREFERENCE = new EnumMap<>(Intent.class);

    static {
        for (Intent intent : Intent.values()) {
            EnumMap<RoyalDuelMove, Double> weights = new EnumMap<>(RoyalDuelMove.class);
            for (RoyalDuelMove move : RoyalDuelMove.values()) {
                boolean melee = RoyalMeleeProfile.melee(move);
                weights.put(move, switch (intent) {
                    case PRESS -> melee ? 1.5 : mobility(move) ? 1.0 : 0.8;
                    case SPACE -> mobility(move) ? 2.0 : melee ? 0.5 : 1.0;
                    case RANGED -> melee ? 0.6 : 1.5;
                });
            }
            PREFERENCE.put(intent, weights);
        }
    }

    /** How much an intent favours a move: above 1 favoured, below 1 disfavoured. */
    public static double preference(Intent intent, RoyalDuelMove move) {
        return PREFERENCE.get(intent).getOrDefault(move, 1.0);
    }

    /**
     * The situational value of a move: 0 when it cannot reach, otherwise the intent's preference
     * plus bonuses for gap closers against a retreating target and for area moves into a crowd.
     */
    public static double utility(Intent intent, RoyalDuelMove move, double distance, boolean retreating, int crowd) {
        if (!reaches(move, distance)) return 0.0;
        double value = preference(intent, move);
        if (retreating && (mobility(move) || move == RoyalDuelMove.AXE_PURSUIT
                || move == RoyalDuelMove.SWORD_LUNGE || move == RoyalDuelMove.FOX)) value += 1.0;
        if (crowd >= 2 && (move == RoyalDuelMove.WAR_STOMP || move == RoyalDuelMove.MOON
                || move == RoyalDuelMove.VICTORY || move == RoyalDuelMove.AXE)) value += 0.5 * Math.min(crowd, 4);
        return value;
    }

    /** The intent after a move: a landed hit keeps pressing, a miss against a runner goes ranged. */
    public static Intent intent(RoyalDuelMove last, boolean hit, double distance, boolean retreating) {
        if (hit && distance <= 8.0) return Intent.PRESS;
        if (retreating || distance > 20.0) return Intent.RANGED;
        return mobility(last) ? Intent.PRESS : hit ? Intent.PRESS : Intent.SPACE;
    }

    /**
     * Paces the King: a budget runs from its first move for ACTIVE_TICKS, allows up to
     * MAX_ATTACKS attacks and MAX_MOVES repositions, then he rests for REST_TICKS.
     */
    public static final class Budget {
        static final long ACTIVE_TICKS = 600L;
        static final long REST_TICKS = 40L;
        static final int MAX_ATTACKS = 3;
        static final int MAX_MOVES = 2;
        static final long REPEAT_WINDOW = 200L;

        public long began = Long.MIN_VALUE;
        public long restUntil;
        public int attacks;
        public int moves;
        private RoyalDuelMove repeated = RoyalDuelMove.NONE;
        private long repeatedAt = Long.MIN_VALUE;

        /** Once a rest is over, a new budget can begin. */
        public void refresh(long now) {
            if (restUntil != 0L && now >= restUntil) {
                restUntil = 0L;
                began = Long.MIN_VALUE;
                attacks = 0;
                moves = 0;
            }
        }

        public boolean active(long now) {
            return began == Long.MIN_VALUE || now - began < ACTIVE_TICKS && attacks < MAX_ATTACKS;
        }

        public void rest(long now) {
            restUntil = now + REST_TICKS;
        }

        /** Whether the budget still has room for a move of this kind. */
        public boolean allows(RoyalDuelMove move, long now) {
            if (now < restUntil) return false;
            if (began != Long.MIN_VALUE && now - began >= ACTIVE_TICKS) return false;
            return mobility(move) ? moves < MAX_MOVES : attacks < MAX_ATTACKS;
        }

        /** One move may be repeated while on cooldown, once per repeat window. */
        public boolean canRepeat(RoyalDuelMove move, long now) {
            return !move.major() && (repeated != move || now - repeatedAt > REPEAT_WINDOW);
        }

        public void started(RoyalDuelMove move, long now, boolean repeat) {
            if (began == Long.MIN_VALUE) began = now;
            if (repeat) {
                repeated = move;
                repeatedAt = now;
            }
            if (!mobility(move)) attacks++;
        }

        /** A completed move that carried the King away from where it was cast counts as a reposition. */
        public void completedMovement(RoyalDuelMove move, boolean moved) {
            if (moved && (mobility(move) || mounted(move))) moves++;
        }
    }
}
