/*
 * Draws the client-side spectacle of a tournament draw and fires its matching particles and
 * sounds. Once per frame, render goes through each side's picks in order. For each lot it takes
 * the start tick and hold from the draw timeline, and lot layers an urn swirl, a reveal burst, an
 * insignia tablet, a pillar for rare units and a flight to the echo's spot. A sponsor valid for
 * the current round gets a gathering, a burst, beacons, ground rings and an emblem. Every shape is
 * a quad written into one glow buffer and turned toward the camera position stored at the start of
 * the frame. The client tick handler reads the same timeline and uses a set of fired keys, reset
 * whenever the stage start time changes, so each one-shot effect plays once per draw.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Side;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Sponsor;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Stage;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Unit;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The draw spectacle, built entirely from code: per lot the urn fire, the
 * reveal burst, the insignia tablet and the flight to the echo's spot, plus
 * the sponsor rite with its emblem.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaDrawFx {

    /** Render type for all glow quads of the draw. */
    private static final RenderType GLOW = Glow.create();
    /**
     * One large builder is reserved for GLOW, with a small builder for anything else; render hands
     * GLOW back to it once, after all lots and sponsors are written, so one frame's shapes go out
     * together.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLOW, new BufferBuilder(1 << 17)), new BufferBuilder(256));

    /**
     * Colour triples are red, green and blue from 0 to 1; vertex passes them straight into each
     * vertex.
     */
    private static final float[] FIRE = {1.0F, 0.62F, 0.26F};
    private static final float[] WHITE = {1.0F, 0.96F, 0.86F};
    private static final float[] GOLD = {1.0F, 0.82F, 0.45F};
    /**
     * A fixed warm dust that onTick alternates with the sponsor's own dust for the motes drifting
     * at the sponsor's sign.
     */
    private static final DustParticleOptions MOTE =
            new DustParticleOptions(new Vector3f(1.0F, 0.88F, 0.55F), 1.1F);

    /**
     * Ticks of urn swirl before a lot's start tick; with a start tick of 40, the swirl begins at
     * tick 31.
     */
    private static final int STIR = 9;
    /**
     * Unlike the other timings, the flight is measured in wall-clock milliseconds, because the
     * flight is timed against now rather than against draw ticks.
     */
    private static final long FLIGHT_MS = 900L;
    /**
     * A sponsor rite spans from GATHER ticks before its start to BURN plus FADE ticks after it; a
     * start tick of 100 gives ticks 90 to 330.
     */
    private static final int GATHER = 10;
    private static final int BURN = 190;
    private static final int FADE = 40;

    /**
     * Set at the start of each render. Plane.facing, column, taper and puff read it to turn shapes
     * toward the viewer, so they are only correct after it has been set in the same frame.
     */
    private static Vec3 camera = Vec3.f_82478_;
    /**
     * Keys are side ordinal times 64 plus the lot index for lot bursts, plus 62 for the sponsor
     * gathering sound and plus 63 for the sponsor burst. Because add returns false for a key
     * already present, each one-shot fires on the first tick that reaches it.
     */
    private static final Set<Integer> FIRED = new HashSet<>();
    /**
     * Stage start time that FIRED belongs to; starting at Long.MIN_VALUE makes the first draw tick
     * clear the set, and a new stage start clears it again so the next draw replays its one-shots.
     */
    private static long firedFor = Long.MIN_VALUE;

    private ArenaDrawFx() {}

    /**
     * Extending RenderType gives create access to the inherited factory and state fields it uses;
     * the constructor only passes its arguments through.
     */
    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                     boolean affectsCrumbling, boolean sortOnUpload, Runnable state, Runnable clearState) {
            super(name, format, mode, size, affectsCrumbling, sortOnUpload, state, clearState);
        }

        static RenderType create() {
            // Quads with a 1 << 17 buffer size; by the constructor's parameter order the two flags
            // are no crumbling and sorting on upload.
            return RenderType.m_173215_("arena_draw_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 1 << 17, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /** A vertical plane turned toward the camera, for drawing 2D shapes in the world. */
    private record Plane(Vec3 center, Vec3 right, Vec3 up) {
        /**
         * The right axis is world up crossed with the flat direction to the camera, so it is
         * horizontal and the plane only turns about the vertical axis. When the camera is almost
         * straight above the centre, that direction is near zero, and +x is used so the cross
         * product cannot vanish.
         */
        static Plane facing(Vec3 center) {
            Vec3 toCam = new Vec3(camera.f_82479_ - center.f_82479_, 0, camera.f_82481_ - center.f_82481_);
            Vec3 r = toCam.m_82556_() < 1.0E-6
                    ? new Vec3(1, 0, 0)
                    : new Vec3(0, 1, 0).m_82537_(toCam).m_82541_();
            return new Plane(center, r, new Vec3(0, 1, 0));
        }

        /**
         * Maps plane coordinates to the world as center + x·right + y·up; at(0, 1) is one block
         * straight above the centre.
         */
        Vec3 at(double x, double y) {
            return center.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y));
        }
    }

    /**
     * Both event handlers return early unless this holds, so nothing is drawn or spawned outside
     * the draw stage or while the coaches are not shown.
     */
    private static boolean drawing(EmberTournamentPacket s) {
        return s != null && s.stage() == Stage.DRAW && ArenaCoaches.shown();
    }

    /**
     * Elapsed time since the stage start divided by 50, as a fractional tick count; 1250 ms after
     * the start gives 25.0. The same 50 converts ticks back to milliseconds for the flight launch
     * in lot.
     */
    private static double drawTick(float partial) {
        return (Util.m_137550_() - ArenaSeries.stageAt()) / 50.0;
    }

    /**
     * floorMod maps any pick, including negative or oversized values, onto one of the eight
     * constants the tint switch covers; a pick of -1 gives the last constant and a pick of 9 gives
     * index 1.
     */
    private static Unit unit(List<Integer> picks, int i) {
        return Unit.values()[Math.floorMod(picks.get(i), Unit.values().length)];
    }

    /**
     * Rare units get larger tablets, more corona rays, a pillar of light, wider pads, a bigger
     * flight head and an extra burst and sound.
     */
    private static boolean rare(Unit unit) {
        return unit == Unit.KING || unit == Unit.KNIGHT;
    }

    /**
     * A new array is returned on every call, and the switch lists every Unit constant, so it needs
     * no default.
     */
    static float[] tint(Unit unit) {
        return switch (unit) {
            case KING -> new float[]{1.0F, 0.42F, 0.16F};
            case YUESHEN, YUESHEN_SOLDIER -> new float[]{0.5F, 0.76F, 1.0F};
            case HUGUAN, HUGUAN_SOLDIER -> new float[]{1.0F, 0.42F, 0.48F};
            case JINJUN, JINJUN_SOLDIER -> new float[]{1.0F, 0.74F, 0.25F};
            case KNIGHT -> new float[]{1.0F, 0.36F, 0.5F};
        };
    }

    private static float[] tint(Sponsor god) {
        return switch (god) {
            case FATHER -> new float[]{1.0F, 0.8F, 0.4F};
            case MOTHER -> new float[]{0.6F, 0.92F, 0.5F};
            case WATCHER -> new float[]{1.0F, 0.18F, 0.14F};
            case PERFECT -> new float[]{0.98F, 0.96F, 0.92F};
        };
    }

    /** The sponsor ordinal shown for this side in the current round, or -1. */
    private static int sponsorOf(EmberTournamentPacket s, Side side) {
        // A sponsor counts only when its ordinal is in range, its round equals the current round
        // and the side has at least one pick. A sponsor set in round 3 while round 4 is under way
        // gives -1 and is neither drawn nor sounded.
        int god = side == Side.LEFT ? s.sponsorLeft() : s.sponsorRight();
        int when = side == Side.LEFT ? s.sponsorRoundLeft() : s.sponsorRoundRight();
        List<Integer> picks = side == Side.LEFT ? s.left() : s.right();
        return god >= 0 && god < Sponsor.values().length && when == s.round() && !picks.isEmpty()
                ? god : -1;
    }

    // ---------------------------------------------------------------- render

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Limiting drawing to this one stage means the draw is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        EmberTournamentPacket s = ArenaSeries.state();
        // When returning here, the camera field keeps its previous value.
        if (mc.f_91073_ == null || !drawing(s)) return;

        // The camera must be stored before any helper runs, since the facing math reads it.
        camera = mc.f_91063_.m_109153_().m_90583_();
        double t = drawTick(event.getPartialTick());
        ArenaDrawTimeline plan = ArenaSeries.plan();
        // One reading of the clock is shared by every lot, so all flight timings in a frame agree.
        long now = Util.m_137550_();

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // With the camera offset subtracted, every helper can pass plain world coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f matrix = LevelStageMatrix.forStage(pose);
            VertexConsumer out = BUFFERS.m_6299_(GLOW);
            // Lots are drawn in pick order, and index i selects both the pick and the timeline's
            // lot and hold; a lot draws nothing until STIR ticks before its start.
            for (Side side : Side.values()) {
                List<Integer> picks = side == Side.LEFT ? s.left() : s.right();
                for (int i = 0; i < picks.size(); i++) {
                    lot(out, matrix, s, side, i, unit(picks, i),
                            plan.lot(side.ordinal(), i), plan.hold(side.ordinal(), i), t, now);
                }
                // A sponsor is drawn only when sponsorOf accepts it for this side and round.
                int god = sponsorOf(s, side);
                if (god >= 0) {
                    sponsor(out, matrix, side, Sponsor.values()[god],
                            plan.sponsor(side.ordinal()), t);
                }
            }
        } finally {
            // Running this in finally undoes the pose change from before the try even when a draw
            // throws.
            pose.m_85849_();
        }
        // Everything written into GLOW during this frame goes out in this one call.
        BUFFERS.m_109912_(GLOW);
    }

    // ---------------------------------------------------------------- the lot

    private static void lot(VertexConsumer out, Matrix4f matrix, EmberTournamentPacket s, Side side, int i,
                            Unit unit, int at, int hold, double t, long now) {
        // The phases below overlap freely. With at = 40 and hold = 20, the swirl runs from 31 to
        // 43, the burst from 39 to 48 and the tablet from 39 to 62; the flight starts at tick 60.
        if (t < at - STIR) return;
        // The same point one block above the urn anchors the swirl, the burst and the pillar.
        Vec3 urn = ArenaVenue.urn(side).m_82520_(0, 1.0, 0);
        float[] color = tint(unit);
        boolean rare = rare(unit);

        // Stir: fire swirling in the urn before the lot comes out
        if (t < at + 3) {
            // k ramps from 0 to 1 over the STIR ticks, and fade holds at 1 until at, then drops to
            // 0 over 3 ticks. With at = 40: t = 35.5 gives k = 0.5 and amp = 0.5, and t = 41.5
            // gives k = 1 and amp = 0.5.
            float k = (float) Mth.m_14008_((t - (at - STIR)) / STIR, 0, 1);
            float fade = t < at ? 1.0F : (float) Mth.m_14008_(1 - (t - at) / 3.0, 0, 1);
            float amp = k * fade;
            // Spins 0.55 radians per tick. The three arms sit 120 degrees apart, each 2 radians
            // long, and every arm is 0.05 higher and 0.08 narrower than the one before.
            double spin = t * 0.55;
            for (int arm = 0; arm < 3; arm++) {
                double from = spin + arm * Math.PI * 2 / 3;
                arcFlat(out, matrix, urn.f_82479_, urn.f_82480_ + 0.02 + arm * 0.05, urn.f_82481_,
                        0.5 - arm * 0.08, 0.07, from, from + 2.0, FIRE, 0.75F * amp);
            }
            disc(out, matrix, urn.f_82479_, urn.f_82480_ + 0.01, urn.f_82481_, 0.55, GOLD, 0.6F * amp);
            // The column grows from 1.2 to 2.8 blocks tall and widens as k rises.
            column(out, matrix, urn.f_82479_, urn.f_82480_, urn.f_82480_ + 1.2 + 1.6 * k, urn.f_82481_,
                    0.35 + 0.2 * k, FIRE, 0.45F * amp);
        }

        // Reveal burst at the urn
        if (t >= at - 1 && t < at + 8) {
            // e runs from 0 to 1 over the 9 ticks from at - 1 to at + 8 while amp falls to 0. The
            // puff squares amp, so it fades faster than the ring and rays.
            double e = Mth.m_14008_((t - (at - 1)) / 9.0, 0, 1);
            float amp = (float) (1 - e);
            puff(out, matrix, urn.m_82520_(0, 0.4, 0), 0.8 + 1.6 * e, WHITE, 0.8F * amp * amp);
            // Ring radii grow from 0.3–0.5 to 3.3–3.7 as e reaches 1.
            ring(out, matrix, urn.f_82479_, urn.f_82480_ + 0.05, urn.f_82481_,
                    0.3 + 3.0 * e, 0.5 + 3.2 * e, color, 0.7F * amp);
            Plane p = Plane.facing(urn.m_82520_(0, 0.5, 0));
            // Ten rays in a camera-facing plane, offset by 0.3 radians, run from radius 0.2 out to
            // between 1.2 and 3.0.
            for (int r = 0; r < 10; r++) {
                double ang = r * Math.PI * 2 / 10 + 0.3;
                taper(out, matrix, p.at(Math.cos(ang) * 0.2, Math.sin(ang) * 0.2),
                        p.at(Math.cos(ang) * (1.2 + 1.8 * e), Math.sin(ang) * (1.2 + 1.8 * e)),
                        0.08, 0.02, color, 0.7F * amp);
            }
        }

        // Tablet with the unit's insignia, held at the coach's hand
        if (t >= at - 1 && t < at + hold + 2) {
            // in fills over 2.5 ticks from at - 1, and out0 starts at at + hold - 0.5 and fills
            // over 2.5 ticks. With at = 40 and hold = 20, out0 reaches 1 at 62, exactly when this
            // block stops, so the tablet has shrunk to zero by then.
            float in = (float) Mth.m_14008_((t - (at - 1)) / 2.5, 0, 1);
            float out0 = (float) Mth.m_14008_((t - (at + hold - 0.5)) / 2.5, 0, 1);
            // Squaring out0 makes the shrink start slowly and finish fast; rare tablets are 15%
            // larger.
            float scale = (rare ? 1.15F : 1.0F) * easeOut(in) * (1 - out0 * out0);
            float amp = in * (1 - out0);
            // Held 0.35 in front of the coach's hand, rising from 0.05 to 0.2 as it fades in.
            Vec3 hand = ArenaCoaches.hand(side).m_82549_(ArenaCoaches.forward(side).m_82490_(0.35))
                    .m_82520_(0, 0.05 + 0.15 * in, 0);
            // Very small scales are skipped rather than drawn as specks.
            if (scale > 0.02F) tablet(out, matrix, hand, unit, color, scale, amp, t);
        }

        // Pillar of light for rare units
        if (rare && t >= at - 1 && t < at + hold + 24) {
            // Fades in over 3 ticks and out over the 24 ticks after at + hold, which matches the
            // end of this block's window.
            float pa = (float) (Mth.m_14008_((t - (at - 1)) / 3.0, 0, 1)
                    * Mth.m_14008_(1 - (t - at - hold) / 24.0, 0, 1));
            column(out, matrix, urn.f_82479_, urn.f_82480_ - 0.8, urn.f_82480_ + 40, urn.f_82481_,
                    0.7, color, 0.38F * pa);
            column(out, matrix, urn.f_82479_, urn.f_82480_ - 0.8, urn.f_82480_ + 50, urn.f_82481_,
                    0.3, WHITE, 0.7F * pa);
        }

        // Echo flight and standing echo, starting once the lot's hold has passed
        long launch = ArenaSeries.stageAt() + (at + hold) * 50L;
        // Until launch nothing else is drawn. launch is the wall-clock time when the hold ends;
        // with at = 40 and hold = 20, it is 3000 ms after the stage start.
        if (now < launch) return;
        long rise = ArenaEchoes.birthTime(ArenaEchoes.order(side, i));
        // Drawing stops 600 ms after the echo's birth time, the same span over which life fades
        // the pad to zero below.
        if (now > rise + 600) return; // the echo has risen; nothing more to draw here

        // Starts at the tablet's spot in front of the coach's hand, at a fixed 0.2 lift.
        Vec3 from = ArenaCoaches.hand(side).m_82549_(ArenaCoaches.forward(side).m_82490_(0.35))
                .m_82520_(0, 0.2, 0);
        Vec3 spot = ArenaEchoes.spot(s, side, i);
        Vec3 to = spot.m_82520_(0, 1.1, 0);
        // Fraction of the 900 ms flight that has elapsed, clamped so that the landing branch takes
        // over at 1.
        double f = Mth.m_14008_((now - launch) / (double) FLIGHT_MS, 0, 1);

        if (f < 1.0) {
            // Arc flight with a trailing streak
            Vec3 head = arc(from, to, f);
            // The tail trails 0.18 of the flight behind the head on the same arc, and is clamped
            // to the start so early frames draw a short streak.
            Vec3 tail = arc(from, to, Math.max(0, f - 0.18));
            taper(out, matrix, head, tail, 0.22, 0.02, color, 0.85F);
            puff(out, matrix, head, rare ? 0.75 : 0.5, color, 0.9F);
            puff(out, matrix, head, 0.22, WHITE, 0.9F);
        } else {
            // land ramps over 300 ms after landing, and life ramps over 600 ms from the echo's
            // birth time. Their product fades the pad in on landing and out as the echo rises.
            long age = now - launch - FLIGHT_MS;
            float land = (float) Mth.m_14008_(age / 300.0, 0, 1);
            float life = (float) Mth.m_14008_((now - rise) / 600.0, 0, 1);
            float amp = easeOut(land) * (1 - life);
            // Pad rings under the echo's spot
            double spin = t * 0.04;
            // The pad sits 0.04 above the spot, and the rings turn 0.04 radians per tick.
            double y = spot.f_82480_ + 0.04;
            double r = rare ? 1.25 : 0.9;
            ring(out, matrix, spot.f_82479_, y, spot.f_82481_, r - 0.06, r, color, 0.8F * amp);
            ring(out, matrix, spot.f_82479_, y, spot.f_82481_, r * 0.62, r * 0.62 + 0.04,
                    color, 0.55F * amp);
            // Rare units get six short arcs instead of four, each 0.5 radians long, just outside
            // the outer ring.
            for (int k = 0; k < (rare ? 6 : 4); k++) {
                double from0 = spin + k * Math.PI * 2 / (rare ? 6 : 4);
                arcFlat(out, matrix, spot.f_82479_, y + 0.01, spot.f_82481_, r + 0.22, 0.05,
                        from0, from0 + 0.5, color, 0.6F * amp);
            }
            disc(out, matrix, spot.f_82479_, y, spot.f_82481_, r * 0.7, color, 0.35F * amp);
            // Echo silhouette: white core + unit-colored sheen
            double bob = Math.sin(t * 0.25 + i) * 0.08;
            // The bob phase is offset by the lot index, so neighbouring echoes do not bob in step.
            puff(out, matrix, to.m_82520_(0, bob, 0), 0.45 + 0.06 * Math.sin(t * 0.6),
                    color, 0.75F * amp);
            puff(out, matrix, to.m_82520_(0, bob, 0), 0.16, WHITE, 0.85F * amp);
            // Faint tether down to the pad
            column(out, matrix, spot.f_82479_, y, to.f_82480_ + bob, spot.f_82481_, 0.12, color, 0.35F * amp);
        }
    }

    private static void tablet(VertexConsumer out, Matrix4f matrix, Vec3 at, Unit unit,
                               float[] color, float scale, float amp, double t) {
        // w and h are half sizes, so at scale 1 the tablet is 0.68 wide and 1.0 tall.
        Plane p = Plane.facing(at);
        double w = 0.34 * scale;
        double h = 0.5 * scale;
        boolean rare = rare(unit);

        // Corona rays + ring
        int rays = rare ? 18 : 12;
        // Even rays are full length and odd rays 0.7 of it; rare units have 18 rays, 30% longer.
        // All rays turn 0.05 radians per tick.
        for (int r = 0; r < rays; r++) {
            double ang = r * Math.PI * 2 / rays + t * 0.05;
            double len = ((r % 2 == 0 ? 1.0 : 0.7) * (rare ? 1.3 : 1.0)) * scale;
            taper(out, matrix, p.at(Math.cos(ang) * 0.3 * scale, Math.sin(ang) * 0.3 * scale),
                    p.at(Math.cos(ang) * len, Math.sin(ang) * len), 0.07 * scale, 0.01,
                    color, 0.5F * amp);
        }
        planeRing(out, matrix, p, 0, 0, 0.6 * scale, 0.03 * scale, 0, Math.PI * 2, color, 0.6F * amp);
        puff(out, matrix, at, 0.85 * scale, color, 0.35F * amp);

        // The tablet frame + its sign
        quad(out, matrix, p.at(-w, -h), p.at(w, -h), p.at(w, h), p.at(-w, h), color, 0.22F * amp);
        // e is the half-width of the border lines and scales with the tablet.
        double e = 0.025 * scale;
        // The four border edges run around the frame in turn, one line per side.
        line(out, matrix, p, -w, -h, w, -h, e, WHITE, 0.9F * amp);
        line(out, matrix, p, w, -h, w, h, e, WHITE, 0.9F * amp);
        line(out, matrix, p, w, h, -w, h, e, WHITE, 0.9F * amp);
        line(out, matrix, p, -w, h, -w, -h, e, WHITE, 0.9F * amp);
        // Two tinted bars sit at 86% of the height, top and bottom, inset to 82% of the width.
        line(out, matrix, p, -w * 0.82, h * 0.86, w * 0.82, h * 0.86, e * 0.6, color, 0.8F * amp);
        line(out, matrix, p, -w * 0.82, -h * 0.86, w * 0.82, -h * 0.86, e * 0.6, color, 0.8F * amp);
        // The insignia radius is 0.2 × scale, which fits inside the frame.
        sign(out, matrix, p, unit, 0.2 * scale, color, amp);

        // Flame tips along the top edge
        for (int k = 0; k < 3; k++) {
            // Three flames at -0.6w, 0 and +0.6w, each flickering with its own phase offset.
            double x = (k - 1) * w * 0.6;
            double lick = 0.18 + 0.08 * Math.sin(t * 0.9 + k * 2.1);
            taper(out, matrix, p.at(x, h), p.at(x, h + lick * scale * 1.6), 0.08 * scale, 0,
                    FIRE, 0.7F * amp);
        }
    }

    /** The unit's insignia as plane shapes. */
    private static void sign(VertexConsumer out, Matrix4f matrix, Plane p, Unit unit, double r,
                             float[] color, float amp) {
        // Each shape is built from fan polygons, a ring segment or discs, all sized by r; these
        // cases cover every Unit constant.
        switch (unit) {
            case KING -> {
                // A seven-point outline with three peaks, fanned from a point just below the
                // centre.
                double[] xs = {-r, -r, -r * 0.5, 0, r * 0.5, r, r};
                double[] ys = {-r * 0.7, r * 0.55, 0, r, 0, r * 0.55, -r * 0.7};
                fan(out, matrix, p, 0, -r * 0.1, xs, ys, WHITE, 0.95F * amp);
            }
            // The ring runs from 40 to 320 degrees, which leaves an 80-degree gap centred on the
            // plane's right axis.
            case YUESHEN, YUESHEN_SOLDIER ->
                planeRing(out, matrix, p, 0, 0, r * 0.62, r * 0.18,
                        Math.toRadians(40), Math.toRadians(320), WHITE, 0.95F * amp);
            case HUGUAN, HUGUAN_SOLDIER -> {
                // Two raised top corners with a dip between them, narrowing to a single point at
                // the bottom.
                double[] xs = {-r, -r * 0.45, 0, r * 0.45, r, 0};
                double[] ys = {r, r * 0.35, r * 0.5, r * 0.35, r, -r};
                fan(out, matrix, p, 0, r * 0.15, xs, ys, WHITE, 0.95F * amp);
            }
            case JINJUN, JINJUN_SOLDIER -> {
                // A flat-topped pentagon whose lower point faces down.
                double[] xs = {-r * 0.85, r * 0.85, r * 0.85, 0, -r * 0.85};
                double[] ys = {r, r, -r * 0.15, -r, -r * 0.15};
                fan(out, matrix, p, 0, 0.1 * r, xs, ys, WHITE, 0.95F * amp);
            }
            case KNIGHT -> {
                // Five discs placed 72 degrees apart, starting straight up, with a tinted disc on
                // top at the centre.
                for (int i = 0; i < 5; i++) {
                    double ang = Math.PI / 2 + i * Math.PI * 2 / 5;
                    planeDisc(out, matrix, p, Math.cos(ang) * r * 0.5, Math.sin(ang) * r * 0.5,
                            r * 0.42, WHITE, 0.9F * amp);
                }
                planeDisc(out, matrix, p, 0, 0, r * 0.3, color, amp);
            }
        }
    }

    // ---------------------------------------------------------------- sponsor rite

    private static void sponsor(VertexConsumer out, Matrix4f matrix, Side side, Sponsor god,
                                int at, double t) {
        // Draws nothing outside the window from at - GATHER to at + BURN + FADE.
        if (t < at - GATHER || t > at + BURN + FADE) return;
        float[] color = tint(god);
        Vec3 urn = ArenaVenue.urn(side).m_82520_(0, 1.0, 0);
        // The coach bench position is used only to centre the ground rings.
        Vec3 bench = ArenaVenue.coach(side);

        if (t < at) {
            // Gathering: streaks drawn in toward the urn
            float k = (float) Mth.m_14008_((t - (at - GATHER)) / GATHER, 0, 1);
            // Over GATHER ticks, twelve streaks move in from radius 3.4 to 0.4 while turning 0.1
            // radians per tick, with a vertical wobble three times around the circle.
            puff(out, matrix, urn.m_82520_(0, 0.2, 0), 0.6 + 0.8 * k, WHITE, 0.7F * k);
            for (int r = 0; r < 12; r++) {
                double ang = r * Math.PI * 2 / 12 + t * 0.1;
                double d = 3.0 * (1 - k) + 0.4;
                Vec3 o = urn.m_82520_(Math.cos(ang) * d, 0.3 + 0.4 * Math.sin(ang * 3), Math.sin(ang) * d);
                taper(out, matrix, o, urn, 0.05, 0, color, 0.6F * k);
            }
            // Returning here keeps the gathering and the rite from ever drawing in the same frame.
            return;
        }

        double since = t - at;
        // burst falls from 1 to 0 over 14 ticks and in eases up over 8. out0 stays 1 until BURN
        // and then falls over FADE; at since = 200 it is 1 - 10/40 = 0.75.
        float burst = (float) Mth.m_14008_(1 - since / 14.0, 0, 1);
        float in = easeOut((float) Mth.m_14008_(since / 8.0, 0, 1));
        float out0 = since > BURN ? (float) Mth.m_14008_(1 - (since - BURN) / FADE, 0, 1) : 1.0F;
        float live = in * out0;

        // Reveal burst at the urn
        if (burst > 0) {
            // The burst rings sit 0.9 below the urn point and spread to radii near 15 and 10 as
            // burst reaches 0.
            puff(out, matrix, urn.m_82520_(0, 0.8, 0), 2.0 + 4.0 * (1 - burst), WHITE, 0.9F * burst * burst);
            double e = 1 - burst;
            ring(out, matrix, urn.f_82479_, urn.f_82480_ - 0.9, urn.f_82481_,
                    1.0 + 14.0 * e, 1.6 + 15.0 * e, color, 0.75F * burst);
            ring(out, matrix, urn.f_82479_, urn.f_82480_ - 0.9, urn.f_82481_,
                    0.6 + 9.0 * e, 0.8 + 9.2 * e, WHITE, 0.6F * burst);
        }
        // Beacon columns over the urn
        float beam = live * (0.45F + 0.55F * burst);
        // Beam strength stays at 45% once the burst is over, and both columns are also widened
        // during the burst.
        column(out, matrix, urn.f_82479_, urn.f_82480_ - 0.5, urn.f_82480_ + 70, urn.f_82481_,
                1.6 + 1.4 * burst, color, 0.5F * beam);
        column(out, matrix, urn.f_82479_, urn.f_82480_ - 0.5, urn.f_82480_ + 90, urn.f_82481_,
                0.35 + 0.4 * burst, WHITE, 0.85F * beam);

        // Ground rings with rotating ticks between the coach bench and the urn
        double gy = bench.f_82480_ - 0.42;
        // The ground circle is centred halfway between the bench and the urn horizontally, 0.42
        // below the bench.
        double gx = (bench.f_82479_ + urn.f_82479_) / 2.0;
        double gz = (bench.f_82481_ + urn.f_82481_) / 2.0;
        double spin = t * 0.012;
        ring(out, matrix, gx, gy, gz, 3.9, 4.05, color, 0.75F * live);
        ring(out, matrix, gx, gy, gz, 3.2, 3.26, color, 0.55F * live);
        // Twenty-four ticks end at 3.88, just inside the outer ring; every third tick starts at
        // 3.28 instead of 3.45, so it is longer.
        for (int k = 0; k < 24; k++) {
            double ang = spin + k * Math.PI * 2 / 24;
            double r0 = k % 3 == 0 ? 3.28 : 3.45;
            Vec3 a0 = new Vec3(gx + Math.cos(ang) * r0, gy, gz + Math.sin(ang) * r0);
            Vec3 a1 = new Vec3(gx + Math.cos(ang) * 3.88, gy, gz + Math.sin(ang) * 3.88);
            flat(out, matrix, a0, a1, 0.04, color, 0.7F * live);
        }
        for (int k = 0; k < 6; k++) {
            // Six outer arcs turn in the opposite direction at twice the speed of the ticks.
            double from = -spin * 2 + k * Math.PI / 3;
            arcFlat(out, matrix, gx, gy + 0.01, gz, 4.6, 0.08, from, from + 0.6, color, 0.5F * live);
        }

        // The sponsor's sign at its post
        Vec3 high = signAt(side).m_82520_(0, 0.05 * Math.sin(t * 0.05), 0);
        // The sign bobs by up to 0.05 blocks.
        Plane p = Plane.facing(high);
        // R grows from 0.87 to 1.45 as in goes from 0 to 1.
        double R = 1.45 * (0.6 + 0.4 * in);
        // Soft halo behind the emblem, then the emblem on top of it
        puff(out, matrix, high, R * 1.5, color, 0.28F * live);
        // The emblem is drawn after the halo, so it sits on top of it.
        godSign(out, matrix, p, god, R, color, live, t);
    }

    /** Direction along x for the side: -1 for left, +1 for right. */
    private static int sign(Side side) {
        // Overloads the insignia method's name, with a Side argument instead.
        return side == Side.LEFT ? -1 : 1;
    }

    /** Where a sponsor's sign hangs: offset along x from the middle, at the coach's height and z. */
    private static Vec3 signAt(Side side) {
        // The sign sits 46.75 blocks from the middle along x, to the left or right by side, 0.15
        // above the coach's head.
        Vec3 coach = ArenaCoaches.head(side);
        return new Vec3(ArenaVenue.middle().f_82479_ + sign(side) * 46.75,
                coach.f_82480_ + 0.15, coach.f_82481_);
    }

    /** The sponsor's emblem, drawn in the plane. */
    private static void godSign(VertexConsumer out, Matrix4f matrix, Plane p, Sponsor god,
                                double R, float[] color, float amp, double t) {
        // w is the line half-width at 3.5% of R, and turn rotates parts of the emblem slowly over
        // time.
        double w = R * 0.035;
        double turn = t * 0.01;
        // This outer ring at 1.08 R is drawn for every sponsor, before the sponsor's own shape.
        planeRing(out, matrix, p, 0, 0, R * 1.08, w, 0, Math.PI * 2, color, 0.55F * amp);
        switch (god) {
            case FATHER -> {
                // The sun: disc + radiating beams
                planeDisc(out, matrix, p, 0, 0, R * 0.32, WHITE, 0.95F * amp);
                planeRing(out, matrix, p, 0, 0, R * 0.42, w * 1.4, 0, Math.PI * 2, color, 0.9F * amp);
                // Sixteen beams alternate between long white beams and short tinted ones, starting
                // at half of R.
                for (int r = 0; r < 16; r++) {
                    double ang = turn + r * Math.PI * 2 / 16;
                    double len = r % 2 == 0 ? R * 1.0 : R * 0.72;
                    taperIn(out, matrix, p, ang, R * 0.5, len, w * 3.2, r % 2 == 0 ? WHITE : color, 0.9F * amp);
                }
            }
            case MOTHER -> {
                // Flower of life: a centre circle ringed by six, with a sprout
                double rr = R * 0.33;
                // The six outer circles are centred on the rim of the central one and share its
                // radius, and a ring at twice that radius encloses them.
                planeRing(out, matrix, p, 0, 0, rr, w, 0, Math.PI * 2, WHITE, 0.85F * amp);
                for (int k = 0; k < 6; k++) {
                    double ang = turn + k * Math.PI / 3;
                    planeRing(out, matrix, p, Math.cos(ang) * rr, Math.sin(ang) * rr, rr,
                            w, 0, Math.PI * 2, color, 0.8F * amp);
                }
                planeRing(out, matrix, p, 0, 0, rr * 2.0, w * 1.2, 0, Math.PI * 2, color, 0.85F * amp);
                // A stem from -0.15 R to 0.35 R, with one leaf pointing right and one pointing
                // left.
                line(out, matrix, p, 0, -R * 0.15, 0, R * 0.35, w * 1.3, WHITE, 0.95F * amp);
                leaf(out, matrix, p, 0, R * 0.18, R * 0.2, 1, WHITE, 0.9F * amp);
                leaf(out, matrix, p, 0, R * 0.26, R * 0.16, -1, WHITE, 0.9F * amp);
            }
            case WATCHER -> {
                // The eye: lids, iris and a wandering pupil, with rays
                eyelid(out, matrix, p, R, 1, w * 1.4, WHITE, 0.95F * amp);
                // The two lids mirror each other across the horizontal axis.
                eyelid(out, matrix, p, R, -1, w * 1.4, WHITE, 0.95F * amp);
                planeRing(out, matrix, p, 0, 0, R * 0.34, w * 1.6, 0, Math.PI * 2, color, 0.95F * amp);
                // The pupil wanders up to 0.06 R sideways.
                double look = Math.sin(t * 0.03) * R * 0.06;
                planeDisc(out, matrix, p, look, 0, R * 0.16, WHITE, amp);
                for (int r = 0; r < 8; r++) {
                    // Eight rays, offset by 22.5 degrees, run from 0.7 R to R and turn against the
                    // other rotations.
                    double ang = -turn + r * Math.PI * 2 / 8 + Math.PI / 8;
                    taperIn(out, matrix, p, ang, R * 0.7, R * 1.0, w * 1.6, color, 0.6F * amp);
                }
            }
            case PERFECT -> {
                // Two nested diamonds + axis rays
                double h = R * 0.92;
                // The outer diamond at scale 1.0 is white and the inner one at 0.6 is tinted; the
                // exact comparison is safe because s only takes these two literal values.
                double wd = R * 0.56;
                for (double s : new double[]{1.0, 0.6}) {
                    double hh = h * s;
                    double ww = wd * s;
                    line(out, matrix, p, 0, hh, ww, 0, w * 1.4, s == 1.0 ? WHITE : color, 0.95F * amp);
                    line(out, matrix, p, ww, 0, 0, -hh, w * 1.4, s == 1.0 ? WHITE : color, 0.95F * amp);
                    line(out, matrix, p, 0, -hh, -ww, 0, w * 1.4, s == 1.0 ? WHITE : color, 0.95F * amp);
                    line(out, matrix, p, -ww, 0, 0, hh, w * 1.4, s == 1.0 ? WHITE : color, 0.95F * amp);
                }
                planeDisc(out, matrix, p, 0, 0, R * 0.12, WHITE, amp);
                // Axis rays extend past the outer diamond's tips, the vertical ones in white to
                // 1.5 R and the horizontal ones tinted to 1.2 R.
                taper(out, matrix, p.at(0, h), p.at(0, R * 1.5), w * 2.0, 0, WHITE, 0.8F * amp);
                taper(out, matrix, p.at(0, -h), p.at(0, -R * 1.5), w * 2.0, 0, WHITE, 0.8F * amp);
                taper(out, matrix, p.at(wd, 0), p.at(R * 1.2, 0), w * 2.0, 0, color, 0.7F * amp);
                taper(out, matrix, p.at(-wd, 0), p.at(-R * 1.2, 0), w * 2.0, 0, color, 0.7F * amp);
            }
        }
    }

    // ---------------------------------------------------------------- particles

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        EmberTournamentPacket s = ArenaSeries.state();
        if (mc.f_91073_ == null || mc.m_91104_() || !drawing(s)) return;
        // A new stage start time means a new draw, so every one-shot key is forgotten.
        if (firedFor != ArenaSeries.stageAt()) {
            firedFor = ArenaSeries.stageAt();
            FIRED.clear();
        }
        // Uses the same clock as render, so particles line up with the drawn phases.
        double t = drawTick(0);
        ArenaDrawTimeline plan = ArenaSeries.plan();
        RandomSource random = mc.f_91073_.f_46441_;

        for (Side side : Side.values()) {
            List<Integer> picks = side == Side.LEFT ? s.left() : s.right();
            Vec3 urn = ArenaVenue.urn(side).m_82520_(0, 1.0, 0);
            for (int i = 0; i < picks.size(); i++) {
                int at = plan.lot(side.ordinal(), i);
                Unit unit = unit(picks, i);
                // During the stir, on about half of the ticks, one flame starts on a 0.4 circle at
                // the urn; its velocity is tangent to the circle and rises by 0.08.
                if (t >= at - STIR && t < at && random.m_188499_()) {
                    for (int k = 0; k < 1; k++) {
                        double ang = random.m_188500_() * Math.PI * 2;
                        mc.f_91073_.m_7106_(ParticleTypes.f_123744_, urn.f_82479_ + Math.cos(ang) * 0.4,
                                urn.f_82480_, urn.f_82481_ + Math.sin(ang) * 0.4,
                                -Math.sin(ang) * 0.06, 0.08, Math.cos(ang) * 0.06);
                    }
                }
                // Fires once per lot from tick at - 1, the same tick the reveal burst begins in
                // render.
                if (t >= at - 1 && FIRED.add(side.ordinal() * 64 + i)) {
                    float[] color = tint(unit);
                    DustParticleOptions dust =
                            new DustParticleOptions(new Vector3f(color[0], color[1], color[2]), 1.4F);
                    // All three bursts start 0.3 above the urn point, with the dust in the unit's
                    // tint.
                    burst(urn.m_82520_(0, 0.3, 0), 8, ParticleTypes.f_123744_, 0.1);
                    burst(urn.m_82520_(0, 0.3, 0), 10, dust, 0.14);
                    burst(urn.m_82520_(0, 0.3, 0), 3, ParticleTypes.f_123756_, 0.08);
                    ArenaBroadcast.play(SoundEvents.f_11705_, 0.6F, 0.35F);
                    // Rare units add a higher burst and a second sound.
                    if (rare(unit)) {
                        burst(urn.m_82520_(0, 1.0, 0), 4, ParticleTypes.f_123810_, 0.08);
                        ArenaBroadcast.play(SoundEvents.f_11739_, 0.8F, 0.5F);
                    }
                }
            }
            int god = sponsorOf(s, side);
            if (god >= 0) {
                int at = plan.sponsor(side.ordinal());
                float[] color = tint(Sponsor.values()[god]);
                DustParticleOptions dust = new DustParticleOptions(new Vector3f(color[0], color[1], color[2]), 1.6F);
                // The gathering sound needs a tick inside the gathering window; if ticks first
                // arrive after the start tick, it never plays, while the burst below still fires
                // once.
                if (t >= at - GATHER && t < at && FIRED.add(side.ordinal() * 64 + 62)) {
                    ArenaBroadcast.play(SoundEvents.f_11737_, 1.4F, 0.8F);
                }
                // Fires once, on the first tick at or after the start tick, with a dust burst at
                // the urn and a particle burst at the sign.
                if (t >= at && FIRED.add(side.ordinal() * 64 + 63)) {
                    burst(urn.m_82520_(0, 0.5, 0), 16, dust, 0.25);
                    burst(signAt(side), 24, ParticleTypes.f_123810_, 0.1);
                    ArenaBroadcast.play(SoundEvents.f_11736_, 0.7F, 1.0F);
                    ArenaBroadcast.play(SoundEvents.f_12090_, 1.4F, 0.35F);
                }
                // During BURN, about one tick in six spawns a rising particle 1.5 to 7.5 above the
                // urn, and every tick adds a slowly falling mote inside a box of 0.6 × 3 × 3
                // around the sign.
                if (t >= at && t < at + BURN) {
                    if (random.m_188503_(6) == 0) {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                                urn.f_82479_ + (random.m_188500_() - 0.5) * 0.8,
                                urn.f_82480_ + 1.5 + random.m_188500_() * 6.0,
                                urn.f_82481_ + (random.m_188500_() - 0.5) * 0.8,
                                0, 0.2 + random.m_188500_() * 0.2, 0);
                    }
                    Vec3 high = signAt(side);
                    mc.f_91073_.m_7106_(random.m_188499_() ? dust : MOTE,
                            high.f_82479_ + (random.m_188500_() - 0.5) * 0.6,
                            high.f_82480_ + (random.m_188500_() - 0.5) * 3.0,
                            high.f_82481_ + (random.m_188500_() - 0.5) * 3.0, 0, -0.01, 0);
                }
            }
        }
    }

    private static void burst(Vec3 at, int count, ParticleOptions type, double speed) {
        // Reads the level without a null check, so it relies on onTick having checked it first.
        Minecraft mc = Minecraft.m_91087_();
        RandomSource random = mc.f_91073_.f_46441_;
        // Horizontal speeds range within ±speed and vertical speeds from 0 up to 1.5 × speed, so
        // bursts spray upward.
        for (int i = 0; i < count; i++) {
            mc.f_91073_.m_7106_(type, at.f_82479_, at.f_82480_, at.f_82481_,
                    (random.m_188500_() - 0.5) * speed * 2,
                    random.m_188500_() * speed * 1.5,
                    (random.m_188500_() - 0.5) * speed * 2);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static float easeOut(float x) {
        // Cubic ease-out after clamping to 0..1; 0.5 gives 1 - 0.125 = 0.875.
        x = Mth.m_14036_(x, 0, 1);
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    private static Vec3 arc(Vec3 from, Vec3 to, double t) {
        // Smoothstep eases the travel along the line. The lift is sin(πt) × distance × 0.28, so a
        // 10-block flight peaks 2.8 above the straight line at t = 0.5, and both ends land on from
        // and to.
        double e = t * t * (3 - 2 * t);
        Vec3 p = from.m_165921_(to, e);
        return p.m_82520_(0, Math.sin(t * Math.PI) * from.m_82554_(to) * 0.28, 0);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                               float[] color, float alpha) {
        // Clamping keeps products such as 0.9F × amp inside 0..1, even when an amp goes out of
        // range.
        out.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_85950_(color[0], color[1], color[2], Mth.m_14036_(alpha, 0, 1)).m_5752_();
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 p, float[] color, float alpha) {
        vertex(out, matrix, p.f_82479_, p.f_82480_, p.f_82481_, color, alpha);
    }

    /**
     * The render type draws quads, so every helper writes vertices in groups of four through here
     * or vertex.
     */
    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3,
                             float[] color, float alpha) {
        vertex(out, matrix, v0, color, alpha);
        vertex(out, matrix, v1, color, alpha);
        vertex(out, matrix, v2, color, alpha);
        vertex(out, matrix, v3, color, alpha);
    }

    /** Filled polygon around a plane-space centre (radial fan). */
    private static void fan(VertexConsumer out, Matrix4f matrix, Plane p, double cx, double cy,
                            double[] xs, double[] ys, float[] color, float alpha) {
        // Each edge forms a triangle with the centre, written as a quad that repeats the centre.
        // The polygon must be visible in full from the centre point for the fill to come out
        // right.
        Vec3 mid = p.at(cx, cy);
        for (int i = 0; i < xs.length; i++) {
            int j = (i + 1) % xs.length;
            Vec3 a = p.at(xs[i], ys[i]);
            Vec3 b = p.at(xs[j], ys[j]);
            quad(out, matrix, mid, a, b, mid, color, alpha);
        }
    }

    /** Thick line in plane space, soft side-edges. */
    private static void line(VertexConsumer out, Matrix4f matrix, Plane p, double x0, double y0,
                             double x1, double y1, double w, float[] color, float alpha) {
        // Crossing the segment with the plane normal gives an in-plane perpendicular; zero-length
        // segments are skipped. Two strips fade from full alpha on the centre line to a quarter of
        // it at distance w on each side.
        Vec3 start = p.at(x0, y0);
        Vec3 end = p.at(x1, y1);
        Vec3 axis = end.m_82546_(start);
        Vec3 n = axis.m_82537_(p.right.m_82537_(p.up));
        if (n.m_82556_() < 1.0E-10) return;
        n = n.m_82541_().m_82490_(w);
        vertex(out, matrix, start.m_82549_(n), color, alpha * 0.25F);
        vertex(out, matrix, end.m_82549_(n), color, alpha * 0.25F);
        vertex(out, matrix, end, color, alpha);
        vertex(out, matrix, start, color, alpha);
        vertex(out, matrix, start, color, alpha);
        vertex(out, matrix, end, color, alpha);
        vertex(out, matrix, end.m_82546_(n), color, alpha * 0.25F);
        vertex(out, matrix, start.m_82546_(n), color, alpha * 0.25F);
    }

    /** Plane-space taper: full width at the hub, point at the radius. */
    private static void taperIn(VertexConsumer out, Matrix4f matrix, Plane p, double ang,
                                double r0, double r1, double w, float[] color, float alpha) {
        // The base has half-width w across the ray at r0, and the quad repeats its tip, so it
        // draws a triangle pointing outward to r1.
        double cs = Math.cos(ang);
        double sn = Math.sin(ang);
        Vec3 a0 = p.at(cs * r0 - sn * w, sn * r0 + cs * w);
        Vec3 a1 = p.at(cs * r0 + sn * w, sn * r0 - cs * w);
        Vec3 tip = p.at(cs * r1, sn * r1);
        quad(out, matrix, a0, a1, tip, tip, color, alpha);
    }

    /** One eyelid arc, R wide on each side, w thick; side ±1 picks upper or lower. */
    private static void eyelid(VertexConsumer out, Matrix4f matrix, Plane p, double R, int side,
                               double w, float[] color, float alpha) {
        // Eighteen line segments follow y = side × (1 - u²) × 0.48 R for u from -1 to 1, so the
        // lids meet at (±R, 0) and open 0.48 R at the centre.
        int n = 18;
        for (int i = 0; i < n; i++) {
            double u0 = -1 + 2.0 * i / n;
            double u1 = -1 + 2.0 * (i + 1) / n;
            line(out, matrix, p, u0 * R, side * (1 - u0 * u0) * R * 0.48,
                    u1 * R, side * (1 - u1 * u1) * R * 0.48, w, color, alpha);
        }
    }

    /** Leaf shape starting at (x, y), pointing along dir. */
    private static void leaf(VertexConsumer out, Matrix4f matrix, Plane p, double x, double y,
                             double len, int dir, float[] color, float alpha) {
        // A four-point kite from (x, y) to the tip at len along dir, fanned from its middle.
        double[] xs = {x, x + dir * len * 0.5, x + dir * len, x + dir * len * 0.5};
        double[] ys = {y, y + len * 0.35, y + len * 0.2, y - len * 0.05};
        fan(out, matrix, p, x + dir * len * 0.5, y + len * 0.15, xs, ys, color, alpha);
    }

    /** Ring or ring segment in plane space, from angle from to angle to. */
    private static void planeRing(VertexConsumer out, Matrix4f matrix, Plane p, double cx, double cy,
                                  double r, double w, double from, double to,
                                  float[] color, float alpha) {
        // Uses 48 segments per full turn and never fewer than 6; a 280-degree arc gets 37. The
        // band runs from r - w to r + w, so w is half the thickness.
        int n = Math.max(6, (int) (Math.abs(to - from) / (Math.PI * 2) * 48));
        for (int i = 0; i < n; i++) {
            double a0 = from + (to - from) * i / n;
            double a1 = from + (to - from) * (i + 1) / n;
            quad(out, matrix,
                    p.at(cx + Math.cos(a0) * (r - w), cy + Math.sin(a0) * (r - w)),
                    p.at(cx + Math.cos(a0) * (r + w), cy + Math.sin(a0) * (r + w)),
                    p.at(cx + Math.cos(a1) * (r + w), cy + Math.sin(a1) * (r + w)),
                    p.at(cx + Math.cos(a1) * (r - w), cy + Math.sin(a1) * (r - w)),
                    color, alpha);
        }
    }

    private static void planeDisc(VertexConsumer out, Matrix4f matrix, Plane p, double cx, double cy,
                                  double r, float[] color, float alpha) {
        // Twenty wedges, with the rim at 85% of the centre's alpha.
        int n = 20;
        Vec3 mid = p.at(cx, cy);
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            vertex(out, matrix, mid, color, alpha);
            vertex(out, matrix, p.at(cx + Math.cos(a0) * r, cy + Math.sin(a0) * r), color, alpha * 0.85F);
            vertex(out, matrix, p.at(cx + Math.cos(a1) * r, cy + Math.sin(a1) * r), color, alpha * 0.85F);
            vertex(out, matrix, mid, color, alpha);
        }
    }

    /**
     * The perpendicular (-dz, 0, dx) keeps the strip flat on the ground; vertical or zero-length
     * segments have no such direction and are skipped.
     */
    private static void flat(VertexConsumer out, Matrix4f matrix, Vec3 start, Vec3 end, double w,
                             float[] color, float alpha) {
        Vec3 d = end.m_82546_(start);
        Vec3 n = new Vec3(-d.f_82481_, 0, d.f_82479_);
        if (n.m_82556_() < 1.0E-10) return;
        n = n.m_82541_().m_82490_(w);
        quad(out, matrix, start.m_82549_(n), end.m_82549_(n), end.m_82546_(n), start.m_82546_(n),
                color, alpha);
    }

    private static void ring(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                             double r0, double r1, float[] color, float alpha) {
        // A flat horizontal band between radii r0 and r1 in 48 segments, at even alpha.
        int n = 48;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            vertex(out, matrix, x + Math.cos(a0) * r0, y, z + Math.sin(a0) * r0, color, alpha);
            vertex(out, matrix, x + Math.cos(a0) * r1, y, z + Math.sin(a0) * r1, color, alpha);
            vertex(out, matrix, x + Math.cos(a1) * r1, y, z + Math.sin(a1) * r1, color, alpha);
            vertex(out, matrix, x + Math.cos(a1) * r0, y, z + Math.sin(a1) * r0, color, alpha);
        }
    }

    private static void arcFlat(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                                double r, double w, double from, double to, float[] color, float alpha) {
        // Uses 40 segments per full turn and at least 2. Alpha rises from 0 at from to full at to,
        // so each arc has a fading tail; a 2-radian arc gets 12 segments.
        int n = Math.max(2, (int) (Math.abs(to - from) / (Math.PI * 2) * 40));
        for (int i = 0; i < n; i++) {
            double a0 = from + (to - from) * i / n;
            double a1 = from + (to - from) * (i + 1) / n;
            float f0 = alpha * i / n;
            float f1 = alpha * (i + 1) / n;
            vertex(out, matrix, x + Math.cos(a0) * (r - w), y, z + Math.sin(a0) * (r - w), color, f0);
            vertex(out, matrix, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, color, f0);
            vertex(out, matrix, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, color, f1);
            vertex(out, matrix, x + Math.cos(a1) * (r - w), y, z + Math.sin(a1) * (r - w), color, f1);
        }
    }

    private static void disc(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                             double r, float[] color, float alpha) {
        // Twenty-four wedges fade from full alpha at the centre to 0 at the rim.
        int n = 24;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            vertex(out, matrix, x, y, z, color, alpha);
            vertex(out, matrix, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, color, 0);
            vertex(out, matrix, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, color, 0);
            vertex(out, matrix, x, y, z, color, alpha);
        }
    }

    private static void column(VertexConsumer out, Matrix4f matrix, double x, double y0, double y1,
                               double z, double halfWidth, float[] color, float alpha) {
        // Two quads form a vertical strip turned toward the camera horizontally. Only the bottom
        // centre vertex is opaque, so the column fades upward and out to both edges. If the camera
        // is on the axis, the sideways direction falls back to x.
        Vec3 toCam = new Vec3(camera.f_82479_ - x, 0, camera.f_82481_ - z);
        Vec3 side = toCam.m_82556_() < 1.0E-6
                ? new Vec3(halfWidth, 0, 0)
                : new Vec3(-toCam.f_82481_, 0, toCam.f_82479_).m_82541_().m_82490_(halfWidth);
        vertex(out, matrix, x - side.f_82479_, y0, z - side.f_82481_, color, 0);
        vertex(out, matrix, x, y0, z, color, alpha);
        vertex(out, matrix, x, y1, z, color, 0);
        vertex(out, matrix, x - side.f_82479_, y1, z - side.f_82481_, color, 0);
        vertex(out, matrix, x, y0, z, color, alpha);
        vertex(out, matrix, x + side.f_82479_, y0, z + side.f_82481_, color, 0);
        vertex(out, matrix, x + side.f_82479_, y1, z + side.f_82481_, color, 0);
        vertex(out, matrix, x, y1, z, color, 0);
    }

    private static void taper(VertexConsumer out, Matrix4f matrix, Vec3 start, Vec3 end,
                              double w0, double w1, float[] color, float alpha) {
        Vec3 axis = end.m_82546_(start);
        // Crossing the segment with the direction to the camera from its midpoint turns the strip
        // to face the viewer; world up is the fallback when the two are parallel. The core fades
        // from full alpha at start to 15% at end, with edges at 0.
        Vec3 side = axis.m_82537_(camera.m_82546_(start.m_165921_(end, 0.5)));
        if (side.m_82556_() < 1.0E-8) side = new Vec3(0, 1, 0);
        side = side.m_82541_();
        Vec3 s0 = side.m_82490_(w0);
        Vec3 s1 = side.m_82490_(w1);
        vertex(out, matrix, start.m_82549_(s0), color, 0);
        vertex(out, matrix, end.m_82549_(s1), color, 0);
        vertex(out, matrix, end, color, alpha * 0.15F);
        vertex(out, matrix, start, color, alpha);
        vertex(out, matrix, start, color, alpha);
        vertex(out, matrix, end, color, alpha * 0.15F);
        vertex(out, matrix, end.m_82546_(s1), color, 0);
        vertex(out, matrix, start.m_82546_(s0), color, 0);
    }

    private static void puff(VertexConsumer out, Matrix4f matrix, Vec3 p, double r,
                             float[] color, float alpha) {
        // Unlike Plane, this basis is perpendicular to the full view direction, so the disc faces
        // the camera even from above. If the view is straight down, +x is used for right. Fourteen
        // wedges fade to 0 at the rim.
        Vec3 toCam = camera.m_82546_(p);
        Vec3 right = new Vec3(0, 1, 0).m_82537_(toCam);
        if (right.m_82556_() < 1.0E-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = toCam.m_82537_(right).m_82541_();
        int n = 14;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            Vec3 p0 = p.m_82549_(right.m_82490_(Math.cos(a0) * r)).m_82549_(up.m_82490_(Math.sin(a0) * r));
            Vec3 p1 = p.m_82549_(right.m_82490_(Math.cos(a1) * r)).m_82549_(up.m_82490_(Math.sin(a1) * r));
            vertex(out, matrix, p, color, alpha);
            vertex(out, matrix, p0, color, 0);
            vertex(out, matrix, p1, color, 0);
            vertex(out, matrix, p, color, alpha);
        }
    }
}
