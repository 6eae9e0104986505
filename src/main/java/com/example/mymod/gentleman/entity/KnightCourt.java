/*
 * Runs the knight's court set-piece as a tick-driven skill whose timeline counts from the level
 * time recorded at construction. The constructor stores the origin, dais and base angle, picks a
 * sweep count and publishes them through setCourt. Each tick then passes through phases: a 24-tick
 * arc leap onto the dais, timed sweeps around the anchored knight, a one-time raze, and a final
 * leap at a random opponent. A count of zero means still unset: overcrowded can drop a set count
 * to zero and decideCount settles it at a later sweep start. Per-sweep hit sets keep each sweep
 * from striking an entity twice.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Court set-piece: the knight leaps to the dais, runs a series of timed sweeps around it,
 * razes the field, then leaps at a chosen opponent.
 *
 * <p>Hitboxes are angular bands computed server-side from the recorded origin and base
 * angle.</p>
 */
final class KnightCourt implements KnightSkill {
    /**
     * Upper limit for leaving the count unset; once flick + 2 reaches 40 the count is fixed even
     * on a crowded field.
     */
    private static final int CONDITIONAL_CAP = 40;
    private final GentlemanKnightEntity knight;
    private final long start;
    private final double theta0;
    private final Vec3 from;
    private final Vec3 dais;
    /**
     * Ids already struck, keyed by sweep index, because one sweep is checked over several ticks.
     */
    private final Map<Integer, Set<UUID>> hit = new HashMap<>();
    /**
     * Zero means unset; sweeping then never ends by time, and tick returns before the raze and
     * final leap.
     */
    private int count;
    private boolean razed;
    /**
     * Set only at end + 20; while leapFrom is null the final-leap branch is skipped.
     */
    private Vec3 leapFrom, leapTo;
    private boolean done;

