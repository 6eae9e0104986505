package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberArenaFeedPacket;
import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.LivingEntity;

/** Arena combat feed: hits, falls, arts, shields and sponsor events are queued
 *  here until the next {@link #drain()}; it also tracks the hottest moment. */
public final class EmberArenaFeed {
    /**
     * Holds only static state; clear() resets it between fights.
     */
    private EmberArenaFeed() {}

    /** Base threshold for a hit to be reported; {@link #heavy()} scales it with
     *  the arena multiplier. */
    static final float HEAVY = 20f;

    /**
     * The threshold stays 20 up to multiplier 2 and doubles with it beyond, e.g. multiplier 4
     * gives 40.
     */
    static float heavy() {
        return Math.max(HEAVY, HEAVY * EmberArena.multiplier() / 2f);
    }

    /** Skill ids announced in the feed when a unit begins them. */
    private static final java.util.Set<String> NOTABLE = java.util.Set.of(
            "full_moon", "barrage", "meteor", "cavalry", "war_stomp", "five_arrows",
            "vault", "charge", "sweep", "hook", "moon_rite", "wheel", "shadow",
            "sun_leap", "parry", "shield_bash", "intercept", "rally_leap", "zigzag",
            "moon_step", "escape", "mirror", "ride", "flurry", "court", "statues",
            "plunge", "noble", "dash", "ascend", "radiance", "spent"
    );

    private static final java.util.List<EmberArenaFeedPacket.Event> PENDING = new java.util.ArrayList<>();
    private static final java.util.Map<java.util.UUID, String> ARTS = new java.util.HashMap<>();
    /** Last blow landed on each unit → (attacker uuid, skill). */
    private static final java.util.Map<java.util.UUID, String[]> LAST_BLOW = new java.util.HashMap<>();
    /** Units whose fall has already been reported. */
    private static final java.util.Set<java.util.UUID> FALLEN = new java.util.HashSet<>();
    /** Units already slowed once. */
    private static final java.util.Set<java.util.UUID> SLOWED = new java.util.HashSet<>();

    /**
     * nextId is not reset, so moment ids keep rising across clears and an old id is never reused.
     */
    static void clear() {
        PENDING.clear();
        ARTS.clear();
        LAST_BLOW.clear();
        FALLEN.clear();
        SLOWED.clear();
        SHIELDS.clear();
        BLOWS.clear();
        DOWNS.clear();
        bestScore = 0f;
        bestId = 0;
        bestTick = Long.MIN_VALUE;
    }

