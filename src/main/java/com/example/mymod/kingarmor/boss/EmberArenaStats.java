package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.networking.EmberArenaStatsPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;

/**
 * Server-side tally of damage dealt, taken, healed and kills per arena unit, with each hit
 * attributed to the skill that landed it.
 */
public final class EmberArenaStats {
    /**
     * Builds the client view. Each row keeps at most its six largest skill totals. Rows are
     * ordered by side ordinal, then by damage dealt, highest first. The alive count is members
     * minus fallen.
     */
    static EmberArenaStatsPacket packet() {
        var view = new ArrayList<EmberArenaStatsPacket.RowView>();
        for (Row row : ROWS) {
            // Skills with equal totals come out in no fixed order, because the totals live in a
            // HashMap.
            var skills = row.skills.entrySet().stream().sorted(Map.Entry.<String, Float>comparingByValue().reversed()).limit(6)
                   .map(e -> new EmberArenaStatsPacket.SkillView(e.getKey(), e.getValue())).toList();
            view.add(new EmberArenaStatsPacket.RowView(row.side.ordinal(), row.unit.ordinal(),
                   row.index, row.members.size(), row.members.size() - row.fallen.size(), row.dealt, row.taken, row.healed, row.kills, skills));
        }
        view.sort(Comparator.comparingInt(EmberArenaStatsPacket.RowView::side)
                .thenComparing(Comparator.comparingDouble(EmberArenaStatsPacket.RowView::dealt).reversed()));
        return new EmberArenaStatsPacket(view);
    }

    static boolean empty() { return ROWS.isEmpty(); }

    /** One bar on the meter: a unit kind on a side, numbered when the kind is unique. */
    static final class Row {
        final EmberArenaKinds.Side side;
        final EmberArenaKinds.Unit unit;
        final int index;
        final Set<UUID> members = new HashSet<>();
        final Set<UUID> fallen = new HashSet<>();
        float dealt, taken, healed;
        int kills;
        final Map<String, Float> skills = new HashMap<>();

        Row(EmberArenaKinds.Side side, EmberArenaKinds.Unit unit, int index) {
            this.side = side; this.unit = unit; this.index = index;
        }
    }

    /**
     * Rows are kept in creation order. The packet re-sorts them.
     */
    private static final List<Row> ROWS = new ArrayList<>();
    /**
     * Only ignite, shield and healed check this flag. Record and death do nothing after clear only
     * because BY_UNIT is empty by then.
     */
    private static boolean live;
    private EmberArenaStats() {}

    /** Who set a unit on fire, with which skill, and until which game tick that counts. */
    private record Fire(UUID by, String skill, long until) {}

    /** Burning units by id. */
    private static final Map<UUID, Fire> FIRES = new HashMap<>();

    /** Weights of "dealer|skill" keys that share damage arriving without an attacker. */
    private static Map<String, Float> proxy = null;

    /** The row of each unit. */
    private static final Map<UUID, Row> BY_UNIT = new HashMap<>();

    /** Skill key forced by {@link #label}. */
    private static String override = null;

    /**
     * The three lists run in parallel by index, so sides and kinds must be at least as long as
     * units. Null ids are skipped. An id listed twice joins both rows, but BY_UNIT keeps only the
     * last one.
     */
    static void begin(java.util.List<UUID> units, java.util.List<EmberArenaKinds.Side> sides,
                      java.util.List<EmberArenaKinds.Unit> kinds) {
        ROWS.clear(); BY_UNIT.clear(); FIRES.clear(); live = true;
        var soldiers = new HashMap<String, Row>();
        var counts = new HashMap<String, Integer>();
        for (int i = 0; i < units.size(); i++) {
            UUID id = units.get(i);
            if (id == null) continue;
            var side = sides.get(i); var unit = kinds.get(i);
            // Unique units get a numbered row each; the others share one row per side and kind.
            Row row;
            if (unit.unique) {
                // Counting is keyed by side and kind. Two unique units of the same side and kind
                // get rows 1 and 2.
                int n = counts.merge(side + ":" + unit, 1, Integer::sum);
                row = new Row(side, unit, n);
                ROWS.add(row);
            } else {
                row = soldiers.computeIfAbsent(side + ":" + unit, k -> { var r = new Row(side, unit, 0); ROWS.add(r); return r; });
            }
            row.members.add(id);
            BY_UNIT.put(id, row);
        }
    }

    /**
     * Proxy and override are left alone here, since label and as restore them themselves.
     */
    static void clear() { ROWS.clear(); BY_UNIT.clear(); FIRES.clear(); live = false; }

    /** The bout is over: nothing more is counted, and the rows stay for the final sheet. */
    static void stop() { live = false; }

