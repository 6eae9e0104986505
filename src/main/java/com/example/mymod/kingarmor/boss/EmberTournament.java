/*
 * Runs one tournament series at a time as a stage machine kept in the static series field. start
 * loads a format and creates a Series whose seeded Random picks the venue, the ascendant and every
 * later draw. tick advances the stage: opening, draw, bout, after, then either intermission and
 * another draw or highlights and closing. While a bout runs, the arena calls sponsorFor,
 * sponsorUsed, overtime and boutEnded; boutEnded scores the round and moves the stage on to after.
 * Every stage change and score change is broadcast as a packet built from the current series.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberArenaStatsPacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/** Best-of series of Ember arena bouts, played one round at a time. */
public final class EmberTournament {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Verification switch: short fixed rounds instead of the loaded format. */
    static final boolean CHECK = System.getenv("FW_ARENA_TOURNAMENT_CHECK") != null;
    /** Forced sponsor names per side for the first round, comma separated. */
    static final String CHECK_SPONSOR = CHECK ? System.getenv("FW_ARENA_TOURNAMENT_CHECK_SPONSOR") : null;
    /** Shortens the opening stage so a bout starts quickly. */
    static final boolean CHECK_SKIP_OPENING = CHECK && System.getenv("FW_ARENA_TOURNAMENT_CHECK_SKIP_OPENING") != null;

    /** Built-in format ids; out-of-range indices fall back to the first. */
    static final String DEFAULT_FORMAT = "bo3";
    public static final java.util.List<String> FORMATS = java.util.List.of("bo3", "bo5");

    /**
     * Any out-of-range index, such as -1 or 5, selects index 0, so it returns "bo3".
     */
    static String format(int index) {
        return FORMATS.get(index >= 0 && index < FORMATS.size() ? index : 0);
    }

    /** Ticks of the opening stage before the first draw. */
    static final int OPENING_TICKS = 84 * 20;
    /**
     * Stage lengths in ticks at 20 per second: 675 ticks is 33.75 seconds after a bout, 140 is a 7
     * second intermission and closing lasts 45 seconds.
     */
    static final int AFTER_TICKS = 675;
    static final int INTERMISSION_TICKS = 140;
    static final int CLOSING_TICKS = 45 * 20;

    static final int OVERTIME_TICKS = 30 * 20;
    /**
     * Rolled once per pick while a side has no sponsor: for three picks, a side gets a sponsor
     * with chance 1 - 0.8^3 = 0.488.
     */
    static final float SPONSOR_CHANCE = 0.2F;

    /**
     * size is the units per side, damage is handed to the staged bout and logged after an x, and
     * limitTicks is the round's time limit.
     */
    record Rule(int size, int damage, int limitTicks) {}
    /**
     * wins is how many round wins take the series, limitTicks is the format's default round limit,
     * and rules holds one entry per round in order.
     */
    record Format(String id, String name, int wins, int limitTicks, List<Rule> rules) {}

    /**
     * Mutable state of the live series; it is read and changed only through the static methods
     * below.
     */
    private static final class Series {
        final Format format;
        final Random random;
        /**
         * Kept so clients receive it; random is built from it, so the venue, ascendant and draws
         * follow from this seed and the order of the calls on random.
         */
        final long seed;
        EmberArenaKinds.Stage stage = EmberArenaKinds.Stage.OPENING;
        /**
         * Ticks since the last stage change; to() resets it to zero.
         */
        int stageTick;
        /**
         * Zero-based index of the next round to play; it only grows when a bout has a winner, so a
         * bout without one is replayed under the same rule.
         */
        int round;
        /**
         * Round wins indexed by side ordinal, which is also how boutEnded's winner is read.
         */
        final int[] wins = new int[2];
        List<EmberArenaKinds.Unit> left = List.of();
        List<EmberArenaKinds.Unit> right = List.of();
        /**
         * Shared by both sides' picks and reset in draw(), so one draw holds at most one knight
         * across both sides.
         */
        boolean knightDrawn;
        /** Sponsor per side and the round it was drawn in; reset at every draw. */
        final int[] sponsor = { -1, -1 };
        final int[] sponsorRound = { -1, -1 };
        final boolean[] sponsorUsed = new boolean[2];
        /** This round's time limit in ticks and whether overtime has set it. */
        int limit;
        boolean overtime;
        /** The draw's units are staged and waiting for the bout to begin. */
        boolean setOut;
        final List<EmberTournamentPacket.RoundView> records = new ArrayList<>();
        boolean decided;
        int champion = -1;
        /** Index into VENUES, drawn when the series starts. */
        final int venue;
        /** 0 for none, else an archetype from 1 to 4. */
        final int ascendant;

