/*
 * Runs timed hazards on the arena field from server ticks. Each tick, tick gathers both sides'
 * fighters, spawns a hazard near one of them when the shared nextAt clock comes due, and works
 * each live hazard from its strike tick until it expires. spawn sizes and times a hazard by venue
 * and sends it to watchers during the warning window, and work applies the venue's effect. LIVE
 * and nextAt are static, so clear is what resets them between matches.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberArenaHazardPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A venue hazard on the arena field — spawned near a fighter and worked on the
 *  server. Hazards key off the tournament's venue, so each battlefield strikes
 *  on its own cadence. */
final class EmberArenaHazards {

    private EmberArenaHazards() {}

    // Hazard kinds follow the venue numbering.
    static final int THRONE = 0;
    static final int KINGDOM = 1;
    static final int NETHER = 2;
    static final int END = 3;
    static final int OCEAN = 4;

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private record Hazard(int kind, Vec3 at, Vec3 dir, double radius,
                          long strikeAt, long endAt) {}

    private static final List<Hazard> LIVE = new java.util.ArrayList<>();
    private static long nextAt = -1;

    static void clear() {
        LIVE.clear();
        nextAt = -1;
    }

    /** Run the hazard clock. While time is stopped the next spawn is pushed
     *  back and nothing is worked. */
    static void tick(ServerLevel level, long now) {
        // The spawn clock is pushed forward one tick per frozen tick, so the delay left before the
        // next spawn stays the same, and live hazards are not worked.
        if (ArenaTimeStop.any()) { if (nextAt >= 0) nextAt += 1; return; }

        java.util.List<LivingEntity> units = new java.util.ArrayList<>(EmberArena.fighters(EmberArenaKinds.Side.LEFT, true));
        units.addAll(EmberArena.fighters(EmberArenaKinds.Side.RIGHT, true));
        // Props are dropped, so they are never hit and never chosen as the spawn anchor.
        units.removeIf(u -> u instanceof ArenaPropEntity);
        if (units.isEmpty()) return;

        // After clear sets nextAt to -1, the first spawn is scheduled lazily: at least 160 ticks
        // ahead, plus a random amount bounded by 80.
        if (nextAt < 0) nextAt = now + 160 + RANDOM.m_188503_(80);
        if (now >= nextAt) {
            spawn(level, now, units);
            // Later spawns are spaced at least 240 ticks apart, plus a random amount bounded by
            // 140.
            nextAt = now + 240 + RANDOM.m_188503_(140);
        }

        for (var it = LIVE.iterator(); it.hasNext(); ) {
            var h = it.next();
            // Removal happens only once now passes endAt, so the tick where now equals endAt is
            // still worked, and END's closing burst depends on that.
            if (now > h.endAt) { it.remove(); continue; }
            if (now >= h.strikeAt) work(level, h, now, units);
        }
    }

    /**
     * Between venues the last chosen one is used, and with none at all the result clamps to 0,
     * which is THRONE.
     */
    private static int venue() { int v = EmberTournament.venue(); return v >= 0 ? v : Math.max(0, EmberTournament.lastVenueChosen()); }

    private static void spawn(ServerLevel level, long now, java.util.List<LivingEntity> units) {
        int kind = venue();
        // Drop it near a fighter, so it's a thing to route around.
        LivingEntity near = units.get(RANDOM.m_188503_(units.size()));
        // Each horizontal coordinate is shifted by a random factor centred on zero and scaled by
        // 6, landing near the chosen fighter.
        Vec3 at = near.m_20182_().m_82520_((RANDOM.m_188500_() - .5) * 6, 0,
                (RANDOM.m_188500_() - .5) * 6);
        Vec3 mid = EmberArena.fieldMiddle();
        Vec3 off = at.m_82546_(mid);
        // A point farther than 34 from the field middle is pulled back to 34 along the same
        // direction; for example, an offset of 40 is placed at 34.
        if (off.m_165924_() > 34) at = mid.m_82549_(off.m_82541_().m_82490_(34));
        at = new Vec3(at.f_82479_, mid.f_82480_, at.f_82481_);

        double angle = RANDOM.m_188500_() * Math.PI * 2;
        Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        double radius; int warning; int active;
        // Each kind gets a radius, warning ticks and active ticks; a KINGDOM hazard spawned at
        // tick 1000 strikes at 1050 and is worked through 1062.
        switch (kind) {
            case KINGDOM -> { radius = 3.6; warning = 50; active = 12; }
            case NETHER  -> { radius = 2.4; warning = 36; active = 4; }
            case END     -> { radius = 7.0; warning = 44; active = 40; }
            case OCEAN   -> { radius = 3.2; warning = 46; active = 60;
                // The ocean wave starts 36 behind the middle, against its direction, so it sweeps
                // across the whole field.
                at = mid.m_82549_(dir.m_82490_(-36)).m_82520_(0, 0, 0); }
            default /*THRONE*/ -> { radius = 2.8; warning = 40; active = 4; }
        }
        LIVE.add(new Hazard(kind, at, dir, radius, now + warning, now + warning + active));
        EmberArena.sendToWatchers(new EmberArenaHazardPacket(kind, at.f_82479_, at.f_82480_, at.f_82481_,
                (float) radius, (float) dir.f_82479_, (float) dir.f_82481_, warning, active));
        LogUtils.getLogger().info("ARENA HAZARD {} at {} r{}", kind, at, radius);
    }

