package com.example.mymod.kingarmor.boss;

/**
 * The shape of each melee hit of the King's duel moves: reach, damage multiplier, the stride he
 * takes into it, whether it is a thrust or a ground slam, and the variant shapes checked by box.
 */
public final class RoyalMeleeProfile {
    private RoyalMeleeProfile() {}

    /** Moves whose hits the King delivers himself with a blade. */
    public static boolean melee(RoyalDuelMove move) {
        return switch (move) {
            case AXE, AXE_PURSUIT, AXE_BREAKER, SWORD, SWORD_LUNGE, SPEAR_DRIVE, MOON -> true;
            default -> false;
        };
    }

    public static double reach(RoyalDuelMove move, int index) {
        return switch (move) {
            case AXE, AXE_PURSUIT -> index == 2 ? 5.0 : 4.2;
            case AXE_BREAKER -> index == 1 ? 5.2 : 4.4;
            case SWORD -> index == 2 ? 5.6 : 4.6;
            case SWORD_LUNGE -> 6.0;
            case SPEAR_DRIVE -> 7.5;
            case MOON -> 9.0;
            case LEAP, HEAVY_LEAP -> 4.5;
            case VICTORY -> 14.2;
            default -> 4.0;
        };
    }

    public static float multiplier(RoyalDuelMove move, int index) {
        return switch (move) {
            case AXE -> index == 2 ? 1.6F : 1.15F;
            case AXE_PURSUIT -> 1.2F;
            case AXE_BREAKER -> index == 1 ? 1.8F : 1.1F;
            case SWORD -> index == 2 ? 1.4F : 1.0F;
            case SWORD_LUNGE -> 1.3F;
            case SPEAR_DRIVE -> index == 1 ? 1.5F : 1.2F;
            case MOON -> 1.1F;
            case LEAP -> 1.5F;
            default -> 1.0F;
        };
    }

    /** How far the King steps forward into a hit. */
    public static double stride(RoyalDuelMove move, int index) {
        return switch (move) {
            case AXE_PURSUIT -> 3.0;
            case SWORD_LUNGE -> 4.5;
            case SPEAR_DRIVE -> index == 0 ? 3.5 : 1.5;
            case AXE, AXE_BREAKER -> 1.2;
            case SWORD -> 1.6;
            default -> 0.8;
        };
    }

    /** Straight thrusts along the facing. */
    public static boolean thrust(RoyalDuelMove move, int index) {
        return move == RoyalDuelMove.SPEAR_DRIVE || move == RoyalDuelMove.SWORD_LUNGE;
    }

    /** Hits that strike the ground around the King, whatever he faces. */
    public static boolean slam(RoyalDuelMove move, int index) {
        return move == RoyalDuelMove.AXE && index == 2
                || move == RoyalDuelMove.AXE_BREAKER && index == 1
                || move == RoyalDuelMove.LEAP;
    }

    /** Moves whose hits are tested against their own box (inside) rather than a round reach. */
    public static boolean variant(RoyalDuelMove move) {
        return thrust(move, 0);
    }

    /**
     * Whether a point (forward, side, up) relative to the King lies in a variant hit's box: a
     * lane as long as the reach, 1.4 blocks to either side, from 1 below to 3 above.
     */
    public static boolean inside(RoyalDuelMove move, int index, double forward, double side, double up) {
        return forward >= -0.5 && forward <= reach(move, index)
                && Math.abs(side) <= 1.4 && up >= -1.0 && up <= 3.0;
    }
}