        /** Series facts for the fan archive: used sponsors as bits, sides that trailed, whether a knight was drawn. */
        int gods;
        /**
         * These three only ever become true or gain bits during a series and are never reset until
         * a new Series is made.
         */
        final boolean[] behind = new boolean[2];
        boolean knight;

        Series(Format format, long seed) {
            this.format = format;
            this.seed = seed;
            this.random = new Random(seed);
            this.venue = pickVenue(this.random);
            // Unless forced by the environment, half the series get an archetype from 1 to 4;
            // pickVenue uses random first, so changing this order shifts every later draw.
            this.ascendant = ASCENDANT_ALWAYS || this.random.nextFloat() < 0.5F ? 1 + this.random.nextInt(4) : 0;
        }

        Rule current() {
            // Rounds past the end reuse the last rule: with four rules and four wins needed, a 2:2
            // score after round four plays a fifth round under the fourth rule.
            return this.format.rules.get(Math.min(this.round, this.format.rules.size() - 1));
        }
    }

    /**
     * Null whenever no series runs; start, stop and clear are the only writers.
     */
    private static Series series;

    /** Venues a series can be held in. */
    public static final String[] VENUES = { "THRONE", "KINGDOM", "NETHER", "END", "OCEAN" };

    /** Verification switch: every series gets an ascendant. */
    private static final boolean ASCENDANT_ALWAYS = System.getenv("FW_ARENA_ASCENDANT") != null;

    /** The last chosen venue; a random pick never repeats it. */
    private static int lastVenue = -1;

    /**
     * A forced name matches case-insensitively after trimming; a name that matches no venue falls
     * through to the random pick. Both paths update lastVenue.
     */
    private static int pickVenue(Random random) {
        String forced = System.getenv("FW_ARENA_THEME");
        if (forced != null) {
            for (int i = 0; i < VENUES.length; i++) {
                if (VENUES[i].equalsIgnoreCase(forced.trim())) {
                    lastVenue = i;
                    return i;
                }
            }
        }

        int pick = random.nextInt(VENUES.length);
        if (pick == lastVenue) {
            // Shifting by 1 to 4 places modulo 5 reaches each of the other four venues with equal
            // chance: a repeat of 2 becomes 3, 4, 0 or 1.
            pick = (pick + 1 + random.nextInt(VENUES.length - 1)) % VENUES.length;
        }
        lastVenue = pick;
        return pick;
    }

    /** The venue most recently chosen, or -1 before any. */
    static int lastVenueChosen() {
        return lastVenue;
    }

    /** The venue of the live series, or -1 without one. */
    static int venue() {
        return series == null ? -1 : series.venue;
    }

    private EmberTournament() {}

    static boolean active() {
        return series != null;
    }

    /**
     * Two wins out of three rounds: 1v1 at damage 5 for 90 seconds, 3v3 at damage 2 for 180
     * seconds, then 6v6 at damage 1 for 300 seconds.
     */
    private static Format builtIn() {
        return new Format("bo3", "gui.fantasyweapons.ember_arena.series.format.bo3", 2, 6000, List.of(
                new Rule(1, 5, 1800), new Rule(3, 2, 3600), new Rule(6, 1, 6000)));
    }

    /** Verification formats with short rounds, so the stages can be run through in minutes. */
    private static Format check() {
        // Every check round lasts 900 ticks, that is 45 seconds, in both the best-of-five and
        // best-of-three variants.
        if ("bo5".equals(System.getenv("FW_ARENA_TOURNAMENT_CHECK_FORMAT"))) {
            return new Format("check", "gui.fantasyweapons.ember_arena.series.format.bo5", 3, 900, List.of(
                    new Rule(1, 5, 900), new Rule(2, 3, 900), new Rule(3, 3, 900), new Rule(5, 2, 900), new Rule(6, 1, 900)));
        }

        return new Format("check", "gui.fantasyweapons.ember_arena.series.format.bo3", 2, 900, List.of(
                new Rule(1, 5, 900), new Rule(3, 2, 900), new Rule(6, 1, 900)));
    }

