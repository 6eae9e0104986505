/*
 * Draws client-side glow effects for arena knights and arena props once per frame, and spawns
 * matching particles once per client tick. render captures the camera position, translates the
 * pose stack by its negative, and hands one glow consumer to each effect builder; the builders
 * return whether they emitted quads, and the glow batch is flushed only when one did. During the
 * invoke move, radiance also queues hand draws into HANDS, which hands renders afterwards through
 * a second buffer source before render clears the list. State shared between the two event
 * handlers is keyed by entity id: HAND_LINE is written during rendering and read by tick, BLOOMED
 * marks invocations whose burst was spawned, and PLANTED holds plunge blooms. vanishing and
 * waveYaw are public helpers that derive a fade and a sweep yaw from a knight's synced move state.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.LanceSweep;
import com.example.mymod.gentleman.lance.client.CourtRegalia;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaPropEntity;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Client-side effects for the arena knight and its props: glow quads drawn in the level stage,
 * the summoned hand model, and the particles that go with the knight's moves.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "fantasyweapons")
public final class ArenaKnightFx {

    /** Glow render type for the tinted quads below, with its own buffer. */
    private static final RenderType GLOW = Glow.create();
    /**
     * The map gives GLOW its own BufferBuilder of 1 << 17 = 131072 bytes, the same buffer size
     * Glow.create passes for the render type; render ends the GLOW batch through this source once
     * per frame.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
        Map.of(GLOW, new BufferBuilder(1 << 17)), new BufferBuilder(256));

    /**
     * RGB tints in the 0..1 range, read by vertex for every quad; these arrays are shared by all
     * builders, so writing into one would recolour every effect that uses it.
     */
    private static final float[] GOLD = {1.0f, 0.84f, 0.50f};
    private static final float[] WHITE = {1.0f, 0.96f, 0.86f};
    private static final float[] ROSE = {1.0f, 0.30f, 0.38f};
    private static final float[] EMBER = {1.0f, 0.45f, 0.25f};

    /**
     * Red dust used for petals in the tick bursts and drifts, at particle scale 1.3.
     */
    private static final DustParticleOptions PETAL =
        new DustParticleOptions(new Vector3f(0.82f, 0.08f, 0.16f), 1.3f);
    /**
     * Pale gold dust used for motes in the ascent fall, the invoke burst and along the hand line.
     */
    private static final DustParticleOptions MOTE =
        new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.50f), 0.9f);

    /** Timings of the invocation, in seconds. */
    private static final float WORD_AT = 3.0f;
    /**
     * Seconds into the move, as returned by moveSeconds.
     */
    private static final float RISE_AT = 4.0f;
    /**
     * At 4.5 s into INVOKE the hand reaches its point: radiance starts the bloom, the strikes and
     * the feet column here, and tick spawns its one-time burst.
     */
    private static final float TOUCH = 4.5f;
    /**
     * tick spawns petals rising off the knight from 4.6 s until 7.2 s.
     */
    private static final float ROSES = 4.6f;
    /**
     * vanishing keeps the fade at 1 until 5.3 s and then lowers it toward 0.
     */
    private static final float VANISH = 5.3f;
    /**
     * vanishing reaches 0 at 7.0 s; radiance stops drawing at GONE + 1.2 = 8.2 s.
     */
    private static final float GONE = 7.0f;
    private static final float STRIKES = 2.0f;
    /**
     * Pulse period of the strikes: pulse = ((t - TOUCH) / 0.40) mod 1, so at t = 5.1 s the pulse
     * is 0.6 / 0.4 = 1.5, giving 0.5.
     */
    private static final float STRIKE_EVERY = 0.40f;

    /** entity id -> {tip, sleeve end} segment of the hand, for the tick's particles. */
    private static final Map<Integer, Vec3[]> HAND_LINE = new HashMap<>();
    /** Invocations whose bloom burst has already been spawned. */
    private static final Set<Integer> BLOOMED = new HashSet<>();
    /**
     * Camera position in world space, set at the start of each render before any builder runs;
     * puff, rod, taper, column, petal, arcFacing and hands all face or offset from it, so it keeps
     * its initial value until the first frame with a level.
     */
    private static Vec3 camera = Vec3.f_82478_;

    /**
     * Only static members; never instantiated.
     */
    private ArenaKnightFx() {}

    /** The fade while departing — 1 while he is present, falling to 0 once the vanishing starts. */
    public static float vanishing(GentlemanKnightEntity knight, float partial) {
        // Any knight that is not an ArenaKnightEntity is never faded.
        if (!(knight instanceof ArenaKnightEntity arena)) return 1.0f;
        // When the m_6084_ check fails the fade is 0, so the knight draws fully gone.
        if (!arena.m_6084_()) return 0.0F;
        // Only the DEPARTING phase while the move is INVOKE fades; every other state draws at full
        // strength.
        if (arena.phase() != ArenaKnightEntity.Phase.DEPARTING || arena.move() != KnightMove.INVOKE) {
            return 1.0f;
        }
        float t = arena.moveSeconds(partial);
        if (t <= VANISH) return 1.0f;
        // k maps 5.3..7.0 s onto 0..1 and the smoothstep eases both ends; at t = 6.15 s, k = 0.85
        // / 1.7 = 0.5, smoothstep gives 0.5, and the fade is 1 - 0.5 = 0.5.
        float k = Mth.m_14036_((t - VANISH) / (GONE - VANISH), 0, 1);
        return 1.0f - k * k * (3.0f - 2.0f * k);   // smoothstep
    }

    /** The yaw in degrees of a running lance sweep, or NaN when none is running. */
    public static float waveYaw(GentlemanKnightEntity knight, float partial) {
        // A waveStart of 0 means no sweep is running, and the caller gets NaN.
        if (!(knight instanceof ArenaKnightEntity arena) || arena.waveStart() == 0L) return Float.NaN;
        // Bit value 2 of the flags selects the finale timing; bit value 1 reverses the sweep
        // direction.
        boolean finale = (arena.waveFlags() & 2) != 0;
        int dir = (arena.waveFlags() & 1) != 0 ? -1 : 1;
        LanceSweep.Timing tm = finale ? LanceSweep.FINALE : LanceSweep.NORMAL;
        double ray = arena.waveRay();
        double haste = arena.waveHaste();
        // Elapsed ticks since the sweep began, with the partial tick, multiplied by haste; e.g.
        // game time 110, start 100, partial 0.5 and haste 1.5 give t = 15.75.
        double t = (arena.m_9236_().m_46467_() - arena.waveStart() + partial) * haste;
        // During the windup the yaw eases from ray + 90 toward ray - 90 for dir 1 (or ray + 270
        // for dir -1), reaching that side exactly when the windup ends.
        if (t < tm.windup()) {
            double k = smooth(t / tm.windup());
            return (float) (ray + 90.0 - dir * 180.0 * k);
        }
        // While the sweep itself runs, the yaw follows LanceSweep.angle, shifted by -90 degrees to
        // match this method's frame.
        if (t <= tm.end()) {
            return (float) (LanceSweep.angle(tm, ray, dir, t) - 90.0);
        }
        // Recovery ends at 40 ticks for the finale and 17 otherwise; the yaw eases back over
        // length - end ticks and then holds, because smooth clamps its input at 1.
        int length = finale ? 40 : 17;
        // Math.max(1, ...) keeps the divisor positive if tm.end() reaches or passes length.
        double k = smooth((t - tm.end()) / Math.max(1, length - tm.end()));
        return (float) (ray - 90.0 + dir * 180.0 * k);
    }

    /**
     * Smoothstep on an input clamped to 0..1: 0 gives 0, 0.5 gives 0.5, 1 gives 1, and anything
     * outside clamps to the nearer end.
     */
    private static double smooth(double x) {
        x = Mth.m_14008_(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Per-frame entry: builds all glow quads for arena knights and props, then draws any queued
     * hands.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs only at AFTER_WEATHER, so the effects are built once per frame rather than once per
        // stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no client level there are no entities to draw, and camera keeps its previous value.
        if (mc.f_91073_ == null) return;
        // Must be set before any builder runs, because every camera-facing quad this frame reads
        // it.
        camera = mc.f_91063_.m_109153_().m_90583_();
        float partial = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        boolean drew = false;
        // The push is matched by the pop in finally, so the caller's pose stack is returned
        // unchanged even if a builder throws.
        pose.m_85836_();
        // After this translation builders can pass plain world coordinates; the matrix taken next
        // carries the camera offset.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            // One consumer collects every glow quad of the frame; the batch is ended at most once,
            // in finally.
            VertexConsumer out = BUFFERS.m_6299_(GLOW);
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity instanceof ArenaKnightEntity knight) {
                    // The non-short-circuit |= still evaluates every builder, so each effect runs
                    // whether or not an earlier one drew.
                    drew |= mark(out, m, knight, partial);
                    drew |= plungeBloom(out, m, knight);
                    drew |= motes(out, m, knight, partial);
                    drew |= ascension(out, m, knight, partial);
                    drew |= radiance(out, m, mc, knight, partial);
                } else if (entity instanceof ArenaPropEntity prop && prop.m_6084_()) {
                    drew |= prop(out, m, mc, prop, partial);
                }
            }
            // Hands are drawn after all glow quads have been collected; they use their own buffer
            // source and textured render types.
            if (!HANDS.isEmpty()) {
                hands(m);
            }
        } finally {
            pose.m_85849_();
            // Clearing here means hands queued during a frame are drawn in that frame only and
            // never carry over to the next.
            HANDS.clear();
            // The GLOW batch is ended only when a builder reported drawing, so empty frames skip
            // the draw call.
            if (drew) BUFFERS.m_109912_(GLOW);
        }
    }

    /** One hand to draw this frame; its world pose is resolved in {@link #hands}. */
    private record HandDraw(Vec3 tip, Vec3 along, double scale, float alpha, float touched, float dissolve) {}

    /**
     * Filled by radiance while render walks the entities, consumed by hands, and emptied in
     * render's finally.
     */
    private static final List<HandDraw> HANDS = new ArrayList<>();
    private static final ResourceLocation HAND_TEXTURE =
        new ResourceLocation("fantasyweapons", "textures/entity/gentleman/dulcinea_hand.png");
    private static final ResourceLocation HAND_GLOW =
        new ResourceLocation("fantasyweapons", "textures/entity/gentleman/dulcinea_hand_glow.png");
    /**
     * Distance from the hand model's origin to its fingertip; radiance reads it before hands first
     * calls loadHand, so the first frame of an invoke uses 0.85, and every frame after uses the
     * loaded value.
     */
    private static double HAND_REACH = 0.85;
    /**
     * Hand model, loaded on the first call to loadHand and kept for every later call.
     */
    private static ModelPart hand;
    /** The index fingertip in the hand model's own frame. */
    private static Vector3f handTip;

    private static void loadHand() {
        // The model is loaded once; later calls return at once, so handTip and HAND_REACH are also
        // computed only once.
        if (hand != null) return;
        hand = RigLoader.load("/assets/fantasyweapons/models/entity/dulcinea_hand.json")
            .layer().m_171564_();
        // ps accumulates each part's m_104299_ transform along the chain from the root down to
        // index_2, ending in the frame of the last finger segment.
        PoseStack ps = new PoseStack();
        ModelPart part = hand;
        part.m_104299_(ps);
        for (String name : new String[] {"hand", "palm", "index_0", "index_1", "index_2"}) {
            (part = part.m_171324_(name)).m_104299_(ps);
        }
        // A point 0.10 along y in the last segment's frame, carried back into the model's root
        // space as the fingertip position.
        Vector4f tip = new Vector4f(0, 0.10f, 0, 1).mul(ps.m_85850_().m_252922_());
        handTip = new Vector3f(tip.x, tip.y, tip.z);
        // The tip's distance from the model origin becomes the reach that radiance scales by the
        // hand size.
        HAND_REACH = handTip.length();
    }

    private static void hands(Matrix4f m) {
        // Loads the model on the first call, so handTip is set before the frame below is built
        // from it.
        loadHand();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        // Frame in the model's space: y along the fingertip direction.
        final Vector3f pm = new Vector3f(handTip).normalize();
        // Gram-Schmidt step: the x axis minus its component along pm, normalised, gives an x axis
        // perpendicular to the fingertip direction; zm completes a right-handed frame.
        Vector3f xm = new Vector3f(1, 0, 0).sub(new Vector3f(pm).mul(pm.x)).normalize();
        Vector3f zm = new Vector3f(xm).cross(pm);
        Matrix3f model = new Matrix3f(xm, pm, zm);

        for (HandDraw draw : HANDS) {
            // Frame in the world: y along the flight, x turned away from the camera.
            Vector3f pw = new Vector3f((float) draw.along.f_82479_, (float) draw.along.f_82480_,
                (float) draw.along.f_82481_).normalize();
            // c is the direction to the camera with its component along the flight removed, so the
            // hand's x axis lies across the flight line.
            Vec3 toCam = camera.m_82546_(draw.tip);
            Vector3f c = new Vector3f((float) toCam.f_82479_, (float) toCam.f_82480_, (float) toCam.f_82481_);
            c.sub(new Vector3f(pw).mul(c.dot(pw)));
            // When the camera lies on the flight line c has no length, so a fixed x axis is used
            // instead of normalising a zero vector.
            if (c.lengthSquared() < 1.0e-6f) c.set(1, 0, 0);
            Vector3f xw = c.normalize().negate();
            Vector3f zw = new Vector3f(xw).cross(pw);
            Matrix3f world = new Matrix3f(xw, pw, zw);
            // The model frame is orthonormal, so its transpose is its inverse; turn therefore maps
            // the model's fingertip direction pm onto the flight direction pw and xm onto xw.
            Matrix3f turn = new Matrix3f(world).mul(new Matrix3f(model).transpose());
            float s = (float) draw.scale;
            // Put the fingertip at the draw's tip, turned to the flight and scaled about it.
            Matrix4f pose = new Matrix4f(m)
                .translate((float) draw.tip.f_82479_, (float) draw.tip.f_82480_, (float) draw.tip.f_82481_)
                .mul(new Matrix4f().set(turn))
                .scale(s)
                .translate(-handTip.x, -handTip.y, -handTip.z);
            // A fresh pose stack carries this hand's full transform as its pose matrix; the normal
            // matrix gets the model-view rotation times turn.
            PoseStack ps = new PoseStack();
            ps.m_85850_().m_252922_().set(pose);
            ps.m_85850_().m_252943_().set(new Matrix3f(RenderSystem.getModelViewMatrix()).mul(turn));
            float d = draw.dissolve;
            // The textured pass fades with the cube of 1 - dissolve: at dissolve 0.5 it keeps
            // 0.125 of the draw alpha.
            float a = Mth.m_14036_(draw.alpha * (1.0f - d) * (1.0f - d) * (1.0f - d), 0, 1);
            // The textured pass is skipped once it is nearly invisible; the glow passes below are
            // still drawn.
            if (a > 0.004f) {
                hand.m_104306_(ps, buffers.m_6299_(RenderType.m_110473_(HAND_TEXTURE)),
                15728880, OverlayTexture.f_118083_, 1, 1, 1, a);
            }
            // Glow strength, passed as the colour and clamped to 0..2; touched raises it by up to
            // 35%, and (1 - d)(1 + 2.5d) first rises and then falls to 0, e.g. alpha 1 and touched
            // 0 give 1.125 at d = 0.5 and 0 at d = 1.
            float g = Mth.m_14036_(draw.alpha * (1.0f + 0.35f * draw.touched) * (1.0f - d) * (1.0f + 2.5f * d), 0, 2);
            hand.m_104306_(ps, buffers.m_6299_(RenderType.m_110488_(HAND_GLOW)),
                15728880, OverlayTexture.f_118083_, g, g, g, 1.0f);
            // A slightly enlarged, faint glow pass as a rim.
            Vector3f mid = new Vector3f(handTip).mul(0.45f);
            PoseStack rim = new PoseStack();
            rim.m_85850_().m_252922_().set(new Matrix4f(pose)
                .translate(mid.x, mid.y, mid.z).scale(1.045f).translate(-mid.x, -mid.y, -mid.z));
            rim.m_85850_().m_252943_().set(ps.m_85850_().m_252943_());
            // A faint rim at 28% of the glow strength, with green and blue lowered to warm it.
            float r = 0.28f * g;
            hand.m_104306_(rim, buffers.m_6299_(RenderType.m_110488_(HAND_GLOW)),
                15728880, OverlayTexture.f_118083_, r, r * 0.9f, r * 0.7f, 1.0f);
        }
        // Both batches are ended once after every queued hand; each call builds its render type
        // from the same texture location.
        buffers.m_109912_(RenderType.m_110473_(HAND_TEXTURE));
        buffers.m_109912_(RenderType.m_110488_(HAND_GLOW));
    }

    /**
     * Top of the MOTION_BLOCKING heightmap at the block column under (x, z); Math.floor sends
     * negative coordinates to the correct block, e.g. x = -0.5 to column -1.
     */
    private static double ground(Minecraft mc, double x, double z) {
        return mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
            (int) Math.floor(x), (int) Math.floor(z));
    }

    /** The target mark on the ground, with a rod from the knight down to it. */
    private static boolean mark(VertexConsumer out, Matrix4f m, ArenaKnightEntity knight, float partial) {
        // A markStart of 0 means no mark is set, and nothing is drawn.
        if (knight.markStart() == 0L) return false;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 at = knight.markPoint();
        // Lifted 0.06 above the surface so the rings sit just above the block top.
        double y = ground(mc, at.f_82479_, at.f_82481_) + 0.06;
        double r = knight.markRadius();
        // Ticks since the mark was set, with the partial tick, so the grow-in is smooth between
        // ticks.
        float t = knight.m_9236_().m_46467_() - knight.markStart() + partial;
        float k = Mth.m_14036_(t / 8.0f, 0, 1);   // grows in over 8 ticks
        // The inner gold ring closes from r toward 0.08 r as k grows; with r = 4 it ends at 0.32.
        double inner = r * (1.0 - 0.92 * k);
        // Rose band 0.30 wide just inside the outer radius.
        ring(out, m, at.f_82479_, y, at.f_82481_, r - 0.30, r, ROSE, 0.55f + 0.40f * k);
        // Gold band 0.25 wide just inside the closing radius; Math.max keeps its inner edge from
        // going below 0.
        ring(out, m, at.f_82479_, y, at.f_82481_, Math.max(0, inner - 0.25), inner, GOLD, 0.40f + 0.50f * k);
        // The disc sits 0.01 below the rings so they draw over it.
        disc(out, m, at.f_82479_, y - 0.01, at.f_82481_, r, ROSE, 0.10f + 0.25f * k);
        // A rod from the knight's middle down to the mark.
        Vec3 from = knight.m_20318_(partial).m_82520_(0, knight.m_20206_() * 0.5, 0);
        // The rod fades in with k and reaches 0.25 alpha once fully grown.
        rod(out, m, from, new Vec3(at.f_82479_, y, at.f_82481_), 0.12, GOLD, 0.25f * k);
        return true;
    }

    /** The ascend move: a rose window overhead, a descending light column and ground rings. */
    private static boolean ascension(VertexConsumer out, Matrix4f m, ArenaKnightEntity knight,
                                     float partial) {
        // Drawn only during the ASCEND move, and only for its first 6.4 s.
        if (knight.move() != KnightMove.ASCEND) return false;
        float t = knight.moveSeconds(partial);
        if (t > 6.4F) return false;
        Vec3 feet = knight.m_20318_(partial);
        // in ramps up over the first second; out01 stays 1 until 5.6 s and ramps down to 0 at 6.4
        // s.
        float in = (float) smooth(t / 1.0F);
        float out01 = (float) smooth((6.4F - t) / 0.8F);
        // flare rises between 2.7 and 3.0 s and falls between 4.0 and 4.6 s; the product is 1 in
        // between, e.g. at 3.5 s both factors are 1.
        float flare = (float) (smooth((t - 2.7F) / 0.3F) * smooth((4.6F - t) / 0.6F));
        // The rose window above him.
        Vec3 sky = feet.m_82520_(0, 22, 0);
        // Spin grows with the tick count; the rate rises from 0.004 to 0.034 per tick at full
        // flare.
        double spin = (knight.f_19797_ + partial) * (0.004 + 0.030 * flare);
        // Window size is 5.4 once fully in and 7.56 at full flare (5.4 × 1.4); the brightness is
        // capped at 1 before the fades multiply it.
        CourtRegalia.window(out, m, sky, (5.0 * in + 0.4) * (1.0 + 0.4 * flare), spin,
            Math.min(1.0f, 0.80f + flare) * out01 * in, feet, 0.60f * in * out01);
        // A light column descending from the window to his feet, narrowing late in the move.
        double down = smooth((t - 1.0F) / 1.6F);
        if (down > 0.0) {
            double bottom = sky.f_82480_ - (sky.f_82480_ - feet.f_82480_) * down;
            // After 4 s the column narrows, reaching 0.25 of its width at 5.6 s.
            double gather = t > 4.0F ? 1.0 - 0.75 * smooth((t - 4.0F) / 1.6F) : 1.0;
            double width = (0.90 + 1.10 * flare) * gather;
            // Three nested columns: a wide faint rose glow, a white body, and a narrow bright core
            // at 0.35 of the width.
            column(out, m, feet.f_82479_, bottom, sky.f_82480_, feet.f_82481_, width * 1.8, ROSE, 0.16f * out01);
            column(out, m, feet.f_82479_, bottom, sky.f_82480_, feet.f_82481_, width, WHITE, 0.50f * out01);
            column(out, m, feet.f_82479_, bottom, sky.f_82480_, feet.f_82481_, width * 0.35, WHITE, 0.85f * out01);
        }
        // Expanding ground rings at 3 s and 4 s.
        for (float at : new float[] {3.0f, 4.0f}) {
            // Each ring lives 0.9 s, widening from a band of 1.0..1.4 to 8.0..8.8 while its alpha
            // falls to 0.
            float u = (t - at) / 0.9f;
            if (u > 0 && u < 1) {
                ring(out, m, feet.f_82479_, feet.f_82480_ + 0.05, feet.f_82481_,
                    1.0 + u * 7.0, 1.4 + u * 7.4, GOLD, 0.70f * (1 - u));
            }
        }
        return true;
    }

    /** The invoke move: the great window, the reaching hand, the bloom and the strikes on foes. */
    private static boolean radiance(VertexConsumer out, Matrix4f m, Minecraft mc,
                                    ArenaKnightEntity knight, float partial) {
        // Drawn only during INVOKE and while the knight's m_6084_ check holds.
        if (knight.move() != KnightMove.INVOKE || !knight.m_6084_()) return false;
        float t = knight.moveSeconds(partial);
        // Nothing is drawn after GONE + 1.2 = 8.2 s.
        if (t > GONE + 1.2f) return false;
        Vec3 feet = knight.m_20318_(partial);
        float size = knight.size(partial);
        // in ramps up over 1.5 s; out01 stays 1 until 6.8 s and falls to 0 at 8.0 s.
        float in = (float) smooth(t / 1.5f);
        float out01 = (float) smooth((GONE + 1.0f - t) / 1.2f);
        // The point the hand reaches for, 0.30 × size above the knight's height; the bloom is
        // centred there too.
        Vec3 hand = feet.m_82520_(0, knight.m_20206_() + 0.30 * size, 0);
        // The window is centred 96 blocks above the feet.
        Vec3 sky = feet.m_82520_(0, 96, 0);
        // After the touch the window grows a little and spins faster.
        float touched = (float) (smooth((t - TOUCH) / 0.12f) * smooth((GONE + 0.3f - t) / 1.2f));
        double spin = (knight.f_19797_ + partial) * (0.003 + 0.020 * touched);
        CourtRegalia.window(out, m, sky, (26.0 * in + 1.0) * (1.0 + 0.25 * touched), spin,
            Math.min(1.0f, 0.85f + touched) * in * out01, feet, 0.45f * in * out01);
        // A giant hand reaching down from the sky toward the point above his head.
        float reach = (float) smooth((t - 0.6f) / 3.9f);
        // The hand dissolves after the touch.
        float dissolve = (float) smooth((t - TOUCH - 0.25f) / 2.0f);
        if (t > 0.6f && dissolve < 1.0f) {
            // The hand comes in from a point 34 blocks sideways from the window, at the knight's
            // yaw turned by 2.2 rad, and 8 blocks lower than the window.
            float yawRad = knight.m_146908_() * (float) (Math.PI / 180.0);
            Vec3 tilt = new Vec3(Mth.m_14031_(yawRad + 2.2f), 0, -Mth.m_14089_(yawRad + 2.2f));
            Vec3 origin = sky.m_82549_(tilt.m_82490_(34)).m_82520_(0, -8, 0);
            // Unit direction of flight from that origin to the reach point; it orients the hand
            // and its sleeve.
            Vec3 along = hand.m_82546_(origin).m_82541_();
            // At size 1 the hand is 21 times model scale, growing 6% while it dissolves.
            double handScale = 21.0 * size * (1.0 + 0.06 * dissolve);
            double length = HAND_REACH * handScale;
            // The remaining distance closes as the reach completes.
            double gap = (1.0 - reach) * Math.max(0, hand.m_82554_(origin) - length);
            // The tip stops 0.05 short of the point even when the reach is complete.
            Vec3 tip = hand.m_82546_(along.m_82490_(gap + 0.05));
            float a = (float) smooth((t - 0.6f) / 1.0f);
            // The queued alpha is not yet dimmed by dissolve, because hands applies its own
            // dissolve curve; a is dimmed afterwards for the glow quads drawn here.
            HANDS.add(new HandDraw(tip, along, handScale, a, touched, dissolve));
            a *= 1.0f - dissolve;
            // The segment from the tip back to the start of the sleeve, 1.0625 × handScale beyond
            // the model reach; tick scatters particles along it.
            HAND_LINE.put(knight.m_19879_(), new Vec3[] {
                tip, tip.m_82546_(along.m_82490_(length + 1.0625 * handScale)) });
            // Glow around the palm.
            Vec3 palm = tip.m_82546_(along.m_82490_(length * 0.55));
            // Palm glow is centred 55% of the way from the tip back toward the wrist, brightening
            // up to threefold with touched.
            puff(out, m, palm, 0.42 * length, GOLD, 0.14f * a * (1 + 2 * touched));
            puff(out, m, palm, 0.22 * length, WHITE, 0.18f * a * (1 + touched));
            // The sleeve trailing back from the wrist.
            Vec3 sleeve = tip.m_82546_(along.m_82490_(length + 1.0625 * handScale));
            // Sleeve ribbons run 60 blocks back along the flight, widening from the wrist and
            // fading out.
            taper(out, m, sleeve, sleeve.m_82546_(along.m_82490_(60)), 0.06 * handScale, 0.22 * handScale, GOLD, 0.22f * a);
            taper(out, m, sleeve, sleeve.m_82546_(along.m_82490_(60)), 0.03 * handScale, 0.11 * handScale, WHITE, 0.35f * a);
        } else if (dissolve >= 1.0f) {
            // Once fully dissolved the segment is removed, so tick stops scattering particles
            // along it.
            HAND_LINE.remove(knight.m_19879_());
        }
        // The bloom runs from the touch until 8.1 s, and its time argument counts from the touch.
        if (t >= TOUCH && t < 8.1f) bloom(out, m, hand, feet, t - TOUCH, size);
        // Pulsing strikes on every living unit of the other sides.
        if (t >= TOUCH && t < TOUCH + 2.0f) {
            // The arena state can be null, and then no strikes are drawn.
            EmberArenaStatePacket state = EmberArenaClient.state();
            int mine = -1;
            if (state != null) {
                // Finds this knight's own side; if it is not listed, mine stays -1 and the next
                // loop skips every unit.
                for (var view : state.units()) if (view.entityId() == knight.m_19879_()) mine = view.side();
                for (var view : state.units()) {
                    if (mine < 0 || view.side() == mine) continue;
                    // Units are resolved by id in the client level; ids that are missing, not
                    // living or failing m_6084_ are skipped.
                    if (!(mc.f_91073_.m_6815_(view.entityId()) instanceof LivingEntity foe)
                        || !foe.m_6084_()) continue;
                    // All foes pulse in step; each pulse narrows the white beam to half width and
                    // widens the gold ring while both fade.
                    float pulse = (t - TOUCH) / STRIKE_EVERY % 1.0f;
                    Vec3 f = foe.m_20318_(partial);
                    column(out, m, f.f_82479_, f.f_82480_, f.f_82480_ + 40, f.f_82481_,
                        1.1 * (1.0f - pulse * 0.5f), WHITE, 0.60f * (1 - pulse));
                    column(out, m, f.f_82479_, f.f_82480_, f.f_82480_ + 40, f.f_82481_, 2.6, GOLD, 0.16f);
                    ring(out, m, f.f_82479_, f.f_82480_ + 0.05, f.f_82481_, 0.6 + pulse * 2.4, 0.9 + pulse * 2.6, GOLD, 0.70f * (1 - pulse));
                }
            }
        }
        // A column from his feet to the window after the touch.
        if (t > TOUCH) {
            float a = 0.6f * out01;
            column(out, m, feet.f_82479_, feet.f_82480_, sky.f_82480_, feet.f_82481_,
                (0.8 + 1.6 * touched) * size, WHITE, a);
            column(out, m, feet.f_82479_, feet.f_82480_, sky.f_82480_, feet.f_82481_,
                (2.2 + 3.0 * touched) * size, GOLD, 0.18f * out01);
        }
        return true;
    }

    /** The bloom after the touch: a flash, camera-facing petals opening, rays, ground rings and a
     *  halo. {@code t} is seconds since the touch. */
    private static void bloom(VertexConsumer out, Matrix4f m, Vec3 at, Vec3 feet, float t, float size) {
        // A flash that fades out quickly.
        float flare = (float) Math.max(0, 1.0 - t / 0.8);
        puff(out, m, at, (5.0 + 14.0 * (1 - flare)) * size / 2.0 * 2, WHITE, flare);
        // A gold puff of radius 15 that grows 22.5 per second and fades out over 2.4 s.
        puff(out, m, at, 30.0 * (0.5f + t * 0.75f), GOLD, 0.35f * (float) Math.max(0, 1.0 - t / 2.4));
        // open reaches 1 at 1.2 s; fade stays 1 until 1.7 s and reaches 0 at 3.6 s.
        double open = smooth(t / 1.2f);
        float fade = (float) smooth((3.6f - t) / 1.9f);
        // Three layers of petals, rose outermost, turning at different rates.
        float[][] tints = {ROSE, GOLD, WHITE};
        int[] counts = {10, 8, 6};
        double[] reach = {22, 15, 8};
        for (int layer = 0; layer < 3; layer++) {
            // Each layer starts 0.37 rad further round and turns at 0.18, 0.10 and 0.02 rad per
            // second, outer to inner.
            double turn = layer * 0.37 + t * (0.18 - 0.08 * layer);
            for (int i = 0; i < counts[layer]; i++) {
                double ang = turn + i * Math.PI * 2 / counts[layer];
                // Petal lengths vary by up to 8% with the index so the ring is not perfectly
                // regular.
                double len = reach[layer] * open * (0.92 + 0.08 * Math.sin(i * 1.7));
                petal(out, m, at, ang, len, len * 0.38, tints[layer], (0.26f + 0.07f * layer) * fade);
            }
        }
        // Rays of white light shooting outward.
        float rays = (float) Math.max(0, 1.0 - t / 2.6);
        for (int i = 0; i < 16; i++) {
            double ang = i * Math.PI / 8 + 0.2;
            // The vertical part, sin(3 × angle) × 0.35 + 0.15, tilts the rays up or down by
            // varying amounts before normalisation.
            Vec3 dir = new Vec3(Math.cos(ang), Math.sin(ang * 3) * 0.35 + 0.15, Math.sin(ang));
            rod(out, m, at, at.m_82549_(dir.m_82541_().m_82490_(10 + 60 * open)), 0.35 * (1 + rays), WHITE, 0.55f * rays);
        }
        // Staggered rings spreading over the ground.
        for (int k = 0; k < 3; k++) {
            // Three rings start 0.4 s apart and each lives 3 s, growing 24 blocks per second from
            // radius 4; ring 1 at t = 1.4 s has rt = 1.0 and radius 28.
            float rt = t - k * 0.4f;
            if (rt < 0 || rt > 3.0f) continue;
            double r = 4 + rt * 24;
            ring(out, m, feet.f_82479_, feet.f_82480_ + 0.06, feet.f_82481_,
                r, r + 1.2, k == 0 ? WHITE : GOLD, 0.65f * (1 - rt / 3.0f));
        }
        // A camera-facing gold halo around the bloom.
        arcFacing(out, m, at, 3.0 + open * 20, 0.8, 1.0f, GOLD, 0.60f * rays);
    }

    /** Where a plunge's bloom was planted, when, and at what size. */
    private record Planted(Vec3 at, long ms, float size) {}

    /**
     * Entries are planted when a PLUNGE starts and removed only after the move has ended and the
     * bloom has run for longer than BLOOM_SECONDS.
     */
    private static final Map<Integer, Planted> PLANTED = new HashMap<>();
    /**
     * Length of the plunge bloom in seconds; after it the bloom stops drawing.
     */
    private static final float BLOOM_SECONDS = 3.2f;

    /** A rose opening on the ground where the plunge lands, timed by wall clock. */
    private static boolean plungeBloom(VertexConsumer out, Matrix4f m, ArenaKnightEntity knight) {
        // Ages below are (now - ms) / 1000, so now and Planted.ms are in milliseconds.
        long now = Util.m_137550_();
        Planted planted = PLANTED.get(knight.m_19879_());
        // The bloom is planted once per plunge; while the move lasts the entry is kept, so the
        // bloom neither moves nor restarts, even after it has finished drawing.
        if (knight.move() == KnightMove.PLUNGE) {
            if (planted == null) {
                // The mark when it is set and near, otherwise the knight's own position.
                Vec3 mark = knight.markPoint();
                double x = mark.f_82479_, z = mark.f_82481_;
                // Falls back to the knight's own column when the mark sits at x = z = 0 or when
                // m_82531_ from the mark to the knight's column at the mark's height exceeds 64.
                if ((x == 0 && z == 0) || mark.m_82531_(knight.m_20185_(), mark.f_82480_, knight.m_20189_()) > 64) {
                    x = knight.m_20185_();
                    z = knight.m_20189_();
                }
                Minecraft mc = Minecraft.m_91087_();
                Vec3 g = new Vec3(x, ground(mc, x, z), z);
                // The bloom's size is half the knight's height at the moment of planting.
                planted = new Planted(g, now, knight.m_20206_() / 2.0f);
                PLANTED.put(knight.m_19879_(), planted);
            }
        } else if (planted != null && (now - planted.ms) / 1000.0f > BLOOM_SECONDS) {
            PLANTED.remove(knight.m_19879_());
            return false;
        }
        if (planted == null) return false;

        float t = (now - planted.ms) / 1000.0f;
        if (t > BLOOM_SECONDS) return false;
        Vec3 c = planted.at.m_82520_(0, 0.08, 0);
        // Size is at least 1, so a small knight still gets a full-sized bloom.
        double size = Math.max(1.0, planted.size);
        // Cubic ease-out over 0.9 s: at t = 0.45 s, open = 1 - 0.5³ = 0.875.
        double open = 1.0 - Math.pow(1.0 - Math.min(1.0, t / 0.9), 3);   // quick, then holds
        // Petals reach full length within 0.22 s, well before they finish opening.
        double grow = Math.min(1.0, t / 0.22);
        // fade stays 1 until 1.9 s and reaches 0 at BLOOM_SECONDS.
        float fade = (float) smooth((BLOOM_SECONDS - t) / 1.3);
        // From 1.9 s the bases rise 1.6 blocks per second, e.g. 0.8 at 2.4 s.
        double lift = Math.max(0, t - 1.9) * 1.6;                         // petals rise late

        // Impact flash and light columns.
        float flash = (float) Math.max(0, 1.0 - t / 0.45);
        puff(out, m, c.m_82520_(0, 1.0, 0), 3.0 + 6.0 * (1.0f - flash), WHITE, 0.9f * flash);
        // Light columns whose heights scale with size: a wide gold one 5.5 × size tall and a thin
        // white core 6.5 × size tall.
        column(out, m, c.f_82479_, c.f_82480_, c.f_82480_ + 5.5 * size, c.f_82481_, 0.5 * (1 + flash), GOLD, 0.45f * fade);
        column(out, m, c.f_82479_, c.f_82480_, c.f_82480_ + 6.5 * size, c.f_82481_, 0.12, WHITE, 0.85f * fade);

        // Three layers of bent petals opening outward from a closed cup.
        float[][] tints = {ROSE, GOLD, WHITE};
        int[] counts = {9, 7, 5};
        double[] length = {7.2, 5.0, 3.0};       // outer layers longest
        double[] closed = {0.18, 0.12, 0.06};    // tilt from vertical when closed ...
        double[] wide = {1.25, 0.95, 0.6};       // ... and when fully open (rad).
        for (int layer = 0; layer < 3; layer++) {
            // Inner layers open later; layer 2 has delay 0.16, so at open = 0.58 it is at o = 0.42
            // / 0.84 = 0.5.
            double delay = layer * 0.08;
            double o = Math.max(0, Math.min(1, (open - delay) / (1 - delay)));
            double turn = layer * 0.45 + t * (0.12 - 0.05 * layer);
            for (int i = 0; i < counts[layer]; i++) {
                double a = turn + i * Math.PI * 2 / counts[layer];
                double len = length[layer] * size * grow * (0.9 + 0.1 * Math.sin(i * 2.3 + layer));
                // The lower segment tilts from the closed angle to wide - 0.15, the upper from
                // closed + 0.25 to wide + 0.2, so the petal bends outward; for layer 0 fully open
                // that is 1.10 and 1.45 rad.
                double tiltLow = closed[layer] + (wide[layer] - 0.15 - closed[layer]) * o;
                double tiltTip = closed[layer] + 0.25 + (wide[layer] + 0.2 - closed[layer] - 0.25) * o;
                // out1 points radially outward in the horizontal plane; side is the horizontal
                // tangent, used for the petal's width.
                Vec3 out1 = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 side = new Vec3(-Math.sin(a), 0, Math.cos(a));
                // A direction tilted from vertical by the given angle toward out1: cos of the tilt
                // goes up, sin of it goes outward.
                Vec3 lowDir = out1.m_82490_(Math.sin(tiltLow)).m_82520_(0, Math.cos(tiltLow), 0);
                Vec3 tipDir = out1.m_82490_(Math.sin(tiltTip)).m_82520_(0, Math.cos(tiltTip), 0);
                // Late in the bloom the bases lift and spread outward.
                Vec3 base = c.m_82549_(out1.m_82490_(0.3 * layer)).m_82549_(out1.m_82490_(lift * 2.0)).m_82520_(0, lift, 0);
                // The lower segment takes 55% of the petal length, the upper 45%.
                Vec3 mid = base.m_82549_(lowDir.m_82490_(len * 0.55));
                Vec3 tip = mid.m_82549_(tipDir.m_82490_(len * 0.45));
                double width = len * (0.62 - 0.05 * layer);
                float alpha = (0.34f + 0.08f * layer) * fade;
                bloomPetal(out, m, base, mid, tip, side.m_82490_(width / 2), tints[layer], alpha);
                // A thin white vein along the lower segment of each petal.
                rod(out, m, base, mid, 0.05 * size, WHITE, 0.35f * alpha);
            }
        }

        // Shock rings spreading over the ground.
        for (int k = 0; k < 3; k++) {
            // Three shock rings start 0.18 s apart and each lives 1.4 s; the radius eases out from
            // 1 to 9 while the band thins from 0.5 to 0.15.
            float rt = t - k * 0.18f;
            if (rt < 0 || rt > 1.4f) continue;
            double r = 1 + 8 * (1 - Math.pow(1 - rt / 1.4, 2));
            ring(out, m, c.f_82479_, c.f_82480_, c.f_82481_, r, r + 0.5 - 0.25 * rt,
                k == 0 ? WHITE : k == 1 ? GOLD : ROSE, 0.7f * (1 - rt / 1.4f));
        }
        // A gold disc under the bloom, widening from radius 3.5 to 7.5 as it opens.
        disc(out, m, c.f_82479_, c.f_82480_, c.f_82481_, 3.5 + 4 * open, GOLD, 0.18f * fade);
        return true;
    }

    /** Glowing motes fanned out behind the knight, one per count. */
    private static boolean motes(VertexConsumer out, Matrix4f m, ArenaKnightEntity knight, float partial) {
        // Nothing is drawn when the count is zero or negative, when the m_6084_ check fails, or
        // while departing.
        int n = knight.motes();
        if (n <= 0 || !knight.m_6084_()) return false;
        if (knight.phase() == ArenaKnightEntity.Phase.DEPARTING) return false;
        // Hidden in first person, where they would float in front of the view.
        if (knight == Minecraft.m_91087_().m_91288_()
            && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) return false;
        // Seconds from the tick count plus the partial tick; it drives every wobble and bob below.
        double t = (knight.f_19797_ + partial) / 20.0;
        // Yaw from m_14189_ over the two rotation fields, converted to radians; back and side are
        // perpendicular horizontal unit vectors derived from it.
        float yaw = Mth.m_14189_(partial, knight.f_20884_, knight.f_20883_) * (float) (Math.PI / 180.0);
        Vec3 back = new Vec3(Mth.m_14031_(yaw), 0, -Mth.m_14089_(yaw));
        Vec3 side = new Vec3(Mth.m_14089_(yaw), 0, Mth.m_14031_(yaw));
        double size = knight.size(partial);
        // Anchor of the fan: the interpolated position, raised to 62% of the knight's height and
        // set 0.55 × size behind him.
        Vec3 heart = new Vec3(
            net.minecraft.util.Mth.m_14139_(partial, knight.f_19854_, knight.m_20185_()),
            net.minecraft.util.Mth.m_14139_(partial, knight.f_19855_, knight.m_20186_()),
            net.minecraft.util.Mth.m_14139_(partial, knight.f_19856_, knight.m_20189_()))
            .m_82520_(0, knight.m_20206_() * 0.62, 0).m_82549_(back.m_82490_(0.55 * size));
        // The fan widens with the count, up to a limit.
        double spread = Math.min(Math.PI * 1.2, 0.55 + 0.32 * n);
        double radius = (0.9 + 0.08 * Math.min(n, 6)) * size;
        for (int i = 0; i < n; i++) {
            // A single mote sits at k = 0.5, the centre of the fan.
            double k = n == 1 ? 0.5 : i / (double) (n - 1);
            // Subtracting π/2 centres the fan straight above the anchor, since -sin(-π/2) = 1
            // lifts it upward; the sine term sways each mote by up to 0.18 rad.
            double a = -spread / 2 + spread * k + 0.18 * Math.sin(t * 0.7 + i * 1.3) - Math.PI / 2;
            double bob = 0.08 * Math.sin(t * 2.1 + i * 2.4);
            Vec3 p = heart.m_82549_(side.m_82490_(Math.cos(a) * radius))
                .m_82520_(0, -Math.sin(a) * radius * 0.85 + bob, 0)
                .m_82549_(back.m_82490_(0.15 * Math.sin(t * 1.3 + i)));
            float breathe = (float) (0.75 + 0.25 * Math.sin(t * 3.0 + i * 1.9));
            puff(out, m, p, 0.55 * size, GOLD, 0.22f * breathe);
            puff(out, m, p, 0.22 * size, WHITE, 0.75f * breathe);
            // A short trailing streak behind each mote.
            double a2 = a - 0.25;
            Vec3 tail = heart.m_82549_(side.m_82490_(Math.cos(a2) * radius))
                .m_82520_(0, -Math.sin(a2) * radius * 0.85 + bob, 0);
            rod(out, m, p, tail, 0.05 * size, GOLD, 0.35f * breathe);
        }
        // The joining arc uses 16 segments over the same spread, without sway or bob, so it shows
        // the fan's resting shape.
        if (n > 1) {   // a thin arc joining the motes
            Vec3 prev = null;
            for (int s = 0; s <= 16; s++) {
                double a = -spread / 2 + spread * s / 16.0 - Math.PI / 2;
                Vec3 p = heart.m_82549_(side.m_82490_(Math.cos(a) * radius))
                    .m_82520_(0, -Math.sin(a) * radius * 0.85, 0);
                if (prev != null) rod(out, m, prev, p, 0.02 * size, ROSE, 0.18f);
                prev = p;
            }
        }
        return true;
    }

    /** A bent petal from {@code base} through {@code mid} to {@code tip}, as four quads fanning out
     *  from the base. {@code half} is the half-width vector at the middle. */
    private static void bloomPetal(VertexConsumer out, Matrix4f m, Vec3 base, Vec3 mid, Vec3 tip,
                                   Vec3 half, float[] tint, float alpha) {
        // Skips petals too faint to see.
        if (alpha <= 0.003f) return;
        // Points 45% and 82% of the way from mid to tip; the outline is widest at mid (1.15 ×
        // half) and narrows at the crown (0.70 × half).
        Vec3 shoulder = mid.m_165921_(tip, 0.45);
        Vec3 crown = mid.m_165921_(tip, 0.82);
        Vec3 l1 = mid.m_82549_(half.m_82490_(1.15));
        Vec3 r1 = mid.m_82546_(half.m_82490_(1.15));
        Vec3 l2 = shoulder.m_82549_(half.m_82490_(1.10));
        Vec3 r2 = shoulder.m_82546_(half.m_82490_(1.10));
        Vec3 l3 = crown.m_82549_(half.m_82490_(0.70));
        Vec3 r3 = crown.m_82546_(half.m_82490_(0.70));
        // Alpha falls off from the base outward; the tip corners get only 5% of it.
        float a0 = alpha, a1 = alpha * 0.70f, a2 = alpha * 0.50f, a3 = alpha * 0.25f;
        // Four quads all start at the base; the first and last repeat the base as their fourth
        // corner, so each draws a triangle in quad mode.
        quad4(out, m, base, l1, l2, base, tint, a0, a1, a2, a0);
        quad4(out, m, base, l2, l3, tip, tint, a0, a2, a3, 0.05f * alpha);
        quad4(out, m, base, tip, r3, r2, tint, a0, 0.05f * alpha, a3, a2);
        quad4(out, m, base, r2, r1, base, tint, a0, a2, a1, a0);
    }

    /** A quad with a separate alpha per corner. */
    private static void quad4(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                              float[] rgb, float a0, float a1, float a2, float a3) {
        // Four vertices per call, in winding order, as the QUADS mode of the glow type needs.
        vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, rgb, a0);
        vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, rgb, a1);
        vertex(out, m, c.f_82479_, c.f_82480_, c.f_82481_, rgb, a2);
        vertex(out, m, d.f_82479_, d.f_82480_, d.f_82481_, rgb, a3);
    }

    /** One rose petal: a camera-facing leaf from the bloom's centre to a tip. */
    private static void petal(VertexConsumer out, Matrix4f m, Vec3 c, double angle,
                              double length, double width, float[] rgb, float alpha) {
        // Skips petals that are too faint or shorter than 0.05.
        if (alpha <= 0.003f || length < 0.05) return;
        Vec3 toCam = camera.m_82546_(c);
        // right is perpendicular to world up and to the camera direction; when the camera is
        // straight above or below, the cross product vanishes and a fixed x axis is used.
        Vec3 right = new Vec3(0, 1, 0).m_82537_(toCam);
        if (right.m_82556_() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = toCam.m_82537_(right).m_82541_();
        // dir points the petal at the given angle within the camera-facing plane; side is dir
        // turned a quarter turn in that plane.
        Vec3 dir = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        Vec3 side = right.m_82490_(-Math.sin(angle)).m_82549_(up.m_82490_(Math.cos(angle)));
        Vec3 tip = c.m_82549_(dir.m_82490_(length));
        Vec3 l = c.m_82549_(dir.m_82490_(length * 0.5)).m_82549_(side.m_82490_(width / 2));
        Vec3 r = c.m_82549_(dir.m_82490_(length * 0.5)).m_82546_(side.m_82490_(width / 2));
        // A diamond: full alpha at the centre, 35% at the two side corners, and 0 at the tip.
        vertex(out, m, c.f_82479_, c.f_82480_, c.f_82481_, rgb, alpha);
        vertex(out, m, l.f_82479_, l.f_82480_, l.f_82481_, rgb, alpha * 0.35f);
        vertex(out, m, tip.f_82479_, tip.f_82480_, tip.f_82481_, rgb, 0f);
        vertex(out, m, r.f_82479_, r.f_82480_, r.f_82481_, rgb, alpha * 0.35f);
    }

    /** Arena props: the dais shows a health arc and cracks; other props a tether to their owner
     *  and a health ring. */
    private static boolean prop(VertexConsumer out, Matrix4f m, Minecraft mc,
                                ArenaPropEntity prop, float partial) {
        // Remaining health fraction clamped to 0..1; the divisor is at least 1, so a maximum of 0
        // cannot divide by zero.
        float left = Mth.m_14036_(prop.m_21223_() / Math.max(1.0f, prop.m_21233_()), 0, 1);
        Vec3 p = prop.m_20318_(partial);
        if (prop.kind() == ArenaPropEntity.Kind.DAIS) {
            // The arc on top is the remaining health.
            float hurt = 1.0f - left;
            double top = p.f_82480_ + 2.03;
            // The arc starts at -π/2 and sweeps left × 2π, e.g. half health draws half a circle;
            // it turns from gold to ember at 35% or below.
            arcFlat(out, m, p.f_82479_, top, p.f_82481_, 1.78, 0.12, -Math.PI / 2,
                -Math.PI / 2 + Math.PI * 2 * left, left > 0.35f ? GOLD : EMBER, 0.75f);
            // Cracks appear as it takes damage.
            for (int i = 0; i < 9 && hurt >= i / 9.0f; i++) {
                // Cracks are spaced 2.4 rad apart around a radius of 1.5 and rise to one of three
                // heights by i % 3.
                double a = i * 2.4;
                Vec3 a0 = new Vec3(p.f_82479_ + Math.cos(a) * 1.5, p.f_82480_ + 0.05, p.f_82481_ + Math.sin(a) * 1.5);
                Vec3 a1 = new Vec3(p.f_82479_ + Math.cos(a + 0.2) * 1.52, p.f_82480_ + 0.9 + (i % 3) * 0.35, p.f_82481_ + Math.sin(a + 0.2) * 1.52);
                rod(out, m, a0, a1, 0.06, EMBER, 0.75f * hurt);
            }
            return true;
        }
        // A pulsing tether from the prop to its owner.
        Entity owner = mc.f_91073_.m_6815_(prop.ownerEntityId());
        if (owner instanceof LivingEntity knight) {
            Vec3 from = p.m_82520_(0, 1.30, 0);
            Vec3 to = knight.m_20318_(partial).m_82520_(0, knight.m_20206_() * 0.6, 0);
            // The tether pulses between 0.25 and 0.85 of its alpha, driven by the prop's tick
            // count.
            float pulse = 0.55f + 0.3f * net.minecraft.util.Mth.m_14031_((prop.f_19797_ + partial) * 0.15f);
            float[] tint = prop.kind() == ArenaPropEntity.Kind.VALOR ? EMBER : GOLD;
            // A wide faint rod under a thin bright core, in ember for VALOR props and gold
            // otherwise.
            rod(out, m, from, to, 0.28, tint, 0.14f * pulse);
            rod(out, m, from, to, 0.05, tint, 0.60f * pulse);
        }
        // A camera-facing health ring above the prop.
        Vec3 c = p.m_82520_(0, 2.35, 0);
        // Camera-facing health ring 2.35 above the prop, using the same 35% colour switch as the
        // dais.
        arcFacing(out, m, c, 0.42, 0.07, left, left > 0.35f ? GOLD : EMBER, 0.85f);
        return true;
    }

    // ---- Client-side particles ---------------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skipped when there is no level or when m_91104_ is true.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        RandomSource random = mc.f_91073_.f_46441_;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // Only arena knights whose m_6084_ check holds emit particles.
            if (!(entity instanceof ArenaKnightEntity knight) || !knight.m_6084_()) continue;
            // Particles use whole-tick time, so the partial tick is 0.
            float s = knight.moveSeconds(0);
            double h = knight.m_20206_();
            // Between 1.0 and 5.5 s into the ascent, three motes per tick appear in a 3-block-wide
            // box 8 to 16 blocks above and fall at 0.4 per tick.
            if (knight.move() == KnightMove.ASCEND && s > 1.0f && s < 5.5f) {
                // Gold motes falling from above during the ascent.
                for (int i = 0; i < 3; i++) {
                    mc.f_91073_.m_7106_(MOTE, knight.m_20185_() + (random.m_188500_() - 0.5) * 3,
                        knight.m_20186_() + 8 + random.m_188500_() * 8,
                        knight.m_20189_() + (random.m_188500_() - 0.5) * 3, 0, -0.4, 0);
                }
            }
            // add returns true only when the id was absent, so the burst spawns once per
            // invocation; the id is cleared when the move changes.
            if (knight.move() == KnightMove.INVOKE && s >= TOUCH && BLOOMED.add(knight.m_19879_())) {
                // A one-time burst of petals, motes and sparks above his head.
                Vec3 at = knight.m_20182_().m_82520_(0, h + 0.30 * knight.size(0), 0);
                for (int i = 0; i < 260; i++) {
                    double a = random.m_188500_() * Math.PI * 2;
                    // Elevation from -0.32π to 0.48π, biased upward; speed ranges 0.4 to 1.5 plus
                    // a 0.1 lift.
                    double b = (random.m_188500_() - 0.4) * Math.PI * 0.8;
                    double v = 0.4 + random.m_188500_() * 1.1;
                    // Every third particle is a mote and the rest are petals.
                    mc.f_91073_.m_7106_(i % 3 == 0 ? MOTE : PETAL, at.f_82479_, at.f_82480_, at.f_82481_,
                        Math.cos(a) * Math.cos(b) * v, Math.sin(b) * v + 0.1, Math.sin(a) * Math.cos(b) * v);
                }
                for (int i = 0; i < 80; i++) {
                    double a = random.m_188500_() * Math.PI * 2;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_,
                        Math.cos(a) * 0.6, (random.m_188500_() - 0.3) * 0.6, Math.sin(a) * 0.6);
                }
            }
            // Particles scattered along the hand's line while it exists, reaching further over time.
            Vec3[] line = HAND_LINE.get(knight.m_19879_());
            // After the touch, 24 particles per tick scatter within ±2 blocks of the hand's line,
            // and only while radiance keeps a segment for this knight.
            if (knight.move() == KnightMove.INVOKE && s > TOUCH && line != null) {
                for (int i = 0; i < 24; i++) {
                    // The reachable part of the line grows from 20% at the touch to all of it 0.96
                    // s later.
                    Vec3 p = line[0].m_165921_(line[1], random.m_188500_() * Math.min(1.0, (s - TOUCH) / 1.2 + 0.2));
                    p = p.m_82520_((random.m_188500_() - 0.5) * 4, (random.m_188500_() - 0.5) * 4, (random.m_188500_() - 0.5) * 4);
                    mc.f_91073_.m_7106_(i % 4 == 0 ? PETAL : MOTE, p.f_82479_, p.f_82480_, p.f_82481_,
                        (random.m_188500_() - 0.5) * 0.2, 0.05 + random.m_188500_() * 0.15, (random.m_188500_() - 0.5) * 0.2);
                }
            }
            // Clearing outside INVOKE lets the next invocation burst again; it runs after the
            // burst check, so the burst tick itself is unaffected.
            if (knight.move() != KnightMove.INVOKE) BLOOMED.remove(knight.m_19879_());
            if (knight.move() == KnightMove.INVOKE && s > ROSES && s < 7.2f) {
                // Petals rising off his body, reaching higher over time.
                float k = Mth.m_14036_((s - ROSES) / 2.4f, 0, 1);
                for (int i = 0; i < 18; i++) {
                    double y = knight.m_20186_() + h * Math.min(1.0, k * 1.2) * random.m_188500_();
                    mc.f_91073_.m_7106_(PETAL, knight.m_20185_() + (random.m_188500_() - 0.5) * knight.m_20205_() * 1.4, y,
                        knight.m_20189_() + (random.m_188500_() - 0.5) * knight.m_20205_() * 1.4,
                        (random.m_188500_() - 0.5) * 0.1, 0.05 + random.m_188500_() * 0.1, (random.m_188500_() - 0.5) * 0.1);
                }
                // An occasional rising spark.
                if (random.m_188503_(3) == 0) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_, knight.m_20185_(), knight.m_20186_() + h * random.m_188500_(),
                        knight.m_20189_(), 0, 0.12, 0);
                }
            }
        }
    }

    // ---- Quad builders ----------------------------------------------------------------------

    private static void vertex(VertexConsumer out, Matrix4f m, double x, double y, double z,
                               float[] rgb, float alpha) {
        // Writes position then colour, matching the glow format; alpha is clamped to 0..1 here, so
        // callers may pass values above 1 or below 0.
        out.m_252986_(m, (float) x, (float) y, (float) z)
            .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(alpha, 0, 1)).m_5752_();
    }

    /** A flat horizontal ring. */
    private static void ring(VertexConsumer out, Matrix4f m, double x, double y, double z,
                             double r0, double r1, float[] rgb, float alpha) {
        // Forty quads, each spanning 9 degrees from the inner radius r0 to the outer r1.
        int n = 40;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            vertex(out, m, x + Math.cos(a0) * r0, y, z + Math.sin(a0) * r0, rgb, alpha);
            vertex(out, m, x + Math.cos(a0) * r1, y, z + Math.sin(a0) * r1, rgb, alpha);
            vertex(out, m, x + Math.cos(a1) * r1, y, z + Math.sin(a1) * r1, rgb, alpha);
            vertex(out, m, x + Math.cos(a1) * r0, y, z + Math.sin(a1) * r0, rgb, alpha);
        }
    }

    /** An arc of a flat horizontal ring — the dais's health bar. */
    private static void arcFlat(VertexConsumer out, Matrix4f m, double x, double y, double z,
                                double r, double w, double from, double to, float[] rgb, float alpha) {
        // Segment count follows the arc length, 40 for a full circle, e.g. half a circle gives 20;
        // at least 2, so an empty arc still emits two zero-area quads.
        int n = Math.max(2, (int) (Math.abs(to - from) / (Math.PI * 2) * 40.0));
        for (int i = 0; i < n; i++) {
            double a0 = from + (to - from) * i / n, a1 = from + (to - from) * (i + 1) / n;
            vertex(out, m, x + Math.cos(a0) * (r - w), y, z + Math.sin(a0) * (r - w), rgb, alpha);
            vertex(out, m, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, rgb, alpha);
            vertex(out, m, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, rgb, alpha);
            vertex(out, m, x + Math.cos(a1) * (r - w), y, z + Math.sin(a1) * (r - w), rgb, alpha);
        }
    }

    /** A camera-facing ring: a faint full circle, then a brighter arc covering {@code left} of it,
     *  starting at the top. */
    private static void arcFacing(VertexConsumer out, Matrix4f m, Vec3 c, double r, double w,
                                  float left, float[] rgb, float alpha) {
        Vec3 toCam = camera.m_82546_(c);
        Vec3 right = new Vec3(0, 1, 0).m_82537_(toCam);
        if (right.m_82556_() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = toCam.m_82537_(right).m_82541_();
        // Pass 0 draws the full circle at 18% alpha; pass 1 draws the bright arc covering left of
        // it.
        int n = 24;
        for (int pass = 0; pass < 2; pass++) {
            float frac = pass == 0 ? 1.0f : left;
            float a = pass == 0 ? alpha * 0.18f : alpha;
            // Steps scale with the fraction, at least 1, e.g. left 0.5 gives 12 of the 24; left 0
            // yields one zero-length segment.
            int steps = Math.max(1, (int) (n * frac));
            for (int i = 0; i < steps; i++) {
                // Angles start at π/2, the top, and decrease, so the bright arc runs clockwise as
                // seen from the camera.
                double a0 = Math.PI / 2 - Math.PI * 2 * frac * i / steps;
                double a1 = Math.PI / 2 - Math.PI * 2 * frac * (i + 1) / steps;
                Vec3 p0 = c.m_82549_(right.m_82490_(Math.cos(a0) * (r - w))).m_82549_(up.m_82490_(Math.sin(a0) * (r - w)));
                Vec3 p1 = c.m_82549_(right.m_82490_(Math.cos(a0) * r)).m_82549_(up.m_82490_(Math.sin(a0) * r));
                Vec3 p2 = c.m_82549_(right.m_82490_(Math.cos(a1) * r)).m_82549_(up.m_82490_(Math.sin(a1) * r));
                Vec3 p3 = c.m_82549_(right.m_82490_(Math.cos(a1) * (r - w))).m_82549_(up.m_82490_(Math.sin(a1) * (r - w)));
                vertex(out, m, p0.f_82479_, p0.f_82480_, p0.f_82481_, rgb, a);
                vertex(out, m, p1.f_82479_, p1.f_82480_, p1.f_82481_, rgb, a);
                vertex(out, m, p2.f_82479_, p2.f_82480_, p2.f_82481_, rgb, a);
                vertex(out, m, p3.f_82479_, p3.f_82480_, p3.f_82481_, rgb, a);
            }
        }
    }

    /** A flat disc, fading toward its edge. */
    private static void disc(VertexConsumer out, Matrix4f m, double x, double y, double z,
                             double r, float[] rgb, float alpha) {
        // Twenty segments, each a quad with the centre vertex repeated so it draws as a triangle.
        int n = 20;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            vertex(out, m, x, y, z, rgb, alpha);
            vertex(out, m, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, rgb, alpha * 0.3f);
            vertex(out, m, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, rgb, alpha * 0.3f);
            vertex(out, m, x, y, z, rgb, alpha);
        }
    }

    /** A camera-facing vertical beam, brightest along its centre line and dimmer toward the top. */
    private static void column(VertexConsumer out, Matrix4f m, double x, double y0, double y1,
                               double z, double halfWidth, float[] rgb, float alpha) {
        // Only the horizontal direction to the camera is used, so the beam stays vertical and
        // turns only about its axis.
        Vec3 toCam = new Vec3(camera.f_82479_ - x, 0, camera.f_82481_ - z);
        // When the camera is directly above or below, the side falls back to the x axis.
        Vec3 side = toCam.m_82556_() < 1.0e-6 ? new Vec3(halfWidth, 0, 0)
            : new Vec3(-toCam.f_82481_, 0, toCam.f_82479_).m_82541_().m_82490_(halfWidth);
        // Two quads, each half fading from the centre line to its edge.
        vertex(out, m, x - side.f_82479_, y0, z - side.f_82481_, rgb, 0);
        vertex(out, m, x, y0, z, rgb, alpha);
        vertex(out, m, x, y1, z, rgb, alpha * 0.3f);
        vertex(out, m, x - side.f_82479_, y1, z - side.f_82481_, rgb, 0);
        vertex(out, m, x, y0, z, rgb, alpha);
        vertex(out, m, x + side.f_82479_, y0, z + side.f_82481_, rgb, 0);
        vertex(out, m, x + side.f_82479_, y1, z + side.f_82481_, rgb, 0);
        vertex(out, m, x, y1, z, rgb, alpha * 0.3f);
    }

    /** A fixed-width rod between two points, faced to the camera and fading to its edges. */
    private static void rod(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double halfWidth,
                            float[] rgb, float alpha) {
        // side is perpendicular to the axis and to the direction to the midpoint's camera view, so
        // the ribbon faces the camera; it falls back to world up when the axis is zero or points
        // at the camera.
        Vec3 axis = b.m_82546_(a);
        Vec3 side = axis.m_82537_(camera.m_82546_(a.m_165921_(b, 0.5)));
        if (side.m_82556_() < 1.0e-8) side = new Vec3(0, 1, 0);
        side = side.m_82541_().m_82490_(halfWidth);
        // Two quads, each from a transparent edge to the full-alpha centre line.
        vertex(out, m, a.f_82479_ + side.f_82479_, a.f_82480_ + side.f_82480_, a.f_82481_ + side.f_82481_, rgb, 0);
        vertex(out, m, b.f_82479_ + side.f_82479_, b.f_82480_ + side.f_82480_, b.f_82481_ + side.f_82481_, rgb, 0);
        vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, rgb, alpha);
        vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, rgb, alpha);
        vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, rgb, alpha);
        vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, rgb, alpha);
        vertex(out, m, b.f_82479_ - side.f_82479_, b.f_82480_ - side.f_82480_, b.f_82481_ - side.f_82481_, rgb, 0);
        vertex(out, m, a.f_82479_ - side.f_82479_, a.f_82480_ - side.f_82480_, a.f_82481_ - side.f_82481_, rgb, 0);
    }

    /** A rod whose half-width goes from {@code w0} at {@code a} to {@code w1} at {@code b}, fading
     *  out toward {@code b} — the sleeve. */
    private static void taper(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double w0, double w1,
                              float[] rgb, float alpha) {
        Vec3 axis = b.m_82546_(a);
        Vec3 side = axis.m_82537_(camera.m_82546_(a.m_165921_(b, 0.5)));
        if (side.m_82556_() < 1.0e-8) side = new Vec3(0, 1, 0);
        side = side.m_82541_();
        Vec3 s0 = side.m_82490_(w0), s1 = side.m_82490_(w1);
        // Laid out like rod but with half-width w0 at a and w1 at b; only a's centre vertices
        // carry alpha, so the ribbon fades to nothing toward b.
        vertex(out, m, a.f_82479_ + s0.f_82479_, a.f_82480_ + s0.f_82480_, a.f_82481_ + s0.f_82481_, rgb, 0);
        vertex(out, m, b.f_82479_ + s1.f_82479_, b.f_82480_ + s1.f_82480_, b.f_82481_ + s1.f_82481_, rgb, 0);
        vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, rgb, 0);
        vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, rgb, alpha);
        vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, rgb, alpha);
        vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, rgb, 0);
        vertex(out, m, b.f_82479_ - s1.f_82479_, b.f_82480_ - s1.f_82480_, b.f_82481_ - s1.f_82481_, rgb, 0);
        vertex(out, m, a.f_82479_ - s0.f_82479_, a.f_82480_ - s0.f_82480_, a.f_82481_ - s0.f_82481_, rgb, 0);
    }

    /** A rod with a round puff at each end. */
    private static void capsule(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double halfWidth,
                                float[] rgb, float alpha) {
        // The puffs use the half-width as their radius, rounding off the rod's ends.
        rod(out, m, a, b, halfWidth, rgb, alpha);
        puff(out, m, a, halfWidth, rgb, alpha);
        puff(out, m, b, halfWidth, rgb, alpha);
    }

    /** A camera-facing disc of light, fading from its centre. */
    private static void puff(VertexConsumer out, Matrix4f m, Vec3 p, double r, float[] rgb, float alpha) {
        // Built in the same camera-facing basis as petal, as twelve triangles from a full-alpha
        // centre to a transparent rim.
        Vec3 toCam = camera.m_82546_(p);
        Vec3 right = new Vec3(0, 1, 0).m_82537_(toCam);
        if (right.m_82556_() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = toCam.m_82537_(right).m_82541_();
        int n = 12;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            Vec3 p0 = p.m_82549_(right.m_82490_(Math.cos(a0) * r)).m_82549_(up.m_82490_(Math.sin(a0) * r));
            Vec3 p1 = p.m_82549_(right.m_82490_(Math.cos(a1) * r)).m_82549_(up.m_82490_(Math.sin(a1) * r));
            vertex(out, m, p.f_82479_, p.f_82480_, p.f_82481_, rgb, alpha);
            vertex(out, m, p0.f_82479_, p0.f_82480_, p0.f_82481_, rgb, 0);
            vertex(out, m, p1.f_82479_, p1.f_82480_, p1.f_82481_, rgb, 0);
            vertex(out, m, p.f_82479_, p.f_82480_, p.f_82481_, rgb, alpha);
        }
    }

    // ---- The glow material -----------------------------------------------------------------

    private static final class Glow extends RenderType {
        /**
         * Constructor that passes its arguments through; the class extends RenderType so create
         * can name the inherited state fields such as f_173104_ without qualification.
         */
        private Glow(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                     boolean crumbling, boolean sort, Runnable set, Runnable clear) {
            super(name, format, mode, buffer, crumbling, sort, set, clear);
        }

        /**
         * Quads of the glow vertex format with a 1 << 17 byte buffer, the crumbling flag off and
         * the sort flag on.
         */
        static RenderType create() {
            return RenderType.m_173215_("arena_knight_glow", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 1 << 17, false, true,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
        }
    }
}
