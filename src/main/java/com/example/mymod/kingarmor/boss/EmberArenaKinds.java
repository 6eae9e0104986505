package com.example.mymod.kingarmor.boss;

import java.util.Locale;

/**
 * The pieces an arena is made of, and the control panel's state.
 *
 * This is the shared vocabulary — it lives in one place because everything else
 * says these words.
 */
public final class EmberArenaKinds {

    /**
     * Holds only shared constants and enums.
     */
    private EmberArenaKinds() {}

    // ===================================================================
    //  Sides and units
    // ===================================================================

    /** Which side a unit fights for. */
    public enum Side {
        /**
         * Colours are 0xRRGGBB.
         */
        LEFT (0xE0503A),   // ember red
        RIGHT(0x4F8DF5);   // cold blue

        public final int color;

        Side(int color) { this.color = color; }

        /**
         * Only two sides exist, so this is a plain flip.
         */
        public Side other() { return this == LEFT ? RIGHT : LEFT; }
    }

    /** What a capsule holds. */
    public enum Unit {
        /**
         * KING and KNIGHT have no roster entry; soldiers share their leader's entry but are not
         * unique.
         */
        KING         (null,                       true),
        YUESHEN      (OldKingdomLegionKind.YUESHEN, true),
        HUGUAN       (OldKingdomLegionKind.HUGUAN,  true),
        JINJUN       (OldKingdomLegionKind.JINJUN,  true),
        YUESHEN_SOLDIER(OldKingdomLegionKind.YUESHEN, false),
        HUGUAN_SOLDIER (OldKingdomLegionKind.HUGUAN,  false),
        JINJUN_SOLDIER (OldKingdomLegionKind.JINJUN,  false),
        KNIGHT       (null,                       true);

        /** The roster entry behind it (null for units without one). */
        public final OldKingdomLegionKind kind;
        /** Whether a side may hold only one of this unit. */
        public final boolean unique;

        Unit(OldKingdomLegionKind kind, boolean unique) {
            this.kind = kind;
            this.unique = unique;
        }

        public String key() {
            // Lower-cased with Locale.ROOT so the key doesn't vary with the system locale.
            // Renaming a constant changes its translation key.
            return "gui.fantasyweapons.ember_arena.unit." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    // ===================================================================
    //  The stand's phase
    // ===================================================================

    public enum State {
        EDIT, COUNTDOWN, FIGHT, ENDED
    }

    /** Who a player is at this stand. */
    public enum Role {
        /**
         * Only DIRECTOR and HOST direct; WATCHER and NONE only watch.
         */
        NONE, WATCHER, DIRECTOR, HOST;

        /** True for the two roles that actually do the driving. */
        public boolean directs() { return this == DIRECTOR || this == HOST; }
    }

    /** Intensity steps, indexed 0..3. */
    public static final int[] INTENSITY = { 1, 2, 3, 5 };

    /** The intensity a fresh stand starts at. */
    public static final int DEFAULT_INTENSITY = 1;

    /** Length of the intro, in ticks. */
    public static final int INTRO_TICKS = 110;
    /**
     * At 20 ticks per second the countdown is 3 s and the intro 5.5 s.
     */
    public static final int COUNT_TICKS = 60;

    // ===================================================================
    //  Options
    // ===================================================================

    /** The switches that change how a match plays out. */
    public enum Option {
        HARDCORE,
        LOCK_HEALTH,
        LEFT_LONE_KING,
        RIGHT_LONE_KING,
        INTRO,
        SLOW_MOTION,
        REPLAY,
        MALICE_LOW,
        MALICE_HIGH,
        HAZARDS,
    }

    public enum Stage {
        OPENING, DRAW, BOUT, AFTER, INTERMISSION, CLOSING, HIGHLIGHTS
    }

    public enum Sponsor {
        FATHER, MOTHER, WATCHER, PERFECT;

        public String key() {
            // Same key pattern as Unit.key(), so renaming a sponsor also changes its key.
            return "gui.fantasyweapons.ember_arena.sponsor." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** How a bout ended. */
    public enum Finish {
        KNOCKOUT, TIME, OVERTIME, DRAW
    }

}