    /** Reads data/fantasyweapons/arena_formats/<id>.json; missing, unreadable or invalid files fall back to the built-in series. */
    static Format load(MinecraftServer server, String id) {
        // The check switch skips the data file entirely.
        if (CHECK) {
            return check();
        }

        ResourceLocation at = new ResourceLocation("fantasyweapons", "arena_formats/" + id + ".json");
        Optional<Resource> resource = server.m_177941_().m_213713_(at);
        // An absent resource is not logged; it silently yields the built-in series.
        if (resource.isEmpty()) {
            return builtIn();
        }

        try (Reader reader = resource.get().m_215508_()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            List<Rule> rules = new ArrayList<>();
            // The format limit, with 300 passed as the fallback, is clamped to 30 to 1800 seconds
            // and then turned into ticks: 10 becomes 600 ticks, 5000 becomes 36000.
            int limit = Math.max(30, Math.min(1800, GsonHelper.m_13824_(json, "limit_seconds", 300))) * 20;
            JsonArray rounds = GsonHelper.m_13933_(json, "rounds");
            for (JsonElement element : rounds) {
                JsonObject round = element.getAsJsonObject();
                // Each round falls back to the format limit in seconds, then gets the same clamp,
                // so a round can be shorter or longer than the format default.
                int bell = Math.max(30, Math.min(1800, GsonHelper.m_13824_(round, "limit_seconds", limit / 20))) * 20;
                // Size is clamped to 1 to 12 units per side and damage to 1 to 10, with 1 passed
                // as the damage fallback.
                rules.add(new Rule(
                        Math.max(1, Math.min(12, GsonHelper.m_13927_(round, "size"))),
                        Math.max(1, Math.min(10, GsonHelper.m_13824_(round, "damage", 1))),
                        bell));
            }

            // Only formats with one to nine rounds are kept; any other count is replaced by the
            // built-in series without a warning.
            if (rules.isEmpty() || rules.size() > 9) {
                return builtIn();
            }

            // wins falls back to a majority of the rounds, so five rounds need three, and is
            // clamped so it never exceeds the round count.
            int wins = Math.max(1, Math.min(rules.size(), GsonHelper.m_13824_(json, "wins", rules.size() / 2 + 1)));
            return new Format(id, GsonHelper.m_13851_(json, "name", "gui.fantasyweapons.ember_arena.series.format." + id), wins, limit, List.copyOf(rules));
        } catch (Exception exception) {
            LOGGER.warn("Ember arena format {} unreadable ({}), the built-in best of three instead", id, exception.toString());
            return builtIn();
        }
    }

    /**
     * A running series is left untouched; otherwise each start gets a fresh seed from an unseeded
     * Random.
     */
    static void start(MinecraftServer server, String formatId) {
        if (series != null) {
            return;
        }

        long seed = new Random().nextLong();
        series = new Series(load(server, formatId), seed);
        LOGGER.info("ARENA SERIES start format={} rounds={} wins={} limit={}s seed={}",
                series.format.id, series.format.rules, series.format.wins, series.format.limitTicks / 20, seed);
        // The arena is cleared before the first broadcast, so watchers see the opening stage over
        // an empty arena.
        EmberArena.clearForSeries();
        if (System.getenv("FW_ARENA_TOURNAMENT_CHECK_HAZARDS") != null) {
            EmberArena.forceOption(EmberArenaKinds.Option.HAZARDS);
        }

        broadcast();
    }

    /**
     * series is nulled before the bout ends and the broadcast is made, so the packet sent is the
     * empty one built when no series exists.
     */
    static void stop() {
        if (series == null) {
            return;
        }

        series = null;
        ArenaSponsors.clear();
        EmberArena.endSeriesBout();
        broadcast();
        LOGGER.info("ARENA SERIES stopped");
    }

    /** Forgets the series without ending the bout or broadcasting. */
    static void clear() {
        // Unlike stop, this sends nothing, so clients keep their last view until another
        // broadcast.
        series = null;
        ArenaSponsors.clear();
    }

