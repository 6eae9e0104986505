/*
 * Turns the art an entity is performing into a KingChoreo.Pose for the current partial tick.
 * sample asks LegionArts.performing for the art, reads the shared clock from LegionArts.now and
 * sends the art, by its type, to a per-art method. That method measures elapsed time from the
 * art's own timestamps, picks a phase by fixed thresholds and blends between the static key poses
 * here with ChampionArtTimeline's easeOut or smooth curves. A NaN timestamp marks an event that
 * has not happened yet, and a set one switches the method onto a different branch. Null means no
 * pose applies, either because no art runs or because an art's tail has ended.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.world.entity.LivingEntity;

/**
 * Pose programs for the legion's arts: each art maps its own timeline onto
 * blends between fixed key poses, sampled per frame.
 */
final class LegionArtPoses {

    private LegionArtPoses() {}

    /**
     * Neutral stance that many arts start from and return to; the guard-type arts use GUARD_REST
     * instead, so check which one a method blends toward before changing either.
     */
    private static final KingChoreo.Pose REST =
            KingChoreo.p(6,-9,3,165,-35,0).body(-6,2).legs(8,9);

    /**
     * Wheel phases by age: draw from 0 to 6, spin from 6 to 22, then back to REST over 8 more. For
     * example, at age 26 the blend is smooth((26 - 22) / 8) = smooth(0.5).
     */
    private static KingChoreo.Pose wheel(LegionArts.Wheel w, double now) {
        double age = now - w.start;
        // The divisor 4 makes the draw argument reach 1 at age 4, while the branch runs on to age
        // 6.
        if (age < 6) return REST.lerp(WHEEL_DRAW, (float) ChampionArtTimeline.easeOut(age / 4.0));
        if (age < 22) return WHEEL_DRAW.lerp(WHEEL_SPIN, (float) ChampionArtTimeline.easeOut((age - 6) / 3.0));
        // The offsets 6 + 16 add up to the 22 threshold above, so this return blend starts at
        // argument 0 when the spin branch ends.
        return WHEEL_SPIN.lerp(REST, (float) ChampionArtTimeline.smooth((age - 6 - 16) / 8.0));
    }

    /**
     * Swap gathers until age 12, holds the landing until 15, and eases back to REST until 24.
     * After that it returns null, so sample yields no pose and the art stops driving the model.
     */
    private static KingChoreo.Pose swap(LegionArts.Swap w, double now) {
        double age = now - w.start;
        if (age < 8 + 4) return REST.lerp(STEP_GATHER, (float) ChampionArtTimeline.easeOut(age / 5.0));
        if (age < 12 + 3) return STEP_LAND;
        // (age - 15) / 6 reaches 1 at age 21, and the last 3 before the cutoff at 24 request a
        // blend argument above 1.
        if (age < 15 + 9) return STEP_LAND.lerp(REST,
                (float) ChampionArtTimeline.smooth((age - 12 - 3) / 6.0));
        return null;
    }

    /**
     * Sweep draws over the first 8, cuts outward for 10 more measured from t = age - 8, then
     * returns to GUARD_REST over 8, starting at t = 10.
     */
    private static KingChoreo.Pose sweep(LegionArts.Sweep w, double now) {
        double age = now - w.start;
        if (age < 8) return GUARD_REST.lerp(SWEEP_DRAWN, (float) ChampionArtTimeline.easeOut(age / 5.0));
        double t = age - 8;
        if (t < 3 + 7) return SWEEP_DRAWN.lerp(SWEEP_OUT, (float) ChampionArtTimeline.easeOut(t / 2.0));
        return SWEEP_OUT.lerp(GUARD_REST,
                (float) ChampionArtTimeline.smooth((t - 10) / 8.0));
    }

