/*
 * Draws and animates a two-stroke greatsword ultimate on the client, driven entirely by timestamps
 * held on a VictoryCast. pose() reads those timestamps to pick the blade's current phase: sweep,
 * held follow-up, drop, hold, charge or raise. Both render(), which draws ground markings, the
 * blade, flashes and slash trails each frame, and tick(), which spawns motes, fires one-shot
 * bursts and plays sounds, call pose(). One-shot effects are gated by VictoryCast.fire with the
 * event ids below, and tickHold stamps the moment each tier was earned into cast.tierAt, which
 * pose, renderLane and renderTierFlash then read back. renderScar and tickScar need only an
 * origin, a direction and an age, so they can draw a lingering lane or fan scar without a cast.
 */
package com.example.mymod.victory.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The cinematic performance itself: the sword's attack phases (raised
 * vertical drop slash, ground scar, horizontal sweep), the charge gathering,
 * the held charge with its tier flashes, the ground lane, the impact/burst
 * response, and every sound cue.
 */
final class VictoryUltimateRenderer {
    /**
     * Taken from VictoryBrush so every axis and cross-plane built here is measured against the
     * same up vector.
     */
    static final Vec3 UP = VictoryBrush.UP;

    /**
     * The raised grip sits this far above the feet; raisedGrip also pulls it 0.05 back along
     * forward.
     */
    static final double RAISED_GRIP_HEIGHT = 2.15;
    /**
     * Full blade length along its axis; SwordPose scales it by reveal, so a blade half formed
     * (reveal 0.5) draws 8.75 long.
     */
    static final double RAISED_REACH = 17.5;
    /**
     * Used twice: raisedAxis adds 0.10 of forward to UP, and fallAngle starts from atan(0.10),
     * about 5.7 degrees, so the drop begins from exactly the lean the raised blade shows.
     */
    static final double RAISED_TILT = 0.10; // lean toward forward

    /**
     * The sweep grip is lower than the raised one; pose also pushes it 0.35 along the blade's
     * horizontal heading.
     */
    static final double SWEEP_GRIP_HEIGHT = 1.45;
    /**
     * The sweep trail's outer edge uses this same reach, while the ground wavefront and fan scar
     * sit inside it at radius 13.6.
     */
    static final double SWEEP_REACH = 15.6;
    // Sweep range: ±82° about the facing.
    static final double SWEEP_HALF_ANGLE = Math.toRadians(82);
    /**
     * sweepAxis scales the horizontal direction by cos(6 degrees), about 0.995, and adds sin(6
     * degrees), about 0.105, of UP, so the axis keeps unit length and never lies flat or vertical.
     */
    static final double SWEEP_ELEVATION = Math.toRadians(6); // point barely raised

    // Phase timing: the raised blade falls (eased in) over FALL_TICKS, the
    // horizontal sweep crosses its arc over SWEEP_TICKS.
    static final double FALL_TICKS = 3.0;
    /**
     * Both durations share the unit of now; pose, the streak trails and tick all divide elapsed
     * time by them, so changing one retimes the blade, its trail and its sparks together.
     */
    static final double SWEEP_TICKS = 4.0;

    private static final int GOLD = 0xFFB443;
    private static final int PALE = 0xFFF1CC;
    private static final int WHITE = 0xFFFBEE;
    private static final int EMBER = 0xE0561B;

    /**
     * One shared source for all particle scatter here; it only decides where motes go and how long
     * they live, never any timing or pose.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    // One-shot event ids passed to VictoryCast.fire.
    private static final int EVT_READY = 0;
    private static final int EVT_FIRST_IMPACT = 1;
    private static final int EVT_SECOND_START = 2;
    private static final int EVT_SELF_READY = 3;
    /**
     * Tier events use EVT_TIER + k, so tiers 1 to 4 map to ids 11 to 14, which stays clear of
     * EVT_RELEASE at 16.
     */
    private static final int EVT_TIER = 10;
    private static final int EVT_RELEASE = 16;

    /**
     * Static members only; the class is never instantiated.
     */
    private VictoryUltimateRenderer() {
    }

    /**
     * One frame of the blade: grip, blade axis, flat-side direction, full
     * reach, the drawn fraction of that reach, heat and opacity.
     */
    record SwordPose(Vec3 grip, Vec3 axis, Vec3 flat, double reach,
                     float reveal, float heat, float alpha) {
        /**
         * With reveal 0 the tip collapses onto the grip; the ready flash and the spark emitters
         * anchor on this drawn tip, not on full reach.
         */
        Vec3 tip() {
            // The tip as drawn, at the revealed reach.
            return grip.m_82549_(axis.m_82490_(reach * reveal));
        }

        /**
         * Ignores reveal, which is why tick only aims wisps at pointAt(1.2) once reveal exceeds
         * 0.1.
         */
        Vec3 pointAt(double distance) {
            return grip.m_82549_(axis.m_82490_(distance));
        }
    }

    /** Grip of the raised blade, just above head height and slightly back. */
    static Vec3 raisedGrip(Vec3 feet, Vec3 forward) {
        return feet.m_82520_(0, RAISED_GRIP_HEIGHT, 0).m_82546_(forward.m_82490_(0.05));
    }

    /** Parked guard grip at the beltline, slightly forward of the body. */
    static Vec3 guardGrip(Vec3 feet, Vec3 forward) {
        // Only the hold uses this grip; on release pose interpolates from it toward a lifted copy
        // of the raised grip.
        return feet.m_82520_(0, 1.30, 0).m_82549_(forward.m_82490_(0.50));
    }

    /**
     * Normalising UP plus 0.1 forward gives a unit axis leaning about 5.7 degrees forward, so
     * multiplying by reach keeps the blade length unchanged.
     */
    static Vec3 raisedAxis(Vec3 forward) {
        return UP.m_82549_(forward.m_82490_(RAISED_TILT)).m_82541_();
    }

    /** Blade angle from vertical at the end of the fall, just past horizontal. */
    static double fallEndAngle() {
        // The cosine is small and negative, so the angle comes out a little over pi/2, roughly 93
        // degrees, leaving the point just below horizontal when the fall ends.
        return Math.acos(-0.054285714285714284);
    }

    /** Blade angle from vertical during the fall, eased in from the raised tilt. */
    static double fallAngle(double t) {
        // The eased fraction t/FALL_TICKS is not clamped here; pose passes t up to FALL_TICKS+9,
        // while the streak in renderFirstSlash caps its samples at FALL_TICKS.
        double start = Math.atan(RAISED_TILT); // > 0, leaning forward
        return Mth.m_14139_(VictoryBrush.easeIn((float) (t / FALL_TICKS)), start, fallEndAngle());
    }

    /** -half -> +half over the sweep. */
    static double sweepAngle(double t) {
        // Elapsed ticks over SWEEP_TICKS, eased at both ends and mapped onto the arc; at t=0 the
        // blade points 82 degrees to one side of the facing.
        return Mth.m_14139_(VictoryBrush.easeInOut((float) (t / SWEEP_TICKS)), -SWEEP_HALF_ANGLE, SWEEP_HALF_ANGLE);
    }

    static Vec3 sweepAxis(Vec3 forward, double angle) {
        // Rotates forward within the horizontal plane toward VictoryBrush.right(forward): angle 0
        // yields forward and positive angles swing toward the right side. The result is then
        // lifted by SWEEP_ELEVATION.
        Vec3 horizontal = forward.m_82490_(Math.cos(angle)).m_82549_(VictoryBrush.right(forward).m_82490_(Math.sin(angle)));
        return horizontal.m_82490_(Math.cos(SWEEP_ELEVATION))
                .m_82549_(UP.m_82490_(Math.sin(SWEEP_ELEVATION))).m_82541_();
    }