    static void hit(LivingEntity target, net.minecraft.world.entity.Entity attacker,
                    int attackerSide, String skill, float lost) {
        // Recorded even for light hits, so falls and counters can credit an attacker whose blow
        // was never reported.
        if (attacker != null) LAST_BLOW.put(target.m_20148_(), new String[]{attacker.m_20148_().toString(), skill});
        if (lost <= heavy()) return; // light hits are not reported
        // Only heavy blows on units with a worth count toward a moment.
        if (worth(target) > 0) BLOWS.addLast(new Blow(target.m_9236_().m_46467_(), lost));
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.HIT,
                target.m_19879_(), attacker == null ? -1 : attacker.m_19879_(), attackerSide, lost, clip(skill)));
    }

    /** @param killer the killing blow's attacker, or null when unknown */
    static void fall(LivingEntity victim, net.minecraft.world.entity.Entity killer,
                     int killerSide, String skill) {
        fall(victim, killer, killerSide, skill, false);
    }

    /** @param last the final fall; it adds a bonus to the moment score */
    static void fall(LivingEntity victim, net.minecraft.world.entity.Entity killer,
                     int killerSide, String skill, boolean last) {
        // A repeat call is ignored entirely, including a later last=true, so the final bonus
        // applies only if this is the first report.
        if (!FALLEN.add(victim.m_20148_())) return; // this fall was already reported
        int weight = worth(victim);
        long t = victim.m_9236_().m_46467_();
        if (weight > 0) DOWNS.addLast(new Down(t, weight, killer == null ? null : killer.m_20148_()));
        // A worthless unit's fall is scored only when it is the final one.
        if (weight > 0 || last) consider(t, last);
        // With no killer, the last recorded blow's skill labels the fall unless a skill was given;
        // "melee" is the fallback.
        if (killer == null) {
            String[] blow = LAST_BLOW.get(victim.m_20148_());
            if (blow != null && skill == null) skill = blow[1];
        }
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.FALL,
                victim.m_19879_(), killer == null ? -1 : killer.m_19879_(), killerSide, 0f,
                clip(skill == null ? "melee" : skill)));
    }

    /** True only the first time a victim is slowed (until {@link #clear()}). */
    static boolean firstSlow(java.util.UUID victim) {
        return SLOWED.add(victim);
    }

    /**
     * Replay data travels in the target, attacker and amount fields.
     */
    static void replay(int id, int length, int fall) {
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.REPLAY,
                id, length, -1, fall, ""));
    }

    /** Last reported shield (absorption plus moon ward) per unit. */
    private static final java.util.Map<java.util.UUID, Float> SHIELDS =
            new java.util.HashMap<>();

    /** Reports a unit's shield when it changes by at least 0.25; a first zero
     *  reading only records the baseline. */
    static void shield(LivingEntity unit) {
        float now = unit.m_6103_() + ChampionArts.moonWard(unit);
        Float before = SHIELDS.get(unit.m_20148_());
        // Changes under 0.25 are ignored to avoid an event for every small drift.
        if (before != null && Math.abs(before - now) < 0.25f) return;
        // A first positive reading is reported at once; a first zero only sets the baseline.
        if (before == null && now <= 0f) {
            SHIELDS.put(unit.m_20148_(), 0f);
            return; // baseline: no event for an unshielded unit
        }
        SHIELDS.put(unit.m_20148_(), now);
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.SHIELD,
                unit.m_19879_(), -1, -1, now, ""));
    }

    // --- The hottest moment: heavy blows and valuable falls within MOMENT ticks are
    //     scored together; each new best score is reported. ---------------------
    /** Window in ticks (~3 s) that blows and falls count toward a moment. */
    private static final int MOMENT = 60;

    /** A heavy blow on a valuable unit. */
    private record Blow(long tick, float weighed) {}
    /** A valuable unit's fall: tick, its worth, and who took it. */
    private record Down(long tick, int weight, java.util.UUID killer) {}

    private static final java.util.ArrayDeque<Blow> BLOWS = new java.util.ArrayDeque<>();
    private static final java.util.ArrayDeque<Down> DOWNS = new java.util.ArrayDeque<>();
    private static float bestScore;
    private static int bestId;
    private static int nextId;
    private static long bestTick = Long.MIN_VALUE;

    /** Moment worth of a unit: kings and arena knights 60, champion legions 40, others 0. */
    private static int worth(LivingEntity unit) {
        if (unit instanceof NewKingBossEntity || unit instanceof ArenaKnightEntity) return 60;
        if (unit instanceof OldKingdomLegionEntity legion && legion.isChampion()) return 40;
        return 0;
    }

    private static void consider(long t, boolean last) {
        while (!BLOWS.isEmpty() && BLOWS.peekFirst().tick < t - MOMENT) BLOWS.pollFirst();
        while (!DOWNS.isEmpty() && DOWNS.peekFirst().tick < t - MOMENT) DOWNS.pollFirst();
        float score = 0f;
        // A blow of 40 adds 5.
        for (Blow b : BLOWS) score += b.weighed / 8f;
        java.util.Map<java.util.UUID, Integer> firsts = new java.util.HashMap<>();
        for (Down d : DOWNS) {
            score += d.weight;
            // each fall after a killer's first in the window counts half again
            if (d.killer != null && firsts.merge(d.killer, 1, Integer::sum) > 1) score += d.weight * 0.5f;
        }
        if (last) score += 15f; // the final fall adds a bonus
        // bestScore persists until clear(), so a moment must beat every earlier one in the fight.
        if (score <= bestScore) return; // only a new best is reported
        bestScore = score;
        bestTick = t;
        // Ids start at 1, so bestId 0 means no moment yet.
        bestId = ++nextId;
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.HOT,
                bestId, -1, -1, score, ""));
    }

    static boolean hasBest() { return bestId > 0; }

    /** Id of the hottest moment so far (0 none). */
    static int bestId() { return bestId; }
    static long bestTick() { return bestTick; }

    /** Reports a slow event of the given kind. */
    static void slow(int kind) {
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.SLOW, kind, -1, -1, 0f, ""));
    }

    /** Arts that can be broken: one ending while its unit is pinned or staggered
     *  is reported as a counter. */
    private static final java.util.Set<String> COUNTERABLE = java.util.Set.of(
            // king arts
            "king_victory", "king_meteor", "king_cavalry", "king_moon", "king_fox",
            "king_war_stomp", "king_heavy_leap",
            // other units' arts
            "meteor", "cavalry", "war_stomp", "full_moon", "moon_rite", "barrage",
            "five_arrows", "vault", "wheel", "sweep", "hook", "charge",
            "sun_leap", "ride", "flurry", "plunge", "court", "noble"
    );

    /** Tracks the art each unit is using. A COUNTERABLE art that ends while its unit
     *  is alive, pinned or staggered, and not held by a sponsor is reported as a
     *  counter; a NOTABLE new art is reported as it begins. */
    static void watch(LivingEntity unit, int side) {
        String now = EmberArenaStats.skillOf(unit, unit.m_269291_().m_269264_());
        // The first watch of a unit has no previous art and cannot report a counter.
        String before = ARTS.put(unit.m_20148_(), now);
        if (now.equals(before)) return;
        // The art that just ended is judged, not the new one.
        if (before != null && COUNTERABLE.contains(before) && unit.m_6084_()
                && (DuelReads.pinned(unit) || DuelReads.staggered(unit))
                && !ArenaSponsors.held(unit)) counter(unit, side, before);
        // Sponsors hear of every art change, notable or not.
        ArenaSponsors.artBegun(unit, side, now);
        if (!NOTABLE.contains(now)) return;
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.ART,
                unit.m_19879_(), -1, side, 0f, now));
    }

    /** The art a unit is using this instant ("" none). */
    static String artOf(LivingEntity unit) {
        String art = ARTS.get(unit.m_20148_());
        return art == null ? "" : art;
    }

    /** Reports a clash between two units while the arena is fighting. */
    static void clash(LivingEntity a, LivingEntity b, int side) {
        if (!EmberArena.fighting()) return;
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.ART,
                a.m_19879_(), b.m_19879_(), side, 0f, "clash"));
    }

    /** Reports a broken art while the arena is fighting. */
    static void counter(LivingEntity unit, int side, String art) {
        if (!EmberArena.fighting()) return;
        // Credit the last recorded attacker of the unit, else its last hurt-by mob.
        net.minecraft.world.entity.Entity by = null;
        String[] blow = LAST_BLOW.get(unit.m_20148_());
        if (blow != null && unit.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            // A malformed stored id is skipped; if the lookup finds nothing, the unit's last
            // hurt-by mob is credited instead.
            try { by = level.m_8791_(java.util.UUID.fromString(blow[0])); } catch (IllegalArgumentException ignored) {}
        }
        if (by == null) by = unit.m_21188_();
        LogUtils.getLogger()
                .info("ARENA COUNTER {} broken on {} by {}", art, unit.m_19879_(),
                        by == null ? "-" : by.m_19879_());
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.ART,
                unit.m_19879_(), by == null ? -1 : by.m_19879_(), side, 0f,
                clip("counter:" + art)));
    }

    /** A named ability: any side, no damage threshold. */
    static void art(LivingEntity unit, int side, String key) {
        if (!EmberArena.fighting()) return;
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.ART,
                unit.m_19879_(), -1, side, 0f, key));
    }

    /** A sponsor acted; its ordinal travels in the amount field and its name as the label. */
    static void sponsor(int side, EmberArenaKinds.Sponsor sponsor, int step, LivingEntity unit) {
        PENDING.add(new EmberArenaFeedPacket.Event(EmberArenaFeedPacket.Type.SPONSOR,
                unit == null ? -1 : unit.m_19879_(), step, side, sponsor.ordinal(), sponsor.name()));
    }

    static EmberArenaFeedPacket drain() {
        // Null when nothing is queued; callers must allow for it.
        if (PENDING.isEmpty()) return null;
        // Only the newest 512 events are sent and older ones are dropped. The copy is taken before
        // clear() because subList is a view of PENDING.
        var events = java.util.List.copyOf(PENDING.size() > 512
                ? PENDING.subList(PENDING.size() - 512, PENDING.size()) : PENDING);
        PENDING.clear();
        return new EmberArenaFeedPacket(events);
    }

    /**
     * Labels are cut to 32 characters and null becomes "".
     */
    private static String clip(String s) {
        if (s == null) return "";
        return s.length() > 32
                ? s.substring(0, 32) : s;
    }
}