    private static void work(ServerLevel level, Hazard h, long now, java.util.List<LivingEntity> units) {
        float power = EmberArena.multiplier();
        // t counts ticks since the strike and is 0 on the first worked tick.
        long t = now - h.strikeAt;
        switch (h.kind) {
            // KINGDOM pulses only every third tick, so its 12 active ticks give pulses at t = 0,
            // 3, 6, 9 and 12.
            case KINGDOM -> { if (t % 3 != 0) return;
                if (t == 0) sound(level, h.at, SoundEvents.f_11687_, 2f, 0.7f);
                for (LivingEntity u : inside(units, h.at, h.radius)) { harm(u, 2f * power);
                    u.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1)); }
                sound(level, h.at, SoundEvents.f_11685_, 1.4f, 0.8f + RANDOM.m_188501_() * .3f); }
            case END -> {
                for (LivingEntity u : inside(units, h.at, h.radius)) {
                    // The pull points horizontally toward the centre, and units within 0.5 of it
                    // (squared length .25) get no shove.
                    Vec3 pull = h.at.m_82546_(u.m_20182_()).m_82542_(1, 0, 1);
                    if (pull.m_82556_() > .25) u.m_5997_(pull.m_82541_().f_82479_ * .09, 0, pull.m_82541_().f_82481_ * .09);
                    u.f_19864_ = true; }
                if (t == 0) sound(level, h.at, SoundEvents.f_12288_, 1.6f, 1.4f);
                // On the final tick, units within the smaller radius of 3 take 6 times the arena
                // multiplier.
                if (now == h.endAt) { for (LivingEntity u : inside(units, h.at, 3)) harm(u, 6f * power);
                    sound(level, h.at, SoundEvents.f_11895_, 1.4f, 0.6f);
                    sound(level, h.at, SoundEvents.f_11913_, 1.2f, 1.4f); } }
            case OCEAN -> {
                // A wave starts opposite the middle and sweeps across the field
                // along its direction, shoving and slowing whoever is on its front.
                double front = Math.min(72, t * 1.4);
                // The front advances 1.4 per tick, capped at 72, which is twice the 36 start
                // offset, so the wave crosses to the far side.
                if (t == 0) sound(level, h.at.m_82549_(h.dir.m_82490_(36)), SoundEvents.f_12278_, 2f, 0.6f);
                Vec3 side = new Vec3(-h.dir.f_82481_, 0, h.dir.f_82479_);
                for (LivingEntity u : units) {
                    Vec3 rel = u.m_20182_().m_82546_(h.at);
                    double along = rel.m_82526_(h.dir), across = Math.abs(rel.m_82526_(side));
                    // A unit is caught only in a band from 8 behind the front to 1 ahead of it,
                    // within 40 sideways; at t = 20 the front is at 28, so the band runs from 20
                    // to 29.
                    if (across > 40 || along < front - 8 || along > front + 1) continue;
                    u.m_5997_(h.dir.f_82479_ * .13, 0, h.dir.f_82481_ * .13); u.f_19864_ = true;
                    // Slowness is reapplied only every 10 ticks while the unit stays on the front.
                    if (t % 10 == 0) u.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0));
                }
            }
            // THRONE and NETHER strike once at t = 0. NETHER hits harder: 8 against 7 damage, 4
            // against 3 passed to m_20254_, and a lift of 1.0 against 0.45.
            default /*THRONE, NETHER*/ -> { if (t != 0) return;
                boolean lava = h.kind == NETHER;
                for (LivingEntity u : inside(units, h.at, h.radius)) { harm(u, (lava ? 8f : 7f) * power);
                    u.m_20254_(lava ? 4 : 3); u.m_5997_(0, lava ? 1.0 : 0.45, 0); u.f_19864_ = true; }
                sound(level, h.at, lava ? SoundEvents.f_12032_ : SoundEvents.f_11705_, 2f, lava ? 0.6f : 0.7f);
                sound(level, h.at, SoundEvents.f_11874_, 1.6f, 0.6f); }
        }
    }

    private static java.util.List<LivingEntity> inside(java.util.List<LivingEntity> units, Vec3 at, double r) {
        java.util.List<LivingEntity> out = new java.util.ArrayList<>();
        for (LivingEntity u : units) {
            double dx = u.m_20185_() - at.f_82479_, dz = u.m_20189_() - at.f_82481_;
            // The radius is widened by half of each unit's m_20205_ value, and units more than 4
            // above or below the hazard's height are ignored.
            if (dx * dx + dz * dz <= (r + u.m_20205_() / 2) * (r + u.m_20205_() / 2)
                    && Math.abs(u.m_20186_() - at.f_82480_) < 4) out.add(u);
        }
        return out;
    }

    private static void harm(LivingEntity u, float amount) {
        // f_19802_ is zeroed before every hazard hit, and the damage is recorded under the hazard
        // label.
        u.f_19802_ = 0;
        EmberArenaStats.label("hazard", () ->
                u.m_6469_(u.m_269291_().m_269425_(), amount));
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
    }
}