    /**
     * The blade pose for the current moment, or null when nothing is drawn.
     * Shared by rendering and feedback ticking so they always agree.
     */
    static SwordPose pose(VictoryCast cast, double now, float partial) {
        // Later phases are tested first, so once secondAt has passed the sweep wins even though
        // hasFirst is still true; the order of these if blocks is the phase priority.
        Vec3 feet = cast.feet;
        // A fully dissolved cast draws nothing in any phase; every alpha below is also multiplied
        // by this value.
        float dissolve = cast.dissolve(now);
        if (dissolve <= 0.0f) {
            return null;
        }

        // Sweep: the blade crosses the arc with its point raised slightly
        // above the horizon.
        if (cast.hasSecond() && now >= cast.secondAt) {
            double t = now - cast.secondAt;
            // Alpha fades over t from 9.5 to 12.5 below, so dropping the pose at 14 only stops
            // building a blade that is no longer visible.
            if (t > SWEEP_TICKS + 10) {
                return null;
            }
            Vec3 forward = cast.secondDir;
            Vec3 axis = sweepAxis(forward, sweepAngle(t));
            // Subtracting the axis' share of UP leaves the direction perpendicular to the blade
            // that is closest to vertical. Because the axis is tilted 6 degrees, this never
            // becomes a zero vector before normalising.
            Vec3 flat = UP.m_82546_(axis.m_82490_(axis.m_82526_(UP))).m_82541_(); // edge points up
            // Dropping y and renormalising gives the blade's compass heading, along which the grip
            // is shifted so it leads the swing.
            Vec3 horizontal = new Vec3(axis.f_82479_, 0, axis.f_82481_).m_82541_();
            // The grip rides toward the front of the swing.
            Vec3 grip = feet.m_82520_(0, SWEEP_GRIP_HEIGHT, 0).m_82549_(horizontal.m_82490_(0.35));
            // The blade stays fully drawn until t=6.5, two and a half ticks after the sweep
            // completes, and then withdraws over 4.5 ticks before the alpha fade begins at 9.5.
            float reveal = 1.0f - VictoryBrush.easeIn(VictoryBrush.span(t, 6.5, 4.5));
            float alpha = (1.0f - VictoryBrush.smooth(VictoryBrush.span(t, SWEEP_TICKS + 5.5, 3.0))) * dissolve;
            return new SwordPose(grip, axis, flat, SWEEP_REACH, reveal, 1.0f, alpha);
        }
        // The follow-up: the sword held at the start of the sweep, swaying slightly.
        if (cast.hasFollow() && now >= cast.followAt) {
            double t = now - cast.followAt;
            // Using secondDir when it is known keeps the held pose aligned with the sweep, which
            // starts from the same minus 82 degree angle; without it the follow-up tracks the live
            // aim.
            Vec3 forward = cast.secondDir != null ? cast.secondDir : cast.direction(now, partial);
            // The 0.04 radian sine term sways the blade about 2.3 degrees either way past the
            // sweep's start angle, on a period of about 9 ticks.
            Vec3 axis = sweepAxis(forward, -SWEEP_HALF_ANGLE - 0.04 * Math.sin(t * 0.7));
            Vec3 flat = UP.m_82546_(axis.m_82490_(axis.m_82526_(UP))).m_82541_();
            Vec3 horizontal = new Vec3(axis.f_82479_, 0, axis.f_82481_).m_82541_();
            Vec3 grip = feet.m_82520_(0, SWEEP_GRIP_HEIGHT, 0).m_82549_(horizontal.m_82490_(0.35));
            float reveal = VictoryBrush.easeOut(VictoryBrush.span(t, 0.0, 4.5));
            // Heat builds from t=2 over 8 ticks, so the held blade cools in and warms up rather
            // than arriving hot.
            float heat = VictoryBrush.smooth(VictoryBrush.span(t, 2.0, 8.0));
            // No fade of its own; dissolve() still ends the whole thing cleanly.
            return new SwordPose(grip, axis, flat, SWEEP_REACH, reveal, heat, dissolve);
        }

        if (cast.hasFirst() && now >= cast.firstAt) {
            double t = now - cast.firstAt;
            // FALL_TICKS+9 is t=12; the alpha fade below runs from 8.5 to 11.5, so the blade is
            // already invisible when the pose is dropped.
            if (t > FALL_TICKS + 9) {
                return null;
            }
            Vec3 forward = cast.firstDir;
            double theta = fallAngle(t);
            // This is the same eased fraction that fallAngle uses, so the grip's travel and the
            // blade's rotation stay in step through the fall.
            float fall = VictoryBrush.easeIn((float) (t / FALL_TICKS)); // accelerates
            // The hands travel down and forward while the point drives
            // forward-down.
            Vec3 grip = raisedGrip(feet, forward)
                    .m_165921_(feet.m_82520_(0, 1.20, 0).m_82549_(forward.m_82490_(0.70)), fall);
            // The axis mixes UP and forward by cos and sin of theta; once theta passes pi/2 the UP
            // share turns negative and the point dips below horizontal.
            Vec3 axis = UP.m_82490_(Math.cos(theta)).m_82549_(forward.m_82490_(Math.sin(theta))).m_82541_();
            // Retraction starts at t=5, two ticks after the impact at FALL_TICKS, and runs for 5
            // ticks.
            float reveal = 1.0f - VictoryBrush.easeIn(VictoryBrush.span(t, 5.0, 5.0));
            // Held beyond the impact, then fades out.
            float alpha = (1.0f - VictoryBrush.smooth(VictoryBrush.span(t, FALL_TICKS + 5.5, 3.0))) * dissolve;
            // The fall happens in the forward-up plane, so the flat faces sideways along
            // right(forward).
            return new SwordPose(grip, axis, VictoryBrush.right(forward), RAISED_REACH, reveal, 1.0f, alpha);
        }

        // One direction for every frame of the cast: raise and charge follow
        // the live path.
        Vec3 forward = cast.direction(now, partial);
        Vec3 grip = raisedGrip(feet, forward);
        // First person: carry the blade forward and higher so it frames the
        // view instead of sitting on the camera.
        if (isFirstPersonSelf(cast)) {
            // Only the local player's own cast in first person is moved, by 1.3 forward and 0.35
            // up; other viewers see the grip at its normal raised position.
            grip = grip.m_82549_(forward.m_82490_(1.3)).m_82520_(0, 0.35, 0);
        }
        double bob = 0.0;
        float heat;
        float reveal;
        // An unset timestamp is Double.NaN throughout: holdAt, tierAt entries and selfStart are
        // tested with isNaN, never compared to zero.
        if (!Double.isNaN(cast.holdAt)) {
            float p = cast.chargeProgress(now);
            int tier = cast.tierAt(now);
            // Reveal interpolates from formedAtCharge up to 1 by eased charge progress; for
            // example, with formedAtCharge 0.4 and eased progress 0.5 the blade is 0.7 drawn.
            reveal = Mth.m_14179_(VictoryBrush.easeOut(p), cast.formedAtCharge, 1.0f);
            // Heat ramps with every tier earned (+0.125 each).
            heat = Math.min(1.0f, 0.5f + 0.125f * tier);
            // The grip kicks up briefly after each new tier.
            double since = now - (Double.isNaN(cast.tierAt[Math.max(0, tier)]) ? cast.holdAt : cast.tierAt[tier]);
            // The kick starts at 0.12 and decays by a factor of e^-0.6 per tick: about 0.066 after
            // one tick and 0.006 after five. Tier 0 gets no kick.
            double kick = tier > 0 ? Math.exp(-since * 0.6) * 0.12 : 0.0;
            Vec3 guard = guardGrip(feet, forward).m_82520_(0, kick, 0);
            // During the hold the blade stands nearly upright with a 0.12 forward lean, unlike the
            // raised stance's 0.10.
            Vec3 guardAxis = UP.m_82549_(forward.m_82490_(0.12)).m_82541_();
            // On release the hands lift from the guard toward the raised grip
            // while the blade tilts back.
            if (cast.released()) {
                // Release progress k runs from 0 to 1 over releaseTicks and drives both the grip
                // lift and the back tilt, so hands and blade arrive together.
                float k = VictoryBrush.easeOut(VictoryBrush.span(now, cast.releaseAt, cast.releaseTicks));
                Vec3 lifted = grip.m_82546_(forward.m_82490_(0.25)).m_82520_(0, 0.15, 0);
                Vec3 back = UP.m_82549_(forward.m_82490_(-0.4)).m_82541_(); // point back-up
                // The axis is renormalised after interpolation because a blend of two unit vectors
                // is shorter than one; heat is pinned at 1 once released.
                return new SwordPose(guard.m_165921_(lifted, k), guardAxis.m_165921_(back, k).m_82541_(),
                        VictoryBrush.right(forward), RAISED_REACH, reveal, 1.0f, dissolve);
            }
            return new SwordPose(guard, guardAxis, VictoryBrush.right(forward), RAISED_REACH, reveal, heat, dissolve);
        } else if (cast.hasCharge()) {
            float p = cast.chargeProgress(now);
            // Fast early emergence, then full heat as it forms.
            reveal = Mth.m_14179_(VictoryBrush.easeOut(VictoryBrush.span(p, 0.06, 0.52)), cast.formedAtCharge, 1.0f);
            // Already hot if it was fully formed when the charge began.
            heat = Math.max(cast.formedAtCharge >= 0.99f ? 0.55f : 0.0f,
                    VictoryBrush.smooth(VictoryBrush.span(p, 0.42, 0.5)));
            // Bob amplitude is 0.04 times (1 - p), shrinking to nothing at full charge, which
            // gives the settling look.
            bob = Math.sin((now - cast.chargeAt) * 0.35) * 0.04 * (1.0 - p); // restless, settling
        } else if (cast.raised()) {
            // Raised stance: the blade forms over the raise.
            double formTime = Math.min(24.0, cast.raiseDuration * 0.8);
            // formTime is 80% of the raise, capped at 24 ticks: a 20-tick raise forms the blade in
            // 16 ticks, and a 40-tick raise in 24.
            reveal = VictoryBrush.easeOut(VictoryBrush.span(now, cast.raiseAt, formTime));
            heat = VictoryBrush.smooth(cast.raiseProgress(now)) * 0.85f;
            bob = Math.sin((now - cast.raiseAt) * 0.12) * 0.06;
        } else {
            // No raise, charge, hold or strike is active, so nothing is drawn.
            return null;
        }
        // Bob moves only the grip; the axis stays fixed, so the whole blade rises and falls
        // without rotating.
        return new SwordPose(grip.m_82520_(0, bob, 0), raisedAxis(forward), VictoryBrush.right(forward),
                RAISED_REACH, reveal, heat, dissolve);
    }

    static boolean isFirstPersonSelf(VictoryCast cast) {
        // True only when the local player's entity id matches actorId and the camera is in first
        // person.
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == cast.actorId
                && minecraft.f_91066_.m_92176_().m_90612_();
    }