    /**
     * Hook winds back for the first 8 and keeps flinging until the art records resultAt. After
     * that, result decides the branch: 1 hauls the prize in and bashes it, and any other value
     * returns straight to guard.
     */
    private static KingChoreo.Pose hook(LegionArts.Hook h, double now) {
        double age = now - h.start;
        if (age < 5 + 3) return GUARD_REST.lerp(HOOK_BACK, (float) ChampionArtTimeline.easeOut(age / 5.0));
        // While resultAt is NaN this branch holds even long after the fling, so the pose waits on
        // the result rather than on a fixed time.
        if (Double.isNaN(h.resultAt)) return HOOK_BACK.lerp(HOOK_FLUNG, (float) ChampionArtTimeline.easeOut((age - 5 - 3) / 2.0));
        // Every branch below is timed from resultAt, not from the start.
        double t = now - h.resultAt;
        if (h.result != 1) return HOOK_FLUNG.lerp(GUARD_REST,
                (float) ChampionArtTimeline.smooth(t / 8.0));
        // pull the prize in...
        if (t < 3 + 3) return HOOK_FLUNG.lerp(HOOK_HAUL, (float) ChampionArtTimeline.easeOut(t / 3.0));
        // ...hold the haul, then bash
        double b = t - 3 - 3;
        // The haul timeline starting from b = t - 6: hold the haul until 2, blend into BASH until
        // 5, hold BASH until 9, then ease to guard. At b = 13 the argument is (13 - 9) / 8 = 0.5.
        if (b < 2) return HOOK_HAUL;
        if (b < 5) return HOOK_HAUL.lerp(BASH, (float) ChampionArtTimeline.easeOut((b - 2) / 3.0));
        if (b < 9) return BASH;
        return BASH.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((b - 5 - 4) / 8.0));
    }

    /**
     * Zig is timed from hopAt, and once endAt is set that takes precedence over the hop cycle.
     * Within a hop it reaches ZIG_AIR over 2, then from t = 3 it falls back toward ZIG_LOOSE over
     * 1.5.
     */
    private static KingChoreo.Pose zig(LegionArts.Zig z, double now) {
        double t = now - z.hopAt;
        if (!Double.isNaN(z.endAt)) return ZIG_LOOSE.lerp(REST,
                (float) ChampionArtTimeline.smooth((now - z.endAt) / 6.0));
        if (t < 3) return ZIG_LOOSE.lerp(ZIG_AIR,
                (float) ChampionArtTimeline.easeOut(t / 2.0));
        return ZIG_AIR.lerp(ZIG_LOOSE,
                (float) ChampionArtTimeline.easeOut((t - 3) / 1.5));
    }

    /**
     * ZIG_AIR and ZIG_LOOSE are only read when zig runs, after class initialisation, so declaring
     * them below the method has no effect.
     */
    private static final KingChoreo.Pose ZIG_AIR =
            KingChoreo.p(4,0,10,0,-10,90).left(-2,2,4).body(-10,10).legs(40,30);
    private static final KingChoreo.Pose ZIG_LOOSE =
            KingChoreo.p(5,-2,11,0,-5,90).left(-2,3,2).body(-14,18).legs(30,40).nod(4);

    /**
     * Intercept: for 4 it closes in with pumping legs, then it slams from CHARGE_SET for 3, then
     * returns to guard over 8.
     */
    private static KingChoreo.Pose intercept(LegionArts.Intercept i, double now) {
        double age = now - i.start;
        if (age < 4) { // closing in: the legs pump while the stance sets
            // The sine at rate 2.2 swings the first legs value between 30 - 26 = 4 and 30 + 26 =
            // 56. The legs call overrides whatever legs the blend produced, so the stride shows at
            // full size from the first frame.
            float stride = (float) Math.sin(age * 2.2) * 26;
            return GUARD_REST.lerp(CHARGE_SET, (float) ChampionArtTimeline.easeOut(age / 2.0)).legs(30 + stride, 18);
        }
        double s = age - 4;
        if (s < 3) return CHARGE_SET.lerp(CHARGE_SLAM, (float) ChampionArtTimeline.easeOut(s / 2.0));
        return CHARGE_SLAM.lerp(GUARD_REST,
                (float) ChampionArtTimeline.smooth((s - 3) / 8.0));
    }

    /**
     * Taunt raises over 8, roars from r = 0 to 3, holds a shaking roar until r = 10, and then
     * returns to guard over 8.
     */
    private static KingChoreo.Pose taunt(LegionArts.Taunt t, double now) {
        double age = now - t.start;
        if (age < 8) return GUARD_REST.lerp(TAUNT_RAISE, (float) ChampionArtTimeline.easeOut(age / 6.0));
        double r = age - 8;
        if (r < 1 + 2) return TAUNT_RAISE.lerp(TAUNT_ROAR, (float) ChampionArtTimeline.easeOut(r / 2.0));
        if (r < 7 + 3) {
            // The shake uses the absolute clock now, not the age, so its phase depends on when the
            // taunt began. It moves only the grip y by up to 0.5 around TAUNT_ROAR's own value.
            float shake = (float) Math.sin(now * 1.6) * 0.5f;
            return TAUNT_ROAR.grip(TAUNT_ROAR.x(), TAUNT_ROAR.y() + shake, TAUNT_ROAR.z());
        }
        return TAUNT_ROAR.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((r - 10) / 8.0));
    }

    private static final KingChoreo.Pose TAUNT_RAISE =
            KingChoreo.p(6,13,3,0,75,0).left(1,0,9).body(0,-8).legs(20,24).nod(-14);
    private static final KingChoreo.Pose TAUNT_ROAR =
            KingChoreo.p(6,11,6,0,55,0).left(1,1,10).body(0,10).legs(26,26).nod(8);

    /**
     * Snipe has three overlapping stages. A kneel eases in from stanceAt. While aimAt is set it
     * draws toward SNIPE_DRAWN, and otherwise a recent looseAt adds a fading recoil. Once endAt is
     * set, the pose returns to REST over 6, then null.
     */
    private static KingChoreo.Pose snipe(LegionArts.Snipe s, double now) {
        if (!Double.isNaN(s.endAt)) {
            double t = now - s.endAt;
            return t < 6 ? SNIPE_KNEEL.lerp(REST, (float) ChampionArtTimeline.smooth(t / 6.0)) : null;
        }
        KingChoreo.Pose pose = REST.lerp(SNIPE_KNEEL, (float) ChampionArtTimeline.easeOut((now - s.stanceAt) / 6.0));
        if (!Double.isNaN(s.aimAt)) {
            // The draw time is s.draw minus 4, but at least 1, so the smooth step never divides by
            // zero or a negative value. With draw = 10 it takes 6, and with draw = 3 it takes 1.
            float k = (float) ChampionArtTimeline.smooth((now - s.aimAt) / Math.max(1.0, s.draw - 4.0));
            pose = pose.lerp(SNIPE_DRAWN, k);
        } else if (!Double.isNaN(s.looseAt) && now - s.looseAt < 6) { // recoil, settle back down
            // k starts at 1 at the moment of release and falls to 0 six later, so the left arm
            // snaps back by (-1.5, +0.5, -2) and then settles.
            float k = 1f - (float) ChampionArtTimeline.smooth((now - s.looseAt) / 6.0);
            pose = pose.left(pose.lx() - 1.5f * k, pose.ly() + 0.5f * k, pose.lz() - 2f * k);
        }
        return pose;
    }

    private static final KingChoreo.Pose SNIPE_KNEEL =
            KingChoreo.p(3,2,12,0,0,90).left(-2,3,10).body(-12,10).legs(62,6).nod(2);
    /**
     * SNIPE_DRAWN is built from SNIPE_KNEEL, so changes to the kneel carry into the draw. It must
     * stay below SNIPE_KNEEL, because a static initializer cannot refer forward to a field by
     * simple name.
     */
    private static final KingChoreo.Pose SNIPE_DRAWN = SNIPE_KNEEL.left(-3,4,1);

    /**
     * Triumph rises for 6, with the argument reaching 1 at age 5. It holds with a slow grip shake
     * until 20, then sinks to REST over 6.
     */
    private static KingChoreo.Pose triumph(LegionArts.Triumph t, double now) {
        double age = now - t.start;
        if (age < 2 + 4) return REST.lerp(TRIUMPH_POSE, (float) ChampionArtTimeline.easeOut(age / 5.0));
        if (age < 20) {
            float shake = (float) Math.sin(now * 0.8) * 0.4f;
            return TRIUMPH_POSE.grip(TRIUMPH_POSE.x(), TRIUMPH_POSE.y() + shake, TRIUMPH_POSE.z());
        }
        // (age - 26 + 6) works out to age - 20, so the return starts at 0 exactly where the held
        // branch stops.
        return TRIUMPH_POSE.lerp(REST, (float) ChampionArtTimeline.smooth((age - 26 + 6) / 6.0));
    }

    private static final KingChoreo.Pose TRIUMPH_POSE =
            KingChoreo.p(4,14,2,0,85,0).left(-8,4,2).body(0,-10).legs(10,14).nod(-20);

    private static final KingChoreo.Pose STEP_GATHER =
            KingChoreo.p(5,-8,3,170,-35,0).left(-2,0,7).body(8,16).legs(18,12).nod(10);
    private static final KingChoreo.Pose STEP_LAND =
            KingChoreo.p(7,-12,5,10,-70,0).left(-7,-13,5).body(-6,24).legs(30,28).nod(10);

    /**
     * Step gathers for 8, with the argument hitting 1 at age 3, holds STEP_LAND for 4 more, and
     * then eases to REST over 8. Swap reuses the same two key poses on its own timings.
     */
    private static KingChoreo.Pose step(LegionArts.Step s, double now) {
        double age = now - s.start;
        if (age < 8) return REST.lerp(STEP_GATHER, (float) ChampionArtTimeline.easeOut(age / 3.0));
        double t = age - 8;
        if (t < 4) return STEP_LAND;
        return STEP_LAND.lerp(REST, (float) ChampionArtTimeline.smooth((t - 4) / 8.0));
    }

    /**
     * Mirror branches in priority order. A recorded turn wins first. Otherwise the mirror is held
     * while endAt is unset and age is at most 24. Otherwise it lowers to REST.
     */
    private static KingChoreo.Pose mirror(LegionArts.Mirror m, double now) {
        double age = now - m.start;
        if (!Double.isNaN(m.turnedAt)) {
            double t = now - m.turnedAt;
            if (t < 3) return MIRROR_RAISED.lerp(MIRROR_TURN,
                    (float) ChampionArtTimeline.easeOut(t / 2.0));
            // The return after a turn is deliberately slow: 12 instead of the 6 used by the plain
            // release below.
            return MIRROR_TURN.lerp(REST, (float) ChampionArtTimeline.smooth((t - 3) / 12.0));
        }
        if (Double.isNaN(m.endAt) && !(age > 24)) { // held steady, with a slow breath
            KingChoreo.Pose held = REST.lerp(MIRROR_RAISED, (float) ChampionArtTimeline.easeOut(age / 4.0));
            float breath = (float) Math.sin(now * 0.4) * 0.5f;
            return held.left(held.lx(), held.ly() + breath, held.lz());
        }
        // Without an explicit endAt, the release clock starts at start + 24, the same limit the
        // held branch stops at, so the lowering begins at argument 0.
        double from = Double.isNaN(m.endAt) ? m.start + 24 : m.endAt;
        return MIRROR_RAISED.lerp(REST,
                (float) ChampionArtTimeline.smooth((now - from) / 6.0));
    }

    private static final KingChoreo.Pose MIRROR_RAISED =
            KingChoreo.p(7,-10,1,170,-40,0).left(-1,3,11).body(-8,-4).legs(12,16).nod(-4);
    private static final KingChoreo.Pose MIRROR_TURN =
            KingChoreo.p(7,-9,0,170,-35,0).left(-1,6,10).body(-14,-12).legs(16,18).nod(-10);

    /**
     * Brace first covers the move into cover. While cover is set and the brace is not yet set, or
     * now is still before start, it shows a running stride timed from coverAt.
     */
    private static KingChoreo.Pose brace(LegionArts.Brace b, double now) {
        if (b.cover && (!b.set || now < b.start)) { // moving into cover: charging stride
            float stride = (float) Math.sin((now - b.coverAt) * 1.9) * 26;
            return CHARGE_SET.legs(30 + stride, 18);
        }
        double age = now - b.start;
        // A bash takes precedence over the held and release phases. It moves from BRACE_SET to
        // BASH over 3, holds until 7, and then eases to guard, with (t - 7) / 8 starting at 0.
        if (!Double.isNaN(b.bashAt)) {
            double t = now - b.bashAt;
            if (t < 3) return BRACE_SET.lerp(BASH, (float) ChampionArtTimeline.easeOut(t / 3.0));
            if (t < 7) return BASH;
            return BASH.lerp(GUARD_REST, (float) ChampionArtTimeline.smooth((t - 3 - 4) / 8.0));
        }
        if (Double.isNaN(b.endAt) && !(age > 30)) {
            KingChoreo.Pose held = GUARD_REST.lerp(BRACE_SET, (float) ChampionArtTimeline.easeOut(age / 4.0));
            // each blocked blow briefly jolts the stance
            if (!Double.isNaN(b.blockAt) && now - b.blockAt < 4.0) {
                // The jolt weight is 1 right at blockAt and decays to 0 over 4. Halfway, it is 1 -
                // smooth(0.5). A new block only restarts the decay if blockAt is overwritten.
                held = held.lerp(BRACE_JOLT, 1f - (float) ChampionArtTimeline.smooth((now - b.blockAt) / 4.0));
            }
            return held;
        }
        double from = Double.isNaN(b.endAt) ? b.start + 30 : b.endAt;
        return BRACE_SET.lerp(GUARD_REST,
                (float) ChampionArtTimeline.smooth((now - from) / 6.0));
    }

    private static final KingChoreo.Pose BRACE_JOLT =
            KingChoreo.p(6,-3,-5,150,24,0).left(2,0,5).body(-10,10).legs(26,30).nod(2);

    private static final KingChoreo.Pose BRACE_SET =
            KingChoreo.p(6,-4,-4,150,20,0).left(2,-1,7).body(-10,16).legs(26,30).nod(6);

    /**
     * Charge sets its stance until runAt is recorded. From runAt it runs with pumping legs for 7,
     * then slams for 3 from s = t - 7, then eases to guard over 8.
     */
    private static KingChoreo.Pose charge(LegionArts.Charge c, double now) {
        double age = now - c.start;
        if (Double.isNaN(c.runAt)) return GUARD_REST.lerp(CHARGE_SET, (float) ChampionArtTimeline.easeOut(age / 5.0));
        double t = now - c.runAt;
        if (t < 1 + 6) { // running: the legs pump
            // This is the same stride shape as intercept, at rate 1.9 instead of 2.2, and with no
            // blend, because CHARGE_SET is already fully reached.
            float stride = (float) Math.sin(t * 1.9) * 26;
            return CHARGE_SET.legs(30 + stride, 18);
        }
        double s = t - 1 - 6;
        if (s < 3) return CHARGE_SET.lerp(CHARGE_SLAM, (float) ChampionArtTimeline.easeOut(s / 2.0));
        return CHARGE_SLAM.lerp(GUARD_REST,
                (float) ChampionArtTimeline.smooth((s - 3) / 8.0));
    }

    private static final KingChoreo.Pose CHARGE_SET =
            KingChoreo.p(6,-8,-3,160,-10,0).left(-3,-3,8).body(-8,32).legs(30,18).nod(18);
    private static final KingChoreo.Pose CHARGE_SLAM =
            KingChoreo.p(6,-3,-5,150,20,0).left(-1,0,12).body(-14,22).legs(34,20).nod(6);

    private static final KingChoreo.Pose BASH =
            KingChoreo.p(6,-2,-6,150,28,0).left(1,1,11).body(-16,26).legs(36,22).nod(8);

    private static final KingChoreo.Pose GUARD_REST =
            KingChoreo.p(6,-8,4,10,40,0).body(-4,2).legs(10,10);

    private static final KingChoreo.Pose HOOK_BACK =
            KingChoreo.p(8,4,-6,180,40,0).left(-4,-2,8).body(-20,-4).legs(20,16);
    private static final KingChoreo.Pose HOOK_FLUNG =
            KingChoreo.p(6,2,12,0,10,0).left(-4,-2,6).body(14,10).legs(28,16);
    private static final KingChoreo.Pose HOOK_HAUL =
            KingChoreo.p(8,-2,-2,170,0,0).left(-2,0,9).body(-16,-6).legs(26,20).nod(-4);

    /**
     * Heave kneels over the first 3. From age 7 it leans 6 further forward, reaching full at age
     * 10. It then pushes into HEAVE over 5, holds for 3, and releases to guard over 8.
     */
    private static KingChoreo.Pose heave(LegionArts.Heave h, double now) {
        double age = now - h.start;
        if (age < 3 + 3 + 4) { // kneel down, then lean in
            KingChoreo.Pose settle = GUARD_REST.lerp(KNEEL_STEP, (float) ChampionArtTimeline.easeOut(age / 3.0));
            // Before age 7 the argument is negative, and from 7 to 10 it rises to 1. The extra
            // lean is added onto the kneel blend, not onto KNEEL_STEP itself.
            float brace = (float) ChampionArtTimeline.smooth((age - 7) / 3.0);
            return settle.body(settle.twist(), settle.lean() + 6 * brace);
        }
        double t = age - 3 - 3 - 4;
        if (t < 5) return KNEEL_STEP.lerp(HEAVE, (float) ChampionArtTimeline.easeOut(t / 4.0));
        if (t < 5 + 3) return HEAVE;
        return HEAVE.lerp(GUARD_REST,
                (float) ChampionArtTimeline.smooth((t - 5 - 3) / 8.0));
    }

    private static final KingChoreo.Pose KNEEL_STEP =
            KingChoreo.p(6,-10,2,160,-20,0).left(1,-6,9).body(0,20).legs(70,6).nod(-14);
    private static final KingChoreo.Pose HEAVE =
            KingChoreo.p(6,-6,2,160,-10,0).left(1,13,6).body(0,-8).legs(20,10).nod(-30);

    private static final KingChoreo.Pose VAULT_DOWN =
            KingChoreo.p(9,-10,4,150,-40,0).left(-8,-16,6).body(0,30).legs(40,46).nod(-8);
    private static final KingChoreo.Pose VAULT_RUN_POSE =
            KingChoreo.p(7,-9,4,170,-40,0).left(-6,-7,-2).body(0,26).legs(30,14).nod(10);
    private static final KingChoreo.Pose VAULT_SPRING =
            KingChoreo.p(7,-7,5,170,-35,0).left(-6,-9,1).body(0,32).legs(46,6).nod(14);
    private static final KingChoreo.Pose VAULT_AIR =
            KingChoreo.p(5,-2,8,10,-20,0).left(-6,0,7).body(-10,8).legs(52,26).nod(-10);
    private static final KingChoreo.Pose VAULT_DRAW =
            KingChoreo.p(3,0,12,0,-50,90).left(-2,3,3).body(-24,24).legs(42,30).nod(22);
    /**
     * Derived from VAULT_DRAW, so it must stay declared after it.
     */
    private static final KingChoreo.Pose VAULT_LOOSED =
            VAULT_DRAW.left(-3,2,7);
    // how long the spring blends into the airborne pose
    private static final double VAULT_LOFT = 5;

    /**
     * Vault phase boundaries by age: run-up to 8, spring to 12, loft to 17, draw to 22, loose to
     * 25, back to air to 32, down to 38, then REST over 6. Every later threshold includes
     * VAULT_LOFT, so changing it shifts all phases after the spring together.
     */
    private static KingChoreo.Pose vault(LegionArts.Vault v, double now) {
        double age = now - v.start;
        if (age < 8) { // run-up: the legs pump
            // Stride amplitude 30 on a base of 30 swings the first legs value from 0 to 60,
            // overriding the legs from the run-pose blend.
            float stride = (float) Math.sin(age * 1.7) * 30;
            return REST.lerp(VAULT_RUN_POSE, (float) ChampionArtTimeline.easeOut(age / 3.0))
                    .legs(30 + stride, 14);
        }
        // (age - 10 + 2) is age - 8, so the spring blend starts at 0 when the run-up ends and
        // reaches 1 at age 11.
        if (age < 10 + 2) return VAULT_RUN_POSE.lerp(VAULT_SPRING, (float) ChampionArtTimeline.easeOut((age - 10 + 2) / 3.0));
        if (age < 10 + 2 + VAULT_LOFT) return VAULT_SPRING.lerp(VAULT_AIR, (float) ChampionArtTimeline.smooth((age - 10 - 2) / VAULT_LOFT));
        if (age < 10 + 2 + VAULT_LOFT + 5) return VAULT_AIR.lerp(VAULT_DRAW, (float) ChampionArtTimeline.easeOut((age - 10 - 2 - VAULT_LOFT) / 4.0));
        if (age < 10 + 2 + VAULT_LOFT + 5 + 3) return VAULT_DRAW.lerp(VAULT_LOOSED, (float) ChampionArtTimeline.easeOut((age - 10 - 2 - VAULT_LOFT - 5) / 1.5));
        if (age < 10 + 2 + VAULT_LOFT + 5 + 3 + 7) return VAULT_LOOSED.lerp(VAULT_AIR, (float) ChampionArtTimeline.smooth((age - 10 - 2 - VAULT_LOFT - 5 - 3) / 4.0));
        if (age < 10 + 2 + VAULT_LOFT + 5 + 3 + 7 + 6) return VAULT_AIR.lerp(VAULT_DOWN, (float) ChampionArtTimeline.easeOut((age - 10 - 2 - VAULT_LOFT - 5 - 3 - 7) / 3.0));
        return VAULT_DOWN.lerp(REST, (float) ChampionArtTimeline.smooth((age - 10 - 2 - VAULT_LOFT - 5 - 3 - 7 - 6) / 6.0));
    }

    /**
     * Reel holds a staggered pose until the break ends. The end is endAt, or start + ticks when
     * endAt is unset. Over the final 6 before that end it blends back to REST, so with ticks = 40
     * and no endAt the tail starts at age 34.
     */
    private static KingChoreo.Pose reel(LegionArts.Break b, double now) {
        double age = now - b.start;
        double until = Double.isNaN(b.endAt) ? b.start + b.ticks : b.endAt;
        KingChoreo.Pose held = REST.lerp(REEL, (float) ChampionArtTimeline.easeOut(age / 3.0));
        // The side-to-side sway is faded in by smooth(age / 4), so it grows from nothing instead
        // of popping. The lean wobble on the next line is not faded.
        float sway = (float) Math.sin(now * 0.35) * 7 * (float) ChampionArtTimeline.smooth(age / 4.0);
        held = held.body(held.twist() + sway, held.lean() + (float) Math.sin(now * 0.5 + 1) * 3);
        // the tail: ease back to rest before the break ends
        if (now > until - 6) held = held.lerp(REST, (float) ChampionArtTimeline.smooth((now - (until - 6)) / 6.0));
        return held;
    }

    private static final KingChoreo.Pose REEL =
            KingChoreo.p(11,-3,1,140,-50,0).left(-11,-1,0).body(8,-26).legs(26,30).nod(-26);

    private static final KingChoreo.Pose WHEEL_DRAW =
            KingChoreo.p(9,-3,6,90,-10,90).left(-9,-3,6).body(0,8).legs(14,16).nod(-4);
    private static final KingChoreo.Pose WHEEL_SPIN =
            KingChoreo.p(10,0,2,90,0,90).left(-10,0,2).body(0,4).legs(20,20);

    private static final KingChoreo.Pose SWEEP_DRAWN =
            KingChoreo.p(9,-8,-6,200,-20,0).left(-4,-4,6).body(-30,20).legs(30,28).nod(6);
    private static final KingChoreo.Pose SWEEP_OUT =
            KingChoreo.p(11,-2,4,90,-5,0).left(-3,-2,8).body(10,10).legs(26,24);

    /**
     * Barrage: once endAt is set, the pose always returns from COMMAND to guard over 10. Before
     * that it lifts the banner for 14, drives it down with an ease-in until 20, settles into
     * COMMAND by 30, and then points at the listed cue times.
     */
    private static KingChoreo.Pose barrage(LegionArts.Barrage b, double now) {
        double t = now - b.start;
        if (!Double.isNaN(b.endAt)) return COMMAND.lerp(GUARD_REST,
                (float) ChampionArtTimeline.smooth((now - b.endAt) / 10.0));
        if (t < 14) return GUARD_REST.lerp(BANNER_LIFT, (float) ChampionArtTimeline.smooth(t / 14.0));
        if (t < 20) { // drive the banner down
            // u squared gives an accelerating drive. At t = 17, u = 0.5 and the blend is 0.25.
            double u = (t - 14) / 6.0; return BANNER_LIFT.lerp(BANNER_DRIVE, (float) (u * u));
        }
        if (t < 30) return BANNER_DRIVE.lerp(COMMAND, (float) ChampionArtTimeline.smooth((t - 20 - 2) / 8.0));
        // point at each cue, then settle back into the command
        KingChoreo.Pose pose = COMMAND;
        // Each cue opens a window from 1 before to 14 after it. The point rises over 3 and then
        // fades over 12, and outside every window the pose is plain COMMAND. Windows overlap for
        // 84/96 and for 118/130, and there the later cue in the array wins, because it is assigned
        // last.
        for (double f : new double[]{32, 50, 84, 96, 118, 130}) {
            double d = t - f;
            if (d >= -1 && d < 14) {
                // For example, at t = 33 (d = 1) k = easeOut(2/3), rising. At t = 36 (d = 4) k = 1
                // - smooth(2/12), fading.
                float k = d < 2 ? (float) ChampionArtTimeline.easeOut((d + 1) / 3.0)
                        : 1f - (float) ChampionArtTimeline.smooth((d - 2) / 12.0);
                pose = COMMAND.lerp(POINT, k);
            }
        }
        return pose;
    }

    private static final KingChoreo.Pose BANNER_LIFT =
            KingChoreo.p(6,-7,5,15,45,0).left(-6,11,5).body(12,-6).legs(12,12).nod(-12);
    private static final KingChoreo.Pose BANNER_DRIVE =
            KingChoreo.p(6,-9,6,15,30,0).left(-7,-9,9).body(16,24).legs(26,22).nod(10);
    private static final KingChoreo.Pose COMMAND =
            KingChoreo.p(6,5,7,0,62,0).left(-7,-1,8).body(-6,-4).legs(16,14).nod(-8);
    private static final KingChoreo.Pose POINT =
            KingChoreo.p(6,2,12,0,22,0).left(-7,-1,8).body(-12,8).legs(22,14).nod(-4);

    /** The pose for whatever art the entity is performing, or null when none applies. */
    static KingChoreo.Pose sample(LivingEntity e, float partial) {
        // Null here means the entity is performing no art, and the caller gets no art pose.
        Object art = LegionArts.performing(e);
        if (art == null) return null;
        // All per-art methods compare their stored timestamps against this one value, so the
        // partial tick moves every phase smoothly between ticks.
        double now = LegionArts.now(partial);
        // Checks run top to bottom and the first matching type wins. An art type not listed falls
        // through to the final null.
        if (art instanceof LegionArts.Moon moon) return moon(moon, now);
        if (art instanceof LegionArts.Veil veil) return veil(veil, now);
        if (art instanceof LegionArts.Curse curse) return curse(curse, now);
        if (art instanceof LegionArts.Guard guard) return guard(guard, now);
        if (art instanceof LegionArts.Shadow shadow) return shadow(shadow, now);
        if (art instanceof LegionArts.Barrage barrage) return barrage(barrage, now);
        if (art instanceof LegionArts.Rescue rescue) return rescue(rescue, e, now);
        if (art instanceof LegionArts.Step step) return step(step, now);
        if (art instanceof LegionArts.Mirror mirror) return mirror(mirror, now);
        if (art instanceof LegionArts.Brace brace) return brace(brace, now);
        if (art instanceof LegionArts.Charge charge) return charge(charge, now);
        if (art instanceof LegionArts.Break breakArt) return reel(breakArt, now);
        if (art instanceof LegionArts.Vault vault) return vault(vault, now);
        if (art instanceof LegionArts.Heave heave) return heave(heave, now);
        if (art instanceof LegionArts.Wheel wheel) return wheel(wheel, now);
        if (art instanceof LegionArts.Swap swap) return swap(swap, now);
        if (art instanceof LegionArts.Sweep sweep) return sweep(sweep, now);
        if (art instanceof LegionArts.Hook hook) return hook(hook, now);
        if (art instanceof LegionArts.Zig zig) return zig(zig, now);
        if (art instanceof LegionArts.Triumph triumph) return triumph(triumph, now);
        if (art instanceof LegionArts.Intercept intercept) return intercept(intercept, now);
        if (art instanceof LegionArts.Taunt taunt) return taunt(taunt, now);
        if (art instanceof LegionArts.Snipe snipe) return snipe(snipe, now);
        return null;
    }

    /**
     * Rescue reaches while channelling for r.channel, then lowers over 12 and returns null. A cut,
     * recorded in cutAt, replaces both phases with a lowering over 6.
     */
    private static KingChoreo.Pose rescue(LegionArts.Rescue r, LivingEntity e, double now) {
        double age = now - r.start;
        // rescuing itself reuses the veil raise; any other target gets the reach
        boolean self = r.target == e.m_19879_();
        KingChoreo.Pose reach = self ? VEIL_RAISE : RESCUE_REACH;
        if (!Double.isNaN(r.cutAt)) return reach.lerp(REST,
                (float) ChampionArtTimeline.smooth((now - r.cutAt) / 6.0));
        if (age < r.channel) return REST.lerp(reach, (float) ChampionArtTimeline.smooth(age / 8.0));
        if (age < r.channel + 12) return reach.lerp(REST,
                (float) ChampionArtTimeline.smooth((age - r.channel) / 12.0));
        return null;
    }

    private static final KingChoreo.Pose RESCUE_REACH =
            KingChoreo.p(7,-10,2,170,-40,0).left(-3,4,11).body(10,2).legs(12,12).nod(-6);

    /**
     * Before the dash, shadow eases into the ready pose, and once lockedAt is set it tightens
     * toward SHADOW_SET over 3. After dashAt, the first 6 hold SHADOW_SET, then the strike opens
     * over 3, and the pose reaches REST when t is 14.
     */
    private static KingChoreo.Pose shadow(LegionArts.Shadow s, double now) {
        double age = now - s.start;
        if (Double.isNaN(s.dashAt)) {
            // settle into the ready pose; tighten into the set once the target is locked
            KingChoreo.Pose held = REST.lerp(SHADOW_READY_POSE, (float) ChampionArtTimeline.easeOut(age / 5.0));
            if (!Double.isNaN(s.lockedAt)) held = held.lerp(SHADOW_SET,
                    (float) ChampionArtTimeline.smooth((now - s.lockedAt) / 3.0));
            return held;
        }
        double t = now - s.dashAt - 6;
        if (t < 0) return SHADOW_SET;
        if (t < 3) return SHADOW_SET.lerp(SHADOW_DONE, (float) ChampionArtTimeline.easeOut(t / 2.0));
        return SHADOW_DONE.lerp(REST, (float) ChampionArtTimeline.smooth((t - 6) / 8.0));
    }

    private static final KingChoreo.Pose SHADOW_READY_POSE =
            KingChoreo.p(8,-9,-6,160,-22,0).left(-4,-3,10).body(-22,24).legs(32,16);
    /**
     * Derived from the ready pose with deeper body and legs, so it must stay declared after
     * SHADOW_READY_POSE.
     */
    private static final KingChoreo.Pose SHADOW_SET =
            SHADOW_READY_POSE.body(-28,30).legs(36,18);
    private static final KingChoreo.Pose SHADOW_DONE =
            KingChoreo.p(9,-2,10,50,-8,90).left(-6,-10,2).body(26,12).legs(30,18);

    private static final KingChoreo.Pose VEIL_RAISE =
            KingChoreo.p(7,-10,2,170,-40,0).left(-3,14,2).body(6,-6).legs(10,12).nod(-24);
    private static final KingChoreo.Pose VEIL_HOLD =
            KingChoreo.p(7,-10,2,170,-40,0).left(-3,13,4).body(4,-2).legs(12,14).nod(-6);

    /**
     * Veil has fixed timings and no event fields. It raises for 30, reaching full at 10. It then
     * shifts to the hold pose from 30 to 230, and after 230 lowers over 16.
     */
    private static KingChoreo.Pose veil(LegionArts.Veil v, double now) {
        double age = now - v.start;
        if (age < 30) return REST.lerp(VEIL_RAISE, (float) ChampionArtTimeline.smooth(age / 10.0));
        if (age < 230) return VEIL_RAISE.lerp(VEIL_HOLD, (float) ChampionArtTimeline.smooth((age - 30) / 10.0));
        return VEIL_HOLD.lerp(REST, (float) ChampionArtTimeline.smooth((age - 230) / 16.0));
    }

    private static KingChoreo.Pose curse(LegionArts.Curse c, double now) {
        double age = now - c.start;
        // Curse builds over 8 until landAt is recorded, then relaxes from CURSE to REST over 6
        // from that moment.
        if (Double.isNaN(c.landAt)) return REST.lerp(CURSE, (float) ChampionArtTimeline.smooth(age / 8.0));
        return CURSE.lerp(REST, (float) ChampionArtTimeline.smooth((now - c.landAt) / 6.0));
    }

    private static final KingChoreo.Pose MOON_HOLD =
            KingChoreo.p(4,9,3,0,82,0).left(-4,9,3).body(0,-10).legs(4,4).nod(-22);
    private static final KingChoreo.Pose MOON_LOOSE =
            KingChoreo.p(3,3,10,0,-15,90).left(-3,3,10).body(0,14).legs(10,6).nod(4);
    private static final KingChoreo.Pose MOON_FALLEN =
            KingChoreo.p(6,-15,6,10,-75,0).left(-6,-15,7).body(-8,38).legs(36,42).nod(16);
    private static final KingChoreo.Pose MOON_LANDED =
            KingChoreo.p(7,-14,7,5,-80,0).left(-5,-10,6).body(-12,30).legs(40,30).nod(22);

    /**
     * Moon: a shatter overrides everything. It falls over 8, lies fallen until 26, and rises over
     * 8. Otherwise a recorded fallAt shows the loosed pose until LegionArts.moonReveal(m), lands
     * for 12, and recovers over 12. Otherwise it holds the moon up with a slow twist sway.
     */
    private static KingChoreo.Pose moon(LegionArts.Moon m, double now) {
        double age = now - m.start;
        if (!Double.isNaN(m.shatterAt)) {
            double t = now - m.shatterAt;
            if (t < 8) return MOON_HOLD.lerp(MOON_FALLEN, (float) ChampionArtTimeline.easeOut(t / 6.0));
            if (t < 26) return MOON_FALLEN;
            return MOON_FALLEN.lerp(REST, (float) ChampionArtTimeline.smooth((t - 26) / 8.0));
        }
        if (!Double.isNaN(m.fallAt)) {
            // This is timed from moonReveal rather than from fallAt itself, so t stays negative,
            // and the loose pose stays, until that instant.
            double t = now - LegionArts.moonReveal(m);
            if (t < 0) return MOON_LOOSE;
            if (t < 12) return MOON_LANDED;
            return MOON_LANDED.lerp(REST, (float) ChampionArtTimeline.smooth((t - 12) / 12.0));
        }
        KingChoreo.Pose held = REST.lerp(MOON_HOLD, (float) ChampionArtTimeline.smooth(age / 14.0));
        float sway = (float) Math.sin(now * 0.08) * 2;
        return held.body(held.twist() + sway, held.lean());
    }

    private static final KingChoreo.Pose CURSE =
            KingChoreo.p(7,-8,-2,175,-30,0).left(-3,-2,11).body(-14,10).legs(16,12).nod(6);

    private static final KingChoreo.Pose PARRIED =
            KingChoreo.p(-1,-1,9,-55,55,70).left(-7,-7,2).body(18,12).legs(26,20);
    private static final KingChoreo.Pose COIL =
            KingChoreo.p(-6,-6,-5,-150,-12,70).left(-8,-15,7).body(30,22).legs(30,30).nod(-10);
    private static final KingChoreo.Pose CROUCH =
            KingChoreo.p(13,-8,0,100,-34,60).left(-10,-17,4).body(4,16).legs(24,50).nod(-20);

    /**
     * Guard priority: a recorded counter first, then a parry, then the plain guard. With neither
     * set, the guard releases on its own after age 20.
     */
    private static KingChoreo.Pose guard(LegionArts.Guard g, double now) {
        double age = now - g.start;
        if (!Double.isNaN(g.counterAt)) {
            double t = now - g.counterAt;
            // After the shift, the wind-up runs from t = -12 to 0. Then it snaps into the crouch
            // within 1, holds the crouch until 11, and rises to REST over 6. (t - 3 - 8) starts
            // that rise at 0.
            t -= 12; // negative while still winding from the parry into the coil
            if (t < 0) {
                KingChoreo.Pose bind = PARRIED.lerp(COIL,
                        (float) ChampionArtTimeline.smooth((t + 12) / 12.0));
                // The shake amplitude grows with the same curve as the bind blend, so the
                // trembling starts at zero on the parry and is strongest at the coil.
                float shake = (float) Math.sin(now * 3.1) * 0.25f
                        * (float) ChampionArtTimeline.smooth((t + 12) / 12.0);
                return bind.grip(bind.x() + shake, bind.y(), bind.z());
            }
            if (t < 3) return COIL.lerp(CROUCH, (float) ChampionArtTimeline.easeOut(t / 1.0));
            if (t < 11) return CROUCH;
            return CROUCH.lerp(REST, (float) ChampionArtTimeline.smooth((t - 3 - 8) / 6.0));
        }
        if (!Double.isNaN(g.parryAt)) {
            return GUARD.lerp(PARRIED, (float) ChampionArtTimeline.easeOut((now - g.parryAt) / 1.5));
        }
        // The threshold of 20 matches the (age - 20) offset, so the release starts at 0. Before
        // that, the guard eases up over 4 with a small breath on the grip x.
        if (age > 4 + 16) return GUARD.lerp(REST, (float) ChampionArtTimeline.smooth((age - 20) / 6.0));
        // guard up plus a small breath
        KingChoreo.Pose held = REST.lerp(GUARD, (float) ChampionArtTimeline.easeOut(age / 4.0));
        float breath = (float) Math.sin(now * 0.5) * 0.6f;
        return held.grip(held.x() + breath, held.y(), held.z());
    }

    private static final KingChoreo.Pose GUARD =
            KingChoreo.p(1,-5,8,-35,42,60).left(-7,-9,3).body(10,16).legs(26,20);
}