    KnightCourt(GentlemanKnightEntity knight, ServerLevel level, Vec3 dais, boolean razing, double theta0) {
        this.knight = knight;
        this.start = level.m_46467_();
        // A NaN angle asks for a random base angle: a draw from the knight's random source scaled
        // by 360.
        this.theta0 = Double.isNaN(theta0) ? knight.m_217043_().m_188500_() * 360.0 : theta0;
        this.from = knight.m_20182_();
        this.dais = dais;
        // Razing starts unset at 0; otherwise a chosen knight gets 6 sweeps and any other 3 plus a
        // bounded random draw.
        this.count = razing ? 0 : (knight.chosen() ? 6 : 3 + knight.m_217043_().m_188503_(4));
        knight.setAnchor(null);
        knight.m_21573_().m_26573_();
        // Re-sent whenever count changes, so the knight's own state follows the same timeline.
        knight.setCourt(start, (float) this.theta0, count);
        face(dais.m_82546_(from));
        level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(), SoundEvents.f_11676_, SoundSource.HOSTILE, 2f, 0.6f);
    }

    @Override public boolean done() { return done; }
    /**
     * A chosen knight takes half damage for the whole court; any other takes it unchanged.
     */
    @Override public float incoming(DamageSource src, float amount, long now) { return knight.chosen() ? 0.5f : 1f; }
    /**
     * Clearing court and anchor first leaves the knight free of the set-piece when it is cut
     * short.
     */
    @Override public void abort() { knight.clearCourt(); knight.setAnchor(null); done = true; }

    /** Whether the sweep phase is running at the given game time. */
    boolean sweeping(long now) {
        long t = now - start;
        // Example: with count 3 the phase runs from tick 24 up to, not including,
        // CourtSweep.sweepsEnd(3).
        return t >= 24 && (count == 0 || t < CourtSweep.sweepsEnd(count));
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.m_46467_();
        int t = (int) (now - start);

        // The leap peaks 9 blocks above the straight origin-to-dais line, and the landing is on
        // tick 23, the last leap tick.
        if (t < 24) {
            leap(from, dais, t, 24, 9);
            if (t == 23) land(level, dais, true);
            return;
        }
        if (t == 24) knight.setAnchor(dais);

        // Only a set count can be reset by crowding; an unset count is handled by decideCount
        // instead.
        if (count > 0) {
            overcrowded(level, t);
        }

        int sweep = CourtSweep.sweepAt(t, count);

        if (count == 0) {
            decideCount(level, t);
        }
        // Wind-up cue, sixteen ticks before a sweep starts.
        int petition = CourtSweep.windupAt(t, count);
        if (petition >= 0 && t == CourtSweep.sweepStart(petition) - 16) {
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_, GentlemanSounds.COURT_WINDUP.get(), SoundSource.HOSTILE, 3f, 1f);
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_, SoundEvents.f_11676_, SoundSource.HOSTILE, 1.6f, 0.6f);
        }
        // Finish the last step of a sweep that has just ended.
        int prev = CourtSweep.sweepAt(t - 1, count);
        // A sweep step covers the band from into - 1 to into, so the step from 7 to 8 is run here
        // once the index has moved on, exactly 8 ticks after that sweep began.
        if (prev >= 0 && prev != sweep && t == CourtSweep.sweepStart(prev) + 8) sweep(level, prev, 8);
        if (sweep >= 0) {
            int into = t - CourtSweep.sweepStart(sweep);
            if (into == 0) {
                level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_, SoundEvents.f_12317_, SoundSource.HOSTILE, 3f, 0.5f);
                level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_, GentlemanSounds.COURT_SWING.get(), SoundSource.HOSTILE, 3.5f, 1f);
            }
            sweep(level, sweep, into);
            // Returning keeps the raze and final leap from starting on any tick that has an active
            // sweep.
            return;
        }

        // After the sweeps: raze the field, then leap at a target.
        if (count == 0) return;
        int end = CourtSweep.sweepsEnd(count);
        // The razed flag makes the raze and its sounds happen once, on the first tick at or past
        // end.
        if (!razed && t >= end) {
            razed = true;
            GentlemanManager.razeField(attempt());
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 2f, 0.6f);
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_, SoundEvents.f_11700_, SoundSource.HOSTILE, 2f, 0.8f);
        }
        // The target is chosen exactly 20 ticks after the raze time; with no opponent the skill
        // ends without leaping.
        if (t == end + 20) {
            knight.setAnchor(null);
            leapFrom = knight.m_20182_();
            LivingEntity pick = pick(level);
            if (pick == null) { done = true; return; }
            Vec3 away = new Vec3(pick.m_20185_() - dais.f_82479_, 0, pick.m_20189_() - dais.f_82481_);
            double d = away.m_82553_();
            // The landing stops 2.6 blocks short along the dais-to-target line: a target 10 blocks
            // out gives scale 7.4/10, landing 7.4 blocks from the dais; under 3 blocks it lands on
            // the dais itself.
            leapTo = d < 3 ? dais : dais.m_82549_(away.m_82490_((d - 2.6) / d));
            leapTo = new Vec3(leapTo.f_82479_, pick.m_20186_(), leapTo.f_82481_);
            face(away);
        }
        // The offset passed to leap runs 1 to 20, so f reaches 1 at offset 19 and landing follows
        // at 20.
        if (leapFrom != null && t > end + 20 && t <= end + 20 + 20) {
            leap(leapFrom, leapTo, t - (end + 20), 20, 5);
            if (t == end + 20 + 20) { land(level, leapTo, false); done = true; }
        }
        // Ends the skill 5 ticks past CourtSweep.totalTicks(count), even if the landing never ran.
        if (t > CourtSweep.totalTicks(count) + 5) done = true;
    }

    // More than 12 effective guardians at a wind-up before the last sweep: fall back to an unset count.
    private void overcrowded(ServerLevel level, int t) {
        int petition = CourtSweep.windupAt(t, count);
        if (petition < 0 || petition >= count - 1) return;
        // Checked only on a wind-up tick before the last sweep; dropping count to 0 hands it to
        // decideCount.
        if (t == CourtSweep.sweepStart(petition) - 16 && GentlemanManager.effectiveGuardians(attempt()) > 12) {
            count = 0;
            knight.setCourt(start, (float) theta0, 0);
        }
    }

    // Unset count: at each sweep's start, settle on a count unless the field is crowded and the cap is not yet reached.
    private void decideCount(ServerLevel level, int t) {
        int flick = CourtSweep.sweepAt(t, 0);
        if (flick >= 0 && t == CourtSweep.sweepStart(flick)) {
            // Example: crowded at index 10 keeps the count unset, while at index 38 flick + 2
            // equals the cap and the count becomes 40.
            if (GentlemanManager.effectiveGuardians(attempt()) > 12 && flick + 2 < CONDITIONAL_CAP) return;
            // Two beyond the current index, so this sweep and one more run before the phase ends.
            count = flick + 2;
            knight.setCourt(start, (float) theta0, count);
        }
    }

    private void sweep(ServerLevel level, int n, int into) {
        // The box reaches 51 blocks horizontally and 64 vertically around the dais; the band test
        // and the height check above a floor one block below the dais decide each strike.
        Set<UUID> struck = hit.computeIfAbsent(n, k -> new HashSet<>());
        double floor = dais.f_82480_ - 1.0;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(dais, dais).m_82377_(51.0, 64.0, 51.0), this::opponent)) {
            double dx = e.m_20185_() - dais.f_82479_, dz = e.m_20189_() - dais.f_82481_;
            double deg = Math.toDegrees(Math.atan2(dz, dx));
            if (!CourtSweep.passes(theta0, n, into - 1, into, deg)) continue;
            if (CourtSweep.safe(e.m_20186_() - floor)) continue; // standing high enough above the floor
            // add returns false for an id already in the set, so a repeat is skipped.
            if (!struck.add(e.m_20148_())) continue;
            // Damage comes from the target's own m_21233_ value times 0.8 and the knight's bonus,
            // not from a fixed number.
            float dmg = (float) (e.m_21233_() * 0.8 * knight.damageBonus());
            // Guarding is read before the hit so that a blocked hit can still be recognised
            // afterwards.
            boolean wasGuarding = e instanceof Player pl && pl.m_21254_();
            e.f_19802_ = 0;
            boolean landed = e.m_6469_(knight.m_269291_().m_269333_(knight), dmg);
            if (wasGuarding && !landed && e instanceof Player pl) pl.m_36384_(true); // a blocked hit still disables the shield
            level.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 1, 0, 0, 0, 0);
        }
    }

    private boolean opponent(LivingEntity e) {
        return e != knight && e.m_6084_() && !e.m_5833_() && !(e instanceof Player p && p.m_7500_())
                && DungeonAffiliations.relation(knight, e) == DungeonFaction.Relation.HOSTILE;
    }

    private LivingEntity pick(ServerLevel level) {
        List<LivingEntity> in = new ArrayList<>();
        // Players within 70 blocks, compared as squared distance 4900, come first; other opponents
        // near the knight are used only if no player qualifies.
        for (ServerPlayer p : level.m_6907_()) if (opponent(p) && p.m_20280_(knight) < 70 * 70) in.add(p);
        if (in.isEmpty()) for (LivingEntity e : level.m_6443_(LivingEntity.class, knight.m_20191_().m_82400_(40), this::opponent)) in.add(e);
        return in.isEmpty() ? null : in.get(knight.m_217043_().m_188503_(in.size()));
    }

    private void leap(Vec3 a, Vec3 b, int tick, int legLen, double arc) {
        // f runs from 1/legLen up to 1, so the first tick already moves; 4·arc·f·(1−f) adds a
        // parabola peaking at arc when f is 0.5.
        double f = Math.min(1, (tick + 1) / (double) legLen);
        double y = a.f_82480_ + (b.f_82480_ - a.f_82480_) * f + 4 * arc * f * (1 - f);
        knight.m_6034_(a.f_82479_ + (b.f_82479_ - a.f_82479_) * f, y, a.f_82481_ + (b.f_82481_ - a.f_82481_) * f);
        knight.m_20256_(Vec3.f_82478_);
        knight.f_19789_ = 0;
        if (tick == 0) face(b.m_82546_(a));
    }

    private void land(ServerLevel level, Vec3 at, boolean dais) {
        knight.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        BlockState under = level.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under), at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 50, 1.5, 0.1, 1.5, 0.2);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 30, 1.2, 0.3, 1.2, 0.08);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11668_, SoundSource.HOSTILE, 1.2f, dais ? 0.7f : 0.9f);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(at, at).m_82377_(3, 2, 3), this::opponent)) {
            Vec3 away = new Vec3(e.m_20185_() - at.f_82479_, 0, e.m_20189_() - at.f_82481_);
            // An opponent exactly on the point gets +x, so normalising never divides by zero.
            if (away.m_82556_() < 1.0E-4) away = new Vec3(1, 0, 0);
            away = away.m_82541_();
            // The direction is passed negated: an entity east of the point passes (-1, 0).
            e.m_147240_(1.2, -away.f_82479_, -away.f_82481_);
            e.f_19864_ = true;
        }
    }

    private void face(Vec3 dir) {
        // A zero horizontal direction leaves the facing unchanged.
        if (dir.m_165925_() < 1.0E-6) return;
        // atan2 gives the bearing from +x; subtracting 90 turns it into yaw, so direction (0, 0,
        // 1) gives 0.
        float y = (float) (Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90);
        knight.m_146922_(y);
        knight.m_5618_(y);
        knight.m_5616_(y);
    }

    /**
     * The attempt id comes from the knight's persistent data and is passed to the raze and
     * guardian counts.
     */
    private UUID attempt() { return knight.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt"); }
}