    /**
     * The sword's metal pushed toward the live identity colour: saturated
     * colours tint the blade itself, neutral ones keep the weapon's own
     * colours. The hot core stays.
     */
    static VictoryGreatsword.Palette palette(int coreColor) {
        // Saturation is (max - min) / max over the RGB channels. A pure red core gives saturation
        // 1 and a 28% halo blend, while grey gives 0 and keeps the base palette. Black returns 0
        // through the max == 0 guard.
        VictoryGreatsword.Palette base = VictoryGreatsword.HOLY;
        int r = (coreColor >> 16) & 0xFF;
        int g = (coreColor >> 8) & 0xFF;
        int b = coreColor & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        float saturation = max == 0 ? 0 : (float) (max - min) / max;
        // Colours under 0.25 saturation are treated as neutral and leave the weapon's own palette
        // untouched.
        if (saturation < 0.25f) {
            return base;
        }
        return new VictoryGreatsword.Palette(
                VictoryBrush.blend(base.halo(), coreColor, 0.28f * saturation),
                VictoryBrush.blend(base.body(), coreColor, 0.20f * saturation),
                base.core(), base.edge(),
                VictoryBrush.blend(base.guard(), coreColor, 0.35f * saturation),
                base.rune());
    }

    static void render(VictoryBrush brush, VictoryCast cast, double now, float partial) {
        // Every piece fades with the same dissolve value, and a fully dissolved cast skips drawing
        // entirely.
        float dissolve = cast.dissolve(now);
        if (dissolve <= 0.0f) {
            return;
        }
        // The live direction steers the ground circle and the lane; the strikes use their captured
        // firstDir and secondDir instead.
        Vec3 forward = cast.direction(now, partial);

        // The ground layer is drawn before the blade and returns on its own once the drop has
        // started.
        renderGround(brush, cast, now, forward, dissolve);

        SwordPose pose = pose(cast, now, partial);
        // Alpha at or below 0.003 is treated as invisible and skipped, the same cutoff used by the
        // ground and the lane.
        if (pose != null && pose.alpha() > 0.003f) {
            VictoryGreatsword.draw(brush, pose.grip(), pose.axis(), pose.flat(),
                    pose.reach(), 1.0, pose.reveal(), pose.heat(), pose.alpha(), now,
                    palette(cast.coreColor));
            // Before the strike, the blade carries strands of light climbing
            // its length.
            if (!cast.hasFirst() && pose.reveal() > 0.2f) {
                // The helix runs at full strength while charging and at 70% during the plain raise
                // or hold.
                renderAscendingLight(brush, pose, now, dissolve * (cast.hasCharge() ? 1.0f : 0.7f));
            }
        }
        // The ready flash is only possible during the charge, before the drop.
        if (!cast.hasFirst() && cast.hasCharge()) {
            renderReadyFlash(brush, cast, pose, now);
        }

        // The lane and tier flashes show only while holding and before the drop; both read the
        // tierAt stamps that tick writes.
        if (!Double.isNaN(cast.holdAt) && !cast.hasFirst()) {
            renderLane(brush, cast, now, forward, dissolve);
            renderTierFlash(brush, cast, pose, now);
        }
        if (cast.hasFirst()) {
            renderFirstSlash(brush, cast, now);
        }
        if (cast.hasSecond()) {
            renderSecondSlash(brush, cast, now);
        }
    }

    private static void renderGround(VictoryBrush brush, VictoryCast cast, double now, Vec3 forward, float dissolve) {
        // Once the drop starts, renderFirstSlash draws the ground and this circle stops.
        if (cast.hasFirst()) {
            return; // the scar owns the ground now
        }
        Vec3 ground = cast.feet.m_82520_(0, 0.04, 0);
        float reveal;
        float strength;
        // While charging, reveal never falls below formedAtCharge, and strength climbs from 0.75
        // to 1 over charge progress 0.60 to 0.95.
        if (cast.hasCharge()) {
            float p = cast.chargeProgress(now);
            reveal = Math.max(cast.formedAtCharge, VictoryBrush.easeOut(VictoryBrush.span(p, 0.0, 0.30)));
            strength = 0.75f + 0.25f * VictoryBrush.smooth(VictoryBrush.span(p, 0.60, 0.35));
        } else if (!Double.isNaN(cast.selfStart)) {
            // Gather fills over 20 ticks from selfStart. Energy climbs 0.0025 per tick on top of
            // selfEnergy and is clamped to 1, so starting from 0 it reaches 1 after 400 ticks.
            float gather = VictoryBrush.smooth(VictoryBrush.span(now, cast.selfStart, 20));
            float energy = Mth.m_14036_(cast.selfEnergy + (float) (now - cast.selfStart) * 0.0025f, 0.0f, 1.0f);
            // Once raised the circle opens with the raise; before that it only
            // gathers to a partial arc.
            reveal = cast.raised()
                    ? Math.max(gather, VictoryBrush.easeOut(cast.raiseProgress(now) * 3.0f))
                    : gather * 0.45f;
            // Strength spans 0.35 at zero energy to 0.8 at full energy.
            strength = 0.35f + energy * 0.45f;
        } else {
            return;
        }
        float alpha = reveal * strength * dissolve;
        if (alpha <= 0.003f) {
            return;
        }

        // Spin advances 0.012 radians per tick; the inner dashed ring turns 1.6 times as fast in
        // the opposite direction.
        double spin = now * 0.012;
        // The arc reaches a full circle once reveal reaches about 0.91, because the 1.1 factor
        // saturates the clamp early.
        double sweep = 6.2831855F * VictoryBrush.clamp01(reveal * 1.1f);
        Vec3 x = new Vec3(1, 0, 0);
        Vec3 z = new Vec3(0, 0, 1);
        brush.groundDisc(brush.glow, ground, 3.4, GOLD, 0.07f * alpha, 0.0f);
        brush.circle(brush.glow, ground, x, z, 3.1, 0.06, spin, spin + sweep, GOLD, 0.70f * alpha);
        brush.circle(brush.glow, ground, x, z, 2.55, 0.035, -spin * 1.6, -spin * 1.6 + sweep, PALE, 0.55f * alpha);
        brush.circle(brush.glow, ground, x, z, 1.05, 0.05, PALE, 0.50f * alpha * reveal);
        for (int k = 0; k < 32; k++) {
            // The 32 ticks are spaced 2 pi / 32 apart from the current spin. The loop stops at the
            // first one past the drawn arc, so ticks appear in order as the circle opens; every
            // fourth, 8 in all, is major.
            double a = spin + k * 6.2831855F / 32.0;
            if (a - spin > sweep) {
                break;
            }
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            boolean major = k % 4 == 0;
            brush.groundStrip(brush.glow, ground.m_82549_(dir.m_82490_(2.62)), ground.m_82549_(dir.m_82490_(major ? 3.05 : 2.85)),
                    0.025, 0.02, PALE, 0.60f * alpha, GOLD, 0.40f * alpha);
            if (major) {
                Vec3 tangent = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
                // Outer mark at every major division: a cross bar and a short spike.
                Vec3 mark = ground.m_82549_(dir.m_82490_(3.45));
                brush.groundStrip(brush.glow, mark.m_82546_(tangent.m_82490_(0.22)), mark.m_82549_(tangent.m_82490_(0.22)), 0.03, 0.03, GOLD, 0.55f * alpha, GOLD, 0.55f * alpha);
                brush.groundStrip(brush.glow, mark, mark.m_82549_(dir.m_82490_(0.30)), 0.03, 0.0, PALE, 0.60f * alpha, PALE, 0.0f);
            }
        }

        Vec3 right = VictoryBrush.right(forward);
        // Two strips run from 0.5 either side at 3.3 ahead and meet at 4.2 ahead, forming an
        // arrowhead that shows the live facing.
        Vec3 tip = ground.m_82549_(forward.m_82490_(4.2));
        brush.groundStrip(brush.glow, ground.m_82549_(forward.m_82490_(3.3)).m_82549_(right.m_82490_(0.5)), tip, 0.05, 0.03, GOLD, 0.5f * alpha, PALE, 0.8f * alpha);
        brush.groundStrip(brush.glow, ground.m_82549_(forward.m_82490_(3.3)).m_82546_(right.m_82490_(0.5)), tip, 0.05, 0.03, GOLD, 0.5f * alpha, PALE, 0.8f * alpha);
    }

    /** A double helix of light spiralling up the blade. */
    private static void renderAscendingLight(VictoryBrush brush, SwordPose pose, double now, float alpha) {
        Vec3 axis = pose.axis();
        Vec3 a = pose.flat();
        // flat and axis x flat span the blade's cross-section, the plane in which each strand
        // circles.
        Vec3 b = axis.m_82537_(a).m_82541_();
        int count = 22;
        for (int strand = 0; strand < 2; strand++) {
            Vec3[] points = new Vec3[count];
            float[] widths = new float[count];
            float[] alphas = new float[count];
            int[] colors = new int[count];
            for (int i = 0; i < count; i++) {
                double t = i / (double) (count - 1);
                // Strands run from 0.8 up the blade to 0.4 short of the drawn tip; for reach 17.5
                // fully drawn, that is 0.8 to 17.1.
                double along = 0.8 + t * (pose.reach() * pose.reveal() - 1.2);
                // A twist of 9 radians over the length is about 1.4 turns; the pi offset puts the
                // second strand opposite the first, making a double helix.
                double angle = now * 0.22 + t * 9.0 + strand * Math.PI;
                // Radius narrows from 1.15 at the bottom to 0.6 at the top.
                double radius = 1.15 - t * 0.55;
                points[i] = pose.grip()
                        .m_82549_(axis.m_82490_(along))
                        .m_82549_(a.m_82490_(Math.cos(angle) * radius))
                        .m_82549_(b.m_82490_(Math.sin(angle) * radius));
                widths[i] = 0.06f;
                float wave = 0.5f + 0.5f * Mth.m_14031_((float) (t * 14 - now * 0.5));
                // The sin(t pi) factor makes both ends of each strand fully transparent, and the
                // wave term adds travelling bright bands.
                alphas[i] = alpha * 0.28f * wave * (float) Math.sin(t * Math.PI) * pose.alpha();
                colors[i] = strand == 0 ? PALE : GOLD;
            }
            brush.ribbon(brush.glow, points, count, widths, alphas, colors);
        }
    }