    /** Counts what the unit lost, health and absorbed damage alike, and credits the dealer. */
    static void record(LivingEntity target, DamageSource source, float amount, float absorbed) {
        // Units outside the arena are ignored.
        Row victim = BY_UNIT.get(target.m_20148_());
        if (victim == null) return;
        // Amount is capped by target.m_21223_(), and negative absorbed counts as 0. For example,
        // amount 8, cap 5 and absorbed 2 give 7.
        float lost = Math.min(amount, target.m_21223_()) + Math.max(0f, absorbed);
        if (lost <= 0) return;
        // Taken grows even when no dealer ends up credited.
        victim.taken += lost;
        // A direct attacker takes precedence over proxy shares and over fire.
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            String skill = skillOf(attacker, source);
            credit(victim, attacker.m_20148_(), skill, lost);
            feed(target, victim, attacker.m_20148_(), skill, lost);
            return;
        }
        if (proxy != null) {
            float total = 0; for (float w : proxy.values()) total += w;
            // With no positive weight nobody is credited, though taken has already been counted.
            if (total <= 0) return;
            String heaviest = null; float most = -1;
            for (var e : proxy.entrySet()) {
                // Keys are "dealer|skill"; each dealer is credited by its weight.
                var key = e.getKey().split("\\|", 2);
                // A key whose first part is not a UUID throws here. For example, lost 10 with
                // weights 3 and 1 credits 7.5 and 2.5.
                credit(victim, UUID.fromString(key[0]), key.length > 1 ? key[1] : "melee", lost * e.getValue() / total);
                // On equal weights, the first entry in map iteration order stays the heaviest.
                if (e.getValue() > most) { most = e.getValue(); heaviest = e.getKey(); }
            }
            // The feed names only the heaviest share.
            if (heaviest != null) {
                var key = heaviest.split("\\|", 2);
                // The feed shows the full amount lost, not the heaviest dealer's share.
                feed(target, victim, UUID.fromString(key[0]), key.length > 1 ? key[1] : "melee", lost);
            }
            return;
        }
        // No attacker and no shares: credit whoever set the target burning.
        Fire fire = burner(target, source);
        if (fire != null) {
            credit(victim, fire.by, fire.skill, lost);
            feed(target, victim, fire.by, fire.skill, lost);
        }
    }

    /** Reports a hit from an enemy to the arena feed. */
    private static void feed(LivingEntity target, Row victim, UUID from, String skill, float amount) {
        // Only hits between opposing arena rows reach the feed.
        Row by = BY_UNIT.get(from);
        if (by == null || by.side == victim.side) return;
        // The entity is looked up only on a ServerLevel; otherwise the feed gets null.
        Entity who = target.m_9236_() instanceof ServerLevel sl ? sl.m_8791_(from) : null;
        EmberArenaFeed.hit(target, who, by.side.ordinal(), skill, amount);
    }

    /** The fire entry behind a fire hit, while it still counts. */
    private static Fire burner(LivingEntity target, DamageSource source) {
        // Only hits passing this damage-type tag check can be blamed on a burner.
        if (!source.m_269533_(DamageTypeTags.f_268745_)) return null;
        Fire fire = FIRES.get(target.m_20148_());
        // Expired entries stay in FIRES until they are overwritten, begin, or clear. They are just
        // ignored here.
        return fire != null && target.m_9236_().m_46467_() <= fire.until ? fire : null;
    }

    private static void credit(Row victim, UUID attackerId, String skill, float amount) {
        Row by = BY_UNIT.get(attackerId);
        // Friendly fire, dealers outside the arena, and non-positive amounts earn nothing.
        if (by == null || by.side == victim.side || amount <= 0) return;
        by.dealt += amount;
        by.skills.merge(skill, amount, Float::sum);
    }

    /** Remembers who set the target burning, for at least its burn time plus a short grace. */
    public static void ignite(LivingEntity target, LivingEntity by) {
        // A new ignition replaces the previous burner.
        if (!live || by == null || !BY_UNIT.containsKey(target.m_20148_())) return;
        // Until is now + max(40, burn) + 20. A burn of 100 gives now+120, and a burn of 10 gives
        // now+60.
        FIRES.put(target.m_20148_(), new Fire(by.m_20148_(), skillOf(by, by.m_269291_().m_269264_()),
                target.m_9236_().m_46467_() + Math.max(40, target.m_20094_()) + 20));
    }

    /** Counts damage soaked by a shield as taken. */
    static void shield(LivingEntity target, DamageSource source, float amount) {
        // With amount 0, only the absorbed part counts. A shield soaking 6 adds 6 to taken.
        if (live && amount > 0) record(target, source, 0, amount);
    }

    /** Runs the strike with every hit credited to the given skill key. */
    public static void label(String skill, Runnable strike) {
        // The outer key comes back when nested labels end, even if the strike throws.
        String previous = override; override = skill;
        try { strike.run(); } finally { override = previous; }
    }

    /**
     * Weights replace any outer set for the strike's duration rather than merging with it, and are
     * restored afterwards.
     */
    static void as(Map<String, Float> weights, Runnable strike) {
        var previous = proxy; proxy = weights;
        try { strike.run(); } finally { proxy = previous; }
    }

    /**
     * Credit goes to the healer's row whatever side it healed, and amount is not sign-checked.
     */
    static void healed(UUID healer, float amount) {
        if (!live || healer == null) return;
        Row row = BY_UNIT.get(healer);
        if (row != null) row.healed += amount;
    }

    static void death(LivingEntity victim, DamageSource source) { death(victim, source, false); }

    static void death(LivingEntity victim, DamageSource source, boolean last) {
        Row row = BY_UNIT.get(victim.m_20148_());
        if (row == null) return;
        // Fallen is a set, so a repeated death counts once.
        row.fallen.add(victim.m_20148_());
        var killer = source.m_7639_();
        // The killer is the attacker if there is one, else the heaviest proxy weight, else the
        // burner.
        var killerId = killer != null ? killer.m_20148_()
                : proxy == null ? null
                : proxy.entrySet().stream().max(Map.Entry.comparingByValue())
                      .map(e -> UUID.fromString(e.getKey().split("\\|", 2)[0])).orElse(null);
        // Otherwise the one who set it burning takes the kill.
        if (killerId == null) { var fire = burner(victim, source); if (fire != null) killerId = fire.by; }
        Row by = killerId == null ? null : BY_UNIT.get(killerId);
        // Only a kill on the opposing side counts.
        if (by != null && by.side != row.side) by.kills++;
        boolean foe = by != null && by.side != row.side;
        var killerEntity = foe && victim.m_9236_() instanceof ServerLevel sl
                ? sl.m_8791_(killerId) : null;
        String skill = null;
        // A kill credited through proxy weights is always labelled war_stomp, whatever its keys
        // say.
        if (foe && killer != null && killer.m_20148_().equals(killerId)) skill = skillOf(killer, source);
        else if (foe && proxy != null) skill = "war_stomp";
        else if (foe) { var fire = burner(victim, source); if (fire != null) skill = fire.skill; }
        // Side is -1 when there is no opposing killer.
        EmberArenaFeed.fall(victim, killerEntity, foe ? by.side.ordinal() : -1, skill, last);
    }

    /** The skill key behind a hit: a forced label, the active cast, running abilities, then arrow or melee. */
    static String skillOf(Entity attacker, DamageSource source) {
        // A forced label beats everything, even arrows.
        if (override != null) return override;
        if (attacker instanceof LivingEntity living) {
            var cast = NewKingChampionAbilityRuntime.activeCast(living);
            if (cast != null) {
                String name = cast.getClass().getName();
                // The cast class's simple name is the text after the last '$'. For example,
                // "a.Outer$ChargeCast" gives "ChargeCast".
                String key = castKey(name.substring(name.lastIndexOf('$') + 1), name);
                if (key != null) return key;
            }
            if (DungeonMeteorFallAbility.isActive(living)) return "meteor";
            if (IronCavalryHandler.isActive(living)) return "cavalry";
            if (BlazingSunLeapHandler.isActive(living)) return "sun_leap";
            if (living instanceof ArenaKnightEntity knight) {
                String key = ArenaKnightBrain.skillKey(knight);
                if (key != null) return key;
            }
            if (living instanceof NewKingBossEntity king) {
                if (NewKingWarStompAbility.isActive(king)) return "war_stomp";
                var move = LoneKingAbilityDirector.currentMove(king);
                if (move != RoyalDuelMove.NONE) return "king_" + move.name().toLowerCase(Locale.ROOT);
            }
        }
        if (source.m_7640_() instanceof AbstractArrow) return "arrow";
        return "melee";
    }

    /** Maps a cast class to its skill key; null for casts not in the table. */
    private static String castKey(String simple, String full) {
        // This name check runs before the table, so any class containing ImperialBarrage maps to
        // "barrage".
        if (full.contains("ImperialBarrage")) return "barrage";
        return switch (simple) {
            case "ChargeCast" -> "charge"; case "SweepCast" -> "sweep";
            case "HookCast" -> "hook"; case "BraceCast" -> "shield_bash";
            case "FullMoonCast" -> "full_moon"; case "MoonStepCast" -> "moon_step";
            case "MoonRiteCast" -> "moon_rite"; case "MirrorCast" -> "mirror";
            case "WheelCast" -> "wheel"; case "ZigCast" -> "zigzag"; case "Vault", "VaultBase" -> "vault";
            case "InterceptCast" -> "intercept"; case "RallyLeapCast" -> "rally_leap";
            case "ShadowDashCast" -> "shadow"; case "BlinkAssaultCast" -> "five_arrows";
            case "FoxParryCast" -> "parry"; case "FoxEscapeCast" -> "escape";
            default -> null;
        };
    }
}