    /**
     * Each call adds one to stageTick and then checks the current stage's exit condition; every
     * move goes through to(), which resets the count.
     */
    static void tick() {
        Series s = series;
        if (s == null) {
            return;
        }

        s.stageTick++;
        switch (s.stage) {
            case OPENING -> {
                // 84 seconds, that is 1680 ticks, pass before the first draw, or 40 ticks with the
                // check switch.
                if (s.stageTick >= openingTicks()) {
                    draw(s);
                }
            }
            case DRAW -> {
                // The plan is rebuilt every tick from the current side sizes and sponsors, so
                // spawn and length follow the current draw.
                ArenaDrawTimeline plan = plan(s);
                // Equality makes staging fire on exactly one tick; bout() stages the units itself
                // if that step failed.
                if (s.stageTick == plan.spawn()) {
                    setOut(s);
                }

                if (s.stageTick >= plan.length()) {
                    bout(s);
                }
            }
            // A bout has no tick limit here; the stage only leaves BOUT through boutEnded.
            case BOUT -> ArenaSponsors.tick(EmberArena.gameTime());
            case AFTER -> {
                if (s.stageTick < AFTER_TICKS) {
                    return;
                }

                // A decided series goes to highlights or closing; an undecided one goes through
                // intermission to the next draw.
                if (s.decided) {
                    // Highlights only when replays are on and rounds were recorded.
                    to(s, EmberArena.replaysOn() && !s.records.isEmpty() ? EmberArenaKinds.Stage.HIGHLIGHTS : EmberArenaKinds.Stage.CLOSING);
                } else {
                    to(s, EmberArenaKinds.Stage.INTERMISSION);
                }
            }
            case HIGHLIGHTS -> {
                // Highlights last as long as the reel for the number of recorded rounds.
                if (s.stageTick >= ArenaReelTimeline.ticks(s.records.size())) {
                    to(s, EmberArenaKinds.Stage.CLOSING);
                }
            }
            case INTERMISSION -> {
                if (s.stageTick >= INTERMISSION_TICKS) {
                    draw(s);
                }
            }
            case CLOSING -> {
                // stop() nulls series, so no further ticks act on this one.
                if (s.stageTick >= CLOSING_TICKS) {
                    LOGGER.info("ARENA SERIES over: champion {} {}:{}", s.champion, s.wins[0], s.wins[1]);
                    stop();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Every stage change goes through here, so clients learn each new stage from the broadcast.
     */
    private static void to(Series s, EmberArenaKinds.Stage stage) {
        s.stage = stage;
        s.stageTick = 0;
        broadcast();
    }

    /**
     * Resets the knight flag and both sponsors, then draws left before right from the same random;
     * the right side's sponsor draw excludes the left's sponsor.
     */
    private static void draw(Series s) {
        Rule rule = s.current();
        s.knightDrawn = false;
        // Sponsors last a single round.
        for (int i = 0; i < 2; i++) {
            s.sponsor[i] = -1;
            s.sponsorRound[i] = -1;
            s.sponsorUsed[i] = false;
        }

        s.left = picks(s, EmberArenaKinds.Side.LEFT, rule.size);
        s.right = picks(s, EmberArenaKinds.Side.RIGHT, rule.size);
        // Series flag for the fan archive; it is never cleared within the series.
        if (s.left.contains(EmberArenaKinds.Unit.KNIGHT) || s.right.contains(EmberArenaKinds.Unit.KNIGHT)) {
            s.knight = true;
        }

        EmberArena.arenaLevel();

        LOGGER.info("ARENA SERIES draw round {} {}v{} x{}: left={} right={} sponsors={}/{}",
                s.round + 1, rule.size, rule.size, rule.damage, s.left, s.right, s.sponsor[0], s.sponsor[1]);

        // The arena is cleared only after both sides are drawn and logged, just before the draw
        // stage is broadcast.
        EmberArena.clearForSeries();
        to(s, EmberArenaKinds.Stage.DRAW);
    }

    /** The draw's timeline: both side sizes and whether each side reveals a sponsor this round. */
    private static ArenaDrawTimeline plan(Series s) {
        // A side reveals its sponsor only when one was drawn for the current round; the -1 of an
        // empty slot never matches.
        return new ArenaDrawTimeline(s.left.size(), s.right.size(), s.sponsor[0] >= 0 && s.sponsorRound[0] == s.round, s.sponsor[1] >= 0 && s.sponsorRound[1] == s.round);
    }

    /** Verification shortens the opening to two seconds. */
    static int openingTicks() {
        return CHECK_SKIP_OPENING ? 40 : OPENING_TICKS;
    }

    /**
     * Draws size units for one side and may give that side a sponsor on any pick.
     */
    private static List<EmberArenaKinds.Unit> picks(Series s, EmberArenaKinds.Side side, int size) {
        // On round 0 the check switch forces sponsors by enum name, left first; a name that is not
        // a Sponsor makes valueOf throw.
        if (CHECK_SPONSOR != null && s.round == 0) {
            String[] gods = CHECK_SPONSOR.split(",");
            if (side.ordinal() < gods.length) {
                s.sponsor[side.ordinal()] = EmberArenaKinds.Sponsor.valueOf(gods[side.ordinal()].trim()).ordinal();
                s.sponsorRound[side.ordinal()] = 0;
            }
        }

        List<EmberArenaKinds.Unit> picks = new java.util.ArrayList<>();
        for (int i = 0; i < size; i++) {
            picks.add(drawOne(s));

            // The sponsor can fall on any slot: the draw rolls once per pick.
            if (s.sponsor[side.ordinal()] < 0 && s.random.nextFloat() < SPONSOR_CHANCE) {
                s.sponsor[side.ordinal()] = drawSponsor(s, s.sponsor[1 - side.ordinal()]);
                s.sponsorRound[side.ordinal()] = s.round;
                LOGGER.info("ARENA SERIES sponsor {} for {}", EmberArenaKinds.Sponsor.values()[s.sponsor[side.ordinal()]], side);
            }
        }

        return List.copyOf(picks);
    }

    /** Weighted sponsor draw that never picks the other side's sponsor. */
    private static int drawSponsor(Series s, int taken) {
        double total = 0.0;
        for (int i = 0; i < SPONSOR_WEIGHTS.length; i++) {
            if (i != taken) {
                total += SPONSOR_WEIGHTS[i];
            }
        }

        double roll = s.random.nextDouble() * total;
        // Starts at the first ordinal that is not taken, so the fallback after a rounding miss is
        // still a free sponsor.
        int last = taken == 0 ? 1 : 0;
        for (int i = 0; i < SPONSOR_WEIGHTS.length; i++) {
            if (i == taken) {
                continue;
            }

            last = i;
            roll -= SPONSOR_WEIGHTS[i];
            if (roll <= 0.0) {
                return i;
            }
        }

        return last;
    }

    /** Sponsor weights by ordinal. */
    private static final double[] SPONSOR_WEIGHTS = { 3.0, 1.0, 1.0, 1.0 };

    /** Units a draw picks from and their weights; the knight at most once per draw. */
    private static final EmberArenaKinds.Unit[] POOL = {
            EmberArenaKinds.Unit.KING, EmberArenaKinds.Unit.YUESHEN, EmberArenaKinds.Unit.HUGUAN, EmberArenaKinds.Unit.JINJUN, EmberArenaKinds.Unit.KNIGHT
    };
    /**
     * Aligned with POOL by index: the total is 4.15, so a knight comes up with chance 0.3 / 4.15,
     * about 7.2 percent, until one is drawn and the total drops to 3.85.
     */
    private static final double[] WEIGHTS = { 0.85, 1.0, 1.0, 1.0, 0.3 };

    /**
     * Weighted pick from POOL that skips the knight once a knight is in the current draw.
     */
    private static EmberArenaKinds.Unit drawOne(Series s) {
        // The check switch forces a knight as the first pick of round 0 and marks it drawn, so no
        // second knight follows.
        if (CHECK && System.getenv("FW_ARENA_TOURNAMENT_CHECK_KNIGHT") != null && !s.knightDrawn && s.round == 0) {
            s.knightDrawn = true;
            return EmberArenaKinds.Unit.KNIGHT;
        }

        double total = 0.0;
        for (int i = 0; i < POOL.length; i++) {
            if (POOL[i] == EmberArenaKinds.Unit.KNIGHT && s.knightDrawn) {
                continue;
            }
            total += WEIGHTS[i];
        }

        double roll = s.random.nextDouble() * total;
        for (int i = 0; i < POOL.length; i++) {
            if (POOL[i] == EmberArenaKinds.Unit.KNIGHT && s.knightDrawn) {
                continue;
            }
            roll -= WEIGHTS[i];
            if (roll <= 0.0) {
                if (POOL[i] == EmberArenaKinds.Unit.KNIGHT) {
                    s.knightDrawn = true;
                }
                return POOL[i];
            }
        }

        // Reached only when floating rounding leaves the roll just above zero after the last
        // weight.
        return EmberArenaKinds.Unit.JINJUN;
    }

    /** Stages the draw's units in formation and sets the round clock; the bout begins in bout(). */
    private static void setOut(Series s) {
        // Limit and overtime are reset from the rule at each staging, so overtime from an earlier
        // round never carries over.
        Rule rule = s.current();
        s.limit = rule.limitTicks;
        s.overtime = false;
        // The result of staging is kept; false makes bout() try again and stop the series if that
        // also fails.
        s.setOut = EmberArena.stageBout(s.left, formation(s.left, EmberArenaKinds.Side.LEFT), s.right,
                formation(s.right, EmberArenaKinds.Side.RIGHT), rule.damage, s.limit, false);
    }

    /**
     * Starts the staged bout and enters BOUT; if staging or beginning fails, the whole series is
     * stopped.
     */
    private static void bout(Series s) {
        if (!s.setOut) {
            setOut(s);
        }

        if (s.setOut && EmberArena.beginStaged()) {
            // Cleared so the next draw has to stage its own units again.
            s.setOut = false;
            EmberArena.arenaLevel();
            to(s, EmberArenaKinds.Stage.BOUT);
        } else {
            LOGGER.warn("ARENA SERIES could not set out round {}", s.round + 1);
            stop();
        }
    }

    // --- server API for the bout hooks ---

    /** This side's unused sponsor during a bout, or -1. */
    static int sponsorFor(EmberArenaKinds.Side side) {
        // Outside a bout, or once the side's sponsor is used, this returns -1.
        Series s = series;
        if (s == null || s.stage != EmberArenaKinds.Stage.BOUT) {
            return -1;
        }

        int i = side.ordinal();
        return s.sponsor[i] >= 0 && !s.sponsorUsed[i] ? s.sponsor[i] : -1;
    }

    /**
     * Marks the side used even when it had no sponsor; the bitmask only gains a bit when there was
     * one.
     */
    static void sponsorUsed(EmberArenaKinds.Side side) {
        if (series == null) {
            return;
        }

        series.sponsorUsed[side.ordinal()] = true;
        // Remembers which sponsors were used in the series.
        if (series.sponsor[side.ordinal()] >= 0) {
            // One bit per sponsor ordinal: ordinal 2 sets bit 4.
            series.gods |= 1 << series.sponsor[side.ordinal()];
        }

        broadcast();
    }

    /** Overtime sets a new round limit. */
    static void overtime(int limit) {
        // Replaces the round limit with the given one and tells clients.
        if (series == null) {
            return;
        }

        series.limit = limit;
        series.overtime = true;
        broadcast();
    }

    /** The bout's end: record the round, carry the score and decide the series. */
    static void boutEnded(int winner, EmberArenaKinds.Finish finish, int clock) {
        // Accepted only during BOUT; since this moves to AFTER, a second call for the same bout is
        // ignored.
        Series s = series;
        if (s == null || s.stage != EmberArenaKinds.Stage.BOUT) {
            return;
        }

        ArenaSponsors.clear();
        // The rule is read before round grows, so the record keeps the rule that was played.
        Rule rule = s.current();
        s.records.add(record(s.round, rule, winner, finish, clock));
        ServerLevel level = EmberArena.arenaLevel();
        // Any winner other than 0 or 1 leaves the score and round unchanged, so the same round is
        // drawn again.
        if (winner == 0 || winner == 1) {
            s.wins[winner]++;
            // Checked after the win is counted: going to 1:0 marks the loser as having trailed,
            // while 1:1 marks nobody.
            if (s.wins[1 - winner] < s.wins[winner]) {
                s.behind[1 - winner] = true;  // The losing side has trailed in the series.
            }
            s.round++;
            if (s.wins[winner] >= s.format.wins) {
                s.decided = true;
                s.champion = winner;
            } else if (s.round >= s.format.rules.size() && s.wins[0] != s.wins[1]) {
                s.decided = true;
                s.champion = s.wins[0] > s.wins[1] ? 0 : 1;
            }
        }

        LOGGER.info("ARENA SERIES round over: winner={} finish={} {}s score {}:{}", winner, finish, clock / 20, s.wins[0], s.wins[1]);
        // The fan archive is only written when the series is decided and the arena level is
        // available.
        if (s.decided && level != null) {
            int mvpUnit = -1;
            int mvpSide = s.champion;
            float mvpDealt = 0.0F;
            // Takes the champion's round with the highest MVP damage; ties keep the earlier round,
            // and without any the unit stays -1.
            for (EmberTournamentPacket.RoundView r : s.records) {
                if (r.mvpSide() == s.champion && r.mvpDealt() > mvpDealt) {
                    mvpDealt = r.mvpDealt();
                    mvpUnit = r.mvpUnit();
                }
            }

            EmberArenaFans.record(level.m_7654_(), s.champion, s.wins[0], s.wins[1], s.format.name,
                    s.venue, mvpUnit, mvpSide, mvpDealt, s.gods, s.behind[s.champion], s.knight);
        }

        // AFTER follows every ended bout, decided or not.
        to(s, EmberArenaKinds.Stage.AFTER);
    }

    /** The round's record: damage and kills per side, and the MVP from the winning side when there is one. */
    private static EmberTournamentPacket.RoundView record(int round, Rule rule, int winner,
            EmberArenaKinds.Finish finish, int clock) {
        // Sums damage and kills per side from the current stats rows and picks the MVP from the
        // winning side, or from all rows when nobody won.
        float[] dealt = new float[2];
        int[] kills = new int[2];
        EmberArenaStatsPacket.RowView best = null;
        EmberArenaStatsPacket.RowView soldiers = null;
        if (!EmberArenaStats.empty()) {
            for (EmberArenaStatsPacket.RowView row : EmberArenaStats.packet().rows()) {
                // floorMod maps any side value to 0 or 1, so -1 counts for side 1.
                int side = Math.floorMod(row.side(), 2);
                dealt[side] += row.dealt();
                kills[side] += row.kills();

                if (winner != 0 && winner != 1 || side == winner) {
                    // The unique flag of the row's unit, looked up by ordinal modulo the unit
                    // count, marks it as a leader.
                    boolean leader = EmberArenaKinds.Unit.values()[Math.floorMod(row.unit(), EmberArenaKinds.Unit.values().length)].unique;
                    if (leader && (best == null || row.dealt() > best.dealt())) {
                        best = row;
                    }
                    if (!leader && (soldiers == null || row.dealt() > soldiers.dealt())) {
                        soldiers = row;
                    }
                }
            }
        }

        // Unique units take the MVP; without one the best soldier does.
        if (best == null) {
            best = soldiers;
        }

        // With no stats rows the MVP fields are -1 for side and unit and zero for the rest.
        return new EmberTournamentPacket.RoundView(round, rule.size, rule.damage, winner, finish, clock,
                dealt[0], dealt[1], kills[0], kills[1],
                best == null ? -1 : best.side(), best == null ? -1 : best.unit(), best == null ? 0 : best.index(),
                best == null ? 0.0F : best.dealt(), best == null ? 0 : best.kills());
    }

    /** Order of the units in the formation, lowest rank first. */
    private static int rank(EmberArenaKinds.Unit unit) {
        // Lower ranks take the earlier slots, which sit in the row nearest the centre.
        return switch (unit) {
            case JINJUN, JINJUN_SOLDIER, KNIGHT -> 0;
            case KING -> 1;
            case HUGUAN, HUGUAN_SOLDIER -> 2;
            case YUESHEN, YUESHEN_SOLDIER -> 3;
        };
    }

    /**
     * Distance along x from the centre to the first row.
     */
    private static final double DOCK_NEAR = 9.0;
    private static final double DOCK_RANK = 4.0;   // Distance between rows.
    private static final double DOCK_FILE = 5.0;   // Distance between files.

    /**
     * Bout positions of the picks, three to a row, the left side mirrored to the right.
     */
    public static List<Vec3> formation(List<EmberArenaKinds.Unit> picks, EmberArenaKinds.Side side) {
        // Five picks fill row 0 with z at -5, 0 and 5 and row 1 with z at -2.5 and 2.5; the right
        // side stands at x 9 and 13, the left at -9 and -13 with z negated.
        int n = picks.size();
        List<Integer> order = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        // List.sort is stable, so units of equal rank keep their pick order.
        order.sort(java.util.Comparator.comparingInt(i -> rank(picks.get(i))));

        Vec3[] at = new Vec3[n];
        double sign = side == EmberArenaKinds.Side.LEFT ? -1.0 : 1.0;
        for (int slot = 0; slot < n; slot++) {
            int row = slot / 3, inRow = Math.min(3, n - row * 3), k = slot % 3;
            // Files are centred in their row; the left side's offsets are negated to mirror the right.
            double z = (k - (inRow - 1) / 2.0) * DOCK_FILE;
            // Positions are stored by the pick's own index, so the result lines up with the picks
            // list and every entry is filled.
            at[order.get(slot)] =
                    new Vec3(sign * (DOCK_NEAR + row * DOCK_RANK), 0, z * sign);
        }

        return List.of(at);
    }

    // --- client packet ---

    static EmberTournamentPacket packet() {
        // Snapshot for clients; without a series the empty packet is sent.
        Series s = series;
        if (s == null) {
            return EmberTournamentPacket.none();
        }

        // Each stage's full length in ticks for client countdowns; BOUT sends 0 because its end
        // comes from boutEnded.
        int ticks = switch (s.stage) {
            case OPENING -> openingTicks();
            case DRAW -> plan(s).length();
            case BOUT -> 0;
            case AFTER -> AFTER_TICKS;
            case HIGHLIGHTS -> ArenaReelTimeline.ticks(s.records.size());
            case INTERMISSION -> INTERMISSION_TICKS;
            case CLOSING -> CLOSING_TICKS;
        };

        List<EmberTournamentPacket.RoundRule> rules = new java.util.ArrayList<>();
        for (Rule rule : s.format.rules) {
            // Round limits are sent in seconds.
            rules.add(new EmberTournamentPacket.RoundRule(rule.size, rule.damage, rule.limitTicks / 20));
        }

        List<Integer> left = s.left.stream().map(Enum::ordinal).toList();
        List<Integer> right = s.right.stream().map(Enum::ordinal).toList();
        // The champion's best round by MVP damage.
        int mvp = -1;
        if (s.champion >= 0) {
            // Starting at -1 lets a champion round with zero MVP damage still be chosen.
            float top = -1.0F;
            for (int i = 0; i < s.records.size(); i++) {
                EmberTournamentPacket.RoundView r = s.records.get(i);
                if (r.mvpSide() == s.champion && r.mvpDealt() > top) {
                    top = r.mvpDealt();
                    mvp = i;
                }
            }
        }

        // After a round and at the close, the last recorded round is shown.
        int round = (s.stage == EmberArenaKinds.Stage.AFTER || s.stage == EmberArenaKinds.Stage.CLOSING) && !s.records.isEmpty()
                ? s.records.get(s.records.size() - 1).round() : s.round;
        // Used sponsors are packed as bits: left is 1, right is 2, both 3.
        return new EmberTournamentPacket(true, s.stage, ticks, s.format.name,
                s.format.wins, rules, round, s.wins[0], s.wins[1],
                left, right, s.sponsor[0], s.sponsor[1], s.sponsorRound[0], s.sponsorRound[1],
                s.limit, s.overtime, List.copyOf(s.records), s.champion, mvp,
                (s.sponsorUsed[0] ? 1 : 0) | (s.sponsorUsed[1] ? 2 : 0), s.venue, s.ascendant, s.seed);
    }

    /**
     * Builds a fresh packet on each call, so a broadcast after stop sends the empty one.
     */
    static void broadcast() {
        EmberArena.sendToWatchers(packet());
    }
}