    /** The corridor the strike will carve, flaring and speeding up with the tier. */
    private static void renderLane(VictoryBrush brush, VictoryCast cast, double now, Vec3 forward, float dissolve) {
        int tier = cast.tierAt(now);
        int color = VictoryCast.tierColor(tier);
        // An unstamped tier uses 99 ticks, which makes the flare e^-29.7, effectively zero.
        double since = Double.isNaN(cast.tierAt[tier]) ? 99.0 : now - cast.tierAt[tier];
        float flare = (float) Math.exp(-since * 0.3);
        float grow = VictoryBrush.easeOut(VictoryBrush.span(now, cast.holdAt, 6));
        // Examples: tier 0 with no flare gives 0.8 of grow times dissolve, and tier 4 just after
        // its stamp gives 0.8 + 0.4 + 0.5 = 1.7. Release then multiplies this by up to 2.
        float alpha = dissolve * grow * (0.8f + 0.1f * tier + 0.5f * flare);
        if (cast.released()) {
            alpha *= 1.0f + VictoryBrush.span(now, cast.releaseAt, cast.releaseTicks);
        }
        if (alpha <= 0.003f) {
            return;
        }
        // The lane grows to 20 blocks over 6 ticks from holdAt and starts 0.8 in front of the
        // feet.
        double length = 20.0 * grow;
        double half = 2.5;
        Vec3 right = VictoryBrush.right(forward);
        Vec3 ground = cast.feet.m_82520_(0, 0.05, 0);
        Vec3 start = ground.m_82549_(forward.m_82490_(0.8));
        Vec3 end = ground.m_82549_(forward.m_82490_(0.8 + length));

        brush.groundStrip(brush.glow, start, end, half, half, color, 0.10f * alpha, color, 0.04f * alpha);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 a = start.m_82549_(right.m_82490_(s * half));
            // Each edge widens by 0.4 toward the far end, which splays the lane slightly.
            Vec3 b = end.m_82549_(right.m_82490_(s * (half + 0.4)));
            brush.groundStrip(brush.glow, a, b, 0.09, 0.12, PALE, 0.9f * alpha, color, 0.95f * alpha);
            // Distance ticks every 1.25 blocks, longer on every fourth.
            for (int k = 1; k * 1.25 < length; k++) {
                double f = k * 1.25 / length;
                Vec3 at = a.m_165921_(b, f);
                double tick = (k % 4 == 0) ? 0.55 : 0.25;
                brush.groundStrip(brush.glow, at, at.m_82546_(right.m_82490_(s * tick)), 0.035, 0.02, color, 0.6f * alpha, color, 0.0f);
            }
        }
        brush.groundStrip(brush.glow, end.m_82546_(right.m_82490_(half + 0.4)), end.m_82549_(right.m_82490_(half + 0.4)), 0.05, 0.05, color, 0.7f * alpha, color, 0.7f * alpha);

