/*
 * Runs a client-side cutscene effect: one eclipse-and-eye show at a time in the static `show`,
 * started in players mode by begin or fall, or in counter mode by meet. The client tick advances
 * the show. It fires one-shot sound cues from elapsed seconds, triggers the spear shatter and
 * emits dust, then ends the show through forget once its length passes. Each frame, draw turns
 * elapsed seconds into Beats envelopes and layers realm, rays, eye, rings and per-mode extras
 * through a private buffer source; renderScreen and shot read the same timeline for the overlay
 * and camera. judgment draws the same layers with beats supplied by its caller, keeping its own
 * Show per seed. The drawing helpers share static state (camera, limit, lid shape, realm axes and
 * grid arrays), so each pass sets that state before the helpers that read it.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.ArenaSponsorShow;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The arena's gaze: an eclipse that opens into an eye over the venue, with a
 * red realm behind it, for the players' fall and for the spear counter.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaGazeFx {

    /**
     * GLOW and SHADE are position-colour quad types built the same way, differing only in the
     * transparency shard given to m_110685_; every untextured effect below writes into one of
     * these two.
     */
    private static final RenderType GLOW = Types.glow();
    private static final RenderType SHADE = Types.shade();
    /**
     * The three textured types share one factory: passing false selects the DARKEN transparency,
     * passing true selects the same shard GLOW uses.
     */
    private static final RenderType CLOUD_DARK = Types.textured(ArenaGazeTextures.CLOUD, false,
            "cloud_dark");
    private static final RenderType CLOUD_LIGHT = Types.textured(ArenaGazeTextures.CLOUD, true,
            "cloud_light");
    private static final RenderType VEINS = Types.textured(ArenaGazeTextures.VEIN, true, "veins");
    /**
     * A private buffer source built from the five builders below, so every type this effect draws
     * has its own builder separate from other rendering; each type gets its m_109912_ call at the
     * points where its geometry must land before the next layer.
     */
    private static final MultiBufferSource.BufferSource BUFFERS;

    static {
        // Builders are 262144 bytes for the two colour types and 65536 for the textured ones,
        // matching the sizes given to m_173215_ in Types; the last argument is a 256-byte builder
        // passed alongside the fixed map.
        Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
        fixed.put(GLOW, new BufferBuilder(262144));
        fixed.put(SHADE, new BufferBuilder(262144));
        fixed.put(CLOUD_DARK, new BufferBuilder(65536));
        fixed.put(CLOUD_LIGHT, new BufferBuilder(65536));
        fixed.put(VEINS, new BufferBuilder(65536));
        BUFFERS = MultiBufferSource.m_109900_(fixed, new BufferBuilder(256));
    }

    /**
     * Colour triples are RGB in 0..1, written straight into vertex colour or blended by mix();
     * BLACK keeps a trace of red.
     */
    private static final float[] PALE = {0.72F, 0.90F, 1.0F};
    private static final float[] BLOOD = {1.0F, 0.10F, 0.08F};
    private static final float[] EMBER = {1.0F, 0.42F, 0.30F};
    private static final float[] WHITE = {1.0F, 0.92F, 0.90F};
    private static final float[] BLACK = {0.015F, 0.0F, 0.0F};

    /**
     * Dark red dust of scale 1.2, spawned each client tick around the entities held by the fall.
     */
    private static final DustParticleOptions RED_DUST =
            new DustParticleOptions(new Vector3f(0.9F, 0.06F, 0.05F), 1.2F);
    /**
     * True whenever the environment variable is present, whatever its value; it only gates the
     * periodic diagnostic log in onClientTick.
     */
    private static final boolean CHECK =
            System.getenv("FW_ARENA_TOURNAMENT_CHECK") != null;

    /** How this show opens the eye. */
    private enum Mode { PLAYERS, COUNTER, JUDGMENT }

    /**
     * All timing and animation state for one show; a single instance lives in `show` for the
     * arena, and a separate one in `judgment` for the judgment's own eclipse.
     */
    private static final class Show {
        final EmberArenaKinds.Side side;

        Show(EmberArenaKinds.Side side, long now) {
            this.side = side;
            this.start = now;
            // A fresh random seed per show, so each show gets a different but frame-to-frame
            // stable layout: corona, fibres, cracks, motes, watchers, shards and pieces all derive
            // their randomness from it.
            this.seed = RandomSource.m_216327_().m_188505_();
        }

        /** A scene drawn for the judgment's own eclipse, keyed by its seed. */
        Show(long seed) {
            // This scene keeps start at 0 and fallAt at -1; judgment() gets its time from its
            // parameters and never calls seconds(), and blink() always returns 1 for this mode.
            this.side = EmberArenaKinds.Side.LEFT;
            this.mode = Mode.JUDGMENT;
            this.seed = seed;
        }

        /**
         * Defaults to PLAYERS; meet() switches to COUNTER right after construction.
         */
        Mode mode = Mode.PLAYERS;
        long start;

        /** The moment the dome falls, or -1 before it does. */
        long fallAt = -1L;

        /**
         * Elapsed seconds from two readings of the millisecond clock; fall() moves start back 3000
         * ms so the fall lands at s = 3.0.
         */
        float seconds() {
            return (Util.m_137550_() - start) / 1000.0F;
        }

        float length() {
            // 180 ticks (9.0 s) for the counter and 270 ticks (13.5 s) otherwise, the same points
            // where beats() reaches a full close; the tick and draw stop at length + 0.3 s and
            // shot() at length + 0.5 s.
            return (mode == Mode.COUNTER ? 180 : 270) / 20.0F;
        }

        float gazeAt() {
            // The second at which the gaze beat switches on: 2.0 for the counter, 3.0 otherwise.
            // It drives the step in Beats.gaze, the red flash in renderScreen, the pupil timings
            // in dilate() and the `since` clock given to watchers and shards.
            return mode == Mode.COUNTER ? 2.0F : 3.0F;
        }

        /**
         * For the counter, the judgment cast the eye holds and the ground point used to aim the
         * camera and size the eye; both stay null in players mode.
         */
        UUID cast;
        Vec3 mark;
        final long seed;
        /**
         * The iris offset as a fraction of the eye radius, eased each frame toward a target of
         * length 0.30 when aimed or a small wander when not.
         */
        float lookX;
        float lookY;
        /** Which held entity the eye is watching right now. */
        int watched;
        /**
         * Millisecond time of the last switch of `watched`; look() moves to the next held entity
         * once 1100 ms have passed.
         */
        long watchedSince;
        /** Entity ids frozen by the fall. */
        final List<Integer> held = new ArrayList<>();

        /** Spear fragments, made once when it shatters. */
        final List<Piece> pieces = new ArrayList<>();
        /**
         * shattered flips once in shatter() and stops the spear being read, struggled and
         * squeezed; saidShatter keeps the announcement to one per show.
         */
        boolean shattered;
        boolean saidShatter;
        /**
         * Defaults used until draw() reads the shown spear; points along the shaft are tip minus
         * axis times distance, so with the default downward axis the shaft would extend upward
         * from the tip.
         */
        Vec3 spearTip = Vec3.f_82478_;
        Vec3 spearAxis = new Vec3(0, -1, 0);

        /** The eye, and the sun it was placed from. */
        Vec3 eye;
        /**
         * World radius of the eye, 0 until centre() sets it; radius() falls back to 34 while it is
         * 0.
         */
        double eyeR;
        Vec3 sunSeen;

        /** The spear's length as read during the last draw. */
        double spearLength;
        /**
         * World position of the iris centre, written by every eye() call before any early return;
         * gaze lines, spear lines and the swallowed pieces all aim at it.
         */
        Vec3 pupil;

        /** The pupil's size, eased toward a target each frame. */
        float dilation = 1.0F;
        /**
         * Millisecond time of the previous draw, 0 before the first; frame easing takes dt = 0.016
         * s on that first frame.
         */
        long lastFrame;

        /** Sound cues already fired, one bit each. */
        int sounded;
    }

    /**
     * Subclassing RenderType lets these static factories reach the protected state shards they
     * combine; only the static methods and the DARKEN shard are used.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        static RenderType glow() {
            // Quads with a 262144-byte buffer and the sort flag set; the shard chain matches
            // shade() except for the transparency shard.
            return RenderType.m_173215_("arena_gaze_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    262144, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        static RenderType shade() {
            return RenderType.m_173215_("arena_gaze_shade", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    262144, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                    .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        /** Multiplies the destination down by the source colour. */
        private static final RenderStateShard.TransparencyStateShard DARKEN = new RenderStateShard.TransparencyStateShard(
                "arena_gaze_darken", () -> {
            RenderSystem.enableBlend();
            // Colour blend takes zero of the source and (1 − source colour) of the destination, so
            // each channel becomes dst × (1 − src); alpha blend keeps the destination alpha.
            // Example: a source channel of 0.73 leaves 0.27 of what was there.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR, GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE);
        }, () -> {
            // Restores blending to its defaults so draws after this type are unaffected.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });

        static RenderType textured(ResourceLocation texture, boolean additive, String name) {
            // Textured quads with a 65536-byte buffer and no sorting; layerVertex writes colour
            // then a texture coordinate per vertex to match this type.
            return RenderType.m_173215_("arena_gaze_" + name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS,
                    65536, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173101_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, true, false))
                    .m_110685_(additive ? f_110136_ : DARKEN).m_110661_(f_110110_).m_110663_(f_110113_)
                    .m_110687_(f_110115_).m_110691_(false));
        }
    }

    /**
     * The live arena show, or null; replaced only through begin or meet, cleared only by forget.
     */
    private static Show show;

    private ArenaGazeFx() {
    }

    // --- begin: the players' gaze ---------------------------------------

    static void begin(EmberArenaKinds.Side side) {
        // forget() runs first so a previous counter releases its held cast and the sky values are
        // reset before the new show replaces it.
        forget();
        show = new Show(side, Util.m_137550_());
        ArenaGazeTextures.prepare();
    }

    static void fall(EmberArenaKinds.Side side) {
        // Reuses a players show started by begin(); any other state, including no show or a
        // counter show, starts a fresh one, so fall() works without begin().
        if (show == null || show.mode != Mode.PLAYERS) {
            begin(side);
        }
        show.fallAt = Util.m_137550_();
        // The staged beats start three seconds before the fall.
        show.start = show.fallAt - 3000L;
        // held is rebuilt from scratch: every unit not on the given side whose id resolves through
        // m_6815_ to a LivingEntity with m_6084_ true; units of that side itself are skipped.
        show.held.clear();
        var state = EmberArenaClient.state();
        var mc = Minecraft.m_91087_();
        if (state != null && mc.f_91073_ != null) {
            for (var v : state.units()) {
                if (v.side() == side.ordinal()) continue;
                if (mc.f_91073_.m_6815_(v.entityId()) instanceof LivingEntity le && le.m_6084_()) {
                    show.held.add(v.entityId());
                }
            }
        }
        // The eye starts on the first held entity and, since watchedSince is the fall time,
        // switches to the next 1100 ms later.
        show.watched = 0;
        show.watchedSince = show.fallAt;
        // The helper's arguments are pitch then volume.
        play(SoundEvents.f_215771_, 0.5F, 0.9F);
        play(SoundEvents.f_11699_, 0.45F, 0.8F);
        play(SoundEvents.f_11860_, 0.6F, 0.35F);
        ArenaCrowdAudio.gasp();
    }

    /** A private record of one spear fragment after the shatter. */
    private record Piece(Vec3 at, Vec3 drift, double length, double spin,
                         double phase, double swirl) {
    }

    // --- the counter ------------------------------------------------------

    static void meet(EmberArenaKinds.Side side, UUID cast, Vec3 mark) {
        // forget() runs first so any cast held by a previous show is released before this one
        // takes its own.
        forget();
        Show sh = new Show(side, Util.m_137550_());
        show = sh;
        sh.mode = Mode.COUNTER;
        sh.cast = cast;
        sh.mark = mark;
        // The show holds the cast from here until shatter() or forget() releases it with
        // hold(cast, false).
        if (cast != null) {
            GrandJudgmentClientState.hold(cast, true);
        }
        ArenaGazeTextures.prepare();
    }

    static boolean active() {
        // True from begin, fall or meet until forget clears the show.
        return show != null;
    }

    /** Ends the show and hands the sky back. */
    static void forget() {
        // The hold is released only when this show recorded a cast.
        if (show != null && show.cast != null) {
            GrandJudgmentClientState.hold(show.cast, false);
        }
        show = null;
        // Returns the sky to its neutral values, eclipse 0 and shiver 1, which draw() changes
        // during a counter; the separate judgment scene is left untouched.
        JudgmentfallSky.eclipse = 0.0F;
        GrandJudgmentClientState.shiver = 1.0F;
    }

    private static float smooth(float x) {
        // Clamped smoothstep: 0 below 0, 1 above 1. Example x = 0.25 gives 0.0625 × 2.5 = 0.15625;
        // x = 0.5 gives 0.5.
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    private static float span(float s, float from, float to) {
        // Eased 0-to-1 ramp between two times. Example span(1.0, 0.8, 1.6): (0.2 / 0.8) = 0.25,
        // giving 0.15625.
        return smooth((s - from) / (to - from));
    }

    /**
     * One frame's envelopes, each 0..1: eclipse scales the dark disc and rings, red turns the
     * rings from PALE to BLOOD and gates rays, open sets the lid opening, gaze is a 0/1 step,
     * realm is the flood progress, and close fades and shrinks everything at the end.
     */
    private record Beats(float eclipse, float red, float open, float gaze,
                                 float realm, float close) {
    }

    private static Beats beats(Show sh, float s) {
        // Counter timeline, 9 s: eclipse over 0–1 s, red 0.8–1.6, eye opens 1.3–2.0, gaze at 2.0,
        // realm spreads 2.0–5.5, all close over 7.4–9.0. Example s = 1.5: eclipse 1, red 0.957,
        // open smooth(0.2857) = 0.198.
        if (sh.mode == Mode.COUNTER) {
            float shut = span(s, 7.4F, 9.0F);
            return new Beats(
                    span(s, 0.0F, 1.0F),
                    span(s, 0.8F, 1.6F),
                    span(s, 1.3F, 2.0F) * (1.0F - shut),
                    s >= 2.0F ? 1.0F : 0.0F,
                    span(s, 2.0F, 5.5F) * (1.0F - span(s, 7.4F, 9.00F)),
                    shut);
        }
        // Players timeline, 13.5 s: the same beats stretched and ending later, with the realm
        // fading over 11.5–13.4, just ahead of the 11.5–13.5 close that shuts the eye.
        float shut = span(s, 11.5F, 13.5F);
        return new Beats(
                span(s, 0.0F, 1.5F),
                span(s, 1.4F, 2.6F),
                span(s, 2.2F, 3.0F) * (1.0F - shut),
                s >= 3.0F ? 1.0F : 0.0F,
                span(s, 3.0F, 6.5F) * (1.0F - span(s, 11.5F, 13.4F)),
                shut);
    }

    /** The counter's struggle against the spear, before it shatters. */
    private static float struggle(Show sh, float s) {
        // Zero outside the counter and after the shatter; rises over 3.10–3.35 s, stays at 1,
        // falls over 3.90–4.05 s. Example s = 3.2: (0.1 / 0.25) = 0.4, smooth gives 0.352.
        if (sh.mode != Mode.COUNTER || sh.shattered) {
            return 0.0F;
        }
        return span(s, 3.10F, 3.35F) * (1.0F - span(s, 3.90F, 4.05F));
    }

    /** The squeeze on the spear, before it shatters. */
    private static float squeeze(Show sh, float s) {
        // Rises from 0 at 4.00 s to 1 at 4.45 s and drops to 0 once shatter() runs at 4.5 s.
        if (sh.mode != Mode.COUNTER || sh.shattered) {
            return 0.0F;
        }
        return span(s, 4.00F, 4.45F);
    }

    /** How open the eye is during its one blink. */
    private static float blink(Show sh, float s) {
        // The judgment's eye never blinks.
        if (sh.mode == Mode.JUDGMENT) {
            return 1.0F;
        }
        // The blink starts at 6.95 s for the counter and 6.40 s for the players, lasting 0.34 s.
        float d = s - (sh.mode == Mode.COUNTER ? 6.95F : 6.40F);
        if (d < 0.0F || d > 0.34F) {
            return 1.0F;
        }
        // Closes over the first 0.10 s and reopens over the next 0.24 s. Example d = 0.05 gives 1
        // − smooth(0.5) = 0.5; d = 0.22 gives smooth(0.5) = 0.5.
        return d < 0.10F ? 1.0F - smooth(d / 0.10F) : smooth((d - 0.10F) / 0.24F);
    }

    /**
     * The eye's fixed point. For the counter it sits beside the judgment's
     * sun, sized by how far that sun is from the mark; for the players it
     * hangs over the venue.
     */
    private static Vec3 centre(Show sh) {
        // Once placed the eye stays put, so the camera, lines and rings all aim at a stable point
        // for the rest of the show.
        if (sh.eye != null) {
            return sh.eye;
        }
        // A counter whose cast is not yet visible falls through to the uncached venue point below
        // and retries on the next call.
        if (sh.mode == Mode.COUNTER && sh.cast != null) {
            GrandJudgmentClientState.VisualCast cast =
                    GrandJudgmentClientState.cast(sh.cast);
            if (cast != null) {
                Vec3 sun = JudgmentfallSky.sunOf(cast);
                sh.sunSeen = sun;
                Vec3 ground = sh.mark == null ? ArenaVenue.middle() : sh.mark;
                // up runs from the ground point to the sun; eyeR is 0.24 of that distance but at
                // least 110. Example: a sun 600 blocks away gives eyeR 144.
                Vec3 up = sun.m_82546_(ground);
                double far = up.m_82553_();
                sh.eyeR = Math.max(110.0D, far * 0.24D);
                // side is derived from up and the world up axis, with (1, 0, 0) taken when that is
                // near zero, as when the sun is straight overhead.
                Vec3 side = up.m_82537_(new Vec3(0, 1, 0));
                if (side.m_82556_() < 1.0E-6D) side = new Vec3(1, 0, 0);
                side = side.m_82541_();
                Vec3 lift = side.m_82537_(up).m_82541_();
                // The eye sits beside the sun, 1.75 eyeR along side and 0.35 eyeR along lift, so
                // the two discs do not overlap.
                sh.eye = sun.m_82549_(side.m_82490_(sh.eyeR * 1.75))
                        .m_82549_(lift.m_82490_(sh.eyeR * 0.35));
                return sh.eye;
            }
        }
        if (sh.mode == Mode.PLAYERS) {
            // For the players the eye hangs at the venue middle plus GAZE_EYE with a fixed radius
            // of 34.
            sh.eye = ArenaVenue.middle().m_82549_(
                    ArenaSponsorShow.GAZE_EYE);
            sh.eyeR = 34.0D;
            return sh.eye;
        }
        // Only reached for a counter without a visible cast; not cached, so a later call can still
        // place the eye from the sun.
        return ArenaVenue.middle().m_82549_(ArenaSponsorShow.GAZE_EYE);
    }

    private static double radius(Show sh, Vec3 centre) {
        // 34 is the same radius the players' eye uses.
        if (sh.eyeR > 0.0) return sh.eyeR;
        return 34.0;
    }

    private static Vec3 shake(Vec3 from, Vec3 look, float s, double amount) {
        // Offsets the look target on three sines of unrelated frequencies, scaled by the
        // camera-to-target distance so the on-screen shake stays similar at any range. Example:
        // distance 20 and amount 0.012 give up to ±0.24 blocks per axis.
        if (amount <= 1.0E-5D) return look;
        double d = from.m_82554_(look) * amount;
        return look.m_82520_(
                d * Mth.m_14031_(s * 53.0F),
                d * Mth.m_14031_(s * 61.0F + 1.3F),
                d * Mth.m_14031_(s * 47.0F + 2.1F));
    }

    /**
     * The camera for this show as {camera, look target, (fov, 0, 0)}, or
     * null when there is no show to film.
     */
    static Vec3[] shot() {
        Show sh = show;
        // No shot while no show runs or the arena series is inactive.
        if (sh == null || !ArenaSeries.active()) {
            return null;
        }
        float s = sh.seconds();
        if (s > sh.length() + 0.5f) {
            return null;
        }
        Vec3 mid = ArenaVenue.middle();
        Vec3 c = centre(sh);
        if (sh.mode == Mode.COUNTER) {
            Vec3 mark = sh.mark == null ? mid : sh.mark;
            // The counter camera starts at mark + (6, 2.5, 22) and drifts in and up; at s = 9 it
            // is at mark + (4.65, 3.58, 18.4).
            Vec3 cam = mark.m_82520_(6.0 - s * 0.15, 2.5 + s * 0.12, 22.0 - s * 0.4);
            // The camera's spear point is 40% down the shaft from the tip, or the eye centre until
            // the spear has been read.
            Vec3 tip = sh.spearLength > 0.0
                    ? sh.spearTip.m_82546_(sh.spearAxis.m_82490_(
                            sh.spearLength * 0.40D))
                    : c;
            Vec3 look;
            float fov;
            // Before 2 s the view leans from the spear point toward the eye by up to 0.30, easing
            // in over 0.3–1.9 s.
            if (s < 2.0f) {
                look = tip.m_165921_(c, 0.30 * span(s, 0.3F, 1.9F));
                fov = 70.0F;
            } else if (s < 4.5f) {
                // During the gaze the view moves from the eye toward the spear (0.45 to 0.85)
                // while the field of view narrows from 70 to 48.
                float k = span(s, 2.0f, 4.4f);
                look = c.m_165921_(tip, 0.45 + 0.40 * k);
                fov = 70.0f - 22.0f * k;
            } else {
                // After the shatter the view swings back to the eye over 4.7–6.6 s and the field
                // of view widens again to 68 by 6.0 s.
                float k = span(s, 4.7f, 6.6f);
                look = tip.m_165921_(c, k);
                fov = 48.0f + 20.0f * span(s, 4.5f, 6.0f);
            }
            // A jolt that starts at 1 on the 4.5 s shatter and dies out by 5.2 s; it is squared
            // below. Example s = 4.85: 0.5, giving 0.25 × 0.012 = 0.003.
            float shatter = sh.shattered
                    ? Math.max(0.0f, 1.0f - (s - 4.5f) / 0.7f) : 0.0f;
            look = shake(cam, look, s,
                    0.0035 * struggle(sh, s)
                            + 0.0020 * squeeze(sh, s)
                            + 0.012 * shatter * shatter);
            return new Vec3[]{cam, look, new Vec3(fov, 0.0, 0.0)};
        }
        // The players camera starts 38 blocks out at height 2.4 and pulls in slowly; at s = 3 it
        // sits at mid + (0, 2.58, 36.5).
        Vec3 cam = mid.m_82520_(0.0, 2.4 + s * 0.06, 38.0 - s * 0.5);
        Vec3 look;
        // The view aims 62% of the way from a point 6 blocks above the middle toward the eye
        // before the fall, and 48% after.
        double up = s < 3.0f ? 0.62 : 0.48;
        look = mid.m_82520_(0.0, 6.0, 0.0).m_165921_(c, up);
        // A hit of 1 at the fall (s = 3) fading over 0.6 s.
        float hit = s >= 3.0f
                ? Math.max(0.0f, 1.0f - (s - 3.0f) / 0.6f) : 0.0f;
        look = shake(cam, look, s, 0.010 * hit * hit);
        // The field of view narrows by 6 over 3–7.5 s and widens back over 10.5–12.5 s.
        float fov = 70.0f
                - 6.0f * span(s, 3.0f, 7.5f)
                + 6.0f * span(s, 10.5f, 12.5f);
        // The field of view travels in the x of the third vector.
        return new Vec3[]{cam, look, new Vec3(fov, 0.0, 0.0)};
    }

    // --- sound --------------------------------------------------------------

    private static void play(SoundEvent sound, float pitch, float volume) {
        // Every sound of this effect goes through ArenaBroadcast with pitch before volume.
        ArenaBroadcast.play(sound, pitch, volume);
    }

    /** Plays a sound once, the first time {@code s} reaches {@code at}. */
    private static void cue(Show sh, int bit, float s, float at,
                                    SoundEvent sound, float pitch, float volume) {
        // Each cue owns one bit of `sounded` and fires on the first tick at or past its time;
        // every cue within a mode uses a distinct bit, and the highest used is 21, inside the int.
        if (s < at || (sh.sounded & (1 << bit)) != 0) {
            return;
        }
        sh.sounded |= 1 << bit;
        play(sound, pitch, volume);
    }

    // --- tick -----------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work is done once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Show sh = show;
        Minecraft mc = Minecraft.m_91087_();
        if (sh == null) {
            return;
        }
        // A lost world or an ended series ends the show, which also hands the sky back.
        if (mc.f_91073_ == null || !ArenaSeries.active()) {
            forget();
            return;
        }
        float s = sh.seconds();
        // A 0.3 s grace after the show's length before it is cleared.
        if (s > sh.length() + 0.3f) {
            forget();
            return;
        }
        // Logs every tenth value of m_46467_; centre() may cache the eye here just as draw() does.
        if (CHECK && mc.f_91073_.m_46467_() % 10L == 0L) {
            GrandJudgmentClientState.VisualCast cast =
                    sh.cast == null ? null : GrandJudgmentClientState.cast(sh.cast);
            LogUtils.getLogger().info(
                    "ARENA GAZE {} s={} cast={} held={} centre={} R={} spear={} textures={}",
                    sh.mode, String.format("%.1f", s), cast != null,
                    cast != null && cast.held(),
                    centre(sh),
                    String.format("%.0f", radius(sh, centre(sh))),
                    String.format("%.0f", sh.spearLength),
                    ArenaGazeTextures.ready());
        }

        // Seconds the fall holds its entities; the fall is at s = 3, so the release cues fire at
        // 10.5 and 10.52, matching the 7.5 s used by frozen(), gazeLines() and the 7500 ms dust
        // window.
        float hold = 7.5F;
        if (sh.mode == Mode.PLAYERS) {
            cue(sh, 0, s, 0.00f, SoundEvents.f_11738_, 0.5f, 0.9f);
            cue(sh, 1, s, 0.10f, SoundEvents.f_215762_, 0.6f, 1.0f);
            cue(sh, 2, s, 1.40f, SoundEvents.f_215772_, 0.6f, 0.7f);
            cue(sh, 3, s, 2.30f, SoundEvents.f_11880_, 0.7f, 0.7f);
            cue(sh, 4, s, 3.30f, SoundEvents.f_11983_, 0.45f, 0.8f);
            cue(sh, 5, s, 4.10f, SoundEvents.f_11983_, 0.40f, 0.7f);
            cue(sh, 6, s, 4.90f, SoundEvents.f_144050_, 0.5f, 0.6f);
            // The held entities break free once the hold runs out.
            cue(sh, 9, s, 3.0f + hold, SoundEvents.f_11983_, 0.7f, 0.8f);
            cue(sh, 10, s, 3.02f + hold, SoundEvents.f_144050_, 0.8f, 0.7f);
            cue(sh, 7, s, 11.5f, SoundEvents.f_11738_, 0.7f, 0.8f);
            cue(sh, 8, s, 11.9f, SoundEvents.f_11824_, 0.6f, 0.7f);
        } else {
            // Counter cues follow its beats: eclipse at 0, red at 0.8, eye at 1.5, gaze at 2.0,
            // struggle at 3.1, squeeze at 4.0–4.35, blink at 6.4–6.55 and close at 7.4–7.8.
            cue(sh, 0, s, 0.00f, SoundEvents.f_11738_, 0.5f, 1.0f);
            cue(sh, 1, s, 0.10f, SoundEvents.f_215762_, 0.6f, 1.0f);
            cue(sh, 2, s, 0.80f, SoundEvents.f_215772_, 0.6f, 0.7f);
            cue(sh, 3, s, 1.50f, SoundEvents.f_11880_, 0.7f, 0.8f);
            cue(sh, 4, s, 2.00f, SoundEvents.f_215771_, 0.5f, 0.9f);
            // Five cues at 2.0, 2.2 … 2.8 s on bits 11–15, one per closing ring in spearHeld, with
            // pitch falling from 0.55 to 0.43.
            for (int k = 0; k < 5; k++) {
                cue(sh, 11 + k, s, 2.0f + 0.2f * k,
                        SoundEvents.f_215778_, 0.55f - 0.03f * k, 0.6f);
            }
            cue(sh, 5, s, 2.05f, SoundEvents.f_11745_, 0.40f, 1.0f);
            cue(sh, 16, s, 3.10f, SoundEvents.f_12521_, 0.6f, 0.55f);
            cue(sh, 17, s, 3.15f, SoundEvents.f_11739_, 0.5f, 0.8f);
            cue(sh, 18, s, 4.00f, SoundEvents.f_215772_, 0.8f, 0.8f);
            cue(sh, 19, s, 4.35f, SoundEvents.f_11794_, 0.5f, 0.9f);
            cue(sh, 20, s, 6.40f, SoundEvents.f_11859_, 0.5f, 0.9f);
            cue(sh, 21, s, 6.55f, SoundEvents.f_215762_, 0.5f, 1.0f);
            cue(sh, 9, s, 7.4f, SoundEvents.f_11738_, 0.7f, 0.8f);
            cue(sh, 10, s, 7.8f, SoundEvents.f_11824_, 0.6f, 0.7f);
            // The shatter is triggered by the tick, not by draw, at the same 4.5 s that spearHeld,
            // shot and renderScreen use; it reads whatever spear the last draw stored.
            float shatter = 4.5f;
            if (!sh.shattered && s >= shatter) {
                shatter(sh);
            }
        }
        // Red dust around the held entities while they are frozen.
        if (sh.mode == Mode.PLAYERS && sh.fallAt >= 0
                && Util.m_137550_() - sh.fallAt < 7500L) {
            RandomSource r = mc.f_91073_.f_46441_;
            for (int i = 0, count = sh.held.size(); i < count; i++) {
                int id = sh.held.get(i);
                Entity e = mc.f_91073_.m_6815_(id);
                // Dead or missing entities are skipped, and an entity also skips this tick
                // whenever r.m_188503_(2) is nonzero.
                if (e == null || !e.m_6084_() || r.m_188503_(2) != 0) {
                    continue;
                }
                // Spread over 1.4 times the entity's width around its position and anywhere up its
                // height, drifting up at 0.01.
                mc.f_91073_.m_7106_(RED_DUST,
                        e.m_20185_() + (r.m_188500_() - 0.5) * e.m_20205_() * 1.4,
                        e.m_20186_() + r.m_188500_() * e.m_20206_(),
                        e.m_20189_() + (r.m_188500_() - 0.5) * e.m_20205_() * 1.4,
                        0, 0.01, 0);
            }
        }
    }

    /** Breaks the held spear into pieces that get pulled into the eye. */
    private static void shatter(Show sh) {
        // Set first so the next draw stops reading the spear and struggle() and squeeze() drop to
        // 0.
        sh.shattered = true;
        if (sh.cast != null) {
            // Hands the spear back to the judgment state at the tip and axis last shown, ending
            // the cast there.
            GrandJudgmentClientState.hold(sh.cast, false);
            GrandJudgmentClientState.end(sh.cast, sh.spearTip, sh.spearAxis, false);
        }
        GrandJudgmentClientState.shiver = 1.0F;
        // Seeded from the show seed so the fragment layout is fixed for the show; L is at least 40
        // even if no spear was ever read.
        RandomSource r = RandomSource.m_216335_(sh.seed ^ 0x5ea5L);
        double L = Math.max(40.0, sh.spearLength);
        for (int i = 0; i < 110; i++) {
            double f = r.m_188500_();
            Vec3 at = sh.spearTip.m_82546_(sh.spearAxis.m_82490_(L * f));
            // Each of the 110 pieces sits at a random fraction of the shaft and drifts in a random
            // direction 0.12–0.42 L long. Its length is L × (0.012 + 0.05 × rnd²), biased short;
            // example L = 100 and rnd = 0.5 give 2.45. It also gets a spin of up to ±3, a phase
            // and a swirl of up to ±1.
            Vec3 out = new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5, r.m_188500_() - 0.5)
                    .m_82541_();
            Vec3 drift = out.m_82490_(L * (0.12 + r.m_188500_() * 0.30));
            sh.pieces.add(new Piece(at, drift, L * (0.012 + 0.05 * Math.pow(
                    r.m_188500_(), 2.0)), (r.m_188500_() - 0.5) * 6.0,
                    r.m_188500_() * Math.PI * 2.0, (r.m_188500_() - 0.5) * 2.0));
        }
        play(SoundEvents.f_11983_, 0.5f, 1.0f);
        play(SoundEvents.f_144050_, 0.6f, 0.9f);
        play(SoundEvents.f_11913_, 0.5f, 0.35f);
        play(SoundEvents.f_215771_, 0.7f, 0.6f);
        ArenaCrowdAudio.roar(0.7f);
        // The shatter line is announced at most once per show.
        if (!sh.saidShatter) {
            sh.saidShatter = true;
            ArenaCast.gazeShatters(sh.side);
        }
    }

    // --- render hooks -------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderFront(RenderLevelStageEvent event) {
        // Draws at the AFTER_WEATHER stage only, and at low priority.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || show == null) {
            return;
        }
        // When ShaderCompat defers world effects this stage is skipped and the late pass draws
        // instead.
        if (ShaderCompat.deferWorldFx()) {
            return; // drawn from onLateWorldFront instead
        }
        draw(event.getPoseStack(), event.getPartialTick());
    }

    /** The shader-compatible late world pass. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLateWorldFront(ShaderCompat.LateWorld event) {
        // The late pass draws whenever a show exists, without checking deferWorldFx itself.
        if (show == null) {
            return;
        }
        draw(event.levelPose(), event.partialTick());
    }

    /**
     * Camera position for the current pass, set at the start of draw() and judgment(); every
     * vertex is written relative to it, and near(), Plane.facing and bolt() read it, so it must be
     * set before any helper runs.
     */
    private static Vec3 camera = Vec3.f_82478_;

    /** Farthest distance from the camera a vertex is drawn at; anything
     *  beyond is pulled in along its line of sight. */
    private static double limit = 160.0;

    // --- judgment ------------------------------------------------------------

    /** The scene used by {@link #judgment(Matrix4f, Vec3, double, float, float, float, float, float, float, float, long, Vec3, Vec3, float)}, one per seed. */
    private static Show judgment;
    /** Current lid shape while drawing, used to clip points inside the eye. */
    private static double lidW;
    /**
     * lidW and lidH are the eye's half-width and half-height as last set by eye() or watchers().
     */
    private static double lidH;
    /**
     * While true, pt() clamps points into the lid shape; eye() and watchers() switch it on around
     * their clamped drawing and off before the rims.
     */
    private static boolean lidOn;
    /** The realm's axes on the drawing plane: along the crack, and away from it. */
    private static double bx;
    /**
     * Set by lay() each pass: (bx, by) runs along the crack and (nx, ny) points into the realm,
     * away from the `away` point.
     */
    private static double by;
    private static double nx;
    private static double ny;

    /** The realm's grid, solved once per frame and shared by every layer. */
    private static final int NT = 112;
    /**
     * The grid has NT + 1 rows across t in [−16, 16] and NU + 1 columns along u; realm() fills
     * every array and layer() reads them, so each layer() must follow realm() in the same pass.
     */
    private static final int NU = 20;
    /**
     * Camera-relative vertex positions, already pulled in by near().
     */
    private static final float[][] GX = new float[NT + 1][NU + 1];
    private static final float[][] GY = new float[NT + 1][NU + 1];
    private static final float[][] GZ = new float[NT + 1][NU + 1];
    /**
     * Plane coordinates of each grid point in units of R, used for distance and texture swirl.
     */
    private static final double[][] PX = new double[NT + 1][NU + 1];
    private static final double[][] PY = new double[NT + 1][NU + 1];
    /**
     * Per-point alpha, crack-glow and eye-glow factors, all 0..1.
     */
    private static final float[][] MASK = new float[NT + 1][NU + 1];
    private static final float[][] NEAR_CRACK = new float[NT + 1][NU + 1];
    private static final float[][] NEAR_EYE = new float[NT + 1][NU + 1];
    /**
     * Texture coordinates, rewritten by every layer() call.
     */
    private static final float[][] LU = new float[NT + 1][NU + 1];
    private static final float[][] LV = new float[NT + 1][NU + 1];
    /**
     * True for rows the realm reaches; a strip is drawn only when both of its rows are set.
     */
    private static final boolean[] ROW = new boolean[NT + 1];

    /**
     * Extra colours for the shard faces, the eye white and gold highlights.
     */
    private static final float[] SHARD_LIT = {0.42F, 0.03F, 0.02F};
    private static final float[] SCLERA = {0.16F, 0.0F, 0.0F};
    private static final float[] GOLD = {1.0F, 0.80F, 0.40F};

    /**
     * Draws the eye for the judgment's own eclipse, with its beats given
     * directly. Returns where the pupil ended up.
     */
    public static Vec3 judgment(Matrix4f m, Vec3 centre, double R, float eclipse, float red, float open,
                                float realm, float close, float since, float s, long seed, Vec3 look,
                                Vec3 away, float dilation) {
        Minecraft mc = Minecraft.m_91087_();
        // Sets the shared camera and limit exactly as draw() does, since the helpers below read
        // them.
        camera = mc.f_91063_.m_109153_().m_90583_();
        // The first term is tied to the depth range and the second to the render distance.
        // Example: 12 chunks gives max(96, 163.2) = 163.2, unless 0.88 of the m_172790_ value is
        // smaller.
        limit = Math.min(mc.f_91063_.m_172790_() * 0.88D,
                Math.max(96.0D, mc.f_91066_.m_193772_() * 16.0D * 0.85D));
        ArenaGazeTextures.prepare();
        Show sh = judgment;
        // The scene is kept while the seed stays the same, so eased gaze and dilation carry across
        // frames; a new seed starts fresh.
        if (sh == null || sh.seed != seed) {
            judgment = sh = new Show(seed);
        }
        long now = Util.m_137550_();
        // Frame time clamped to 0..0.1 s so a stall does not snap the easing.
        float dt = sh.lastFrame == 0L ? 0.016F : Mth.m_14036_(
                (now - sh.lastFrame) / 1000.0F, 0.0F, 0.1F);
        sh.lastFrame = now;
        // Exponential easing at rate 9 per second. Example dt = 0.016: 1 − e^−0.144 = 0.134 of the
        // gap is closed.
        sh.dilation += (dilation - sh.dilation) * (1.0F - (float) Math.exp(-dt * 9.0F));
        // The caller supplies every beat; gaze is fixed at 1.
        Beats b = new Beats(eclipse, red, open, 1.0F, realm, close);
        Plane p = Plane.facing(centre);
        float fade = 1.0F - close;
        // The eye grows from 0.6 R to R with the eclipse and shrinks by up to 25% while closing.
        // Example R = 200, eclipse 1, close 0.5: 200 × 0.875 = 175.
        double r = R * (0.6F + 0.4F * eclipse) * (1.0 - 0.25 * close);
        float tx;
        float ty;
        if (look != null) {
            // The look target is taken onto the plane's right and up axes and scaled to length
            // 0.30; a target at the centre gives 0.
            Vec3 d = look.m_82546_(p.c);
            double x = d.m_82526_(p.r);
            double y = d.m_82526_(p.u);
            double len = Math.sqrt(x * x + y * y);
            tx = len > 1.0E-4D ? (float) (x / len * 0.30) : 0.0F;
            ty = len > 1.0E-4D ? (float) (y / len * 0.30) : 0.0F;
        } else {
            // Without a target the iris wanders on two slow sines.
            tx = 0.07F * Mth.m_14031_(s * 1.1F);
            ty = 0.045F * Mth.m_14031_(s * 0.7F + 1.0F);
        }
        // Frame-rate independent easing at rate 5 per second, unlike the fixed 0.08 per frame in
        // look().
        float ease = 1.0F - (float) Math.exp(-dt * 5.0F);
        sh.lookX += (tx - sh.lookX) * ease;
        sh.lookY += (ty - sh.lookY) * ease;
        // The realm spreads away from `away`, or along a fixed direction when it is null.
        lay(p, away);
        boolean textured = ArenaGazeTextures.ready();
        // Same layering as draw(): realm, cracks and motes, then m_109912_ on GLOW before watchers
        // opens its own passes, then the shards behind the eye.
        if (realm > 0.0F) {
            realm(m, p, r, realm, s, seed, textured);
            cracks(m, p, r, realm, s, seed, 0.0F);
            motes(m, p, r, realm, s, seed, fade);
            BUFFERS.m_109912_(GLOW);
            watchers(m, p, r, realm, since, close, sh);
            shards(m, p, r, since, close, seed, false);
        }
        if (red > 0.0F) {
            VertexConsumer far = BUFFERS.m_6299_(GLOW);
            rays(far, m, p, r, red * fade, s, seed);
            diagram(far, m, p, r, red * fade, s);
            BUFFERS.m_109912_(GLOW);
        }
        // The eye covers the realm and rays; shards flung toward the camera are drawn after it so
        // they pass in front.
        eye(m, p, r, R, b, sh, s, fade);
        if (realm > 0.0F) {
            shards(m, p, r, since, close, seed, true);
        }
        VertexConsumer glow = BUFFERS.m_6299_(GLOW);
        float[] ring = mix(PALE, BLOOD, red);
        float bright = eclipse * fade * (1.0F + 0.6F * red);
        ringBand(glow, m, p, r, R * 0.010, WHITE, 0.9F * bright);
        ringBand(glow, m, p, r, R * 0.025, ring, 0.85F * bright);
        ringBand(glow, m, p, r, R * 0.090, ring, 0.32F * bright);
        ringBand(glow, m, p, r, R * 0.220, ring, 0.12F * bright);
        if (red < 1.0F) {
            corona(glow, m, p, r, (1.0F - red) * eclipse * fade, s, seed);
        }
        if (red > 0.0F) {
            marks(glow, m, p, r, red * fade, s);
        }
        BUFFERS.m_109912_(GLOW);
        // eye() always sets the pupil, so this returns its position on this frame.
        return sh.pupil == null ? centre : sh.pupil;
    }

    private static void draw(PoseStack pose, float partial) {
        // Takes a local copy of the show for this frame.
        Show sh = show;
        if (sh == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Must be set before Plane.facing or any vertex is made.
        camera = mc.f_91063_.m_109153_().m_90583_();
        // Keep the far geometry inside both the depth range and the render distance.
        limit = Math.min(mc.f_91063_.m_172790_() * 0.88D,
                Math.max(96.0D, mc.f_91066_.m_193772_() * 16.0D * 0.85D));
        float s = sh.seconds();
        // Stops drawing during the grace period before the tick clears the show.
        if (s > sh.length() + 0.3f) {
            return;
        }
        Beats b = beats(sh, s);
        long now = Util.m_137550_();
        float dt = sh.lastFrame == 0L ? 0.016F : Mth.m_14036_(
                (now - sh.lastFrame) / 1000.0F, 0.0F, 0.1F);
        sh.lastFrame = now;
        // The spear is read from the sky each frame until the shatter, then its last tip, axis and
        // length stay frozen for the burst and pieces.
        if (sh.mode == Mode.COUNTER && sh.cast != null && !sh.shattered) {
            // The spear as the sky currently shows it.
            GrandJudgmentClientState.VisualCast cast =
                    GrandJudgmentClientState.cast(sh.cast);
            if (cast != null) {
                Vec3[] spear = JudgmentfallSky.shownSpear(cast, partial);
                sh.spearTip = spear[0];
                sh.spearAxis = spear[1];
                sh.spearLength = spear[2].f_82479_;
            }
        }
        float env = struggle(sh, s);
        float squeeze = squeeze(sh, s);
        if (sh.mode == Mode.COUNTER) {
            // During the struggle the sky's eclipse flickers, dimmed by up to 55% at a 31 rad/s
            // beat.
            float flare = env * (0.55F + 0.45F * Mth.m_14031_(s * 31.0F));
            JudgmentfallSky.eclipse = b.eclipse * (1.0F - b.close)
                    * (1.0F - 0.55F * flare);
            if (!sh.shattered) {
                // Before the shatter the shiver is set by Mth.m_14179_ with squeeze first, the
                // same argument order mix() uses, blending from 1 + 3.5 × struggle toward 0.12.
                GrandJudgmentClientState.shiver = Mth.m_14179_(squeeze,
                        1.0F + 3.5F * env, 0.12F);
            }
        } else {
            // Players shows leave the sky's eclipse at 0.
            JudgmentfallSky.eclipse = 0.0F;
        }
        // Pupil and gaze are eased before the eye is built from them.
        dilate(sh, s, dt);
        boolean ready = ArenaGazeTextures.ready();
        Vec3 c = centre(sh);
        double R = radius(sh, c);
        // The pose is popped in finally so an exception while drawing still leaves the stack
        // balanced.
        pose.m_85836_();
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            Plane p = Plane.facing(c);
            // The same radius scaling judgment() uses.
            float fade = 1.0F - b.close;
            float grow = 0.6F + 0.4F * b.eclipse;
            double r = R * grow * (1.0 - 0.25 * b.close);
            look(sh, p, R, s);
            // The counter's realm spreads away from the live sun when its cast is visible, else
            // from the last sun seen; players shows pass null and use the fixed direction.
            lay(p, (sh.mode == Mode.COUNTER && sh.cast != null)
                    ? (GrandJudgmentClientState.cast(sh.cast) == null
                            ? sh.sunSeen
                            : JudgmentfallSky.sunOf(
                                    GrandJudgmentClientState.cast(sh.cast)))
                    : (sh.mode == Mode.COUNTER ? sh.sunSeen : null));
            // Seconds since the gaze began; watchers and shards schedule from it, so before the
            // gaze it is negative and they draw nothing.
            float since = s - sh.gazeAt();

            // Back to front: the realm, the rays, the eye, then the rings over it.
            if (b.realm > 0.0F) {
                realm(m, p, r, b.realm, s, sh.seed, ready);
                cracks(m, p, r, b.realm, s, sh.seed, env);
                motes(m, p, r, b.realm, s, sh.seed, fade);
                BUFFERS.m_109912_(GLOW);
                watchers(m, p, r, b.realm, since, b.close, sh);
                shards(m, p, r, since, b.close, sh.seed, false);
            }
            if (b.red > 0.0F) {
                VertexConsumer far = BUFFERS.m_6299_(GLOW);
                rays(far, m, p, r, b.red * fade, s, sh.seed);
                diagram(far, m, p, r, b.red * fade, s);
                BUFFERS.m_109912_(GLOW);
            }
            eye(m, p, r, R, b, sh, s, fade);
            if (b.realm > 0.0F) {
                shards(m, p, r, since, b.close, sh.seed, true);
            }
            VertexConsumer glow = BUFFERS.m_6299_(GLOW);
            float[] ring = mix(PALE, BLOOD, b.red);
            float bright = b.eclipse * fade * (1.0F + 0.6F * b.red);
            ringBand(glow, m, p, r, R * 0.010, WHITE, 0.9F * bright);
            ringBand(glow, m, p, r, R * 0.025, ring, 0.85F * bright);
            ringBand(glow, m, p, r, R * 0.090, ring, 0.32F * bright);
            ringBand(glow, m, p, r, R * 0.220, ring, 0.12F * bright);
            // The pale corona gives way as the sky turns red.
            if (b.red < 1.0F) {
                corona(glow, m, p, r, (1.0F - b.red) * b.eclipse * fade, s,
                        sh.seed);
            }
            if (b.red > 0.0F) {
                marks(glow, m, p, r, b.red * fade, s);
            }
            BUFFERS.m_109912_(GLOW);
            // After the fall, shard faces go to SHADE first so the gaze lines, shard edges, closed
            // eyes and foot cracks in GLOW land over them.
            if (sh.mode == Mode.PLAYERS && sh.fallAt >= 0) {
                frozen(m, mc, sh, partial, true);
                BUFFERS.m_109912_(SHADE);
                gazeLines(BUFFERS.m_6299_(GLOW), m, mc, sh, partial);
                frozen(m, mc, sh, partial, false);
                BUFFERS.m_109912_(GLOW);
            }
            // The counter's spear effects come last, over the eye.
            if (sh.mode == Mode.COUNTER) {
                spearHeld(BUFFERS.m_6299_(GLOW), m, sh, s, env, squeeze);
                BUFFERS.m_109912_(GLOW);
            }
        } finally {
            pose.m_85849_();
        }
    }

    /** Eases the pupil size toward what the current beat wants. */
    private static void dilate(Show sh, float s, float dt) {
        // Target pupil size by beat, eased at rate 9 per second. Counter example (gaze at 2): 0.28
        // for 2.0–2.3 s, 0.60 until 3.6 s, then 1.
        float want = 1.0F;
        float g = sh.gazeAt();
        if (s >= g && s < g + 0.30F) {
            want = 0.28F;
        } else if (s >= g && s < g + 1.60F) {
            want = 0.60F;
        }
        // The counter's own beats take precedence: pinched to 0.20 during the squeeze and flared
        // to 1.70 just before the 6.95 s blink.
        if (sh.mode == Mode.COUNTER) {
            if (s >= 4.0F && s < 4.6F) {
                want = 0.20F;
            } else if (s >= 6.2F && s < 6.9F) {
                want = 1.70F;
            }
        }
        sh.dilation += (want - sh.dilation) * (1.0F - (float) Math.exp(-dt * 9.0F));
    }

    private static void look(Show sh, Plane p, double R, float s) {
        float tx = 0.0F;
        float ty = 0.0F;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 target = null;
        // During the players' hold the eye cycles through the held entities, 1100 ms on each.
        if (sh.mode == Mode.PLAYERS && sh.fallAt >= 0 && !sh.held.isEmpty()
                && mc.f_91073_ != null) {
            // Look at each held entity in turn.
            long now = Util.m_137550_();
            if (now - sh.watchedSince > 1100L) {
                // Advances by one, wrapping at the end of the list.
                sh.watched = (sh.watched + 1) % sh.held.size();
                sh.watchedSince = now;
            }
            // The modulo keeps the index inside the list; a missing entity leaves the target null
            // and the eye wanders this frame.
            Entity e = mc.f_91073_.m_6815_(sh.held.get(
                    sh.watched % sh.held.size()));
            if (e != null) {
                // Aims at 60% of the entity's height.
                target = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.6, 0.0);
            }
        } else if (sh.mode == Mode.COUNTER && s >= 4.7f && s < 6.6f) {
            // At the thrower, who sits on the other side.
            EmberArenaKinds.Side thrower = sh.side == EmberArenaKinds.Side.LEFT
                    ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
            // From 4.7 to 6.6 s the eye turns to the opposing side's coach.
            target = ArenaCoaches.head(thrower);
        } else if (sh.mode == Mode.COUNTER && s >= 2.0f && s < 4.7f) {
            // During the gaze it watches the point 40% down the shaft, as the camera does.
            target = sh.spearTip.m_82546_(sh.spearAxis.m_82490_(
                    sh.spearLength * 0.40D));
        }
        if (target != null) {
            // The target is taken onto the plane's axes and scaled to length 0.30; within 1e-4 of
            // the centre the offset stays 0.
            Vec3 d = target.m_82546_(p.c);
            double x = d.m_82526_(p.r);
            double y = d.m_82526_(p.u);
            double len = Math.sqrt(x * x + y * y);
            if (len > 1.0E-4D) {
                tx = (float) (x / len * 0.30);
                ty = (float) (y / len * 0.30);
            }
        } else {
            // Without a target the iris wanders on two slow sines.
            tx = 0.06f * Mth.m_14031_(s * 0.9f);
            ty = 0.04f * Mth.m_14031_(s * 0.6f + 1.0f);
        }
        // Fixed 8% easing per frame, so the speed of the gaze depends on frame rate.
        sh.lookX += (tx - sh.lookX) * 0.08f;
        sh.lookY += (ty - sh.lookY) * 0.08f;
    }

    /**
     * A drawing plane at c facing the camera, with right axis r, up axis u and back pointing away
     * from the camera.
     */
    private record Plane(Vec3 c, Vec3 r, Vec3 u, Vec3 back) {
        /** A plane through {@code c} facing the camera, with right and up axes. */
        static Plane facing(Vec3 c) {
            // Falls back to +z when the camera sits at c; the right axis is built from world up
            // and the direction to the camera, with +x taken when looking straight up or down.
            Vec3 toCam = ArenaGazeFx.camera.m_82546_(c);
            if (toCam.m_82556_() < 1.0E-6D) toCam = new Vec3(0, 0, 1);
            toCam = toCam.m_82541_();
            Vec3 r = new Vec3(0, 1, 0).m_82537_(toCam);
            if (r.m_82556_() < 1.0E-6D) r = new Vec3(1, 0, 0);
            r = r.m_82541_();
            Vec3 u = toCam.m_82537_(r).m_82541_();
            return new Plane(c, r, u, toCam.m_82490_(-1.0));
        }

        Vec3 at(double x, double y) {
            // Maps plane coordinates to world: c + x·r + y·u.
            return c.m_82549_(r.m_82490_(x)).m_82549_(u.m_82490_(y));
        }

        /** A plane point pushed away from the camera by {@code depth}. */
        Vec3 behind(double x, double y, double depth) {
            // Positive depth moves the point away from the camera.
            return at(x, y).m_82549_(back.m_82490_(depth));
        }
    }

    /** Pulls a point beyond {@link #limit} in toward the camera. */
    private static Vec3 near(Vec3 p) {
        // Pulls a point back to the limit along the same line from the camera, so it keeps its
        // screen position. Example limit 160, point 400 away: scaled by 0.4 to exactly 160.
        Vec3 d = p.m_82546_(ArenaGazeFx.camera);
        double len = d.m_82553_();
        return len > limit ? ArenaGazeFx.camera.m_82549_(d.m_82490_(limit / len)) : p;
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p,
                               float[] c, float a) {
        // Every vertex goes through near(), is written relative to the camera and has its alpha
        // clamped to 0..1.
        p = near(p);
        out.m_252986_(m, (float) (p.f_82479_ - camera.f_82479_),
                (float) (p.f_82480_ - camera.f_82480_),
                (float) (p.f_82481_ - camera.f_82481_))
                .m_85950_(c[0], c[1], c[2], Mth.m_14036_(a, 0.0F, 1.0F))
                .m_5752_();
    }

    private static void quad(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b,
                             Vec3 c, Vec3 d, float[] col, float aa, float ab,
                             float ac, float ad) {
        // Four vertices in order, each with its own alpha; repeating a point makes a triangle.
        vertex(out, m, a, col, aa);
        vertex(out, m, b, col, ab);
        vertex(out, m, c, col, ac);
        vertex(out, m, d, col, ad);
    }

    private static float[] mix(float[] a, float[] b, float k) {
        // Blends each RGB channel from a at k = 0 to b at k = 1.
        return new float[]{Mth.m_14179_(k, a[0], b[0]),
                Mth.m_14179_(k, a[1], b[1]), Mth.m_14179_(k, a[2], b[2])};
    }

    private static void disc(VertexConsumer out, Matrix4f m, Plane p,
                             double x, double y, double r, float[] c,
                             float centre, float edge) {
        // 64 segments by default.
        disc(out, m, p, x, y, r, c, centre, edge, 64);
    }

    private static void disc(VertexConsumer out, Matrix4f m, Plane p,
                             double x, double y, double r, float[] c,
                             float centre, float edge, int n) {
        // A fan written as quads with the centre repeated, so each quad is a triangle; centre
        // alpha at the middle and edge alpha at the rim. Points go through pt(), so while lidOn is
        // set the disc is cut to the lids.
        Vec3 mid = pt(p, x, y);
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2.0 * i / n;
            double a1 = Math.PI * 2.0 * (i + 1) / n;
            quad(out, m, mid,
                    pt(p, x + Math.cos(a0) * r, y + Math.sin(a0) * r),
                    pt(p, x + Math.cos(a1) * r, y + Math.sin(a1) * r), mid,
                    c, centre, edge, edge, centre);
        }
    }

    /** An annulus: bright on its ridge, gone on both sides of it. */
    private static void band(VertexConsumer out, Matrix4f m, Plane p,
                             double x, double y, double r, double w, float[] c,
                             float a) {
        // Nearly invisible bands are skipped.
        if (a <= 0.003F) {
            return;
        }
        int n = 96;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2.0 * i / n;
            double a1 = Math.PI * 2.0 * (i + 1) / n;
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            Vec3 in0 = pt(p, x + c0 * (r - w), y + s0 * (r - w));
            Vec3 in1 = pt(p, x + c1 * (r - w), y + s1 * (r - w));
            Vec3 mid0 = pt(p, x + c0 * r, y + s0 * r);
            Vec3 mid1 = pt(p, x + c1 * r, y + s1 * r);
            Vec3 out0 = pt(p, x + c0 * (r + w), y + s0 * (r + w));
            Vec3 out1 = pt(p, x + c1 * (r + w), y + s1 * (r + w));
            // Two quads per segment: inner edge to ridge, then ridge to outer edge, with alpha a
            // on the ridge and 0 at r ± w.
            quad(out, m, in0, mid0, mid1, in1, c, 0.0F, a, a, 0.0F);
            quad(out, m, mid0, out0, out1, mid1, c, a, 0.0F, 0.0F, a);
        }
    }

    /** A band centred on the plane's origin. */
    private static void ringBand(VertexConsumer out, Matrix4f m, Plane p,
                                 double r, double w, float[] c, float a) {
        // Centred on the plane's origin, which is the eye centre.
        band(out, m, p, 0.0, 0.0, r, w, c, a);
    }

    /** Pale streamers around the eclipse rim. */
    private static void corona(VertexConsumer out, Matrix4f m, Plane p,
                               double r, float a, float s, long seed) {
        // The 40 streamers are seeded, so they keep their places while drifting at ±0.02 rad/s.
        RandomSource rnd = RandomSource.m_216335_(seed ^ 0xc0a0L);
        for (int i = 0; i < 40; i++) {
            double ang = rnd.m_188500_() * Math.PI * 2.0
                    + s * 0.02 * (rnd.m_188499_() ? 1 : -1);
            // Streamer length is 0.12–0.47 r and breathes ±20% at 1.3 rad/s.
            double len = r * (0.12 + 0.35 * rnd.m_188500_())
                    * (0.8 + 0.2 * Math.sin(s * 1.3 + i));
            double w = r * (0.006 + 0.010 * rnd.m_188500_());
            double cs = Math.cos(ang), sn = Math.sin(ang);
            Vec3 a0 = p.at(cs * r - sn * w, sn * r + cs * w);
            Vec3 a1 = p.at(cs * r + sn * w, sn * r - cs * w);
            Vec3 tip = p.at(cs * (r + len), sn * (r + len));
            // The tip is repeated and fully transparent, making a fading triangle.
            quad(out, m, a0, a1, tip, tip, PALE, 0.45F * a, 0.45F * a, 0.0F,
                    0.0F);
        }
    }

    /** Tick marks around the red ring, and six turning arcs outside it. */
    private static void marks(VertexConsumer out, Matrix4f m, Plane p,
                              double r, float a, float s) {
        // 90 ticks turning at 0.05 rad/s from 1.12 r outward; every fifth reaches 1.21 r, the rest
        // 1.165 r.
        double turn = s * 0.05;
        for (int i = 0; i < 90; i++) {
            double ang = turn + Math.PI * 2.0 * i / 90.0;
            double cs = Math.cos(ang), sn = Math.sin(ang);
            double r1 = r * (i % 5 == 0 ? 1.21 : 1.165);
            bolt(out, m, p.at(cs * r * 1.12, sn * r * 1.12), p.at(cs * r1,
                    sn * r1), r * 0.0035, BLOOD, 0.55F * a);
        }
        double back = -s * 0.035;
        // Six arcs spaced π/3 apart, each 0.24π long, at 1.30 r, turning the other way at 0.035
        // rad/s.
        for (int arc = 0; arc < 6; arc++) {
            double from = back + arc * Math.PI / 3.0;
            double to = from + Math.PI * 0.24;
            Vec3 prev = null;
            for (int i = 0; i <= 16; i++) {
                double ang = Mth.m_14139_(i / 16.0, from, to);
                Vec3 cur = p.at(Math.cos(ang) * r * 1.30, Math.sin(ang) * r * 1.30);
                if (prev != null) {
                    bolt(out, m, prev, cur, r * 0.006, BLOOD, 0.42F * a);
                }
                prev = cur;
            }
            // A bright tick at the leading end of each arc.
            double ang = to;
            bolt(out, m, p.at(Math.cos(ang) * r * 1.26, Math.sin(ang) * r * 1.26),
                    p.at(Math.cos(ang) * r * 1.36, Math.sin(ang) * r * 1.36),
                    r * 0.005, EMBER, 0.5F * a);
        }
    }

    // --- the eye --------------------------------------------------------------

    /** A plane point, clamped inside the lids while {@link #lidOn} is set. */
    private static Vec3 pt(Plane p, double x, double y) {
        // Outside the eye's drawing, points pass through unchanged.
        if (!lidOn) {
            return p.at(x, y);
        }
        // x is kept just inside the corners so the lid height there is not exactly 0.
        if (Math.abs(x) > lidW * 0.999) {
            x = Math.signum(x) * lidW * 0.999;
        }
        // y is clamped to the lid at x. Example lidW 90, lidH 52, x 45: 0.75^0.85 = 0.783, so y of
        // 60 becomes 40.7.
        double a = lid(x);
        if (y > a) {
            y = a;
        } else if (y < -a) {
            y = -a;
        }
        return p.at(x, y);
    }

    /** Half the lid opening at {@code x}. */
    private static double lid(double x) {
        // 0 at and beyond the corners, lidH at x = 0.
        double q = 1.0 - (x / lidW) * (x / lidW);
        return q <= 0.0 ? 0.0 : lidH * Math.pow(q, 0.85);
    }

    private static boolean insideLids(double x, double y) {
        // x must be strictly inside the corners; y may sit on the lid.
        return Math.abs(x) < lidW && Math.abs(y) <= lid(x);
    }

    /**
     * The eye: a dark disc over the eclipse, then lids, iris, fibres, a slit
     * pupil, catchlights, cracks from the lid line and the lid rims.
     */
    private static void eye(Matrix4f m, Plane p, double r, double R, Beats b,
                            Show sh, float s, float fade) {
        VertexConsumer shade;
        VertexConsumer glow;
        // The eclipse strength, faded by the close.
        float ecl = b.eclipse * fade;

        shade = BUFFERS.m_6299_(SHADE);
        // The dark disc is drawn even while the eye is shut.
        disc(shade, m, p, 0.0, 0.0, r * 0.985, BLACK, 0.95F * ecl, 0.95F * ecl);

        // The opening is the beat times the blink.
        float open = b.open * blink(sh, s);
        // The iris moves up to 0.33 r sideways and 0.165 r vertically for a look of 0.30.
        double ix = sh.lookX * r * 1.1;
        double iy = sh.lookY * r * 0.55;
        double ri = r * 0.45;
        // Set before the closed-eye return so callers always get this frame's pupil.
        sh.pupil = p.at(ix, iy);

        // A shut eye leaves only the dark disc, ending the SHADE batch before returning.
        if (open <= 0.01F) {
            BUFFERS.m_109912_(SHADE);
            return;
        }
        // The lids span 0.9 r and open to 0.52 r times the opening.
        lidW = r * 0.90;
        lidH = r * 0.52 * open;
        lidOn = true;

        // Eye detail is at full strength once the eye is half open, scaled by the eclipse.
        float in = Mth.m_14036_(open * 2.0F, 0.0F, 1.0F) * ecl;
        try {
            // The white of the eye, one column at a time between the lids.
            int n = 48;
            for (int i = 0; i < n; i++) {
                double x0 = -lidW + 2.0 * lidW * i / n;
                double x1 = -lidW + 2.0 * lidW * (i + 1) / n;
                double a0 = lid(x0), a1 = lid(x1);
                quad(shade, m, p.at(x0, -a0), p.at(x0, a0),
                        p.at(x1, a1), p.at(x1, -a1), SCLERA, 0.97F * in,
                        0.97F * in, 0.97F * in, 0.97F * in);
            }
            // The iris, ring by ring, its colour walking outward.
            int rings = 9;
            int sectors = 72;
            // The iris is 9 rings of 72 sectors, with the colour stepping outward; pt() pins
            // points outside the lids onto the lid line, so a narrow eye crops the iris.
            for (int q = 0; q < rings; q++) {
                double f0 = (double) q / rings;
                double f1 = (double) (q + 1) / rings;
                float[] c0 = irisColour(f0);
                float[] c1 = irisColour(f1);
                for (int k = 0; k < sectors; k++) {
                    double a0 = Math.PI * 2.0 * k / sectors;
                    double a1 = Math.PI * 2.0 * (k + 1) / sectors;
                    Vec3 v00 = pt(p, ix + Math.cos(a0) * ri * f0, iy + Math.sin(a0) * ri * f0);
                    Vec3 v01 = pt(p, ix + Math.cos(a0) * ri * f1, iy + Math.sin(a0) * ri * f1);
                    Vec3 v11 = pt(p, ix + Math.cos(a1) * ri * f1, iy + Math.sin(a1) * ri * f1);
                    Vec3 v10 = pt(p, ix + Math.cos(a1) * ri * f0, iy + Math.sin(a1) * ri * f0);
                    vertex(shade, m, v00, c0, in);
                    vertex(shade, m, v01, c1, in);
                    vertex(shade, m, v11, c1, in);
                    vertex(shade, m, v10, c0, in);
                }
            }
            // The iris's SHADE batch ends before the glow layers start, so they sit over it.
            BUFFERS.m_109912_(SHADE);
            glow = BUFFERS.m_6299_(GLOW);

            // A red glow behind the iris.
            disc(glow, m, p, ix, iy, ri * 1.6, BLOOD, 0.30F * in, 0.0F);

            // Iris fibres, drawn as short chains and stopped at the lids.
            RandomSource rnd = RandomSource.m_216335_(
                    sh.seed ^ 0x1f1bL);
            for (int i = 0; i < 170; i++) {
                double ang = rnd.m_188500_() * Math.PI * 2.0
                        + (i % 2 == 0 ? 0.04 : -0.03) * s;
                double r0 = ri * (0.20 + 0.10 * rnd.m_188500_());
                double r1 = ri * (0.62 + 0.38 * rnd.m_188500_());
                double bend = (rnd.m_188500_() - 0.5) * 0.25;
                // One draw below 0.25 picks GOLD; otherwise a second draw below 0.50 picks EMBER,
                // else BLOOD.
                float[] col = rnd.m_188501_() < 0.25F ? GOLD
                        : rnd.m_188501_() < 0.50F ? EMBER : BLOOD;
                float alpha = (0.18F + 0.30F * rnd.m_188501_()) * in;
                Vec3 prevFibre = null;
                // Five points per fibre, thinning as they go; a fibre stops at its first point
                // outside the lids.
                for (int q = 0; q <= 4; q++) {
                    double f = (double) q / 4.0;
                    double rad = Mth.m_14139_(f, r0, r1);
                    double a = ang + bend * f;
                    double fx = ix + Math.cos(a) * rad;
                    double fy = iy + Math.sin(a) * rad;
                    if (!insideLids(fx, fy)) {
                        break;
                    }
                    Vec3 cur = p.at(fx, fy);
                    if (prevFibre != null) {
                        bolt(glow, m, prevFibre, cur, ri * (0.009 - 0.0005 * q),
                                col, alpha * (1.0F - 0.06F * q));
                    }
                    prevFibre = cur;
                }
            }

            // A ragged ring inside the iris; segments outside the lids are skipped.
            Vec3 prev = null;
            // 61 points close the loop, since k = 60 takes the same hash as k = 0; a point outside
            // the lids breaks the line instead of bridging it.
            for (int k = 0; k <= 60; k++) {
                double ang = Math.PI * 2.0 * k / 60.0 + s * 0.02;
                double rr = ri * (0.36 + 0.07
                        * hash(k % 60L, sh.seed ^ 0xc011L));
                double cx = ix + Math.cos(ang) * rr;
                double cy = iy + Math.sin(ang) * rr;
                if (!insideLids(cx, cy)) {
                    prev = null;
                    continue;
                }
                Vec3 cur = p.at(cx, cy);
                if (prev != null) {
                    bolt(glow, m, prev, cur, ri * 0.012, EMBER, 0.5F * in);
                }
                prev = cur;
            }

            // The slit pupil, with an ember halo around it.
            double ph = ri * 0.95;
            double pw = ri * 0.17 * sh.dilation;
            lens(glow, m, p, ix, iy, ph * 1.06, pw * 1.9 + ri * 0.03,
                    EMBER, 0.85F * in, 0.0F);
            // The ember halo is drawn first, then the black iris rim and pupil go over it in
            // SHADE.
            BUFFERS.m_109912_(GLOW);
            shade = BUFFERS.m_6299_(SHADE);
            band(shade, m, p, ix, iy, ri, ri * 0.07, BLACK, 0.75F * in);
            lens(shade, m, p, ix, iy, ph, pw, BLACK, in, 0.9F * in);
            BUFFERS.m_109912_(SHADE);
            glow = BUFFERS.m_6299_(GLOW);
            // Two catchlights.
            disc(glow, m, p, ix - ri * 0.38, iy + ri * 0.36, ri * 0.075,
                    WHITE, 0.55F * in, 0.0F, 20);
            disc(glow, m, p, ix + ri * 0.22, iy - ri * 0.30, ri * 0.030,
                    WHITE, 0.35F * in, 0.0F, 12);

            // Cracks running inward from the lid line.
            for (int i = 0; i < 12; i++) {
                double x = (rnd.m_188500_() * 2.0 - 1.0) * lidW * 0.95;
                double y = (rnd.m_188499_() ? 1 : -1) * lid(x);
                double dir = Math.atan2(-y, -x * 0.3)
                        + (rnd.m_188500_() - 0.5) * 0.8;
                Vec3 from = pt(p, x, y);
                for (int st = 0; st < 5; st++) {
                    dir += (rnd.m_188500_() - 0.5) * 0.9;
                    double len = r * (0.04 + 0.06 * rnd.m_188500_());
                    x += Math.cos(dir) * len;
                    y += Math.sin(dir) * len;
                    Vec3 to = pt(p, x, y);
                    bolt(glow, m, from, to, r * 0.004, BLOOD,
                            0.32F * in * (1.0F - st / 5.0F));
                    from = to;
                }
            }
            // The lid rims, last.
            lidOn = false;
            Vec3 up0 = null;
            Vec3 down0 = null;
            for (int k = 0; k <= 40; k++) {
                double x = -lidW + 2.0 * lidW * k / 40.0;
                double a = lid(x);
                Vec3 up = p.at(x, a);
                Vec3 down = p.at(x, -a);
                if (up0 != null) {
                    bolt(glow, m, up0, up, r * 0.03, BLOOD, 0.5F * in);
                    bolt(glow, m, up0, up, r * 0.006, WHITE, 0.75F * in);
                    bolt(glow, m, down0, down, r * 0.03, BLOOD, 0.5F * in);
                    bolt(glow, m, down0, down, r * 0.006, WHITE, 0.75F * in);
                }
                up0 = up;
                down0 = down;
            }
            // Glows at the two corners of the eye.
            disc(glow, m, p, -lidW, 0.0, r * 0.06, EMBER, 0.6F * in, 0.0F, 20);
            disc(glow, m, p, lidW, 0.0, r * 0.06, EMBER, 0.6F * in, 0.0F, 20);
            BUFFERS.m_109912_(GLOW);
        } finally {
            // Always cleared, even after an exception, so later pt() calls are not clamped.
            lidOn = false;
        }
    }

    /** Iris colour from the centre (0) to the rim (1): hot, then red, then dark. */
    private static float[] irisColour(double f) {
        // Centre colour at 0, red at 0.5, dark at 1, blended linearly in two halves. Example f =
        // 0.25: halfway between the first two.
        float[] c0 = {1.0F, 0.6F, 0.28F};
        float[] c1 = {0.86F, 0.07F, 0.03F};
        float[] c2 = {0.2F, 0.0F, 0.0F};
        return f < 0.5 ? mix(c0, c1, (float) (f * 2.0)) : mix(c1, c2, (float) ((f - 0.5) * 2.0));
    }

    /** A vertical lens shape, solid at its spine and fading at its sides. */
    private static void lens(VertexConsumer out, Matrix4f m, Plane p, double x, double y, double h,
                             double w, float[] c, float core, float edge) {
        // 24 slices along the height; the half-width is w·(1 − v²)^0.75, and points go through
        // pt() so the lens is cut at the lids.
        int n = 24;
        for (int i = 0; i < n; i++) {
            double v0 = -1.0 + 2.0 * i / n;
            double v1 = -1.0 + 2.0 * (i + 1) / n;
            double w0 = w * Math.pow(Math.max(0.0, 1.0 - v0 * v0), 0.75);
            double w1 = w * Math.pow(Math.max(0.0, 1.0 - v1 * v1), 0.75);
            Vec3 l0 = pt(p, x - w0, y + v0 * h);
            Vec3 l1 = pt(p, x - w1, y + v1 * h);
            Vec3 r0 = pt(p, x + w0, y + v0 * h);
            Vec3 r1 = pt(p, x + w1, y + v1 * h);
            Vec3 c0 = pt(p, x, y + v0 * h);
            Vec3 c1 = pt(p, x, y + v1 * h);
            quad(out, m, l0, c0, c1, l1, c, edge, core, core, edge);
            quad(out, m, c0, r0, r1, c1, c, core, edge, edge, core);
        }
    }

    // --- noise ------------------------------------------------------------------

    /** A stable hash of {@code i} and {@code seed} into [0, 1). */
    private static double hash(long i, long seed) {
        // Deterministic mixing of i and seed; the top 53 bits are scaled into [0, 1), so equal
        // arguments always give equal values.
        long h = i * 0x9e3779b97f4a7c15L ^ seed * 0xc2b2ae3d27d4eb4fL;
        h ^= h >>> 31;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 29;
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Smooth 2-D value noise. */
    private static double field(double x, double y, long seed) {
        // Value noise: hashes the four surrounding lattice corners and blends them with smoothstep
        // weights, giving a continuous field in [0, 1).
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        double fx = x - ix;
        double fy = y - iy;
        fx = fx * fx * (3.0 - 2.0 * fx);
        fy = fy * fy * (3.0 - 2.0 * fy);
        double a = hash(ix * 73856093L ^ iy * 19349663L, seed);
        double b = hash((ix + 1) * 73856093L ^ iy * 19349663L, seed);
        double c = hash(ix * 73856093L ^ (iy + 1) * 19349663L, seed);
        double d = hash((ix + 1) * 73856093L ^ (iy + 1) * 19349663L, seed);
        return Mth.m_14139_(fy, Mth.m_14139_(fx, a, b), Mth.m_14139_(fx, c, d));
    }

    /**
     * Sets the realm's axes on the plane so that it spreads away from
     * {@code away}, or from a fixed direction when there is none.
     */
    private static void lay(Plane p, Vec3 away) {
        // Default direction when away is null or within 1e-3 of the centre on the plane.
        double ax = -0.94;
        double ay = 0.34;
        if (away != null) {
            Vec3 d = away.m_82546_(p.c);
            double x = d.m_82526_(p.r);
            double y = d.m_82526_(p.u);
            double len = Math.sqrt(x * x + y * y);
            if (len > 1.0E-3D) {
                ax = x / len;
                ay = y / len;
            }
        }
        // n points from away through the centre; b is n turned a quarter. Example: away straight
        // to the right gives n = (−1, 0) and b = (0, −1).
        nx = -ax;
        ny = -ay;
        bx = -ny;
        by = nx;
    }

    private static double noise1(double x, long seed) {
        // A one-dimensional slice of field() at fixed y 0.37.
        return field(x, 0.37, seed);
    }

    /** The crack's ragged line: its {@code u} offset at position {@code t}. */
    private static double edge(double t, long seed) {
        // Three octaves around −1.75, amplitudes 0.55, 0.18 and 0.06, so the crack stays within
        // −1.75 ± 0.395 on the u axis.
        return -1.75
                + 0.55 * (noise1(t * 0.55, seed) - 0.5)
                + 0.18 * (noise1(t * 2.4, seed ^ 3L) - 0.5)
                + 0.06 * (noise1(t * 9.0, seed ^ 9L) - 0.5);
    }

    /** How far the realm has spread for progress {@code k}. */
    private static double flood(float k) {
        // Smoothstep spread from 1 to 16. Example k = 0.5: 1 + 15 × 0.5 = 8.5.
        return 1.0 + 15.0 * k * k * (3.0 - 2.0 * k);
    }

    /** A realm point (along, away) placed on the plane, pushed back by {@code depth}. */
    private static Vec3 onPlane(Plane p, double t, double u, double R, double depth) {
        // Converts realm coordinates, measured in units of R, onto the plane along the b and n
        // axes.
        return p.behind((t * bx + u * nx) * R, (t * by + u * ny) * R, depth);
    }

    // --- the realm ---------------------------------------------------------------

    /**
     * The red ground behind the crack: the grid is solved once, drawn dark,
     * then cloud and vein textures are layered over it when available.
     */
    private static void realm(Matrix4f m, Plane p, double R, float k, float s, long seed, boolean textured) {
        // The realm is the part of a circle of radius F1 above the crack line, inside ±16; the
        // grid lies 0.3 R behind the eye plane.
        double F1 = flood(k);
        double far = 16.0;
        double depth = R * 0.3;
        for (int i = 0; i <= NT; i++) {
            // Rows are spaced 32/112 ≈ 0.286 apart in t.
            double t = -far + 2.0 * far * i / NT;
            double[] span = span(t, F1, far, seed);
            ROW[i] = span != null;
            if (span == null) {
                continue;
            }
            double crack = edge(t, seed);
            for (int j = 0; j <= NU; j++) {
                // A 1.6 power packs columns near the crack, where the colour changes fastest.
                // Example: the middle column sits a third of the way across.
                double f = Math.pow(j / (double) NU, 1.6);
                double u = Mth.m_14139_(f, span[0], span[1]);
                double x = t * bx + u * nx;
                double y = t * by + u * ny;
                PX[i][j] = x;
                PY[i][j] = y;
                // Positions are pulled in and made camera-relative here, because ground() and
                // layerVertex() write them directly.
                Vec3 w = near(onPlane(p, t, u, R, depth));
                GX[i][j] = (float) (w.f_82479_ - camera.f_82479_);
                GY[i][j] = (float) (w.f_82480_ - camera.f_82480_);
                GZ[i][j] = (float) (w.f_82481_ - camera.f_82481_);
                MASK[i][j] = opacity(t, u, F1, k);
                // 1 at or below the crack, falling by e^−1.5 per unit beyond. Example: one unit
                // past gives 0.223.
                NEAR_CRACK[i][j] = (float) Math.exp(-Math.max(0.0, u - crack) * 1.5);
                // Falls by e^−0.3 per unit of distance from the eye centre.
                NEAR_EYE[i][j] = (float) Math.exp(-Math.sqrt(x * x + y * y) * 0.3);
            }
        }
        VertexConsumer out = BUFFERS.m_6299_(SHADE);
        // A slow ±0.06 pulse in the red.
        float breathe = 0.06F * Mth.m_14031_(s * 0.9F);
        for (int i = 0; i < NT; i++) {
            // A strip is drawn only when both of its rows exist.
            if (!ROW[i] || !ROW[i + 1]) {
                continue;
            }
            for (int j = 0; j < NU; j++) {
                ground(out, m, i, j, breathe);
                ground(out, m, i, j + 1, breathe);
                ground(out, m, i + 1, j + 1, breathe);
                ground(out, m, i + 1, j, breathe);
            }
        }
        BUFFERS.m_109912_(SHADE);
        // Without the textures the realm stays plain ground.
        if (!textured) {
            return;
        }
        // Arguments: colour, alpha, texture scale, swirl angle, flow, texture offsets, then crack
        // and eye weighting. The two dark cloud layers dim the ground; the light cloud and veins
        // add glow.
        layer(CLOUD_DARK, m, new float[]{0.86F, 0.97F, 0.97F}, 0.85F, 0.16, 0.05 * s, 0.07 * s, 0.0, 0.0, 0.6F, 0.0F);
        layer(CLOUD_DARK, m, new float[]{0.9F, 0.97F, 0.97F}, 0.5F, 0.42, -0.035 * s, 0.17 * s, 3.7, 1.3, 0.5F, 0.0F);
        layer(CLOUD_LIGHT, m, new float[]{1.0F, 0.14F, 0.05F}, 0.42F, 0.24, 0.025 * s, 0.05 * s, 7.1, 2.9, -0.6F, 0.4F);
        float pulse = 0.8F + 0.2F * Mth.m_14031_(s * 1.9F);
        layer(VEINS, m, new float[]{1.0F, 0.36F, 0.18F}, 0.62F * pulse, 0.3, 0.035 * s, 0.11 * s, 1.9, 5.3, -0.65F,
                0.35F);
        layer(VEINS, m, new float[]{1.0F, 0.2F, 0.1F}, 0.3F, 0.75, -0.02 * s, 0.26 * s, 4.4, 0.7, -0.4F, 0.6F);
    }

    private static void ground(VertexConsumer out, Matrix4f m, int i, int j, float breathe) {
        // Ground near the crack or the eye glows, while far ground darkens. Example: glow 1 and
        // distance 0 give red 1, green 0.155, blue 0.09 at alpha 0.97 × MASK.
        float glow = Math.max(NEAR_CRACK[i][j], 0.8F * NEAR_EYE[i][j]);
        double rr = Math.sqrt(PX[i][j] * PX[i][j] + PY[i][j] * PY[i][j]);
        float deep = (float) Math.min(1.0, rr / 14.0);
        float red = Mth.m_14036_(0.66F + 0.34F * glow - 0.3F * deep + breathe * (1.0F - glow), 0.0F, 1.0F);
        out.m_252986_(m, GX[i][j], GY[i][j], GZ[i][j])
                .m_85950_(red, 0.025F + 0.13F * glow * glow, 0.02F + 0.07F * glow * glow, 0.97F * MASK[i][j])
                .m_5752_();
    }

    /** One textured layer over the solved grid, swirling and flowing with time. */
    private static void layer(RenderType type, Matrix4f m, float[] col, float alpha, double scale, double swirl,
                              double flow, double ox, double oy, float byCrack, float byEye) {
        // Texture coordinates are computed for all rows first, because each strip reads two rows.
        for (int i = 0; i <= NT; i++) {
            if (!ROW[i]) {
                continue;
            }
            for (int j = 0; j <= NU; j++) {
                double x = PX[i][j];
                double y = PY[i][j];
                // The swirl turns points near the centre most: divisor 0.7 at the centre, 2.7 at
                // distance 10.
                double ang = swirl / (0.7 + 0.2 * Math.sqrt(x * x + y * y));
                double cs = Math.cos(ang);
                double sn = Math.sin(ang);
                // Subtracting n × flow moves the pattern along n, into the realm, as flow grows
                // with time.
                double xr = x * cs - y * sn - nx * flow;
                double yr = x * sn + y * cs - ny * flow;
                LU[i][j] = (float) ((xr + ox) * scale);
                LV[i][j] = (float) ((yr + oy) * scale);
            }
        }
        // One batch per layer, ended after its grid is written.
        VertexConsumer out = BUFFERS.m_6299_(type);
        for (int i = 0; i < NT; i++) {
            if (!ROW[i] || !ROW[i + 1]) {
                continue;
            }
            for (int j = 0; j < NU; j++) {
                layerVertex(out, m, i, j, col, alpha, byCrack, byEye);
                layerVertex(out, m, i, j + 1, col, alpha, byCrack, byEye);
                layerVertex(out, m, i + 1, j + 1, col, alpha, byCrack, byEye);
                layerVertex(out, m, i + 1, j, col, alpha, byCrack, byEye);
            }
        }
        BUFFERS.m_109912_(type);
    }

    private static void layerVertex(VertexConsumer out, Matrix4f m, int i, int j, float[] col, float alpha,
                                    float byCrack, float byEye) {
        // byCrack ≥ 0 dims near the crack by up to byCrack; a negative value dims away from it.
        // Example: −0.6 with NEAR_CRACK 0.2 gives 1 − 0.6 × 0.8 = 0.52.
        float a = alpha * MASK[i][j];
        a *= byCrack >= 0.0F ? 1.0F - byCrack * NEAR_CRACK[i][j] : 1.0F + byCrack * (1.0F - NEAR_CRACK[i][j]);
        // byEye scales alpha by ±(NEAR_EYE − 0.5); the result is clamped to 0..1.
        a = Mth.m_14036_(a * (1.0F + byEye * (NEAR_EYE[i][j] - 0.5F)), 0.0F, 1.0F);
        // The strength rides in the colour and vertex alpha stays 1, since both blend modes here
        // work from colour.
        out.m_252986_(m, GX[i][j], GY[i][j], GZ[i][j]).m_85950_(col[0] * a, col[1] * a, col[2] * a, 1.0F)
                .m_7421_(LU[i][j], LV[i][j]).m_5752_();
    }

    /** The realm's extent along {@code u} at {@code t}, or null where it has none. */
    private static double[] span(double t, double F, double far, long seed) {
        // Rows beyond the flood radius have no span.
        if (Math.abs(t) >= F) {
            return null;
        }
        // The span runs from the crack, or the circle if that is lower, up to the circle or far.
        // Example F 8.5, t 4: half = √56.25 = 7.5, so about −1.75 to 7.5.
        double half = Math.sqrt(F * F - t * t);
        double from = Math.max(edge(t, seed), -half);
        double to = Math.min(far, half);
        return to > from ? new double[]{from, to} : null;
    }

    /** Fades the realm out at its spreading front and in with its progress. */
    private static float opacity(double t, double u, double F, float k) {
        double r = Math.sqrt(t * t + u * u);
        // Fades in over the last 1.2 units inside the front and is fully present once k reaches
        // 1/3.
        float front = (float) Mth.m_14008_((F - r) / 1.2, 0.0, 1.0);
        return front * Mth.m_14036_(k * 3.0F, 0.0F, 1.0F);
    }

    /**
     * The crack itself, gold sparks running along it while the counter
     * struggles, the realm's spreading rim, and stray cracks off its edge.
     */
    private static void cracks(Matrix4f m, Plane p, double R, float k,
                               float s, long seed, float clash) {
        // clash blends the crack core from white to gold during the struggle.
        VertexConsumer out = BUFFERS.m_6299_(GLOW);
        float[] core = mix(WHITE, GOLD, clash);
        double F = flood(k);
        double depth = R * 0.28;
        // The jitter steps five times a second, giving the crack a stepped shimmer.
        long jitter = (long) (s * 5.0F);
        Vec3 prev = null;
        Vec3 prev2 = null;
        int n = 200;
        // 201 samples along t; a sample past the flood breaks the line so no segment bridges the
        // gap.
        for (int i = 0; i <= n; i++) {
            double t = -16.0 + 32.0 * i / n;
            double e = edge(t, seed);
            if (Math.sqrt(t * t + e * e) > F) {
                prev = null;
                prev2 = null;
                continue;
            }
            double j = (hash(i * 31L + jitter, seed) - 0.5) * 0.03;
            double j2 = (hash(i * 17L + jitter + 7L, seed ^ 2L) - 0.5) * 0.07;
            Vec3 cur = onPlane(p, t, e + j, R, depth);
            Vec3 cur2 = onPlane(p, t, e + 0.04 + j2, R, depth);
            if (prev != null) {
                float flicker = 0.85f + 0.15f * (float) hash(i + jitter * 977L, seed ^ 5L);
                // Three layers share the line: a thin core, a mid glow and a wide haze, each
                // thickening or brightening with clash; a fourth thin ember line runs just above
                // it.
                bolt(out, m, prev, cur, R * (0.012 + 0.012 * clash), core, 0.9F * flicker);
                bolt(out, m, prev, cur, R * 0.07, BLOOD, (0.5F + 0.4F * clash) * flicker);
                bolt(out, m, prev, cur, R * 0.26, BLOOD, 0.13F + 0.15F * clash);
                bolt(out, m, prev2, cur2, R * 0.008, EMBER, 0.45F);
                // During the clash a wide gold glow runs just below the crack.
                if (clash > 0.01F) {
                    Vec3 g0 = onPlane(p, t - 32.0 / n,
                            edge(t - 32.0 / n, seed) - 0.12, R, depth);
                    Vec3 g1 = onPlane(p, t, e - 0.12, R, depth);
                    bolt(out, m, g0, g1, R * 0.22, GOLD, 0.30F * clash * flicker);
                }
            }
            prev = cur;
            prev2 = cur2;
        }
        // Sparks running along the crack.
        if (clash > 0.01F) {
            for (int q = 0; q < 60; q++) {
                // Each spark runs along the crack at its own speed, in alternating directions;
                // Java's % keeps the sign, so negatives are wrapped. Example −0.3 becomes 0.7.
                double run = (s * (0.9 + 0.6
                        * hash(q, seed ^ 0x5a5aL))
                        * (q % 2 == 0 ? 1 : -1)
                        + hash(q * 3L, seed ^ 0x5a5aL)) % 1.0;
                if (run < 0) {
                    run += 1;
                }
                double t = -14.0 + 28.0 * run;
                double e = edge(t, seed);
                if (Math.sqrt(t * t + e * e) > F) {
                    continue;
                }
                Vec3 at = onPlane(p, t, e + (hash(q * 7L + (long) (s * 20.0F), seed) - 0.5) * 0.3,
                        R, depth * 0.9);
                Vec3 dx = p.r.m_82490_(R * 0.020);
                Vec3 dy = p.u.m_82490_(R * 0.020);
                float[] col = q % 2 == 0 ? GOLD : EMBER;
                quad(out, m, at.m_82546_(dx), at.m_82549_(dy), at.m_82549_(dx),
                        at.m_82546_(dy), col, 0.9F * clash, 0.9F * clash, 0.9F * clash, 0.9F * clash);
            }
        }
        // The realm's rim while it is still spreading.
        if (k < 0.97F) {
            Vec3 last = null;
            for (int i = 0; i <= 96; i++) {
                double ang = Math.PI * 2.0 * i / 96.0;
                double t = Math.cos(ang) * F;
                double u = Math.sin(ang) * F;
                if (u < edge(t, seed) || Math.abs(t) > 16
                        || u > 16) {
                    last = null;
                    continue;
                }
                Vec3 cur = onPlane(p, t, u, R, depth);
                if (last != null) {
                    bolt(out, m, last, cur, R * 0.050, BLOOD,
                            0.45F * (1.0F - k));
                }
                last = cur;
            }
        }
        // Stray cracks branching off the crack line.
        RandomSource r = RandomSource.m_216335_(seed ^ 0xc4ac4L);
        for (int c = 0; c < 12; c++) {
            double t = (r.m_188500_() - 0.5) * 24.0;
            double e = edge(t, seed);
            if (Math.sqrt(t * t + e * e) > F) {
                continue;
            }
            double x = t;
            double y = e;
            // With dir near π, cos(dir) is near −1, so each step runs mainly toward lower u, out
            // of the realm side, with a smaller sideways drift.
            double dir = Math.PI + (r.m_188500_() - 0.5) * 1.4;
            int steps = 5 + r.m_188503_(7);
            for (int st = 0; st < steps; st++) {
                dir += (r.m_188500_() - 0.5) * 1.0;
                double len = 0.25 + r.m_188500_() * 0.55;
                double ntx = x + Math.sin(dir) * len * 0.3;
                double nuy = y + Math.cos(dir) * len;
                float fadeOut = 1.0F - (float) st / steps;
                Vec3 from = onPlane(p, x, y, R, depth);
                Vec3 to = onPlane(p, ntx, nuy, R, depth);
                bolt(out, m, from, to, R * 0.016, WHITE, 0.6F * fadeOut);
                bolt(out, m, from, to, R * 0.070, BLOOD, 0.35F * fadeOut);
                x = ntx;
                y = nuy;
            }
        }
    }

    /**
     * Small eyes in the realm that open one after another, blink once and
     * follow the main eye's gaze. Pass 0 draws their dark faces, pass 1
     * their glow and lid rims.
     */
    private static void watchers(Matrix4f m, Plane p, double R, float k,
                                 float since, float close, Show sh) {
        // Eight candidate eyes at fixed hashed spots 2.2–10.2 units beyond the crack; each pass
        // recomputes the same spots and lids, so faces and glows line up.
        double F = flood(k);
        long seed = sh.seed ^ 0xe7e5L;
        for (int pass = 0; pass < 2; pass++) {
            VertexConsumer out = BUFFERS.m_6299_(pass == 0 ? SHADE : GLOW);
            for (int i = 0; i < 8; i++) {
                double t = (hash(i * 3L + 1L, seed) - 0.5) * 22.0;
                double u = edge(t, sh.seed) + 2.2 + hash(i * 3L + 2L, seed) * 8.0;
                double rr = Math.sqrt(t * t + u * u);
                // An eye is skipped until the flood is a unit past it, or when it sits within 2.6
                // of the main eye.
                if (rr > F - 1.0 || rr < 2.6) {
                    continue;
                }
                double size = 0.20 + 0.32 * hash(i * 3L + 3L, seed);
                // They open one after another, 0.9 s after the gaze and 0.42 s apart, over 0.8 s,
                // closing with the show.
                float openAt = 0.9F + i * 0.42F;
                float lids = span(since, openAt, openAt + 0.8F)
                        * (1.0F - close);
                // Each blinks once, 2–6 s after opening, shutting over 0.10 s and reopening over
                // 0.20 s.
                float blinkAt = 2.0F + (float) hash(i * 5L + 4L, seed) * 4.0F;
                float d = since - openAt - blinkAt;
                if (d > 0.0F && d < 0.30F) {
                    lids *= d < 0.10F ? 1.0F - smooth(d / 0.10F)
                            : smooth((d - 0.10F) / 0.20F);
                }
                if (lids <= 0.02F) {
                    continue;
                }
                double x = t * bx + u * nx;
                double y = t * by + u * ny;
                // Each small eye draws on its own plane, pushed 0.26 R behind, with the main
                // plane's axes.
                Plane q = new Plane(p.behind(x * R, y * R, R * 0.26),
                        p.r, p.u, p.back);
                float a = 0.75F * Mth.m_14036_(lids * 2.0F, 0.0F, 1.0F);
                // The shared lid fields are set per eye, so disc() and lens() are cut to this
                // eye's lids.
                lidW = size * R;
                lidH = size * R * 0.42 * lids;
                lidOn = true;
                // Every small iris follows the main eye's gaze.
                double ix = sh.lookX * lidW * 0.9;
                double iy = sh.lookY * lidH;
                double ri = lidW * 0.42;
                if (pass == 0) {
                    int n = 20;
                    for (int j = 0; j < n; j++) {
                        double x0 = -lidW + 2.0 * lidW * j / n;
                        double x1 = -lidW + 2.0 * lidW * (j + 1) / n;
                        double a0 = lid(x0), a1 = lid(x1);
                        quad(out, m, q.at(x0, -a0), q.at(x0, a0),
                                q.at(x1, a1), q.at(x1, -a1),
                                BLACK, a, a, a, a);
                    }
                    disc(out, m, q, ix, iy, ri, irisColour(0.45), a, a * 0.8F, 32);
                    lens(out, m, q, ix, iy, ri * 0.9, ri * 0.14, BLACK, a, a * 0.9F);
                } else {
                    disc(out, m, q, ix, iy, ri * 0.9, EMBER,
                            0.35F * a, 0.0F, 24);
                    // Cleared before the rims so the lid fields no longer clamp anything.
                    lidOn = false;
                    Vec3 up0 = null;
                    Vec3 down0 = null;
                    for (int j = 0; j <= 20; j++) {
                        double xx = -lidW + 2.0 * lidW * j / 20.0;
                        double h = lid(xx);
                        Vec3 up = q.at(xx, h);
                        Vec3 down = q.at(xx, -h);
                        if (up0 != null) {
                            bolt(out, m, up0, up, lidW * 0.05, BLOOD, 0.55F * a);
                            bolt(out, m, down0, down, lidW * 0.05, BLOOD, 0.55F * a);
                            bolt(out, m, up0, up, lidW * 0.010, WHITE, 0.5F * a);
                        }
                        up0 = up;
                        down0 = down;
                    }
                }
                // Cleared after each eye so nothing outside is clamped.
                lidOn = false;
            }
            // Each pass ends its own batch: faces in SHADE before glows in GLOW.
            BUFFERS.m_109912_(pass == 0 ? SHADE : GLOW);
        }
    }

    /** Long red rays fanning out from the eclipse. */
    private static void rays(VertexConsumer out, Matrix4f m, Plane p, double r,
                             float a, float s, long seed) {
        // Faint rays are skipped.
        if (a <= 0.01F) {
            return;
        }
        // 30 seeded rays, 4–11 r long, slowly turning in alternating directions, widening
        // threefold toward tips that fade to nothing.
        for (int i = 0; i < 30; i++) {
            double ang = hash(i, seed ^ 0x4a75L) * Math.PI * 2.0
                    + s * 0.012 * (i % 2 == 0 ? 1 : -1);
            double len = r * (4.0 + 7.0 * hash(i * 3L, seed ^ 0x4a75L));
            double w = r * (0.03 + 0.07 * hash(i * 7L, seed ^ 0x4a75L));
            float flick = 0.65F + 0.35F * Mth.m_14031_(s * 0.7F + i * 1.9F);
            double cs = Math.cos(ang), sn = Math.sin(ang);
            Vec3 b0 = p.at(cs * r * 1.04 - sn * w, sn * r * 1.04 + cs * w);
            Vec3 b1 = p.at(cs * r * 1.04 + sn * w, sn * r * 1.04 - cs * w);
            Vec3 t0 = p.at(cs * len - sn * w * 3.0, sn * len + cs * w * 3.0);
            Vec3 t1 = p.at(cs * len + sn * w * 3.0, sn * len - cs * w * 3.0);
            float base = 0.13F * a * flick;
            quad(out, m, b0, b1, t1, t0, BLOOD, base, base, 0.0F, 0.0F);
        }
    }

    /** Concentric dashed rings with diamond marks, and spokes joining them. */
    private static void diagram(VertexConsumer out, Matrix4f m, Plane p,
                                double r, float a, float s) {
        if (a <= 0.01F) {
            return;
        }
        // Four rings at multiples of r, turning alternately, thinner and fainter outward.
        double[] radii = {2.1, 3.3, 4.9, 7.2};
        for (int q = 0; q < radii.length; q++) {
            double rad = r * radii[q];
            double turn = s * (q % 2 == 0 ? 0.008 : -0.006) + q;
            float alpha = a * (0.24F - 0.04F * q);
            double w = r * 0.004 * (1.0 + q * 0.7);
            // Every fifth run of segments is left out, making the ring dashed.
            int n = 160;
            Vec3 prev = null;
            for (int i = 0; i <= n; i++) {
                double ang = turn + Math.PI * 2.0 * i / n;
                Vec3 cur = p.at(Math.cos(ang) * rad, Math.sin(ang) * rad);
                // Segments come in groups of 6 + 3q and every fifth group is skipped. Example q =
                // 0: segments 24–29 are gaps.
                if (prev != null && (i / (6 + q * 3)) % 5 != 4) {
                    bolt(out, m, prev, cur, w, BLOOD, alpha);
                }
                prev = cur;
            }
            // Diamonds at each ring, 12 + 6q of them.
            int marks = 12 + q * 6;
            for (int j = 0; j < marks; j++) {
                double ang = turn + Math.PI * 2.0 * j / marks;
                double cs = Math.cos(ang), sn = Math.sin(ang);
                double mk = r * 0.05 * (1.0 + q * 0.5);
                Vec3 c = p.at(cs * rad, sn * rad);
                Vec3 out0 = p.at(cs * (rad + mk), sn * (rad + mk));
                Vec3 in0 = p.at(cs * (rad - mk), sn * (rad - mk));
                Vec3 l = p.at(cs * rad - sn * mk * 0.5, sn * rad + cs * mk * 0.5);
                Vec3 rr = p.at(cs * rad + sn * mk * 0.5, sn * rad - cs * mk * 0.5);
                quad(out, m, out0, l, in0, rr, EMBER,
                        alpha * 1.4F, alpha * 1.4F, alpha * 1.4F, alpha * 1.4F);
                // On the second ring, 18 marks with step 18/4 = 4, so spokes leave marks 0, 4, 8,
                // 12 and 16.
                if (q == 1 && j % (marks / 4) == 0) {
                    Vec3 o = p.at(cs * (rad + mk * 3.0),
                            sn * (rad + mk * 3.0));
                    bolt(out, m, c, o, w, EMBER, alpha * 1.5F);
                }
            }
        }
        // Twelve faint spokes join 1.45 r to the outer ring.
        for (int j = 0; j < 12; j++) {
            double ang = s * 0.004 + Math.PI * 2.0 * j / 12.0;
            double cs = Math.cos(ang), sn = Math.sin(ang);
            bolt(out, m, p.at(cs * r * 1.45, sn * r * 1.45),
                    p.at(cs * r * 7.2, sn * r * 7.2), r * 0.003, BLOOD, a * 0.09F);
        }
    }

    /** Embers rising out of the crack through the realm. */
    private static void motes(Matrix4f m, Plane p, double R, float k, float s, long seed,
                              float fade) {
        // 320 embers, each on its own repeating cycle.
        VertexConsumer out = BUFFERS.m_6299_(GLOW);
        double F = flood(k);
        double depth = R * 0.20;
        for (int i = 0; i < 320; i++) {
            // Each cycle lasts 1/(0.14–0.34) seconds; a new cycle picks a new start, so embers
            // reappear elsewhere along the crack.
            double rate = 0.14 + 0.20 * hash(i * 5L + 1L, seed ^ 0x307eL);
            double ph = s * rate + hash(i * 5L + 2L, seed ^ 0x307eL);
            long cycle = (long) Math.floor(ph);
            double f = ph - cycle;
            double t0 = (hash(i * 13L + cycle * 7919L, seed) - 0.5) * 26.0;
            double e = edge(t0, seed);
            double u0 = e + hash(i * 17L + cycle * 104729L, seed) * 9.0;
            double speed = 0.9 + 1.8 * hash(i * 5L + 3L, seed ^ 0x307eL);
            double t = t0 + (hash(i * 5L + 4L, seed ^ 0x307eL) - 0.5) * 1.2 * f;
            // Rises 0.9–2.7 units into the realm per cycle, with a slight sideways drift.
            double u = u0 + speed * f;
            if (Math.sqrt(t * t + u * u) > F) {
                continue;
            }
            double size = R * (0.006 + 0.018
                    * hash(i * 5L + 5L, seed ^ 0x307eL));
            // Fades in and out over the cycle with a flicker; faded by the close.
            float a = Mth.m_14031_((float) (Math.PI * f)) * (0.55F + 0.45F * Mth.m_14031_(s * 7.0F + i)) * 0.85F * fade;
            if (a <= 0.02F) {
                continue;
            }
            // About one in five is white.
            float[] col = hash(i * 3L, seed ^ 0xa1L) > 0.80 ? WHITE : EMBER;
            Vec3 c = onPlane(p, t, u, R, depth);
            Vec3 dx = p.r.m_82490_(size);
            Vec3 dy = p.u.m_82490_(size);
            quad(out, m, c.m_82546_(dx), c.m_82549_(dy), c.m_82549_(dx),
                    c.m_82546_(dy), col, a, a, a, a);
            // A short trail behind each ember.
            bolt(out, m, onPlane(p, t, u - speed * 0.06, R, depth), c, size * 0.5, col, a * 0.4F);
        }
    }

    // --- camera-facing primitives -----------------------------------------------

    /** A camera-facing line: solid along its axis, fading to both sides. */
    private static void bolt(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b,
                             double halfWidth, float[] c, float alpha) {
        // Faint lines are skipped.
        if (alpha <= 3.0E-3F) {
            return;
        }
        Vec3 axis = b.m_82546_(a);
        // The width lies across the line as seen from the camera; a line of zero length or
        // pointing at the camera has no side and is skipped.
        Vec3 side = axis.m_82537_(camera.m_82546_(a.m_165921_(b, 0.5)));
        if (side.m_82556_() < 1.0E-10D) return;
        side = side.m_82541_().m_82490_(halfWidth);
        // Two quads, alpha full on the axis and 0 at each side.
        quad(out, m, a.m_82549_(side), b.m_82549_(side), b, a, c,
                0.0F, 0.0F, alpha, alpha);
        quad(out, m, a, b, b.m_82546_(side), a.m_82546_(side), c,
                alpha, alpha, 0.0F, 0.0F);
    }

    /** A camera-facing soft dot. */
    private static void spot(VertexConsumer out, Matrix4f m, Vec3 c, double r, float[] col, float a) {
        // Faint dots are skipped.
        if (a <= 3.0E-3F) {
            return;
        }
        // A small disc on its own camera-facing plane, 12 segments.
        disc(out, m, Plane.facing(c), 0.0, 0.0, r, col, a, 0.0F, 12);
    }

    /**
     * Dark shards peeling off the realm and drifting away, some flung toward
     * the camera. Only the shards on the requested side of the eye are drawn.
     */
    private static void shards(Matrix4f m, Plane p, double R, float since, float close, long seed, boolean front) {
        // The 260 shards each get their own generator, so skipping one never shifts another and
        // each stays the same from frame to frame; every draw must keep its order.
        VertexConsumer shade = BUFFERS.m_6299_(SHADE);
        double depth = R * 0.15;
        double dist = camera.m_82554_(p.c);
        Vec3 toCam = p.back.m_82490_(-1.0);
        Vec3 light = p.r.m_82490_(nx).m_82549_(p.u.m_82490_(ny)).m_82549_(toCam.m_82490_(0.5)).m_82541_();
        List<float[]> rims = new ArrayList<>();
        List<Vec3[]> rimAt = new ArrayList<>();
        for (int i = 0; i < 260; i++) {
            RandomSource r = RandomSource.m_216335_(seed * 131L + i);
            // Shards are born 0.026 s apart plus up to 0.25 s, counted from the gaze.
            double born = i * 0.026 + r.m_188500_() * 0.25;
            double age = since - born;
            float roll = r.m_188501_();
            // 0: large plates, 1: medium shards, 2: small hot splinters.
            int kind = roll < 0.12F ? 0 : roll < 0.55F ? 1 : 2;
            double life = kind == 0 ? 5.5 + r.m_188500_() * 1.5
                    : kind == 1 ? 3.5 + r.m_188500_() * 2.0 : 2.0 + r.m_188500_() * 1.5;
            if (age < 0.0 || age > life) {
                continue;
            }
            double size = kind == 0 ? 0.22 + r.m_188500_() * 0.3
                    : kind == 1 ? 0.07 + r.m_188500_() * 0.12 : 0.025 + r.m_188500_() * 0.035;
            // A shard can only start where the flood had reached at its birth, within ±14 along
            // the crack.
            double reached = flood(Mth.m_14036_((float) (born / 3.5), 0.0F, 1.0F));
            double t0 = (r.m_188500_() * 2.0 - 1.0) * Math.min(14.0, reached * 0.95);
            double e = edge(t0, seed);
            if (Math.sqrt(t0 * t0 + e * e) > reached) {
                continue;
            }
            // Plates wait 0.55 s and shards 0.2 s before they start moving.
            double peel = kind == 0 ? 0.55 : kind == 1 ? 0.2 : 0.0;
            double a = Math.max(0.0, age - peel);
            double vu = kind == 0 ? 0.14 + r.m_188500_() * 0.25
                    : kind == 1 ? 0.35 + r.m_188500_() * 0.6 : 0.9 + r.m_188500_() * 1.3;
            double vt = (r.m_188500_() - 0.5) * 0.6 * vu;
            // Some are flung toward the camera, up to 0.55 of its distance from the eye.
            boolean flung = r.m_188501_() < (kind == 2 ? 0.25F : 0.4F);
            double vz = flung ? (0.03 + r.m_188500_() * 0.09) * dist : 0.0;
            double z = Math.min(0.55 * dist, vz * a * (1.0 + 0.35 * a));
            // A shard counts as in front once it is past 0.08 of the distance, so across the two
            // calls each shard is drawn by exactly one.
            if (front != z > 0.08 * dist) {
                continue;
            }
            double pu = e - size * 0.5 + vu * a * (1.0 + 0.18 * a);
            double pt = t0 + vt * a;
            double x0 = pt * bx + pu * nx;
            double y0 = pt * by + pu * ny;
            // The whole drift wheels slowly about the eye, less with distance.
            double wheel = (r.m_188499_() ? 0.18 : -0.18) * a / (1.0 + 0.12 * Math.sqrt(x0 * x0 + y0 * y0));
            double x = x0 * Math.cos(wheel) - y0 * Math.sin(wheel);
            double y = x0 * Math.sin(wheel) + y0 * Math.cos(wheel);
            Vec3 centre = p.behind(x * R, y * R, depth).m_82549_(toCam.m_82490_(z));
            Vec3 axis = new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5, r.m_188500_() - 0.5).m_82541_();
            double spin = (kind == 0 ? 0.5 + r.m_188500_() * 0.9
                    : kind == 1 ? 1.4 + r.m_188500_() * 2.6 : 3.0 + r.m_188500_() * 5.0)
                    * (r.m_188499_() ? 1 : -1);
            double ang = spin * a + (kind == 2 ? r.m_188500_() * Math.PI : 0.0);
            int corners = kind == 0 ? 5 + r.m_188503_(2) : kind == 1 ? 3 + r.m_188503_(3) : 3;
            double stretch = kind == 2 ? 2.0 + r.m_188500_() * 2.5 : 1.0 + r.m_188500_() * 0.8;
            // Plates start full size; others grow in over 0.25 s.
            double grow = kind == 0 ? 1.0 : Math.min(1.0, age / 0.25);
            Vec3[] pts = new Vec3[corners];
            for (int c = 0; c < corners; c++) {
                double ca = c * Math.PI * 2.0 / corners + (r.m_188500_() - 0.5) * 0.9;
                double cr = size * R * grow * (0.55 + r.m_188500_() * 0.6);
                double lx = Math.cos(ca) * cr * stretch;
                double ly = Math.sin(ca) * cr;
                Vec3 local = rotate(p.r.m_82490_(lx).m_82549_(p.u.m_82490_(ly)), axis, ang);
                pts[c] = centre.m_82549_(local);
            }
            // lit shades the face by how squarely it meets a light from the realm's direction;
            // facing dims the rim on face-on shards.
            Vec3 normal = rotate(toCam, axis, ang);
            float facing = (float) Math.abs(normal.m_82526_(toCam));
            float lit = (float) Math.abs(normal.m_82526_(light));
            // Fades in over 0.15 s and out over the last second, faded by the close.
            float alpha = (float) (Mth.m_14008_(age / 0.15, 0.0, 1.0)
                    * Mth.m_14008_((life - age) / 1.0, 0.0, 1.0)) * (1.0F - close);
            if (alpha <= 0.01F) {
                continue;
            }
            // Hot splinters have no face, only a glowing outline.
            boolean hot = kind == 2 && r.m_188501_() < 0.3F;
            float[] face = mix(BLACK, SHARD_LIT, 0.25F + 0.6F * lit);
            if (!hot) {
                for (int c = 1; c < corners - 1; c++) {
                    quad(shade, m, pts[0], pts[c], pts[c + 1], pts[c + 1], face, alpha * 0.96F,
                            alpha * 0.96F, alpha * 0.96F, alpha * 0.96F);
                }
            }
            // Plates show a bright rim while peeling.
            float crackLoose = kind == 0 && age < peel ? (float) (age / peel) : 0.0F;
            float rim = hot ? 0.9F : 0.22F + 0.55F * (1.0F - facing) + 0.6F * crackLoose;
            // Rim entries: {alpha, half width, style}, style 0 plain, 1 hot, 2 trail.
            rims.add(new float[]{alpha * rim, (float) (size * R * grow * (kind == 2 ? 0.25 : 0.045)),
                    hot ? 1.0F : 0.0F});
            rimAt.add(pts);
            // Splinters leave a trail from where they were 0.07 s earlier.
            if (kind == 2 && a > 0.0) {
                double pu2 = e - size * 0.5 + vu * Math.max(0.0, a - 0.07) * (1.0 + 0.18 * a);
                Vec3 behind = p.behind((pt * bx + pu2 * nx) * R, (pt * by + pu2 * ny) * R, depth)
                        .m_82549_(toCam.m_82490_(z));
                rims.add(new float[]{alpha * 0.35F, (float) (size * R * 0.3), 2.0F});
                rimAt.add(new Vec3[]{behind, centre});
            }
        }
        BUFFERS.m_109912_(SHADE);
        VertexConsumer glow = BUFFERS.m_6299_(GLOW);
        for (int i = 0; i < rims.size(); i++) {
            float[] rim = rims.get(i);
            Vec3[] pts = rimAt.get(i);
            // Style 2 is a trail line; otherwise the outline is walked, with a white core on plain
            // rims brighter than 0.5.
            if (rim[2] == 2.0F) {
                bolt(glow, m, pts[0], pts[1], rim[1], BLOOD, rim[0]);
            } else {
                float[] col = rim[2] == 1.0F ? EMBER : BLOOD;
                for (int c = 0; c < pts.length; c++) {
                    bolt(glow, m, pts[c], pts[(c + 1) % pts.length], rim[1], col, rim[0]);
                    if (rim[2] == 0.0F && rim[0] > 0.5F) {
                        bolt(glow, m, pts[c], pts[(c + 1) % pts.length], rim[1] * 0.25, WHITE,
                                (rim[0] - 0.5F) * 1.2F);
                    }
                }
            }
        }
        BUFFERS.m_109912_(GLOW);
    }

    /** Rotates {@code v} about the unit {@code axis} by {@code ang} (Rodrigues). */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
        // Rodrigues' formula; axis must be unit length.
        double cs = Math.cos(ang);
        double sn = Math.sin(ang);
        return v.m_82490_(cs).m_82549_(axis.m_82537_(v).m_82490_(sn))
                .m_82549_(axis.m_82490_(axis.m_82526_(v) * (1.0 - cs)));
    }

    /** The fall: a cone from the eye down to the venue, lines to each held entity, rings at their feet. */
    private static void gazeLines(VertexConsumer out, Matrix4f m, Minecraft mc, Show sh, float partial) {
        // Seconds since the fall.
        float since = (Util.m_137550_() - sh.fallAt) / 1000.0F;
        float hold = 7.5F;
        // The lines fade over 1.6 s and the cone over 1.3 s.
        float lines = 1.0F - smooth(since / 1.6F);
        // The foot rings fade over the last 0.5 s of the hold. Example since 7.25: (7.25 − 7.0) /
        // 0.5 = 0.5, giving 0.5.
        float held = since < hold ? 1.0F - smooth((since - hold + 0.5F) / 0.5F) : 0.0F;
        Vec3 eye = sh.pupil == null ? centre(sh) : sh.pupil;
        float cone = 1.0F - smooth(since / 1.3F);
        if (cone > 0.0F) {
            // The cone joins the pupil to a circle of radius 34 just above the venue middle.
            Vec3 mid = ArenaVenue.middle().m_82520_(0.0, 0.3, 0.0);
            int n = 48;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2.0 * i / n;
                double a1 = Math.PI * 2.0 * (i + 1) / n;
                Vec3 g0 = mid.m_82520_(Math.cos(a0) * 34.0, 0.0, Math.sin(a0) * 34.0);
                Vec3 g1 = mid.m_82520_(Math.cos(a1) * 34.0, 0.0, Math.sin(a1) * 34.0);
                quad(out, m, eye, g0, g1, eye, BLOOD, 0.3F * cone, 0.05F * cone, 0.05F * cone, 0.3F * cone);
            }
        }
        // Dead or missing entities are skipped.
        for (int id : sh.held) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null || !e.m_6084_()) {
                continue;
            }
            Vec3 at = e.m_20318_(partial).m_82520_(0.0, e.m_20206_() * 0.55, 0.0);
            if (lines > 0.0F) {
                // The line widens by 0.004 per block of camera distance, at least 0.05.
                double w = Math.max(0.05, at.m_82554_(camera) * 0.004);
                bolt(out, m, eye, at, w, BLOOD, 0.7F * lines);
                bolt(out, m, eye, at, w * 0.35, WHITE, 0.6F * lines);
            }
            if (held > 0.0F) {
                Vec3 f = e.m_20318_(partial);
                double rr = e.m_20205_() * 0.9 + 0.4;
                flatRing(out, m, f.m_82520_(0.0, 0.05, 0.0), rr, rr + 0.12, BLOOD, 0.7F * held);
                flatRing(out, m, f.m_82520_(0.0, 0.05, 0.0), rr + 0.3, rr + 0.36, BLOOD, 0.35F * held);
            }
        }
    }

    /**
     * Shards hanging around each held entity that burst outward when the
     * hold ends. With {@code faces} the shard faces are drawn, otherwise
     * their glowing edges, a closed eye above the head and cracks at the feet.
     */
    private static void frozen(Matrix4f m, Minecraft mc, Show sh, float partial, boolean faces) {
        // Nothing after 0.7 s past the hold.
        float since = (Util.m_137550_() - sh.fallAt) / 1000.0F;
        float hold = 7.5F;
        if (since > hold + 0.7F) {
            return;
        }
        VertexConsumer out = BUFFERS.m_6299_(faces ? SHADE : GLOW);
        float in = smooth(since / 0.25F);
        // The burst runs 0 to 1 over the 0.7 s after the hold; the shards fade in over 0.25 s and
        // out with the burst.
        float burst = since > hold ? (since - hold) / 0.7F : 0.0F;
        float alpha = in * (1.0F - smooth(burst));
        for (int id : sh.held) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null || !e.m_6084_()) {
                continue;
            }
            Vec3 f = e.m_20318_(partial);
            double width = e.m_20205_();
            double height = e.m_20206_();
            // Seeded per show and entity, so the face and edge passes build the same eleven
            // shards; both take the same draws before the face pass stops.
            RandomSource r = RandomSource.m_216335_(sh.seed ^ id * 40503L);
            for (int k = 0; k < 11; k++) {
                double ang = r.m_188500_() * Math.PI * 2.0;
                double h = 0.15 + r.m_188500_() * (height + 0.2);
                // Shards hang just beyond the entity and are flung 3–6 blocks out by the burst.
                double rad = width * 0.75 + 0.45 + r.m_188500_() * 0.35 + burst * (3.0 + r.m_188500_() * 3.0);
                Vec3 c = f.m_82520_(Math.cos(ang) * rad, h + burst * (r.m_188500_() - 0.3) * 2.0,
                        Math.sin(ang) * rad);
                double size = (0.16 + r.m_188500_() * 0.2) * in;
                Vec3 ax = new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5, r.m_188500_() - 0.5).m_82541_();
                Vec3 ay = ax.m_82537_(new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5, r.m_188500_() - 0.5))
                        .m_82541_();
                Vec3 p0 = c.m_82549_(ax.m_82490_(size * 1.6));
                Vec3 p1 = c.m_82549_(ay.m_82490_(size));
                Vec3 p2 = c.m_82546_(ax.m_82490_(size * 0.7)).m_82546_(ay.m_82490_(size * 0.8));
                if (faces) {
                    quad(out, m, p0, p1, p2, p2, SHARD_LIT, 0.85F * alpha, 0.85F * alpha, 0.85F * alpha,
                            0.85F * alpha);
                } else {
                    float shimmer = 0.75F + 0.25F * Mth.m_14031_(since * 3.0F + k);
                    bolt(out, m, p0, p1, 0.025, BLOOD, 0.8F * alpha * shimmer);
                    bolt(out, m, p1, p2, 0.025, BLOOD, 0.8F * alpha * shimmer);
                    bolt(out, m, p2, p0, 0.025, EMBER, 0.6F * alpha * shimmer);
                }
            }
            if (faces) {
                continue;
            }
            // A closed eye, 0.68 wide, floats 0.65 above the head.
            Vec3 over = f.m_82520_(0.0, height + 0.65, 0.0);
            Plane q = Plane.facing(over);
            double w = 0.34;
            double hh = 0.14;
            Vec3 prevUp = null;
            Vec3 prevDown = null;
            for (int k = 0; k <= 16; k++) {
                double x = -w + 2.0 * w * k / 16.0;
                double y = hh * Math.pow(Math.max(0.0, 1.0 - x / w * (x / w)), 0.85);
                Vec3 up = q.at(x, y);
                Vec3 down = q.at(x, -y);
                if (prevUp != null) {
                    bolt(out, m, prevUp, up, 0.03, BLOOD, 0.85F * alpha);
                    bolt(out, m, prevDown, down, 0.03, BLOOD, 0.85F * alpha);
                }
                prevUp = up;
                prevDown = down;
            }
            bolt(out, m, q.at(0.0, -hh * 0.9), q.at(0.0, hh * 0.9), 0.035, EMBER, 0.9F * alpha);
            // Seven cracks at the feet reach full length over 0.4 s.
            for (int k = 0; k < 7; k++) {
                double dir = r.m_188500_() * Math.PI * 2.0;
                Vec3 from = f.m_82520_(0.0, 0.04, 0.0);
                double reach = Math.min(1.0, since / 0.4);
                for (int st = 0; st < 5; st++) {
                    dir += (r.m_188500_() - 0.5) * 1.1;
                    double len = (0.3 + r.m_188500_() * 0.35) * reach;
                    Vec3 to = from.m_82520_(Math.cos(dir) * len, 0.0, Math.sin(dir) * len);
                    float fadeOut = 1.0F - st / 5.0F;
                    bolt(out, m, from, to, 0.06, BLOOD, 0.5F * alpha * fadeOut);
                    bolt(out, m, from, to, 0.015, WHITE, 0.45F * alpha * fadeOut);
                    from = to;
                }
            }
        }
    }

    /** A flat horizontal ring between {@code r0} and {@code r1}. */
    private static void flatRing(VertexConsumer out, Matrix4f m, Vec3 c, double r0, double r1, float[] col, float a) {
        // 32 segments in a horizontal plane.
        int n = 32;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2.0 * i / n;
            double a1 = Math.PI * 2.0 * (i + 1) / n;
            quad(out, m, c.m_82520_(Math.cos(a0) * r0, 0.0, Math.sin(a0) * r0),
                    c.m_82520_(Math.cos(a0) * r1, 0.0, Math.sin(a0) * r1),
                    c.m_82520_(Math.cos(a1) * r1, 0.0, Math.sin(a1) * r1),
                    c.m_82520_(Math.cos(a1) * r0, 0.0, Math.sin(a1) * r0), col, a, a, a, a);
        }
    }

    /**
     * The counter on the spear: lines from the eye to the shaft, rings
     * closing around it, the struggle and the squeeze, and after the shatter
     * a burst and the pieces pulled into the eye.
     */
    private static void spearHeld(VertexConsumer out, Matrix4f m, Show sh,
                                  float s, float env, float squeeze) {
        // Nothing is drawn until a spear has been read.
        if (sh.spearLength <= 0.0) {
            return;
        }
        Vec3 tip = sh.spearTip;
        Vec3 axis = sh.spearAxis;
        double L = sh.spearLength;
        Vec3 eye = sh.pupil == null ? centre(sh) : sh.pupil;
        // A frame around the shaft, for the rings to turn in.
        Vec3 across = axis.m_82537_(new Vec3(0, 1, 0));
        if (across.m_82556_() < 1.0E-6D) across = axis.m_82537_(new Vec3(1, 0, 0));
        across = across.m_82541_();
        Vec3 down = axis.m_82537_(across).m_82541_();
        float shatterAt = 4.5F;
        // Before the shatter, from 2 s on, everything fades in over 0.35 s.
        if (!sh.shattered && s >= 2.0F) {
            float in = smooth((s - 2.0F) / 0.35F);
            RandomSource r = RandomSource.m_216335_(sh.seed ^ 0x51647L);
            // Gaze lines from the eye to points along and around the shaft.
            for (int i = 0; i < 26; i++) {
                double f = 0.04 + r.m_188500_() * 0.92;
                double around = r.m_188500_() * Math.PI * 2.0;
                double off = L * (0.04 + 0.10 * r.m_188500_());
                Vec3 at = tip.m_82546_(axis.m_82490_(L * f))
                        .m_82549_(across.m_82490_(Math.cos(around) * off))
                        .m_82549_(down.m_82490_(Math.sin(around) * off));
                // Width grows with distance, at least 0.30.
                double w = Math.max(0.30D, at.m_82554_(camera) * 0.0025D);
                float flicker = 0.75F + 0.25F * Mth.m_14031_(s * 9.0F + i * 1.7F);
                bolt(out, m, eye, at, w, BLOOD, 0.45F * in * flicker);
                bolt(out, m, eye, at, w * 0.3D, WHITE, 0.35F * in * flicker);
                // Motes travelling along each line.
                for (int q = 0; q < 2; q++) {
                    // Two motes ride each line, half a lap apart, at 0.9 lengths per second.
                    double k = (s * 0.9 + i * 0.618 + q * 0.5) % 1.0;
                    spot(out, m, eye.m_165921_(at, k),
                            w * 4.0D, WHITE, 0.6F * in * Mth.m_14031_((float) (Math.PI * k)));
                }
            }
            // Rings closing around the shaft one after another.
            for (int k = 0; k < 5; k++) {
                // Born 2.0, 2.2 … 2.8 s, matching the five ring cues; ring k sits at 0.14 + 0.18 k
                // of the shaft.
                float born = 2.0F + 0.2F * k;
                if (s < born) {
                    continue;
                }
                float shut = smooth((s - born) / 0.18F);
                double f = 0.14 + 0.18 * k;
                Vec3 c = tip.m_82546_(axis.m_82490_(L * f));
                double wobble = env * 0.08D * Mth.m_14031_(s * 40.0F + k * 1.3f);
                // Radius shrinks 30% over 1.6 s and 45% more with the squeeze, and wobbles with
                // the struggle. Example L 100, k 0, s 4.45: 44.8 × 0.25 = 11.2.
                double rr = L * (0.42 + 0.20 * f)
                        * (1.0 - 0.30 * smooth((s - born) / 1.6F)
                                - 0.45 * squeeze)
                        * (1.0 + wobble);
                // Neighbouring rings turn in opposite directions.
                double turn = s * (k % 2 == 0 ? 0.7 : -0.7) + k;
                // A white ring starts 2.8 times wider and collapses as the ring shuts.
                if (shut < 1.0F) {
                    tube(out, m, c, across, down, rr * (1.0 + 1.8 * (1.0F - shut)),
                            L * 0.022, turn, WHITE, 0.75F * (1.0F - shut));
                }
                tube(out, m, c, across, down, rr, L * 0.016, turn, BLOOD, 0.9F * shut);
                tube(out, m, c, across, down, rr, L * 0.004, turn, WHITE, 0.6F * shut);
                tube(out, m, c, across, down, rr * 1.2, L * 0.007, -turn, EMBER, 0.55F * shut);
                for (int j = 0; j < 36; j++) {
                    double ang = turn * 0.5 + Math.PI * 2.0 * j / 36.0;
                    Vec3 d = across.m_82490_(Math.cos(ang)).m_82549_(down.m_82490_(Math.sin(ang)));
                    bolt(out, m, c.m_82549_(d.m_82490_(rr * 1.04D)),
                            c.m_82549_(d.m_82490_(rr * (j % 3 == 0 ? 1.17D : 1.11D))),
                            L * 0.005, BLOOD, 0.65F * shut);
                }
                for (int j = 0; j < 28; j++) {
                    double ang = -turn * 0.6 + Math.PI * 2.0 * j / 28.0
                            + hash(j, sh.seed ^ k) * 0.30D;
                    Vec3 d = across.m_82490_(Math.cos(ang)).m_82549_(down.m_82490_(Math.sin(ang)));
                    bolt(out, m, c.m_82549_(d.m_82490_(rr * 0.60D)),
                            c.m_82549_(d.m_82490_(rr * 0.94D)),
                            L * 0.004, EMBER, 0.32F * shut);
                }
                // Sparks on the rings while the spear struggles.
                if (env > 0.01F) {
                    // Sparks jump to new places 14 times a second.
                    long beat = (long) (s * 14.0F);
                    for (int j = 0; j < 8; j++) {
                        double ang = hash(j + beat * 31L + k * 7L, sh.seed)
                                * Math.PI * 2.0;
                        Vec3 at = c.m_82549_(across.m_82490_(Math.cos(ang) * rr))
                                .m_82549_(down.m_82490_(Math.sin(ang) * rr));
                        spot(out, m, at, L * 0.025, GOLD, 0.9F * env);
                        spot(out, m, at, L * 0.060, EMBER, 0.30F * env);
                    }
                }
            }
            // Gold bursts along the shaft while it struggles.
            if (env > 0.01F) {
                // The bursts change 12 times a second.
                long beat = (long) (s * 12.0F);
                for (int q = 0; q < 3; q++) {
                    Vec3 c = tip.m_82546_(axis.m_82490_(L * (0.25 + 0.25 * q)));
                    spot(out, m, c, L * 0.130, GOLD, 0.16F * env);
                    for (int j = 0; j < 10; j++) {
                        double ang = Math.PI * 2.0 * j / 10.0 + s * 0.6 + q;
                        Vec3 d = across.m_82490_(Math.cos(ang))
                                .m_82549_(down.m_82490_(Math.sin(ang)));
                        double len = L * (0.30 + 0.50
                                * hash(j + beat * 13L + q * 101L, sh.seed ^ 0x601dL));
                        bolt(out, m, c, c.m_82549_(d.m_82490_(len)),
                                L * 0.006, GOLD, 0.55F * env);
                        bolt(out, m, c, c.m_82549_(d.m_82490_(len)),
                                L * 0.0018, WHITE, 0.6F * env);
                    }
                }
            }
            // Glow along the shaft, pulsing once the strain starts.
            float strain = s > 3.2F
                    ? 0.5F + 0.5F * Mth.m_14031_(s * 22.0F) : 0.0F;
            for (int k = 0; k < 5; k++) {
                Vec3 at = tip.m_82546_(axis.m_82490_(L * (0.15 + 0.18 * k)));
                spot(out, m, at, L * 0.050D, GOLD, 0.12F * in * (0.6F + 0.4F * strain));
            }
            // Cracks creeping down the shaft as the squeeze grows.
            if (squeeze > 0.0F) {
                for (int l = 0; l < 3; l++) {
                    double around = Math.PI * 2.0 * l / 3.0 + 0.4D;
                    Vec3 side = across.m_82490_(Math.cos(around))
                            .m_82549_(down.m_82490_(Math.sin(around)));
                    Vec3 prev = null;
                    int n = 24;
                    for (int i = 0; i <= n; i++) {
                        double f = 0.04 + 0.92 * i / n;
                        // Cracks creep down the shaft with the squeeze. Example squeeze 0.5: f
                        // stops at 0.565, drawing points 0–13.
                        if (f > 0.04 + squeeze * 1.05) break;
                        double off = L * 0.012
                                * (hash(i * 7L + l, sh.seed ^ 0xf4aL) - 0.5);
                        Vec3 cur = tip.m_82546_(axis.m_82490_(L * f))
                                .m_82549_(side.m_82490_(
                                        L * 0.008 + off));
                        if (prev != null) {
                            bolt(out, m, prev, cur, L * 0.010,
                                    BLOOD, 0.75F * squeeze);
                            bolt(out, m, prev, cur, L * 0.0025,
                                    WHITE, 0.9F * squeeze);
                        }
                        prev = cur;
                    }
                }
            }
        }
        // After the shatter the burst and pieces take over.
        if (!sh.shattered) {
            return;
        }
        float since = s - shatterAt;
        Vec3 mid = tip.m_82546_(axis.m_82490_(L * 0.45));
        if (since < 0.6F) {
            // A white flash at the break, growing and fading over 0.6 s.
            spot(out, m, mid, L * (0.35 + since), WHITE, 0.85F * (1.0F - since / 0.6F));
        }
        // Three shock rings spreading out from the break.
        Plane q = Plane.facing(mid);
        // Three shock rings start 0.15 s apart; the last spreads wider and lasts 2.4 s instead of
        // 1.5.
        for (int w = 0; w < 3; w++) {
            float x = (since - w * 0.15F) / (w == 2 ? 2.4F : 1.5F);
            if (x <= 0 || x >= 1) {
                continue;
            }
            // Ease-out cubic: fast at first, slowing as it spreads.
            double ease = 1 - Math.pow(1 - x, 3);
            double rad = L * (0.15 + (w == 2 ? 7.0D : 2.2D) * ease);
            double width = L * ((w == 2 ? 0.16D : 0.050D) * (1 - x) + 0.006D);
            band(out, m, q, 0, 0, rad, width,
                    w == 0 ? WHITE : (w == 1 ? BLOOD : EMBER),
                    (w == 2 ? 0.5F : 0.75F) * (1.0F - x));
        }
        // The pieces: flung out first, then swirled into the eye.
        Vec3 toCam = camera.m_82546_(eye).m_82541_();
        for (Piece piece : sh.pieces) {
            // Pieces fly out for 0.9 s, reaching 0.9 × 0.595 = 0.54 of their drift.
            double a = Math.min(since, 0.9D);
            Vec3 flung = piece.at.m_82549_(piece.drift.m_82490_(a * (1 - a * 0.45)));
            // From 0.30 to 2.20 s each piece is pulled into the eye, sweeping sideways most at
            // mid-flight and shrinking to 15%.
            double k = smooth((float) ((since - 0.30) / 1.90));
            Vec3 toward = eye.m_82546_(flung);
            Vec3 perp = toward.m_82537_(toCam);
            if (perp.m_82556_() > 1.0E-6D) perp = perp.m_82541_();
            Vec3 at = flung.m_165921_(eye, k * k)
                    .m_82549_(perp.m_82490_(Math.sin(k * Math.PI)
                            * toward.m_82553_() * 0.18D * piece.swirl));
            double len = piece.length * (1 - 0.85 * k);
            // Pieces fade out in the last 18% of the pull.
            float alpha = (float) (1.0 - smooth((float) ((k - 0.82) / 0.18)));
            if (alpha <= 0.01F) {
                continue;
            }
            double ang = piece.phase + piece.spin * since;
            Vec3 dir = new Vec3(Math.cos(ang), Math.sin(ang * 0.7D), Math.sin(ang)).m_82541_();
            // Pieces turn to point at the eye as they are pulled in.
            if (k > 0.0) dir = dir.m_165921_(toward.m_82541_(), k).m_82541_();
            Vec3 a0 = at.m_82546_(dir.m_82490_(len / 2));
            Vec3 a1 = at.m_82549_(dir.m_82490_(len / 2));
            double w = Math.max(0.20, len * 0.12);
            bolt(out, m, a0, a1, w, GOLD, 0.85F * alpha);
            bolt(out, m, a0, a1, w * 2.6D, BLOOD, 0.30F * alpha);
            if (k > 0.05 && k < 0.95) {
                bolt(out, m, at, at.m_82546_(toward.m_82541_().m_82490_(len * 2.5D)),
                        w * 0.8D, EMBER, 0.35F * alpha);
            }
        }
        // The eye flares as it swallows them.
        float gulp = since > 1.80F
                ? Math.max(0.0F, 1.0F - Math.abs(since - 2.20F) / 0.50F) : 0.0F;
        if (gulp > 0.0F) {
            double R = radius(sh, centre(sh));
            spot(out, m, eye, R * 0.50D, BLOOD, 0.50F * gulp);
            spot(out, m, eye, R * 0.18D, GOLD, 0.60F * gulp);
        }
    }

    /** A notched ring of bolts around {@code c}, in the plane of {@code side} and {@code other}. */
    private static void tube(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 side,
                             Vec3 other, double r, double w, double spin,
                             float[] col, float a) {
        // 40 segments with every eighth left out, giving five notches.
        int n = 40;
        for (int i = 0; i < n; i++) {
            if (i % 8 == 7) {
                continue;
            }
            double a0 = spin + Math.PI * 2.0 * i / n;
            double a1 = spin + Math.PI * 2.0 * (i + 1) / n;
            Vec3 d0 = side.m_82490_(Math.cos(a0)).m_82549_(other.m_82490_(Math.sin(a0)));
            Vec3 d1 = side.m_82490_(Math.cos(a1)).m_82549_(other.m_82490_(Math.sin(a1)));
            bolt(out, m, c.m_82549_(d0.m_82490_(r)), c.m_82549_(d1.m_82490_(r)), w, col, a);
        }
    }

    /**
     * The screen-space grade: darkening, red and gold edges, flashes and
     * letterbox bars.
     */
    public static void renderScreen(ForgeGui gui, GuiGraphics g, float partial,
                                    int width, int height) {
        Show sh = show;
        // No overlay without a show or an active series.
        if (sh == null || !ArenaSeries.active()) {
            return;
        }
        float s = sh.seconds();
        Beats b = beats(sh, s);
        // Darkens up to 32% with the eclipse; during the squeeze a counter darkens up to 45%.
        float dark = 0.32F * b.eclipse * (1.0F - b.close);
        if (sh.mode == Mode.COUNTER && !sh.shattered) {
            dark = Math.max(dark, 0.45F * span(s, 4.15F, 4.45F));
        }
        if (dark > 0.01F) {
            g.m_280509_(0, 0, width, height, argb(0x000000, dark));
        }
        // A red vignette from the realm, or from the gaze before the realm spreads, and a
        // flickering gold one during the struggle.
        float red = 0.28F * Math.max(b.realm, b.gaze * (1.0F - b.close) * 0.6F);
        float gold = 0.32F * struggle(sh, s) * (0.60F + 0.40F * Mth.m_14031_(s * 37.0F));
        edges(g, width, height, 0x5a0000, red);
        edges(g, width, height, 0xc08a20, gold);
        float at = sh.gazeAt();
        // A red flash at the gaze, fading over 0.45 s.
        float flash = s >= at ? 1.0F - Mth.m_14036_((s - at) / 0.45F, 0.0F, 1.0F) : 0.0F;
        if (flash > 0.01F) {
            g.m_280509_(0, 0, width, height, argb(0xff2010, 0.38F * flash));
        }
        if (sh.mode == Mode.COUNTER && sh.shattered) {
            float since = s - 4.5F;
            // A white flash at the shatter, fading over 0.4 s.
            float white = since < 0.4F ? 1.0F - since / 0.4F : 0.0F;
            if (white > 0.01F) { g.m_280509_(0, 0, width, height, argb(0xfff0d8, 0.42F * white)); }
        }
        // Letterbox bars slide in and out with each mode's timeline.
        float bars = sh.mode == Mode.COUNTER
                ? span(s, 0.20F, 1.00F) * (1.0F - span(s, 8.30F, 9.00F))
                : span(s, 2.40F, 3.00F) * (1.0F - span(s, 12.3F, 13.4F));
        // Bars reach 8.5% of the height. Example height 1080: 91 pixels each.
        int bar = (int) (height * 0.085F * bars);
        if (bar > 0) {
            g.m_280509_(0, 0, width, bar, 0xff000000);
            g.m_280509_(0, height - bar, width, height, 0xff000000);
        }
    }

    /** A coloured vignette fading inward from all four edges. */
    private static void edges(GuiGraphics g, int width, int height, int rgb, float a) {
        if (a <= 0.01F) {
            return;
        }
        // The band covers at least 10 rows, or a fifth of the height, stepped in 2-pixel strips.
        int band = Math.max(10, height / 5);
        for (int i = 0; i < band; i += 2) {
            // Strength falls off as k². Example height 1000, i 100: k 0.5, so a quarter of a.
            float k = 1.0F - (float) i / band;
            int c = argb(rgb, a * k * k);
            g.m_280509_(0, i, width, i + 2, c);
            g.m_280509_(0, height - i - 2, width, height - i, c);
            // Side strips step in proportion to width over height, so the sides cover the same
            // fraction of the width; the long product avoids overflow.
            int x = (int) ((long) i * width / height);
            int side = argb(rgb, a * k * k * 0.70F);
            g.m_280509_(x, 0, x + 2, height, side);
            g.m_280509_(width - x - 2, 0, width - x, height, side);
        }
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is clamped into the top byte. Example 0.38: 96.9 truncates to 96.
        return (Mth.m_14045_((int) (alpha * 255.0F), 0, 255) << 24) | (rgb & 0xffffff);
    }
}
