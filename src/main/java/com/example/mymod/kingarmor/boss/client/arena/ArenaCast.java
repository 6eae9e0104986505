/*
 * Turns tournament stage packets and live fight events into commentary by choosing catalog keys
 * and token maps for ArenaCommentary.say. Two paths feed it. Event hooks such as stage, countdown,
 * fall, hit, counter and the sponsor calls speak at once. onClientTick runs a per-stage timeline
 * whose at() steps each fire once when the stage clock reaches their tick mark. SAID and stageKey
 * keep timeline lines from repeating within one stage and round, and countdown() resets the
 * per-bout trackers (falls, KILLS, FALLEN, lastBell). Every token map starts from base(), which
 * also sets the commentary variant for best-of-five series.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaFansPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Picks commentary moments for the arena broadcast, from the tournament
 * stage packet and the live fight state.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCast {

    /**
     * One shared generator for the coin flips and chance rolls in fall, hit and the draw verdicts.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private ArenaCast() {
    }

    /**
     * Live hooks and the tick timeline return early unless a series is active. stage() and ended()
     * skip this check, so the broadcast file opens and closes regardless.
     */
    private static boolean on() {
        return ArenaSeries.active();
    }

    /* ===================== text ===================== */

    /** The display name of a side. */
    private static String side(EmberArenaKinds.Side side) {
        // Flattens the side's display component to a plain string so it can sit in a token map.
        return ArenaBroadcast.sideName(side).getString();
    }

    private static EmberArenaKinds.Side other(EmberArenaKinds.Side side) {
        return side == EmberArenaKinds.Side.LEFT ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
    }

    private static String unitName(int unit) {
        // floorMod wraps any id into the enum range, including negative ones. With five units, for
        // example, -1 would name the fifth and 7 the third, so an out-of-range id still yields a
        // name instead of throwing.
        EmberArenaKinds.Unit u = EmberArenaKinds.Unit.values()[Math.floorMod(unit, EmberArenaKinds.Unit.values().length)];
        return I18n.m_118938_(u.key());
    }

    private static String list(List<Integer> picks) {
        // Lineups are joined with the ideographic comma when the selected language code starts
        // with "zh", and with ", " otherwise.
        boolean zh = Minecraft.m_91087_().m_91102_()
                .m_264236_().startsWith("zh");
        List<String> names = new ArrayList<>();
        for (int u : picks) names.add(unitName(u));
        return String.join(zh ? "、" : ", ", names);
    }

    /** Base tokens: side names and, when known, round, rule and damage multiplier. */
    private static Map<String, String> base(EmberTournamentPacket s) {
        // Side effect: each call resets the commentary variant from this packet. A series needing
        // three or more wins gets ".bo5"; a null packet or fewer wins clears it.
        ArenaCommentary.variant = s != null && s.winsNeeded() >= 3 ? ".bo5" : "";
        Map<String, String> p = new HashMap<>();
        p.put("left", side(EmberArenaKinds.Side.LEFT));
        p.put("right", side(EmberArenaKinds.Side.RIGHT));
        if (s != null) {
            // The round, rule and mult tokens exist only when a packet is present, so templates
            // using them get nothing to substitute with a null packet.
            EmberTournamentPacket.RoundRule rule = ArenaSeries.rule(s, s.round());
            p.put("round", ArenaSeries.ordinal(s.round()).getString());
            p.put("rule", ArenaSeries.ruleText(rule).getString());
            p.put("mult", String.valueOf(rule.damage()));
        }
        return p;
    }

    /** The name of a unit; prefixed with its side when the other side fields the same unit. */
    private static String who(EmberArenaStatePacket.UnitView v) {
        if (v == null) return "";
        String name = ArenaBroadcast.name(v).getString();
        EmberArenaStatePacket state = EmberArenaClient.state;
        if (state == null) return name;
        // Raw side ints are compared here. If the opposite side fields the same unit kind, the
        // name gets the "of_side" form so listeners can tell the two apart.
        boolean both = state.units().stream().anyMatch(o ->
                o.side() != v.side() && o.unit() == v.unit());
        return both ? Component.m_237110_(
                "gui.fantasyweapons.ember_arena.broadcast.of_side",
                side(ArenaBroadcast.side(v)), name).getString() : name;
    }

    /** Overlay some variables on the base ones. */
    private static Map<String, String> with(Map<String, String> base, String... pairs) {
        Map<String, String> p = new HashMap<>(base);
        // Pairs are read two at a time and a trailing odd key is ignored. Later pairs replace base
        // entries of the same key, which is how callers override "side" or "count".
        for (int i = 0; i + 1 < pairs.length; i += 2) p.put(pairs[i], pairs[i + 1]);
        return p;
    }

    /* ===================== stages ===================== */

    /** A stage was entered: resets the said lines and speaks the stage's entry moments. */
    static void stage(EmberTournamentPacket s, boolean began) {
        // The file opens only when a stage begins. SAID is cleared on every entry so the new
        // stage's timeline can play. stageKey includes the round, so the AFTER steps of round one
        // and round two are tracked separately.
        if (began) ArenaCommentary.openFile();
        SAID.clear();
        stageKey = s.stage() + ":" + s.round();
        // Only these three stages have entry lines; OPENING, DRAW and BOUT are voiced from
        // onClientTick.
        switch (s.stage()) {
            case AFTER -> after(s);
            case CLOSING -> closing(s);
            case INTERMISSION -> ArenaCommentary.say("crowd.cam", 0, base(s));
            default -> { }
        }
    }

    /** The series / match ends: the broadcast file closes. */
    static void ended() {
        ArenaCommentary.closeFile();
    }

    /** Overtime begins. */
    static void overtime() {
        if (on()) ArenaCommentary.say("live.overtime", 3, base(ArenaSeries.state()));
    }

    /** Last heavy-hit call time. */
    private static long heavyAt;

    /** Bout countdown: resets the per-bout tracking and sets the series context. */
    static void countdown() {
        // Per-bout trackers reset here, so fall, clutch and bell logic treat each bout
        // independently.
        if (!on()) return;
        EmberTournamentPacket s = ArenaSeries.state();
        falls = 0;
        clutchSaid = false;
        KILLS.clear();
        FALLEN.clear();
        // NaN makes bell() use its first sample of the new bout only to prime the clock, so no
        // warning fires from the previous bout's last value.
        lastBell = Double.NaN;
        Map<String, String> p = base(s);
        int need = s.winsNeeded();
        // Example with two wins needed: at 0-0 the first line plays, at 1-1 the decider line, and
        // at 1-0 "lead" because one win is needed - 1. With three needed, 1-1 is "level", 2-2 is
        // the decider, 2-1 is "lead" and 1-0 is "ahead".
        if (s.winsLeft() == 0 && s.winsRight() == 0) {
            ArenaCommentary.say("bout.context.first", 2, p);
        } else if (s.winsLeft() == s.winsRight() && s.winsLeft() == need - 1) {
            ArenaCommentary.say("bout.context.decider", 2, p);
        } else if (s.winsLeft() == s.winsRight()) {
            ArenaCommentary.say("bout.context.level", 2, p);
        } else {
            EmberArenaKinds.Side lead = s.winsLeft() > s.winsRight()
                    ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
            boolean match = Math.max(s.winsLeft(), s.winsRight()) == need - 1;
            ArenaCommentary.say(match ? "bout.context.lead" : "bout.context.ahead", 2,
                    with(p, "lead", side(lead), "trail", side(other(lead))));
        }
    }

    /** The bout starts. */
    static void fight() {
        if (on()) ArenaCommentary.say("bout.fight", 3, base(ArenaSeries.state()));
    }

    static void replay() {
        if (on()) ArenaCommentary.say("replay", 2, base(ArenaSeries.state()));
    }

    /** Per-bout live event tracking. */
    private static int falls;
    private static boolean clutchSaid;
    /** killer id -> recent kill times, for the ten-second streak window. */
    private static final Map<Integer, List<Long>> KILLS = new HashMap<>();
    /** artKey -> last call time (so as not to repeat the same skill too often). */
    private static final Map<String, Long> ART_AT = new HashMap<>();
    /**
     * Time of the last skill call of any kind, the global half of art()'s cooldown.
     */
    private static long artAt;

    /** Entity ids that have fallen this bout. */
    private static final Set<Integer> FALLEN = new HashSet<>();

    /** Last counter and clash call times. */
    private static long counterAt;
    private static long clashAt;
    /** Coach whose Father sponsor line waits for the landing. */
    private static String fatherCoach;

    /**
     * Set by ascendantHides() and cleared only by ascendantReset().
     */
    private static boolean saidHiding;

    /**
     * The victim is recorded before the on() check, so alive() and loneOf() stay correct even
     * while commentary is off.
     */
    static void fall(int victim, int killer) {
        FALLEN.add(victim);
        if (!on()) return;
        EmberTournamentPacket s = ArenaSeries.state();
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(victim);
        if (v == null) return;
        EmberArenaStatePacket.UnitView k = ArenaBroadcast.view(killer);
        EmberArenaKinds.Side victimSide = ArenaBroadcast.side(v);
        // Because the victim is already in FALLEN, "count" is the number of survivors left on the
        // victim's side after this fall.
        Map<String, String> p = with(base(s),
                "victim", who(v),
                "killer", k == null ? "?" : who(k),
                "side", side(victimSide),
                "count", String.valueOf(alive(victimSide)));

        falls++;
        long now = Util.m_137550_();
        int streak = 0;
        // A negative killer means none is known, and the streak stays 0. Trace: one killer scores
        // at 0 s, 4 s and 9 s, giving a streak of 3. At 12 s the 0 s entry is pruned, leaving 4, 9
        // and 12, so the streak is still 3. A log is pruned only when its killer scores again.
        if (killer >= 0) {
            List<Long> log = KILLS.computeIfAbsent(killer, i -> new ArrayList<>());
            log.removeIf(t -> now - t > 10_000L);
            log.add(now);
            streak = log.size();
        }
        EmberArenaKinds.Unit unit = ArenaBroadcast.unit(v);
        // A wiped side gets only the finish line and skips the clutch check. With no fight state
        // or world, alive() returns 0, so such a fall also lands here.
        if (alive(victimSide) == 0) {
            ArenaCommentary.say("live.finish", 3, p);
            return;
        }
        // The first fall of a bout always counts as first blood, ahead of streaks, king falls and
        // unique-unit lines.
        if (falls == 1) {
            ArenaCommentary.say("live.firstblood", 2, p);
        } else if (streak >= 3) {
            ArenaCommentary.say("live.triple", 2, p);
        } else if (streak == 2) {
            ArenaCommentary.say("live.double", 2, p);
        } else if (unit == EmberArenaKinds.Unit.KING) {
            ArenaCommentary.say("live.fall.king", 2, p);
        } else if (unit.unique && RANDOM.m_188499_()) {
            ArenaCommentary.say("live.fall." + unit.name().toLowerCase(Locale.ROOT),
                    1, p);
        } else {
            ArenaCommentary.say("live.fall", 1, p);
        }

        /* Once per bout: one unit left against three or more. */
        if (!clutchSaid) {
            // Both sides are checked, so the first side found with one unit against three or more
            // sets clutchSaid and blocks further clutch calls this bout.
            for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
                if (alive(side) == 1 && alive(other(side)) >= 3) {
                    clutchSaid = true;
                    LivingEntity lone = loneOf(side);
                    EmberArenaStatePacket.UnitView lv = lone == null ? null
                            : ArenaBroadcast.view(lone.m_19879_());
                    ArenaCommentary.say("live.clutch", 2, with(p,
                            "side", side(side),
                            "count", String.valueOf(alive(other(side))),
                            "unit", lv == null ? side(side) : who(lv)));
                }
            }
        }
    }

    /** Calls a heavy hit above a threshold scaled by the blow multiplier. */
    static void hit(float amount) {
        if (!on()) return;
        // The threshold is 50 damage up to a blow multiplier of 2 and scales above that. A
        // multiplier of 6, for example, needs a hit of 150.
        float big = 50f * Math.max(1f, ArenaBroadcast.blowMultiplier() / 2f);
        if (amount < big) return;
        long now = Util.m_137550_();
        /* Rate-limited and random; skipped while the commentary is busy. */
        if (now - heavyAt < 12_000L || RANDOM.m_188501_() > 0.35f || ArenaCommentary.busy()) return;
        // The cooldown restarts only when a line is actually spoken, so a failed chance roll
        // leaves the next big hit eligible.
        heavyAt = now;
        ArenaCommentary.say("live.heavy", 0, with(base(ArenaSeries.state()),
                "n", String.valueOf(Math.round(amount))));
    }

    /** Calls a counter, rate-limited overall and per art. */
    static void counter(int victim, int breaker, String art) {
        if (!on()) return;
        long now = Util.m_137550_();
        // The "counter:" prefix keeps counter cooldowns apart from the plain skill keys art()
        // stores in the same map.
        Long last = ART_AT.get("counter:" + art);
        // There is a 5-second gap between any two counter calls and a 20-second gap before the
        // same art is called again.
        if (now - counterAt < 5_000L || (last != null && now - last < 20_000L)) return;
        // This return comes before the timestamps are written, so a snipe with no known breaker
        // uses up no cooldown.
        if (art.equals("snipe") && breaker < 0) return;
        counterAt = now;
        ART_AT.put("counter:" + art, now);
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(victim);
        EmberArenaStatePacket.UnitView b = breaker < 0 ? null : ArenaBroadcast.view(breaker);
        /* Prefer an art-specific line; otherwise fall back by whether a breaker is known. */
        String specific = "live.counter." + art;
        String moment = ArenaCommentary.has(specific) ? specific
                : b == null ? "live.counter.nobody" : "live.counter";
        ArenaCommentary.say(moment, 2, with(base(ArenaSeries.state()),
                "unit", v == null ? "" : who(v),
                "killer", b == null ? "" : who(b),
                "art", ArenaInk.skillName(art).getString()));
    }

    /** Calls a clash between two units, with a cooldown. */
    static void clash(int a, int b) {
        if (!on()) return;
        long now = Util.m_137550_();
        // Clashes share one 15-second cooldown and are dropped while other commentary is busy.
        if (now - clashAt < 15_000L || ArenaCommentary.busy()) return;
        clashAt = now;
        EmberArenaStatePacket.UnitView va = ArenaBroadcast.view(a);
        EmberArenaStatePacket.UnitView vb = ArenaBroadcast.view(b);
        ArenaCommentary.say("live.clash", 1, with(base(ArenaSeries.state()),
                "unit", va == null ? "" : who(va),
                "killer", vb == null ? "" : who(vb)));
    }

    /** Calls a skill use, only if the catalog has a line for it. */
    static void art(int actor, String skill) {
        // The catalog check runs first, so a skill with no line never starts a cooldown.
        if (!on() || !ArenaCommentary.has("live.art." + skill)) return;
        long now = Util.m_137550_();
        Long last = ART_AT.get(skill);
        // The cooldown is 6 seconds between any two skill calls and 15 seconds per skill.
        if (now - artAt < 6_000L || (last != null && now - last < 15_000L)) return;
        artAt = now;
        ART_AT.put(skill, now);
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(actor);
        ArenaCommentary.say("live.art." + skill, 1,
                with(base(ArenaSeries.state()), "unit", v == null ? "" : who(v)));
    }

    /** The number of living units on a side (from the fight state). */
    private static int alive(EmberArenaKinds.Side side) {
        EmberArenaStatePacket state = EmberArenaClient.state;
        Minecraft mc = Minecraft.m_91087_();
        if (state == null || mc.f_91073_ == null) return 0;
        int n = 0;
        for (EmberArenaStatePacket.UnitView v : state.units()) {
            // Packet sides are raw ints matched against enum ordinals, so LEFT is 0 and RIGHT is
            // 1.
            if (v.side() != side.ordinal()) continue;
            if (FALLEN.contains(v.entityId())) continue;
            Entity e = mc.f_91073_.m_6815_(v.entityId());
            // A unit counts only if its entity is loaded in the client world, is living and is
            // alive, and has not been recorded as fallen.
            if (e instanceof LivingEntity living && living.m_6084_()) n++;
        }
        return n;
    }

    /** The first living unit left on a side. */
    private static LivingEntity loneOf(EmberArenaKinds.Side side) {
        EmberArenaStatePacket state = EmberArenaClient.state;
        Minecraft mc = Minecraft.m_91087_();
        if (state == null || mc.f_91073_ == null) return null;
        for (EmberArenaStatePacket.UnitView v : state.units()) {
            if (v.side() != side.ordinal() || FALLEN.contains(v.entityId())) continue;
            // Returns the first match in the packet's unit order, so with several survivors the
            // choice depends on that order.
            if (mc.f_91073_.m_6815_(v.entityId()) instanceof LivingEntity living && living.m_6084_())
                return living;
        }
        return null;
    }

    /** Current health plus absorption as a share of the side's max health. */
    private static float share(EmberArenaKinds.Side side) {
        EmberArenaStatePacket state = EmberArenaClient.state;
        Minecraft mc = Minecraft.m_91087_();
        if (state == null || mc.f_91073_ == null) return 0f;
        float now = 0f;
        float max = 0f;
        for (EmberArenaStatePacket.UnitView v : state.units()) {
            if (v.side() != side.ordinal()) continue;
            // Dead or fallen units still add their max health while adding nothing to the current
            // total. Example: two units with 20 max each, one dead and one at 15 health plus 4
            // absorption, give 19 / 40 = 0.475. Absorption can push the share above 1.
            if (!(mc.f_91073_.m_6815_(v.entityId()) instanceof LivingEntity living)) continue;
            max += living.m_21233_();
            if (living.m_6084_()) now += living.m_21223_() + living.m_6103_();
        }
        // A side with no loaded living entities yields 0 and avoids dividing by zero.
        return max <= 0 ? 0 : now / max;
    }

    private static void after(EmberTournamentPacket s) {
        // Only the latest record is judged; a winner other than 0 or 1 produces no after lines.
        if (s.records().isEmpty()) return;
        EmberTournamentPacket.RoundView r = s.records().get(s.records().size() - 1);
        if (r.winner() != 0 && r.winner() != 1) return;
        EmberArenaKinds.Side won = r.winner() == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
        Map<String, String> p = with(base(s),
                "side", side(won), "round", ArenaSeries.ordinal(r.round()).getString());

        ArenaCommentary.say("after.win", 3, p);

        /* Time finishes get their own line; otherwise a perfect or a clutch win. */
        int standing = alive(won);
        if ((r.finish() == EmberArenaKinds.Finish.TIME || r.finish() == EmberArenaKinds.Finish.OVERTIME)) {
            ArenaCommentary.say("after.time", 1, p);
        } else if (standing >= r.size()) {
            ArenaCommentary.say("after.perfect", 1, p);
        } else if (standing == 1 && r.size() >= 3) {
            LivingEntity lone = loneOf(won);
            EmberArenaStatePacket.UnitView lv = lone == null ? null : ArenaBroadcast.view(lone.m_19879_());
            ArenaCommentary.say("after.clutch", 1, with(p,
                    "unit", lv == null ? side(won) : who(lv)));
        }

        /* Then the series score; best-of-five has its own keys. */
        int a = Math.max(s.winsLeft(), s.winsRight());
        int b = Math.min(s.winsLeft(), s.winsRight());
        EmberArenaKinds.Side lead = s.winsLeft() >= s.winsRight() ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
        // With two wins needed: 1-0 gives "score.1-0", 1-1 gives "score.1-1" and 2-1 gives
        // "score.2-1". With three needed, 2-1 gives "score.bo5.2-1". On a tie the lead token goes
        // to LEFT.
        String score = s.winsNeeded() >= 3 ? "score.bo5." + a + "-" + b
                : a >= s.winsNeeded() ? "score." + a + "-" + b
                : a == b ? "score.1-1" : "score.1-0";
        ArenaCommentary.say(score, 2, with(p, "lead", side(lead)));
    }

    private static void closing(EmberTournamentPacket s) {
        // Only champion value 1 maps to RIGHT; any other value is treated as LEFT.
        EmberArenaKinds.Side champion = s.champion() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
        Map<String, String> p = with(base(s),
                "champion", side(champion), "side", side(champion));
        ArenaCommentary.say("closing.champion", 3, p);

        boolean sweep = Math.min(s.winsLeft(), s.winsRight()) == 0;
        // The 1 - ordinal term gives the other side's packet index, so a comeback is when the
        // first recorded round went to the side that did not win the series.
        boolean comeback = !s.records().isEmpty()
                && s.records().get(0).winner() == 1 - champion.ordinal();
        // A sweep takes precedence, so a series can never get both lines.
        if (sweep) {
            ArenaCommentary.say("closing.sweep", 2, p);
        } else if (comeback) {
            ArenaCommentary.say("closing.comeback", 2, p);
        }
        ArenaCommentary.say(champion == EmberArenaKinds.Side.LEFT ? "closing.king" : "closing.heir", 2, p);
    }

    /* ===================== the plate clock ===================== */

    /** Lines played so far in this stage (prevents repetition). */
    private static final Set<String> SAID = new HashSet<>();
    private static String stageKey = "";

    private static void at(double t, int when, String key, Runnable say) {
        // SAID.add returns false for a key already played, so each step fires once per stage and
        // round. Because the test is t >= when, a client arriving late fires every passed step on
        // the same tick.
        if (t >= when && SAID.add(stageKey + ":" + key)) say.run();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END || !on()) return;
        EmberTournamentPacket s = ArenaSeries.state();
        // Milliseconds since stage start divided by 50 give ticks. For example, 14000 ms gives t =
        // 280, so the 270-tick crowd step has fired and the 560-tick sponsor step has not.
        double t = (Util.m_137550_() - ArenaSeries.stageAt()) / 50.0;
        // Rebuilt every tick. Each lambda captures this map, and with it the current variant.
        Map<String, String> p = base(s);
        switch (s.stage()) {
            case OPENING -> {
                at(t, 4, "intro", () -> {
                    ArenaCommentary.say("opening.intro", 2, p);
                    /* Venue-specific opening line, if the catalog has one. */
                    String venue = "opening.venue." + ArenaTheme.now().key();
                    if (ArenaCommentary.has(venue)) ArenaCommentary.say(venue, 2, p);
                    history(p);
                });
                at(t, 270, "crowd", () -> {
                    ArenaCommentary.say("opening.crowd", 2, p);
                    if (ArenaAscendant.present())
                        ArenaCommentary.say("opening.ascendant", 2, p);
                });
                at(t, 560, "sponsors", () ->
                        ArenaCommentary.say("opening.sponsors", 2, p));
                at(t, 820, "left", () ->
                        ArenaCommentary.say("opening.enter.left", 3, p));
                at(t, 1060, "right", () ->
                        ArenaCommentary.say("opening.enter.right", 3, p));
                at(t, 1320, "talk_left", () ->
                        ArenaCommentary.say("interview.open.left", 3, p));
                at(t, 1440, "talk_right", () ->
                        ArenaCommentary.say("interview.open.right", 3, p));
                at(t, 1550, "after", () ->
                        ArenaCommentary.say("opening.after", 2, p));
            }
            // The draw timeline is re-evaluated every tick, and the bell samples the plate clock
            // every tick.
            case DRAW -> draw(s, t, p);
            case BOUT -> bell(s, p);
            case AFTER -> {
                if (s.records().isEmpty()) break;
                EmberTournamentPacket.RoundView r = s.records().get(s.records().size() - 1);
                if (r.winner() != 0 && r.winner() != 1) break;
                /* The winner's interview, then the loser's reaction. */
                String won = r.winner() == 0 ? "left" : "right";
                String lost = r.winner() == 0 ? "right" : "left";
                // The winner's interview comes at tick 501 and the loser's reaction at 609.
                at(t, 501, "win", () ->
                        ArenaCommentary.say("interview.win." + won, 3, p));
                // When the series is decided by this round, the loser's reaction uses the "final."
                // key family.
                boolean decided = Math.max(s.winsLeft(), s.winsRight()) >= s.winsNeeded();
                at(t, 609, "lose", () ->
                        ArenaCommentary.say("react.lose." + (decided ? "final." : "") + lost, 3, p));
            }
            case CLOSING -> {
                /* Champion interview and title history, the series MVP, then the sign-off. */
                String champion = s.champion() == 1 ? "right" : "left";
                at(t, 96, "talk", () -> {
                    ArenaCommentary.say("interview.champion." + champion, 3, p);
                    EmberArenaFansPacket fans = ArenaFans.state();
                    if (fans != null && !fans.editions().isEmpty()) {
                        // The title count is the champion's side total from the fan packet. The
                        // edition token is the number of the first listed edition.
                        int titles = s.champion() == 1 ? fans.titlesRight() : fans.titlesLeft();
                        ArenaCommentary.say("history.title", 2, with(p,
                                "side", side(s.champion() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT),
                                "n", String.valueOf(titles),
                                "edition", String.valueOf(fans.editions().get(0).number())));
                    }
                });
                at(t, 300, "mvp", () -> {
                    int mvp = s.seriesMvp();
                    // seriesMvp indexes the records. When it is out of range nothing is said, and
                    // the step stays marked as played, so it is not retried.
                    if (mvp < 0 || mvp >= s.records().size()) return;
                    EmberTournamentPacket.RoundView r = s.records().get(mvp);
                    String name = Component.m_237110_(
                            "gui.fantasyweapons.ember_arena.broadcast.of_side",
                            side(r.mvpSide() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT),
                            unitName(r.mvpUnit()) + (r.mvpIndex() > 1 ? " #" + r.mvpIndex() : "")
                    ).getString();
                    ArenaCommentary.say("closing.mvp", 2, with(p, "mvp", name));
                });
                at(t, 700, "signoff", () ->
                        ArenaCommentary.say("closing.signoff", 3, p));
            }
            default -> { }
        }
    }

    /** Draw stage: calls the picks, sponsors and lineups along the draw timeline. */
    private static void draw(EmberTournamentPacket s, double t, Map<String, String> p) {
        ArenaDrawTimeline plan = ArenaSeries.plan();
        EmberTournamentPacket.RoundRule rule = ArenaSeries.rule(s, s.round());

        at(t, 2, "call", () -> {
            ArenaCommentary.say("draw.call", 2, p);
            /* Fall back to the nearest size-bucket note when the exact size has none. */
            String note = "draw.note." + rule.size();
            // The fallback buckets sizes as 1 for 0 or 1, 3 for 2 or 3, and 6 for anything larger.
            // So a size of 4 with no exact note uses "draw.note.6".
            if (!ArenaCommentary.has(note)) note = "draw.note." + (rule.size() <= 1 ? 1 : rule.size() <= 3 ? 3 : 6);
            ArenaCommentary.say(note, 1, p);
        });

        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            List<Integer> picks = side == EmberArenaKinds.Side.LEFT ? s.left() : s.right();
            // A side with no picks skips its reach, verdict and sponsor steps.
            if (picks.isEmpty()) continue;
            String coach = side == EmberArenaKinds.Side.LEFT ? "left" : "right";
            Map<String, String> mine = with(p, "side", side(side), "other", side(other(side)));

            // Each step key includes the side's string form, so the two sides' steps are
            // deduplicated independently.
            at(t, plan.sideStart(side.ordinal()) + 4, "reach" + side, () ->
                    ArenaCommentary.say("draw.reach", 0, mine));

            /* After the side's last lot lands: the kinds drawn and the coach's verdict. */
            int done = plan.lot(side.ordinal(), picks.size() - 1) + 8;
            at(t, done, "kinds" + side, () -> {
                int kings = (int) picks.stream()
                        .filter(u -> u == EmberArenaKinds.Unit.KING.ordinal()).count();
                // The first pick that occurs more than once, or null when all picks are distinct.
                Integer dup = picks.stream()
                        .filter(u -> picks.stream().filter(o -> o.equals(u)).count() > 1)
                        .findFirst().orElse(null);
                // Two or more kings outrank duplicates. Otherwise the headline kind is a knight if
                // drawn, then a king, else the first pick, with a ".duel" form for single picks
                // when the catalog has one.
                if (kings >= 2) {
                    ArenaCommentary.say("draw.kind.king.many", 1, with(mine, "count", String.valueOf(kings)));
                } else if (dup != null) {
                    ArenaCommentary.say("draw.dup", 1, with(mine, "kind", unitName(dup)));
                } else {
                    int first = picks.contains(EmberArenaKinds.Unit.KNIGHT.ordinal()) ? EmberArenaKinds.Unit.KNIGHT.ordinal()
                            : picks.contains(EmberArenaKinds.Unit.KING.ordinal()) ? EmberArenaKinds.Unit.KING.ordinal() : picks.get(0);
                    String kind = "draw.kind." + EmberArenaKinds.Unit.values()[first].name().toLowerCase(Locale.ROOT);
                    if (picks.size() == 1 && ArenaCommentary.has(kind + ".duel")) kind += ".duel";
                    ArenaCommentary.say(kind, 1, mine);
                }
                int knights = (int) picks.stream()
                        .filter(u -> u == EmberArenaKinds.Unit.KNIGHT.ordinal()).count();
                // Kings and knights are worth 2 each, and each distinct kind adds 1. [KING, X, X]
                // scores 2 + 2 = 4 against a bar of min(3, 4) = 3, which is good. [X, Y] scores 2
                // against a bar of 3, and [X, X, X] scores 1, both bad.
                int score = (kings + knights) * 2 + (int) picks.stream().distinct().count();
                boolean good = score >= Math.min(3, picks.size() + 1);
                // A single pick is praised only if it is a king or knight; otherwise a coin flip
                // decides between the bad verdict and silence.
                if (picks.size() == 1) {
                    if (kings + knights > 0) ArenaCommentary.say("coach.good." + coach, 1, mine);
                    else if (RANDOM.m_188499_()) ArenaCommentary.say("coach.bad." + coach, 1, mine);
                } else {
                    ArenaCommentary.say((good ? "coach.good." : "coach.bad.") + coach, 1, mine);
                }
                // Spoken during the right side's verdict, reacting to the left side having drawn
                // two or more kings.
                if (side == EmberArenaKinds.Side.RIGHT && s.left().stream()
                        .filter(u -> u == EmberArenaKinds.Unit.KING.ordinal()).count() >= 2) {
                    ArenaCommentary.say("coach.rival_kings", 1, mine);
                }
            });

            /* Sponsor reveal on the draw timeline. */
            if (plan.sponsoredBy(side.ordinal())) {
                // floorMod keeps any sponsor id inside the enum, in the same way unitName wraps
                // unit ids.
                int sponsor = side == EmberArenaKinds.Side.LEFT ? s.sponsorLeft() : s.sponsorRight();
                at(t, plan.sponsor(side.ordinal()), "sponsor" + side, () -> {
                    ArenaCommentary.say("sponsor.reveal", 3, mine);
                    String god = EmberArenaKinds.Sponsor.values()[Math.floorMod(sponsor, EmberArenaKinds.Sponsor.values().length)]
                            .name().toLowerCase(Locale.ROOT);
                    ArenaCommentary.say("sponsor." + god, 3, mine);
                    if (ArenaCommentary.has("sponsor.coach." + god + "." + coach))
                        ArenaCommentary.say("sponsor.coach." + god + "." + coach, 3, mine);
                });
            }
        }

        // Lineups and the analysis come 16 ticks after the timeline's spawn mark.
        at(t, plan.spawn() + 16, "lineups", () -> {
            Map<String, String> lineups = with(p,
                    "lineup_left", list(s.left()),
                    "lineup_right", list(s.right()));
            ArenaCommentary.say("draw.done", 2, lineups);
            analysis(s, lineups);
        });
    }

    /** Compares the two lineups. */
    private static void analysis(EmberTournamentPacket s, Map<String, String> p) {
        List<Integer> l = s.left();
        List<Integer> r = s.right();
        // Sorted copies make the equality checks below ignore draw order.
        List<Integer> ls = new ArrayList<>(l);
        List<Integer> rs = new ArrayList<>(r);
        ls.sort(Integer::compare);
        rs.sort(Integer::compare);
        long lk = l.stream().filter(u -> u == EmberArenaKinds.Unit.KING.ordinal()).count();
        long rk = r.stream().filter(u -> u == EmberArenaKinds.Unit.KING.ordinal()).count();
        boolean lm = l.contains(EmberArenaKinds.Unit.YUESHEN.ordinal());
        boolean rm = r.contains(EmberArenaKinds.Unit.YUESHEN.ordinal());
        boolean lf = l.contains(EmberArenaKinds.Unit.HUGUAN.ordinal());
        boolean rf = r.contains(EmberArenaKinds.Unit.HUGUAN.ordinal());
        boolean lg = l.contains(EmberArenaKinds.Unit.JINJUN.ordinal());
        boolean rg = r.contains(EmberArenaKinds.Unit.JINJUN.ordinal());

        // Checks run in order and only the first match speaks. Single equal picks give "mirror",
        // two single picks give "duel", and equal lineups give "same". Then the side with more
        // kings, the side alone holding YUESHEN, and the HUGUAN check are tried before "even".
        if (l.size() == 1 && ls.equals(rs)) ArenaCommentary.say("draw.analysis.mirror", 1, p);
        else if (l.size() == 1 && r.size() == 1) ArenaCommentary.say("draw.analysis.duel", 1, p);
        else if (ls.equals(rs)) ArenaCommentary.say("draw.analysis.same", 1, p);
        else if (lk != rk) ArenaCommentary.say("draw.analysis.kings", 1,
                with(p, "side", side(lk > rk ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT),
                        "other", side(lk > rk ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT)));
        else if (lm != rm) ArenaCommentary.say("draw.analysis.moon", 1,
                with(p, "side", side(lm ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT),
                        "other", side(lm ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT)));
        else if ((lf && !rg) || (rf && !lg)) ArenaCommentary.say("draw.analysis.fox", 1,
                with(p, "side", side(lf && !rg ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT),
                        "other", side(lf && !rg ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT)));
        else ArenaCommentary.say("draw.analysis.even", 1, p);
    }

    /* ===================== the match bell ===================== */

    /** Previous plate clock sample, to detect crossing the time warnings. */
    private static double lastBell = Double.NaN;

    /** Time warnings when the plate clock crosses 1200 and 200 ticks. */
    private static void bell(EmberTournamentPacket s, Map<String, String> p) {
        EmberArenaStatePacket state = EmberArenaClient.state;
        // Warnings are only considered while the arena is in FIGHT.
        if (state == null || state.state() != EmberArenaKinds.State.FIGHT) return;
        Double bell = ArenaSeries.plateClock(ArenaBroadcast.clock(0.0F));
        // There is no warning when the plate clock is unavailable or overtime is running. The
        // sample is not stored in those cases either.
        if (bell == null || ArenaSeries.overtime()) return;
        double before = lastBell;
        lastBell = bell;
        if (Double.isNaN(before)) return; // the first sample only primes the clock

        // A warning fires only on the tick the clock crosses from above 1200 to at most 1200.
        // Bouts with a limit of 1500 ticks or less never get it. The leader is the side with the
        // larger health share, with ties going to LEFT.
        if (before > 1200.0 && bell <= 1200.0 && s.limitTicks() > 1500) {
            EmberArenaKinds.Side lead = share(EmberArenaKinds.Side.LEFT) >= share(EmberArenaKinds.Side.RIGHT)
                    ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
            ArenaCommentary.say("live.time60", 2, with(p,
                    "lead", side(lead), "trail", side(other(lead))));
        }
        // Fires once, on the tick the clock crosses 200.
        if (before > 200.0 && bell <= 200.0) {
            ArenaCommentary.say("live.time10", 3, p);
        }
    }

    /** A side invokes its sponsor. */
    static void sponsor(EmberArenaKinds.Side side, EmberArenaKinds.Sponsor god, Entity about) {
        if (!on()) return;
        String g = god.name().toLowerCase(Locale.ROOT);
        String coach = side == EmberArenaKinds.Side.LEFT ? "left" : "right";
        Map<String, String> p = with(base(ArenaSeries.state()),
                "side", side(side), "other", side(other(side)));
        if (about != null) {
            EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(about.m_19879_());
            // The unit token is added only when the entity maps to a known unit view.
            if (v != null) p.put("unit", who(v));
        }
        ArenaCommentary.say("sponsor.declare", 3, p);
        // A WATCHER call against a side whose roots are active, per ArenaSponsorFx, swaps the
        // usual use line for the mother-gaze line.
        if (god == EmberArenaKinds.Sponsor.WATCHER && ArenaSponsorFx.rootsOf(other(side))) {
            ArenaCommentary.say("sponsor.gaze.mother", 3, p);
        } else {
            ArenaCommentary.say("sponsor.use." + g, 3, p);
        }
        /* The Father's coach line waits for the landing. */
        if (god != EmberArenaKinds.Sponsor.FATHER && ArenaCommentary.has("sponsor.coach.use." + g + "." + coach))
            ArenaCommentary.say("sponsor.coach.use." + g + "." + coach, 3, p);
        // Any sponsor call overwrites the pending Father coach; a non-Father call clears it.
        fatherCoach = god == EmberArenaKinds.Sponsor.FATHER ? coach : null;
    }

    static void gazeFalls(EmberArenaKinds.Side side) {
        if (!on()) return;
        ArenaCommentary.say("sponsor.gaze.freeze", 3, with(base(ArenaSeries.state()),
                "side", side(side), "other", side(other(side))));
    }

    /** The gaze is countered; pending lines are hushed and the Father's coach line dropped. */
    static void gazeMeets(EmberArenaKinds.Side side) {
        if (!on()) return;
        Map<String, String> p = with(base(ArenaSeries.state()),
                "side", side(side), "other", side(other(side)));
        // Pending lines are hushed first so the counter line is not queued behind them.
        ArenaCommentary.hush();
        ArenaCommentary.say("sponsor.gaze.counter", 3, p);
        String coach = side == EmberArenaKinds.Side.LEFT ? "left" : "right";
        if (ArenaCommentary.has("sponsor.coach.gaze.counter." + coach))
            ArenaCommentary.say("sponsor.coach.gaze.counter." + coach, 3, p);
        // The countered side's pending Father coach line is dropped so landed() will not say it.
        fatherCoach = null;
    }

    static void gazeShatters(EmberArenaKinds.Side side) {
        if (!on()) return;
        ArenaCommentary.say("sponsor.gaze.shatter", 3,
                with(base(ArenaSeries.state()), "side", side(side), "other", side(other(side))));
    }

    /** The Father sponsor lands. */
    static void landed(EmberArenaKinds.Side side) {
        if (!on()) return;
        // n counts enemies still standing. The estimate below sums the max health of living
        // enemies and adds 50 to a third of the mean. Example: two enemies with 40 max each give
        // 50 + 0.33 * 80 / 2 = 63.2, spoken as 63.
        int n = alive(other(side));
        /* Estimated damage per enemy, from the enemies' summed max health. */
        float each = 0f;
        EmberArenaStatePacket state = EmberArenaClient.state;
        Minecraft mc = Minecraft.m_91087_();
        // With no state, no world or no enemies standing, the estimate stays 0.
        if (state != null && mc.f_91073_ != null && n > 0) {
            float sum = 0f;
            for (EmberArenaStatePacket.UnitView v : state.units()) {
                if (v.side() == side.ordinal()) continue;
                if (!(mc.f_91073_.m_6815_(v.entityId()) instanceof LivingEntity l) || !l.m_6084_()) continue;
                sum += l.m_21233_();
            }
            each = 50 + 0.33f * sum / n;
        }
        // A single enemy gets the ".one" wording.
        ArenaCommentary.say(n == 1 ? "sponsor.land.father.one" : "sponsor.land.father",
                3, with(base(ArenaSeries.state()), "other", side(other(side)),
                        "count", String.valueOf(n), "n", String.valueOf(Math.round(each))));
        ArenaCommentary.say("sponsor.crowd.father", 2, base(ArenaSeries.state()));
        /* The coach line held back when the Father was declared. */
        if (fatherCoach != null)
            ArenaCommentary.say("sponsor.coach.use.father." + fatherCoach, 2, base(ArenaSeries.state()));
        // Cleared after use so a later landing cannot repeat the coach line.
        fatherCoach = null;
    }

    static void burnt(Entity about) {
        if (!on()) return;
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(about.m_19879_());
        ArenaCommentary.say("sponsor.perfect.burnt", 2,
                with(base(ArenaSeries.state()), "unit", v == null ? "" : who(v)));
    }

    /** Said once until {@link #ascendantReset()}. */
    static void ascendantHides() {
        // Silent while inactive without consuming the once-only flag.
        if (!on() || saidHiding) return;
        saidHiding = true;
        ArenaCommentary.say("ascendant.hides", 0, base(ArenaSeries.state()));
    }

    static void ascendantReset() {
        saidHiding = false;
    }

    /** Opening history: the first edition, or the last champion and their streak. */
    private static void history(Map<String, String> p) {
        // The first listed edition is treated as the most recent. The streak counts leading
        // editions with the same champion, so champions [1, 1, 0] give a streak of 2 and the
        // streak line. The edition token is that number + 1, the edition now starting.
        EmberArenaFansPacket fans = ArenaFans.state();
        if (fans == null) return;
        if (fans.editions().isEmpty()) {
            ArenaCommentary.say("history.first", 2, p);
            return;
        }
        EmberArenaFansPacket.Edition last = fans.editions().get(0);
        int streak = 0;
        for (EmberArenaFansPacket.Edition e : fans.editions()) {
            if (e.champion() != last.champion()) break;
            streak++;
        }
        EmberArenaKinds.Side champ = last.champion() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
        Map<String, String> t = with(p, "champion", side(champ),
                "edition", String.valueOf(last.number() + 1), "n", String.valueOf(streak));
        ArenaCommentary.say(streak >= 2 ? "history.streak" : "history.last", 2, t);
    }

    static void ashPasses(EmberArenaKinds.Side side, Entity fallen, Entity next) {
        if (!on()) return;
        // Either entity may be null; its token is then empty.
        EmberArenaStatePacket.UnitView a = fallen == null ? null : ArenaBroadcast.view(fallen.m_19879_());
        EmberArenaStatePacket.UnitView b = next == null ? null : ArenaBroadcast.view(next.m_19879_());
        ArenaCommentary.say("sponsor.perfect.pass", 2, with(base(ArenaSeries.state()),
                "unit", a == null ? "" : who(a), "next", b == null ? "" : who(b),
                "side", side(side), "other", side(other(side))));
    }

    static void gazeWeakens(EmberArenaKinds.Side side) {
        if (!on()) return;
        ArenaCommentary.say("sponsor.gaze.weaken", 2,
                with(base(ArenaSeries.state()), "side", side(side), "other", side(other(side))));
    }

    static void stomped() {
        if (on()) ArenaCommentary.say("sponsor.mother.stomp", 2, base(ArenaSeries.state()));
    }

    /* ===================== debugging ===================== */

    /** Current stage key, for debugging. */
    static Component debug() {
        // Shows the stage and round key that at() uses to deduplicate lines.
        return Component.m_237113_(stageKey);
    }
}
