package com.example.mymod.kingarmor.boss;

/**
 * Where everything happens on the draw's clock: when each side's turn begins, when its lots fall,
 * when its sponsor presents arrive, when the fighters spawn and when the draw ends.
 *
 * Pure arithmetic on purpose, so every caller reads the same timings.
 */
public final class ArenaDrawTimeline {
    /** Ticks between lots for a side of this size, clamped to 12..30. */
    public static int step(int challengers) {
        // Integer division: 1–2 challengers give 30, 3 give 23, 5 give 14, 6 or more give 12. Zero
        // or fewer count as one.
        return Math.max(12, Math.min(30, 70 / Math.max(1, challengers)));
    }

    /** Quiet ticks around a lot — always a little less than a step, clamped to 4..14. */
    public static int hold(int challengers) {
        // A step of 30 gives a hold of 14 and a step of 12 gives 6, so the hold always ends before
        // the next lot.
        return Math.max(4, Math.min(14, step(challengers) - 6));
    }

    /** The hold for a lot on this side; the same for every lot of the side. */
    public int hold(int side, int i) {
        return hold(count(side));
    }

    /** Ticks one side's turn takes, its lots included. */
    private static int turn(int n) {
        // 20 lead-in ticks, one step per lot, then a 120-tick tail. For example, 3 lots take 20 +
        // 69 + 120 = 209.
        return 20 + n * step(n) + 120;
    }

    // Lot counts and sponsor flags per side.
    private final int left;
    private final int right;
    private final boolean leftSponsor;
    private final boolean rightSponsor;

    public ArenaDrawTimeline(int left, int right, boolean leftSponsor, boolean rightSponsor) {
        this.left = left;
        this.right = right;
        this.leftSponsor = leftSponsor;
        this.rightSponsor = rightSponsor;
    }

    /** Ticks before the first side's turn begins. */
    public static final int OPEN = 150;

    public static final int BIRTH_STEP = 3;

    /** Extra ticks a sponsored side's turn takes. */
    private static final int SPONSOR = 260;

    private int count(int side) {
        return side == 0 ? left : right;
    }

    private boolean sponsored(int side) {
        return side == 0 ? leftSponsor : rightSponsor;
    }

    /** When a side's turn begins. */
    public int sideStart(int side) {
        // Any side other than 0 is treated as side 1, which waits for side 0's whole turn and its
        // sponsor time.
        return side == 0 ? OPEN : OPEN + turn(left) + (leftSponsor ? SPONSOR : 0);
    }

    /** When lot {@code slot} of this side falls. */
    public int lot(int side, int slot) {
        // The first lot falls 20 ticks into the turn. slot is not checked against the count.
        return sideStart(side) + 20 + slot * step(count(side));
    }

    /** When a side's sponsor presents arrive — after its lots, twenty ticks before its turn ends. */
    public int sponsor(int side) {
        // SPONSOR is not counted here, so a sponsored side's extra time follows the presents.
        return sideStart(side) + turn(count(side)) - 20;
    }

    /** When the fighters spawn, after both sides' turns. */
    public int spawn() {
        // Example: 3 unsponsored lots on the left and 2 sponsored on the right. Side 1 starts at
        // 150 + 209 = 359, the spawn is 359 + 200 + 260 + 10 = 829, and the length is 999.
        return sideStart(1) + turn(right) + (rightSponsor ? SPONSOR : 0) + 10;
    }

    public int length() {
        // The draw ends 170 ticks after the spawn.
        return spawn() + 170;
    }

    public boolean sponsoredBy(int side) {
        return sponsored(side);
    }
}