        // Chevrons marching down the lane.
        double speed = 0.35 + 0.15 * tier;
        for (int i = 0; i < 6; i++) {
            // Six chevrons are spaced length/6 apart and wrap modulo length. Speed is 0.35 per
            // tick at tier 0, a lap in about 57 ticks, and 0.95 at tier 4, about 21 ticks.
            double d = (now * speed + i * length / 6) % length;
            // The sine fade is zero at both lane ends, which hides the wrap from end to start.
            float fade = (float) Math.sin(Math.PI * d / length);
            Vec3 c = start.m_82549_(forward.m_82490_(d));
            // Two strips from 1.1 either side meet 0.7 further down the lane, forming a V that
            // points along forward.
            brush.groundStrip(brush.glow, c.m_82549_(right.m_82490_(1.1)), c.m_82549_(forward.m_82490_(0.7)), 0.05, 0.05, color, 0.6f * alpha * fade, PALE, 0.8f * alpha * fade);
            brush.groundStrip(brush.glow, c.m_82546_(right.m_82490_(1.1)), c.m_82549_(forward.m_82490_(0.7)), 0.05, 0.05, color, 0.6f * alpha * fade, PALE, 0.8f * alpha * fade);
        }
    }

    /** Each tier threshold crossed flashes around the blade. */
    private static void renderTierFlash(VictoryBrush brush, VictoryCast cast, SwordPose pose, double now) {
        if (pose == null) {
            return;
        }
        // All four slots are scanned whatever the current tier; unstamped ones are NaN and
        // skipped, so each tier that tickHold stamped flashes for 10 ticks.
        for (int tier = 1; tier <= 4; tier++) {
            double at = cast.tierAt[tier];
            if (Double.isNaN(at)) {
                continue;
            }
            double t = now - at;
            if (t < 0 || t > 10) {
                continue;
            }
            float fade = 1.0f - VictoryBrush.span(t, 0, 10);
            int color = VictoryCast.tierColor(tier);
            Vec3 grip = pose.grip();
            // depth completes the cross-plane basis with flat, so the rings lie perpendicular to
            // the blade.
            Vec3 depth = pose.axis().m_82537_(pose.flat()).m_82541_();
            // Expanding rings in the blade's cross plane...
            double r = 0.4 + VictoryBrush.easeOut((float) (t / 10)) * (1.6 + 0.6 * tier);
            brush.circle(brush.glow, grip, pose.flat(), depth, r, 0.08 + 0.02 * tier, color, 0.85f * fade);
            brush.circle(brush.glow, grip.m_82549_(pose.axis().m_82490_(1.2)), pose.flat(), depth, r * 0.7, 0.05, WHITE, 0.6f * fade);
            // ...star flashes at the grip...
            brush.glint(brush.glow, grip, (1.2 + 0.5 * tier) * (0.4 + fade), tier >= 4 ? 8 : 4, now * 0.05, WHITE, 0.95f * fade);
            brush.glint(brush.glow, grip, (2.2 + 0.8 * tier) * fade, 4, Math.PI / 4, color, 0.7f * fade);
            // ...and a ground ring that spreads wider with each tier.
            double gr = 0.8 + VictoryBrush.easeOut((float) (t / 10)) * (2.5 + 1.2 * tier);
            brush.groundCircle(brush.glow, cast.feet.m_82520_(0, 0.06, 0), gr, 0.1 + 0.03 * tier, color, 0.7f * fade);
        }
    }

    private static void renderReadyFlash(VictoryBrush brush, VictoryCast cast, SwordPose pose, double now) {
        if (pose == null) {
            return;
        }
        // The flash time is taken from chargeAt and chargeDuration directly rather than from
        // chargeProgress, and the flash lasts 8 ticks from there.
        double readyAt = cast.chargeAt + cast.chargeDuration * 0.9;
        double t = now - readyAt;
        if (t < 0 || t > 8) {
            return;
        }
        float fade = 1.0f - VictoryBrush.span(t, 0, 8);
        Vec3 tip = pose.tip();
        // The ring expands from 0.6 to 5.1 around the drawn tip.
        double radius = 0.6 + VictoryBrush.easeOut((float) (t / 8)) * 4.5;
        // Ring in the blade's cross plane plus a star at the tip.
        Vec3 depth = pose.axis().m_82537_(pose.flat()).m_82541_();
        brush.circle(brush.glow, tip, pose.flat(), depth, radius, 0.12, WHITE, 0.7f * fade);
        brush.glint(brush.glow, tip, 3.5 * fade + 0.8, 4, Math.PI / 4, WHITE, 0.9f * fade);
    }

    /** Phase 1: the drop's streak and the searing track it leaves. */
    private static void renderFirstSlash(VictoryBrush brush, VictoryCast cast, double now) {
        double t = now - cast.firstAt;
        // The whole first-slash show lasts FALL_TICKS+37, which is 40 ticks.
        if (t < 0 || t > FALL_TICKS + 37) {
            return;
        }
        Vec3 forward = cast.firstDir;
        Vec3 right = VictoryBrush.right(forward);
        Vec3 feet = cast.feet;
        float dissolve = cast.dissolve(now);

        // The streak: the blade's own path as it falls — a band from near
        // the grip out to full reach, brightest at the leading edge.
        if (t < 4.5) {
            // The band covers the last 1.3 ticks of the fall's path. After the fall completes,
            // lead holds at 3 and lag at 1.7, so the trail freezes in place while fade runs from
            // t=3 to 4.5.
            double lead = Math.min(t, FALL_TICKS);
            double lag = Math.max(0.0, lead - 1.3);
            float fade = 1.0f - VictoryBrush.span(t, FALL_TICKS, 1.5);
            int steps = 18;
            Vec3[] inner = new Vec3[steps];
            Vec3[] outer = new Vec3[steps];
            Vec3[] edge = new Vec3[steps];
            int[] innerColors = new int[steps];
            int[] outerColors = new int[steps];
            float[] innerAlphas = new float[steps];
            float[] outerAlphas = new float[steps];
            for (int i = 0; i < steps; i++) {
                double u = i / (double) (steps - 1);
                // The fall is re-evaluated at 18 moments between lag and lead: u=0 is the oldest
                // sample and u=1 the current blade.
                double time = Mth.m_14139_(u, lag, lead);
                double theta = fallAngle(time);
                float fall = VictoryBrush.easeIn((float) (time / FALL_TICKS));
                // This is the same grip path pose uses for the drop, so the streak follows the
                // drawn blade exactly.
                Vec3 grip = raisedGrip(feet, forward).m_165921_(feet.m_82520_(0, 1.20, 0).m_82549_(forward.m_82490_(0.70)), fall);
                Vec3 axis = UP.m_82490_(Math.cos(theta)).m_82549_(forward.m_82490_(Math.sin(theta)));
                // Inner starts 3 from the grip and edge sits at 14; with inner alpha 0, the first
                // band brightens from the hilt side out toward the edge.
                inner[i] = grip.m_82549_(axis.m_82490_(3.0));
                outer[i] = grip.m_82549_(axis.m_82490_(RAISED_REACH));
                edge[i] = grip.m_82549_(axis.m_82490_(14.0));
                // u^1.6 keeps old samples faint: u=0.5 gives about 0.33 and u=1 gives 1, so the
                // leading edge is brightest.
                float weight = (float) Math.pow(u, 1.6);
                innerColors[i] = GOLD;
                outerColors[i] = VictoryBrush.blend(GOLD, WHITE, weight);
                innerAlphas[i] = 0.0f;
                outerAlphas[i] = 0.55f * weight * fade * dissolve;
            }
            // The edge line carries 70% of the outer alpha, so brightness peaks at the outer rim.
            brush.band(brush.glow, inner, edge, steps, innerColors, innerAlphas, outerColors, scaledArray(outerAlphas, 0.70f));
            brush.band(brush.glow, edge, outer, steps, outerColors, scaledArray(outerAlphas, 0.70f), outerColors, outerAlphas);
        }
        // The mark opens when the fall completes.
        if (t < FALL_TICKS) {
            return;
        }
        double after = t - FALL_TICKS;
        Vec3 ground = feet.m_82520_(0, 0.06, 0);
        // The corridor grows over 2.5 ticks to end at 0.8 + 19.2 = 20 blocks ahead, the same
        // length the lane scar uses.
        float grow = VictoryBrush.easeOut(VictoryBrush.span(after, 0, 2.5));
        float lineFade = (1.0f - VictoryBrush.smooth(VictoryBrush.span(after, 2.0, 12))) * dissolve;
        Vec3 start = ground.m_82549_(forward.m_82490_(0.8));
        Vec3 end = ground.m_82549_(forward.m_82490_(0.8 + 19.2 * grow));
        // Width narrows from 1.2 to 0.35 over the first 8 ticks after impact.
        double width = Mth.m_14139_(VictoryBrush.span(after, 0, 8), 1.2, 0.35);

        brush.groundStrip(brush.glow, start, end, width, width * 0.6, WHITE, 0.85f * lineFade, GOLD, 0.6f * lineFade);
        brush.groundStrip(brush.glow, start, end, width * 3.0, width * 2.0, GOLD, 0.22f * lineFade, EMBER, 0.12f * lineFade);
        // A thin white line hovering over the track.
        brush.line(brush.glow, start.m_82520_(0, 0.3, 0), end.m_82520_(0, 0.3, 0), 0.35 * lineFade + 0.05, WHITE, 0.45f * lineFade);

        // From tier 1 the accent takes the tier colour, and the effects grow
        // with power.
        int tier = cast.tier;
        int accent = tier > 0 ? VictoryCast.tierColor(tier) : GOLD;
        // Power is 1.0 at tier 0 and 1.72 at tier 4; it scales the flames and the lashes.
        double power = 1.0 + 0.18 * tier;
        // ...that ERUPTS along its length — fire rising from the scar.
        float riftFade = (1.0f - VictoryBrush.smooth(VictoryBrush.span(after, 3.0, 9.0))) * dissolve;
        if (riftFade > 0.003f) {
            int n = 44;
            Vec3[] base = new Vec3[n];
            Vec3[] top = new Vec3[n];
            Vec3[] core = new Vec3[n];
            int[] baseColors = new int[n];
            int[] topColors = new int[n];
            float[] baseAlphas = new float[n];
            float[] topAlphas = new float[n];
            float[] coreAlphas = new float[n];
            float rise = VictoryBrush.easeOut(VictoryBrush.span(after, 0, 2.0));
            float fall = VictoryBrush.smooth(VictoryBrush.span(after, 4.0, 8.0));
            for (int i = 0; i < n; i++) {
                double u = i / (double) (n - 1);
                double d = 0.8 + 19.2 * u;
                // Samples beyond the corridor's current end get zero height and alpha, so the fire
                // advances with the crack. The 0.01 allowance keeps the last sample lit once fully
                // grown.
                float reached = d <= 0.8 + 19.2 * grow + 0.01 ? 1.0f : 0.0f;
                // The hash and sine terms both depend on the seed, so the flame silhouette stays
                // the same on every frame of one cast.
                double jag = 0.55 + 0.45 * VictoryBrush.hash(cast.seed, i + 40) + 0.25 * Math.sin(u * 23 + cast.seed);
                // Flames grow with power and shrink toward the far end.
                double height = (2.2 + 3.2 * power) * rise * (1.0f - fall)
                        * jag * (1.0 - 0.45 * u) * reached;
                base[i] = ground.m_82549_(forward.m_82490_(d));
                top[i] = base[i].m_82520_(0, height, 0);
                core[i] = base[i].m_82520_(0, height * 0.45, 0);
                // Alpha ramps in between distances 2 and 6, so the flames do not start at the
                // caster's feet.
                float near = VictoryBrush.smooth(VictoryBrush.span(d, 2.0, 4.0));
                baseColors[i] = PALE;
                topColors[i] = accent;
                baseAlphas[i] = 0.60f * riftFade * reached * near;
                coreAlphas[i] = 0.32f * riftFade * reached * near;
                topAlphas[i] = 0.0f;
            }
            // The outer band fades from 60% of the base alpha to nothing at the top; the second
            // band adds a brighter core up to 45% of the height.
            brush.band(brush.glow, base, top, n, baseColors, scaledArray(baseAlphas, 0.60f), topColors, topAlphas);
            brush.band(brush.glow, base, core, n, baseColors, baseAlphas, baseColors, coreAlphas);
        }

        // Lateral lashes spread off the corridor, farther with more power.
        float split = VictoryBrush.span(after, 0, 11);
        if (split < 1.0f) {
            float a = (1.0f - split) * dissolve;
            for (int s = -1; s <= 1; s += 2) {
                // Lashes slide outward to 0.6 + 7.5 x power: 8.1 at tier 0 and 13.5 at tier 4, and
                // they are 15% wider at the far end.
                double off = 0.6 + 7.5 * power * VictoryBrush.easeOut(split);
                Vec3 sa = start.m_82549_(right.m_82490_(s * off));
                Vec3 sb = end.m_82549_(right.m_82490_(s * off * 1.15));
                brush.groundStrip(brush.glow, sa, sb, 0.30, 0.45, accent, 0.55f * a, PALE, 0.35f * a);
                brush.groundStrip(brush.glow, sa, sb, 0.07, 0.09, WHITE, 0.8f * a, WHITE, 0.5f * a);
            }
        }
        // Crest flash above the bite.
        float flash = 1.0f - VictoryBrush.span(after, 0, 5);
        if (flash > 0) {
            Vec3 bite = ground.m_82549_(forward.m_82490_(2.4)).m_82520_(0, 0.7, 0);
            // The seed-based rotation turns the eight-pointed star differently for each cast.
            brush.glint(brush.glow, bite, (2.0 + 0.6 * tier) * (0.4 + flash), 8, cast.seed % 7 * 0.3, PALE, 0.5f * flash);
            brush.glint(brush.glow, bite, (3.6 + 1.0 * tier) * flash, 4, Math.PI / 4, accent, 0.45f * flash);
            brush.sprite(brush.glow, bite, 0.8 + 0.25 * tier * flash, GOLD, 0.25f * flash * flash);
        }

        // Pillars of light bursting along the scar, staggered.
        for (int k = 0; k < 5; k++) {
            // Five pillars start 0.55 ticks apart at distances 3.5, 7.1, 10.7, 14.3 and 17.9, all
            // inside the 20-block corridor; each lives 9 ticks.
            double at = k * 0.55;
            double age = after - at;
            if (age < 0 || age > 9) {
                continue;
            }
            float envelope = VictoryBrush.envelope(age, 9, 0.8, 6.5) * dissolve;
            double distance = 3.5 + k * 3.6;
            double lateral = (VictoryBrush.hash(cast.seed, k) - 0.5) * 0.5;
            Vec3 foot = ground.m_82549_(forward.m_82490_(distance)).m_82549_(right.m_82490_(lateral));
            // Height is fixed per pillar by the seed, between 3 and 5.5, and eases up over 2
            // ticks.
            double height = (3.0 + VictoryBrush.hash(cast.seed, k + 11) * 2.5) * VictoryBrush.easeOut((float) (age / 2.0));
            Vec3 top = foot.m_82520_(0, height, 0);
            brush.line(brush.glow, foot, top, 0.55, 0.08, GOLD, 0.35f * envelope, GOLD, 0.0f);
            brush.line(brush.glow, foot, top, 0.14, 0.02, WHITE, 0.9f * envelope, PALE, 0.1f * envelope);
            double ring = 0.4 + VictoryBrush.easeOut((float) (age / 6.0)) * 2.2;
            brush.groundCircle(brush.glow, foot, ring, 0.12, PALE, 0.6f * envelope);
        }

        // A shockwave that leaves the feet and spreads outward.
        float shock = VictoryBrush.span(after, 0, 7);
        if (shock < 1.0f) {
            // The ring spreads from 0.8 to 6.8 over 7 ticks and fades as it goes.
            brush.groundCircle(brush.glow, ground, 0.8 + VictoryBrush.easeOut(shock) * 6.0, 0.25, GOLD, 0.55f * (1.0f - shock) * dissolve);
        }
    }

    /** Phase 2: the horizontal wave, tail sweeping with the slash. */
    private static void renderSecondSlash(VictoryBrush brush, VictoryCast cast, double now) {
        double t = now - cast.secondAt;
        // The sweep's effects last SWEEP_TICKS+26, which is 30 ticks.
        if (t < 0 || t > SWEEP_TICKS + 26) {
            return;
        }
        Vec3 forward = cast.secondDir;
        Vec3 feet = cast.feet;
        float dissolve = cast.dissolve(now);
        // This grip omits the 0.35 heading offset pose applies, so the trail is centred on the
        // body.
        Vec3 grip = feet.m_82520_(0, SWEEP_GRIP_HEIGHT, 0);

        if (t < SWEEP_TICKS + 2) {
            // Tip-trace streak: the blade's own path at slash speed.
            double lead = Math.min(t, SWEEP_TICKS);
            // The trail covers the last 1.5 ticks of the sweep, and its samples are resampled the
            // same way as the drop's.
            double lag = Math.max(0.0, lead - 1.5);
            float fade = 1.0f - VictoryBrush.span(t, SWEEP_TICKS, 2.0);
            int steps = 24;
            Vec3[] inner = new Vec3[steps];
            Vec3[] edge = new Vec3[steps];
            Vec3[] outer = new Vec3[steps];
            int[] innerColors = new int[steps];
            int[] outerColors = new int[steps];
            float[] innerAlphas = new float[steps];
            float[] outerAlphas = new float[steps];
            for (int i = 0; i < steps; i++) {
                double u = i / (double) (steps - 1);
                Vec3 axis = sweepAxis(forward, sweepAngle(Mth.m_14139_(u, lag, lead)));
                // innerAlphas is never written, so Java's zero initialisation leaves the hilt side
                // transparent, matching the drop streak's explicit zeros.
                inner[i] = grip.m_82549_(axis.m_82490_(2.5));
                edge[i] = grip.m_82549_(axis.m_82490_(12.168));
                outer[i] = grip.m_82549_(axis.m_82490_(SWEEP_REACH));
                float weight = (float) Math.pow(u, 1.5);
                innerColors[i] = GOLD;
                outerColors[i] = VictoryBrush.blend(GOLD, WHITE, weight);
                outerAlphas[i] = 0.50f * weight * fade * dissolve;
            }
            brush.band(brush.glow, inner, edge, steps, innerColors, innerAlphas, outerColors, scaledArray(outerAlphas, 0.65f));
            brush.band(brush.glow, edge, outer, steps, outerColors, scaledArray(outerAlphas, 0.65f), outerColors, outerAlphas);
        }

        // The angle is clamped to the sweep's end, so after 4 ticks the wavefront stays at its
        // full arc while it fades.
        double reached = sweepAngle(Math.min(t, SWEEP_TICKS));
        float groundFade = (1.0f - VictoryBrush.smooth(VictoryBrush.span(t, SWEEP_TICKS, 14))) * dissolve;
        Vec3 ground = feet.m_82520_(0, 0.06, 0);
        Vec3 right = VictoryBrush.right(forward);
        // Wavefront: a ground arc swept out to the elapsed angle.
        double baseYaw = Math.atan2(forward.f_82481_, forward.f_82479_);
        // This is the sine of the turn from forward to right in that parameterisation, and it
        // decides whether positive sweep angles run up or down the circle's angle. The fallback of
        // 1 covers a zero result.
        double sign = Math.signum(right.f_82481_ * forward.f_82479_ - right.f_82479_ * forward.f_82481_);
        if (sign == 0) {
            sign = 1;
        }
        double from = baseYaw + sign * -SWEEP_HALF_ANGLE;
        double to = baseYaw + sign * reached;
        Vec3 x = new Vec3(1, 0, 0);
        Vec3 z = new Vec3(0, 0, 1);
        // The arc draws at full presence from the start and fades with the wave.
        brush.circle(brush.glow, ground, x, z, 13.6, 0.50, Math.min(from, to), Math.max(from, to), GOLD, 0.40f * groundFade);
        brush.circle(brush.glow, ground, x, z, 13.6, 0.12, Math.min(from, to), Math.max(from, to), WHITE, 0.75f * groundFade);
        // Final shockwave.
        float shock = VictoryBrush.span(t, 1, 9);
        if (shock > 0.0f && shock < 1.0f) {
            brush.groundCircle(brush.glow, ground, 1.0 + VictoryBrush.easeOut(shock) * 14.0, 0.35, GOLD, 0.45f * (1.0f - shock) * dissolve);
        }
    }

    /**
     * Called per tick, so the pose uses partial 1.0, the end-of-tick state.
     */
    static void tick(VictoryCast cast, double now) {
        if (cast.dissolve(now) <= 0.0f) {
            return;
        }
        SwordPose pose = pose(cast, now, 1.0f);
        Vec3 feet = cast.feet;

        // The hold before the drop is handled entirely by tickHold, and this return skips the
        // charge and strike logic.
        if (!cast.hasFirst() && !Double.isNaN(cast.holdAt)) {
            tickHold(cast, now, pose);
            return;
        }

        if (!cast.hasFirst()) {
            // Wisps pour into the point only while it is still forming.
            boolean charging = cast.hasCharge() && cast.chargeProgress(now) < 0.85f;
            boolean selfCharging = !cast.hasCharge() && cast.selfActive;
            if (charging || selfCharging) {
                // The wisps home on a point 1.2 up the blade once it is visible; before that they
                // aim at chest height, 0.35 along the live aim.
                Vec3 target = pose != null && pose.reveal() > 0.1f
                        ? pose.pointAt(1.2)
                        : feet.m_82520_(0, 1.1, 0).m_82549_(cast.liveDir.m_82490_(0.35)); // follows the live aim
                // Charging spawns 3 wisps per tick. The self raise spawns 1, plus a second with
                // probability selfEnergy.
                int count = charging ? 3 : 1 + (RANDOM.m_188501_() < cast.selfEnergy ? 1 : 0);
                for (int i = 0; i < count; i++) {
                    double angle = RANDOM.m_188500_() * 6.2831855F;
                    // Wisps start on a ring 3.5 to 6 blocks out, move tangentially and are pulled
                    // toward the target, giving a spiral inflow.
                    double radius = 3.5 + RANDOM.m_188500_() * 2.5;
                    Vec3 at = feet.m_82520_(Math.cos(angle) * radius, 0.1 + RANDOM.m_188500_() * 2.4, Math.sin(angle) * radius);
                    Vec3 swirl = new Vec3(-Math.sin(angle), 0.02, Math.cos(angle)).m_82490_(0.06);
                    VictoryMotes.light(at, swirl, 0.07f, 0.03f, 0xFFC860, 0.85f, 40).fadeTo(0xFFF4D0).attract(target, 0.02f).physics(0.9f, 0.0f).envelope(0.2f, 0.7f);
                }
            }
            // Ready flash once the charge reaches 90%.
            if (cast.hasCharge() && cast.chargeProgress(now) >= 0.9f && pose != null && cast.fire(EVT_READY)) {
                burst(pose.tip(), 18, 0.18, 0xFFF4D0, GOLD, 14);
            }
            // Self raise complete.
            if (!cast.hasCharge() && cast.raised() && cast.raiseProgress(now) >= 1.0f
                    && pose != null && cast.fire(EVT_SELF_READY)) {
                burst(pose.tip(), 12, 0.12, 0xFFF4D0, GOLD, 12);
            }
            return;
        }

        double t = now - cast.firstAt;
        Vec3 forward = cast.firstDir;

        // Impact beat: fires once when the fall completes.
        if (t >= FALL_TICKS && cast.fire(EVT_FIRST_IMPACT)) {
            Vec3 ground = feet.m_82520_(0, 0.1, 0);
            impact(cast, ground, forward);
            // Sparks along the whole corridor, plus slow dust.
            for (int i = 0; i < 44; i++) {
                double d = 1.0 + RANDOM.m_188500_() * 18.5;
                Vec3 at = ground.m_82549_(forward.m_82490_(d)).m_82549_(VictoryBrush.right(forward).m_82490_((RANDOM.m_188500_() - 0.5) * 0.8));
                Vec3 v = new Vec3((RANDOM.m_188500_() - 0.5) * 0.25, 0.18 + RANDOM.m_188500_() * 0.30, (RANDOM.m_188500_() - 0.5) * 0.25);
                VictoryMotes.spawn(1, at, v, 0.05f, 0.02f, 0xFFE9B0, 0.9f, 12 + RANDOM.m_188503_(12), true).fadeTo(EMBER).physics(0.9f, -0.03f).streak(1.5f);
            }
            for (int i = 0; i < 22; i++) {
                double d = 1.0 + RANDOM.m_188500_() * 18.0;
                Vec3 at = ground.m_82549_(forward.m_82490_(d));
                VictoryMotes.spawn(0, at, new Vec3((RANDOM.m_188500_() - 0.5) * 0.05, 0.02 + RANDOM.m_188500_() * 0.03, (RANDOM.m_188500_() - 0.5) * 0.05), 0.35f, 1.3f, 0x5E5040, 0.22f, 40 + RANDOM.m_188503_(20), false).physics(0.95f, 0.0f);
            }
        }

        // Sparks at the tip while the blade is only partly drawn.
        if (pose != null && pose.reveal() < 0.999f && pose.reveal() > 0.02f) {
            Vec3 front = pose.tip();
            for (int i = 0; i < 4; i++) {
                VictoryMotes.light(front.m_82520_((RANDOM.m_188500_() - 0.5) * 0.8, (RANDOM.m_188500_() - 0.5) * 0.8, (RANDOM.m_188500_() - 0.5) * 0.8),
                        new Vec3((RANDOM.m_188500_() - 0.5) * 0.04, 0.05 + RANDOM.m_188500_() * 0.04, (RANDOM.m_188500_() - 0.5) * 0.04),
                        0.12f, 0.03f, PALE, 0.8f, 26).fadeTo(GOLD);
            }
        }

        if (cast.hasSecond()) {
            double ts = now - cast.secondAt;
            // Wave sparks run through the sweep plus half a tick, placed 4 to 14 blocks out along
            // the current blade heading.
            if (ts >= 0 && ts <= SWEEP_TICKS + 0.5) {
                Vec3 axis = sweepAxis(cast.secondDir, sweepAngle(ts));
                // The wave rides low and outward as it sweeps.
                Vec3 horizontal = new Vec3(axis.f_82479_, 0, axis.f_82481_).m_82541_();
                for (int i = 0; i < 6; i++) {
                    double d = 4.0 + RANDOM.m_188500_() * 10.0;
                    Vec3 at = feet.m_82549_(horizontal.m_82490_(d)).m_82520_(0, 0.15, 0);
                    Vec3 velocity = horizontal.m_82490_(0.12).m_82520_(0, 0.15 + RANDOM.m_188500_() * 0.2, 0);
                    VictoryMotes.spawn(1, at, velocity, 0.05f, 0.02f, 0xFFE9B0, 0.85f, 12 + RANDOM.m_188503_(10), true).fadeTo(EMBER).physics(0.9f, -0.03f).streak(1.4f);
                }
            }
            // This is checked on every tick once hasSecond is true, without looking at ts, so the
            // burst fires on the first such tick.
            if (cast.fire(EVT_SECOND_START)) {
                burst(feet.m_82520_(0, 1.4, 0), 10, 0.2, 0xFFF4D0, GOLD, 12);
            }
        }
    }

    private static void tickHold(VictoryCast cast, double now, SwordPose pose) {
        Vec3 feet = cast.feet;
        int tier = cast.tierAt(now);
        int color = VictoryCast.tierColor(tier);
        // Motes gather toward the grip.
        Vec3 grip = pose != null ? pose.grip() : feet.m_82520_(0, 2.1, 0);
        if (cast.holding()) {
            // Motes per tick rise as 2 + tier, and the spawn ring tightens with tier: the outer
            // radius is 4.2 at tier 0 and 3.2 at tier 4.
            int count = 2 + tier;
            for (int i = 0; i < count; i++) {
                double angle = RANDOM.m_188500_() * 6.2831855F;
                double radius = 1.6 + RANDOM.m_188500_() * (2.6 - 0.25 * tier);
                Vec3 at = feet.m_82520_(Math.cos(angle) * radius, 0.1 + RANDOM.m_188500_() * 2.2, Math.sin(angle) * radius);
                Vec3 swirl = new Vec3(-Math.sin(angle), 0.04 + 0.01 * tier, Math.cos(angle)).m_82490_(0.12 + 0.03 * tier);
                VictoryMotes.light(at, swirl, 0.06f + 0.01f * tier, 0.02f, color, 0.9f, 26).fadeTo(0xFFF4D0).attract(grip, 0.012f + 0.006f * tier).physics(0.92f, 0.0f).envelope(0.15f, 0.6f);
            }
            // There is a one-in-three chance per tick of a flash sprite at the grip.
            if (RANDOM.m_188503_(3) == 0) {
                Vec3 p = grip.m_82520_((RANDOM.m_188500_() - 0.5) * 0.6, (RANDOM.m_188500_() - 0.5) * 0.6, (RANDOM.m_188500_() - 0.5) * 0.6);
                VictoryMotes.spawn(3, p, Vec3.f_82478_, 0.12f + 0.04f * tier, 0.0f, color, 0.9f, 8, true);
            }
        }

        // Each tier crossed: a burst and ground ring of that tier's colour,
        // its sound cue, and a camera punch for the caster.
        for (int k = 1; k <= tier; k++) {
            // Every tier up to the current one is tried, so a jump from tier 1 to 3 within one
            // tick still fires tier 2 once. The tierAt[k] stamped here feeds pose's kick,
            // renderLane and renderTierFlash.
            if (cast.fire(EVT_TIER + k)) {
                cast.tierAt[k] = now;
                int c = VictoryCast.tierColor(k);
                // Burst count, speed and life all grow with k: 22 motes at tier 1 and 46 at tier
                // 4.
                burst(grip, 14 + 8 * k, 0.16 + 0.05 * k, WHITE, c, 10 + 2 * k);
                for (int i = 0; i < 10 + 4 * k; i++) {
                    double a = RANDOM.m_188500_() * 6.2831855F;
                    Vec3 v = new Vec3(Math.cos(a), 0.05, Math.sin(a)).m_82490_(0.25 + 0.08 * k);
                    VictoryMotes.spawn(1, feet.m_82520_(0, 0.15, 0), v, 0.06f, 0.02f, c, 0.9f, 10 + RANDOM.m_188503_(6), true).fadeTo(0xFFF4D0).physics(0.84f, 0.0f).streak(1.4f);
                }
                tierSound(cast, k, feet);
                if (isSelf(cast)) {
                    VictoryUltimateCamera.punch(0.6f + 0.25f * k);
                }
            }
        }

        // The release sound and burst happen once, pitched up by 0.08 per tier.
        if (cast.released() && cast.fire(EVT_RELEASE)) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level != null) {
                level.m_7785_(feet.f_82479_, feet.f_82480_ + 1.0, feet.f_82481_, SoundEvents.f_12518_, SoundSource.PLAYERS, 0.8f, 0.75f + 0.08f * tier, false);
            }
            burst(grip, 10, 0.12, WHITE, color, 8);
        }
    }

    private static void tierSound(VictoryCast cast, int tier, Vec3 feet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        double x = feet.f_82479_, y = feet.f_82480_ + 1.2, z = feet.f_82481_;
        level.m_7785_(x, y, z, SoundEvents.f_12316_, SoundSource.PLAYERS, 0.9f, 0.55f + 0.08f * tier, false);
        // Pitch is looked up by tier; entry 0 is never used because the tier loop only calls this
        // with k of 1 or more.
        level.m_7785_(x, y, z, SoundEvents.f_11699_, SoundSource.PLAYERS, 0.6f + 0.08f * tier, new float[]{0.0f, 0.75f, 0.9f, 1.06f, 1.26f}[tier], false);
        level.m_7785_(x, y, z, SoundEvents.f_144050_, SoundSource.PLAYERS, 0.7f, 0.8f + 0.12f * tier, false);
        level.m_7785_(x, y, z, SoundEvents.f_11874_, SoundSource.PLAYERS, 0.25f + 0.08f * tier, 1.3f + 0.1f * tier, false);
        // Tier 4 layers three extra sounds on top of the four shared ones.
        if (tier >= 4) {
            level.m_7785_(x, y, z, SoundEvents.f_12521_, SoundSource.PLAYERS, 0.45f, 1.25f, false);
            level.m_7785_(x, y, z, SoundEvents.f_11739_, SoundSource.PLAYERS, 0.7f, 1.3f, false);
            level.m_7785_(x, y, z, SoundEvents.f_11700_, SoundSource.PLAYERS, 0.6f, 1.2f, false);
        }
    }

    private static void impact(VictoryCast cast, Vec3 ground, Vec3 forward) {
        // The payoff scales with the tier: more debris, a bigger burst and
        // the tier colour as accent.
        int tier = cast.tier;
        int accent = tier > 0 ? VictoryCast.tierColor(tier) : GOLD;
        // Debris grows from 26 pieces at tier 0 to 66 at tier 4; every third piece takes the
        // accent colour.
        for (int i = 0; i < 26 + 10 * tier; i++) {
            double d = 1.0 + RANDOM.m_188500_() * 19.0;
            Vec3 at = ground.m_82549_(forward.m_82490_(d));
            Vec3 v = new Vec3((RANDOM.m_188500_() - 0.5) * 0.35, 0.30 + RANDOM.m_188500_() * (0.35 + 0.08 * tier), (RANDOM.m_188500_() - 0.5) * 0.35);
            VictoryMotes.spawn(4, at, v, 0.09f, 0.05f, i % 3 == 0 ? accent : 0xFFF4D0, 0.95f, 16 + RANDOM.m_188503_(12), true).fadeTo(EMBER).physics(0.92f, -0.035f);
        }
        // The burst sits 2.4 ahead and 0.7 up, the same bite point as the crest flash in
        // renderFirstSlash.
        burst(ground.m_82549_(forward.m_82490_(2.4)).m_82520_(0, 0.7, 0), 24 + 8 * tier, 0.32 + 0.06 * tier, WHITE, accent, 12);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            // Higher tiers add their own accents.
            if (tier >= 2) {
                level.m_7785_(ground.f_82479_, ground.f_82480_, ground.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.5f + 0.10f * tier, 0.55f, false);
            }
            if (tier >= 3) {
                level.m_7785_(ground.f_82479_, ground.f_82480_, ground.f_82481_, SoundEvents.f_12089_, SoundSource.PLAYERS, 0.6f, 0.7f, false);
            }
        }
        // Only the caster gets the camera punch, 2.2 + 0.4 x tier, and the screen flash, which
        // rises from 0.35 to 0.75 at tier 4.
        if (isSelf(cast)) {
            VictoryUltimateCamera.punch(2.2f + 0.4f * tier);
            // A full-screen flash on impact, brighter the higher the tier.
            VictoryRankHud.impactFlash(0.35f + 0.10f * tier);
        }
    }

    private static boolean isSelf(VictoryCast cast) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_19879_() == cast.actorId;
    }

    static void burst(Vec3 at, int count, double speed, int from, int to, int life) {
        for (int i = 0; i < count; i++) {
            // Gaussian components give a direction with no preferred axis once normalised;
            // near-zero draws are skipped, so a burst can spawn slightly fewer than count motes.
            Vec3 dir = new Vec3(RANDOM.m_188583_(), RANDOM.m_188583_(), RANDOM.m_188583_());
            if (dir.m_82556_() < 1.0e-4) {
                continue;
            }
            // Each mote's speed is 0.5 to 1.5 times the requested speed.
            dir = dir.m_82541_().m_82490_(speed * (0.5 + RANDOM.m_188500_()));
            VictoryMotes.spawn(1, at, dir, 0.06f, 0.02f, from, 0.9f, life + RANDOM.m_188503_(6), true).fadeTo(to).physics(0.86f, 0.0f).streak(1.2f);
        }
    }

    /**
     * One frame of the two-layer scar: molten veins over a dark char,
     * pulsing as it cools. The lane scar is a jagged line with branches; the
     * fan scar is an arc across the whole sweep with radial cracks.
     */
    static void renderScar(VictoryBrush brush, Vec3 origin, Vec3 forward, boolean fan, double age, double life, long seed) {
        // t is the scar's age as a fraction of life, and anything outside 0 to 1 draws nothing.
        float t = (float) (age / life);
        if (t < 0 || t > 1) {
            return;
        }
        float ignite = VictoryBrush.easeOut(VictoryBrush.span(age, 0, 4));
        // The scar ignites over its first 4 ticks and fades over the last 30% of its life.
        float fade = 1.0f - VictoryBrush.smooth((t - 0.7f) / 0.3f);
        float alpha = ignite * fade;
        if (alpha <= 0.003f) {
            return;
        }
        // Vein color cools with the scar: white-hot -> gold -> ember -> char.
        int molten = VictoryBrush.ramp(Math.min(1.0f, t * 1.4f), 0xFFF3C8, 0xFFB035, EMBER, 0x8A220C);
        // Pulse swings between 0.7 and 1.0, and seed % 97 offsets its phase so neighbouring scars
        // pulse out of step.
        float pulse = 0.85f + 0.15f * Mth.m_14031_((float) (age * 0.25 + seed % 97));
        // The scar sits 0.09 below the origin.
        Vec3 ground = origin.m_82520_(0, -0.09, 0);
        Vec3 right = VictoryBrush.right(forward);

        if (!fan) {
            int segments = 22;
            // The lane scar runs from 0.6 to 20 ahead in 22 segments, each end jittered up to 0.21
            // sideways by the seed.
            Vec3 previous = ground.m_82549_(forward.m_82490_(0.6));
            for (int i = 1; i <= segments; i++) {
                double d = 0.6 + 19.4 * i / segments;
                double jag = (VictoryBrush.hash(seed, i) - 0.5) * 0.42;
                Vec3 next = ground.m_82549_(forward.m_82490_(d)).m_82549_(right.m_82490_(jag));
                // Width tapers to half by the far end.
                float taper = 1.0f - (float) i / segments * 0.5f;
                brush.groundStrip(brush.matter, previous, next, 0.55 * taper, 0.55 * taper, 0x160A05, 0.4f * alpha, 0x160A05, 0.4f * alpha);
                brush.groundStrip(brush.glow, previous, next, 0.13 * taper, 0.12 * taper, molten, 0.9f * alpha * pulse, molten, 0.9f * alpha * pulse);
                brush.groundStrip(brush.glow, previous, next, 0.5 * taper, 0.45 * taper, molten, 0.15f * alpha, molten, 0.15f * alpha);
                // A side branch leaves every third segment (7 in all), with its side and length
                // fixed by the seed.
                if (i % 3 == 0) {
                    double sign = VictoryBrush.hash(seed, i + 50) > 0.5 ? 1 : -1;
                    Vec3 branch = next.m_82549_(right.m_82490_(sign * (0.6 + VictoryBrush.hash(seed, i + 80) * 0.9))).m_82549_(forward.m_82490_(0.35));
                    brush.groundStrip(brush.glow, next, branch, 0.06, 0.0, molten, 0.7f * alpha, molten, 0.0f);
                }
                previous = next;
            }
        } else {
            // The fan has 41 points at radius 13.6 plus or minus 0.2 across the full plus or minus
            // 82 degrees, the same radius as the sweep's ground wavefront.
            int segments = 40;
            Vec3 previous = null;
            for (int i = 0; i <= segments; i++) {
                double angle = Mth.m_14139_(i / (double) segments, -SWEEP_HALF_ANGLE, SWEEP_HALF_ANGLE);
                double radius = 13.6 + (VictoryBrush.hash(seed, i) - 0.5) * 0.4;
                Vec3 next = ground.m_82549_(forward.m_82490_(Math.cos(angle) * radius)).m_82549_(right.m_82490_(Math.sin(angle) * radius));
                if (previous != null) {
                    brush.groundStrip(brush.matter, previous, next, 0.50, 0.50, 0x160A05, 0.35f * alpha, 0x160A05, 0.35f * alpha);
                    brush.groundStrip(brush.glow, previous, next, 0.12, 0.12, molten, 0.85f * alpha * pulse, molten, 0.85f * alpha * pulse);
                }
                previous = next;
            }
            // Nine radial cracks span 95% of the arc; each starts 3 to 5 out and runs a further
            // 3.5 to 7.5, brightening outward.
            for (int k = 0; k < 9; k++) {
                double angle = Mth.m_14139_(k / 8.0, -SWEEP_HALF_ANGLE * 0.95, SWEEP_HALF_ANGLE * 0.95);
                Vec3 dir = forward.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle)));
                double inner = 3.0 + VictoryBrush.hash(seed, k + 100) * 2.0;
                double outer = inner + 3.5 + VictoryBrush.hash(seed, k + 120) * 4.0;
                brush.groundStrip(brush.glow, ground.m_82549_(dir.m_82490_(inner)), ground.m_82549_(dir.m_82490_(outer)), 0.02, 0.08, molten, 0.0f, molten, 0.6f * alpha);
            }
        }
    }

    /** Embers rising off a cooling scar. */
    static void tickScar(Vec3 origin, Vec3 forward, boolean fan, double age, double life) {
        // Embers rise only during the first 65% of the scar's life, with a 45% chance per call.
        if (age > life * 0.65 || RANDOM.m_188501_() > 0.45f) {
            return;
        }
        Vec3 right = VictoryBrush.right(forward);
        Vec3 at;
        if (fan) {
            double angle = (RANDOM.m_188500_() * 2 - 1) * SWEEP_HALF_ANGLE;
            at = origin.m_82549_(forward.m_82490_(Math.cos(angle) * 13.6)).m_82549_(right.m_82490_(Math.sin(angle) * 13.6));
        } else {
            // Lane embers cover 1 to 20 ahead, matching the scar's length.
            at = origin.m_82549_(forward.m_82490_(1.0 + RANDOM.m_188500_() * 19));
        }
        VictoryMotes.spawn(0, at.m_82520_(0, -0.05, 0), new Vec3((RANDOM.m_188500_() - 0.5) * 0.01, 0.03 + RANDOM.m_188500_() * 0.03, (RANDOM.m_188500_() - 0.5) * 0.01),
                0.05f, 0.02f, 0xFFB035, 0.8f, 30 + RANDOM.m_188503_(20), true).fadeTo(0xB0300E).flicker(0.4f).physics(0.98f, 0.0f).sway(0.01f, 0.2f);
    }

    /**
     * Returns a new array, leaving the input untouched; the trails pass outerAlphas both scaled
     * and unscaled in the same draw.
     */
    static float[] scaledArray(float[] values, float factor) {
        float[] out = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] * factor;
        }
        return out;
    }
}
