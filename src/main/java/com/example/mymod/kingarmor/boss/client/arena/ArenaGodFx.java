/*
 * Draws client-side glow geometry for two timed arena effects: a garden pattern with vines and
 * cages on foes and markers on allies, and a corona that follows one bearer and can jump to
 * another along an arc. The non-render methods only store timestamps, entity ids and positions in
 * static fields. The render handlers call draw each frame, which turns elapsed seconds into fades
 * and growth for every shape. All shapes go as quads into the one GLOW batch, which is flushed
 * only when something drew. Each effect clears its own start time once its fade-out or hard cap
 * has passed, so draw returns early when both are idle.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side glow effects for two arena signatures: the mother's garden and the ash corona.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaGodFx {
	/**
	 * Static-only holder; the private constructor keeps it from being instantiated.
	 */
	private ArenaGodFx() {
	}

    /** Render type for all the glow geometry. */
    static final RenderType GLOW = Glow.create();

	/**
	 * A dedicated buffer source: GLOW gets its own 1 << 18 (262144) builder, and the small second
	 * builder serves any other type. draw takes the GLOW consumer from here and ends that batch
	 * itself after each frame that emitted geometry.
	 */
	static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
			Map.of(GLOW, new BufferBuilder(1 << 18)),
			new BufferBuilder(256));

    // ---- palette ----
    private static final float[] MOSS = {0.42f, 0.95f, 0.48f};
    /**
     * Each tint is an RGB triple in 0..1, read by vertex as c[0], c[1], c[2]. Alpha is passed
     * separately with each call.
     */
    private static final float[] LEAF = {0.78f, 1.00f, 0.62f};
    private static final float[] SAP = {1.00f, 0.86f, 0.48f};
    private static final float[] DEEP = {0.16f, 0.62f, 0.42f};

    /**
     * Pale tints used by the corona; the greens above belong to the garden.
     */
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] PALE = {0.82f, 0.88f, 1.00f};
    private static final float[] ASHEN = {1.00f, 0.94f, 0.82f};

    /**
     * Camera world position, refreshed at the start of each draw. column, rod, taper and puff
     * orient themselves against it, so they are only valid after draw has set it.
     */
    private static Vec3 camera = Vec3.f_82478_;

    // ============================================================ mother
    private static EmberArenaKinds.Side motherSide;
    /**
     * Timestamps are read as milliseconds, since differences are divided by 1000 to get seconds.
     * -1 means unset: motherAt < 0 means the garden is idle, and motherEnd is set once by
     * motherGone.
     */
    private static long motherAt = -1, motherEnd = -1;
    /** foes whose vine and cage are no longer drawn. */
    private static final Set<Integer> TORN = new HashSet<>();

    /**
     * Starts or restarts the garden. It records the owning side, stamps the start time, cancels
     * any pending fade-out and empties TORN, so a restart draws vines on every foe again. Two
     * sounds are played through ArenaBroadcast.
     */
    static void mother(EmberArenaKinds.Side side) {
        motherSide = side;
        motherAt = Util.m_137550_();
        motherEnd = -1L;
        TORN.clear();
        ArenaBroadcast.play(SoundEvents.f_11736_, 0.55f, 0.9f);
        ArenaBroadcast.play(SoundEvents.f_276532_, 0.5f, 1.0f);
    }

    /**
     * Starts the fade-out only while the garden runs and is not already fading. Repeated calls
     * keep the first end time, so the 1.4 s fade is not restarted.
     */
    static void motherGone() {
        if (motherAt >= 0 && motherEnd < 0)
            motherEnd = Util.m_137550_();
    }

    /**
     * Marks a foe by entity id so mother skips its vine and cage. Adding an id twice has no
     * further effect, because it is a set.
     */
    static void torn(int entity) {
        TORN.add(entity);
    }

    // ============================================================ ash
    /** the entity carrying the corona; -1 = none. */
    private static int ashOn = -1;
    /**
     * Same -1 convention as the garden. ashAt < 0 stops the corona itself, although queued LEAPS
     * can still be drawn while the garden keeps draw running.
     */
    private static long ashAt = -1, ashEnd = -1;
    /** last known world position of the bearer. */
    private static Vec3 ashLast;

    /**
     * One pass of the corona: the start point (already lifted 1.2 above the old bearer's feet),
     * the new bearer's id and the pass time. perfect drops it once it is 1 s old.
     */
    private record Leap(Vec3 from, int onto, long at) {
	}

    /** arcs drawn when the corona passes to a new bearer. */
    private static final List<Leap> LEAPS = new ArrayList<>();

    /**
     * Puts the corona on a fresh bearer with no arc and ignores null. Clearing LEAPS also means
     * the falling-crystal intro plays, because perfect treats a bearer as leapt only when the
     * newest leap targets it.
     */
    static void ash(Entity on) {
        if (on == null)
            return;
        ashOn = on.m_19879_();
        ashAt = Util.m_137550_();
        ashEnd = -1L;
        ashLast = on.m_20182_();
        LEAPS.clear();
    }

    /**
     * Returns null when there is no bearer id or no client level; otherwise it returns the level
     * lookup for the stored id.
     */
    static Entity ashBearer() {
        Minecraft mc = Minecraft.m_91087_();
        return ashOn >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(ashOn) : null;
    }

    /**
     * Moves the corona to onto and queues an arc from the last known bearer position. If no
     * position is known, the arc starts at onto itself and has near-zero length. The new Leap's
     * onto equals ashOn, so perfect skips the falling crystal and starts the burst at 0.45 s
     * instead of 0.6 s.
     */
    static void ashPasses(Entity onto) {
        if (onto == null)
            return;
        long now = Util.m_137550_();
        Vec3 from = ashLast == null ? onto.m_20182_() : ashLast;
        LEAPS.add(new Leap(from.m_82520_(0, 1.2, 0), onto.m_19879_(), now));
        ashOn = onto.m_19879_();
        ashAt = now;
        ashEnd = -1L;
        ashLast = onto.m_20182_();
        ArenaBroadcast.play(SoundEvents.f_11874_, 0.4f, 0.8f);
        ArenaBroadcast.play(SoundEvents.f_11705_, 0.5f, 0.6f);
    }

    /**
     * Starts the corona fade-out once; later calls keep the first end time. perfect fades over 0.8
     * s and drops the corona after 1 s.
     */
    static void ashGone() {
        if (ashAt >= 0 && ashEnd < 0)
            ashEnd = Util.m_137550_();
    }

    /** clears all effect state. */
    static void forget() {
        // Resets every field to its idle value. draw calls this when the level is gone or
        // ArenaSponsorFx.showing() is false, so effects are dropped rather than paused.
        motherEnd = -1L;
        motherAt = -1;
        motherSide = null;
        TORN.clear();
        ashOn = -1;
        ashEnd = -1L;
        ashAt = -1;
        ashLast = null;
        LEAPS.clear();
    }

    // ============================================================ render
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        // Draws at AFTER_WEATHER unless ShaderCompat.deferWorldFx() asks for deferral. In that
        // case this handler returns and the LateWorld handler below does the drawing.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx())
            return;
        draw(e.getPoseStack(), e.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld e) {
        // Draw path for ShaderCompat's LateWorld event, using the pose and partial tick it
        // carries.
        draw(e.levelPose(), e.partialTick());
    }

    private static void draw(PoseStack pose, float pt) {
        // Returns at once when neither effect has a start time, even if arcs remain in LEAPS.
        if (motherAt < 0 && ashAt < 0)
            return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a client level, or while ArenaSponsorFx is not showing, all state is cleared, so
        // nothing resumes later.
        if (mc.f_91073_ == null || !ArenaSponsorFx.showing()) {
            forget();
            return;
        }
        // camera must be set first, because the billboarded shapes below read it.
        camera = mc.f_91063_.m_109153_().m_90583_();
        long now = Util.m_137550_();
        boolean drew = false;
        pose.m_85836_();
        // Offsetting by the negated camera position lets every shape pass plain world coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            VertexConsumer out = BUFFERS.m_6299_(GLOW);
            // Each renderer returns whether it emitted anything; |= keeps drew true once any one
            // of them has.
            if (motherAt >= 0)
                drew |= mother(out, m, mc, now, pt);
            // Leaps are checked as well, so arcs can finish after ashAt has been cleared.
            if (ashAt >= 0 || !LEAPS.isEmpty())
                drew |= perfect(out, m, mc, now, pt);
        } finally {
            // The finally block restores the pose even if a shape throws. The GLOW batch is ended
            // only when a renderer reported drawing.
            pose.m_85849_();
            if (drew)
                BUFFERS.m_109912_(GLOW);
        }
    }

    // ------------------------------------------------------------------ mother
    private static boolean mother(VertexConsumer out, Matrix4f m, Minecraft mc, long now, float pt) {
        // t is seconds since the start. The garden lasts CAST (10 s) and then fades by itself
        // unless motherGone set an earlier end. Example: t = 11 with no motherEnd gives gone = 1
        // and fade = 1 - smooth(0.714) ≈ 0.2.
        float t = (now - motherAt) / 1000f;
        float CAST = 10f;
        float gone = motherEnd >= 0 ? (now - motherEnd) / 1000f : Math.max(0f, t - CAST);
        // The garden stops after 1.6 s of fading, or 13 s at the latest, by clearing motherAt.
        // Returning false leaves the batch unflushed unless something else drew.
        if (gone > 1.6f || t > CAST + 3f) {
            motherAt = -1;
            return false;
        }
        // fade reaches 0 at gone = 1.4, before the 1.6 cutoff. arrive ramps up over the first 0.6
        // s.
        float fade = 1f - smooth(gone / 1.4f);
        float arrive = smooth(t / 0.6f);
        // a heartbeat: a strong pulse followed by a weaker one each second
        float phase = t - (float) Math.floor(t);
        // phase is the fraction of the current second. beat = e^(-9·phase), plus
        // 0.45·e^(-11·(phase-0.22)) from phase 0.22 on. At phase 0, beat is 1. At 0.22 the first
        // pulse has decayed to about 0.14 and the second term adds 0.45, which gives the second,
        // weaker bump.
        float beat = (float) (Math.exp(-phase * 9f) + 0.45f * Math.exp(-Math.max(0, phase - 0.22f) * 11f)
				* (phase > 0.22f ? 1 : 0));

        Vec3 mid = ArenaVenue.middle();
        // Floor height at the venue middle, lifted slightly so the flat shapes sit just above the
        // blocks.
        double gy = ground(mc, mid.f_82479_, mid.f_82481_) + 0.06;
        Vec3 center = new Vec3(mid.f_82479_, gy, mid.f_82481_);
        double R = 4.5; // spacing of the hex pattern

        // hex pattern of arcs on the floor, drawn in one by one
        double spin = t * 0.03;
        // petal numbers all 19 cells (1 + 6 + 12) in order and staggers them. Cell k starts at
        // 0.15 + 0.045k s, so the last cell (k = 18) starts at 0.96 s, and each cell closes over
        // 0.45 s.
        int petal = 0;
        for (int ring = 0; ring <= 2; ring++) {
            int slots = ring == 0 ? 1 : 6 * ring;
            for (int i = 0; i < slots; i++, petal++) {
                Vec3 at = hex(center, R, ring, i, spin);
                float born = 0.15f + petal * 0.045f;
                float draw = smooth((t - born) / 0.45f);
                if (draw <= 0)
                    continue;
				float a = (0.34f + 0.16f * beat) * fade;
				// Each cell is a circle band of radius R + 0.05 that sweeps from angle spin +
				// petal through 2π·draw. Because the radius equals the hex spacing, neighbouring
				// circles overlap. Every third cell is SAP.
				arcFlat(out, m, at.f_82479_, gy, at.f_82481_, R + 0.05, 0.11, spin + petal,
						spin + petal + 2 * Math.PI * draw, petal % 3 == 0 ? SAP : MOSS, a);
            }
        }
        // The boundary appears between 1.0 and 1.6 s. Its radius 3R = 13.5 is exactly where the
        // outermost cell circles reach (centers up to 2R = 9, radius 4.5). The inner halo sits at
        // a third of that.
        float bound = smooth((t - 1.0f) / 0.6f) * fade;
        ring(out, m, center.f_82479_, gy, center.f_82481_, R * 3 - 0.06, R * 3 + 0.06, SAP, 0.55f * bound);
        ring(out, m, center.f_82479_, gy, center.f_82481_, R * 3 + 0.55, R * 3 + 0.62, MOSS, 0.40f * bound);
        // inner halo
        ring(out, m, center.f_82479_, gy, center.f_82481_, R * 3 * 0.333 - 0.04, R * 3 * 0.333 + 0.04, LEAF,
				0.30f * bound);
        for (int i = 0; i < 12; i++) {
            double a = spin * 2 + i * Math.PI / 6;
            Vec3 seed = new Vec3(center.f_82479_ + Math.cos(a) * (R * 3 + 0.3), gy + 0.02,
                    center.f_82481_ + Math.sin(a) * (R * 3 + 0.3));
            // Seeds go dark one by one. Seed i stays lit while t < 10·(1 - i/12), so seed 11 dims
            // at about 0.83 s and seed 0 lasts until t = 10, which counts down the cast.
            boolean lit = t < CAST * (1 - i / 12f);
            float s = (lit ? 0.85f : 0.18f) * bound;
            disc(out, m, seed.f_82479_, seed.f_82480_, seed.f_82481_, 0.55 + 0.15 * beat,
					lit ? SAP : DEEP, s);
            if (lit)
                puff(out, m, seed.m_82520_(0, 0.3, 0), 0.5, LEAF, 0.4f * s * (0.6f + 0.4f * beat));
        }

        double skyY = gy + 46;
        // The sky layer, 46 blocks above the floor, fades in between 0.4 and 1.6 s.
        float sky = smooth((t - 0.4f) / 1.2f) * fade;
        ring(out, m, center.f_82479_, skyY, center.f_82481_, 18.0, 18.5, MOSS, 0.35f * sky);
        ring(out, m, center.f_82479_, skyY, center.f_82481_, 21.0, 21.2, SAP, 0.30f * sky);
        for (int i = 0; i < 12; i++) { // a ring of seeds in the sky, turning the other way
            double a = -spin * 3 + i * Math.PI / 6;
            boolean lit = t < CAST * (1 - i / 12f);
            Vec3 seed = new Vec3(center.f_82479_ + Math.cos(a) * 19.75, skyY,
                    center.f_82481_ + Math.sin(a) * 19.75);
            puff(out, m, seed, lit ? 2.4 : 1.2, lit ? SAP : DEEP, (lit ? 0.55f : 0.15f) * sky);
        }
        // Two columns join the floor to the sky ring: a wide column that breathes with the beat,
        // and a thin steady core.
        column(out, m, center.f_82479_, gy, skyY, center.f_82481_, 2.2 + 0.6 * beat, MOSS,
				0.12f * sky * (0.7f + 0.3f * beat));
        column(out, m, center.f_82479_, gy, skyY, center.f_82481_, 0.35, LEAF, 0.4f * sky);

        if (phase < 0.9f) { // a pulse ring travels outward on every beat
            // The ring radius grows from 2 to 42 over the first 0.9 s of each second while its
            // alpha falls linearly to 0.
            double wr = 2 + 40 * smooth(phase / 0.9f);
            ring(out, m, center.f_82479_, gy + 0.03, center.f_82481_, wr, wr + 0.35, MOSS,
                    0.32f * (1 - phase / 0.9f) * fade * arrive);
        }

        // a vine and a thorned cage on every foe, a sprouting marker on every ally
        if (EmberArenaClient.state != null && motherSide != null)
            for (EmberArenaStatePacket.UnitView v : EmberArenaClient.state.units()) {
                // Units come from the last state packet. Ids that do not resolve to a live
                // LivingEntity are skipped.
                Entity e = mc.f_91073_.m_6815_(v.entityId());
                if (!(e instanceof LivingEntity le) || !le.m_6084_())
					continue;
				// Positions are interpolated between the previous and current tick by pt, so
				// markers move smoothly between ticks.
				Vec3 at = new Vec3(Mth.m_14139_(pt, e.f_19854_, e.m_20185_()),
						Mth.m_14139_(pt, e.f_19855_, e.m_20186_()),
						Mth.m_14139_(pt, e.f_19856_, e.m_20189_()));
				double fy = ground(mc, at.f_82479_, at.f_82481_) + 0.07;
				// side is compared as an int with motherSide.ordinal(); units that differ are
				// foes. The entity id is passed on as the seed for per-foe variation.
				if (v.side() != motherSide.ordinal()) {
					if (TORN.contains(e.m_19879_()))
						continue;
					vein(out, m, center, R, new Vec3(at.f_82479_, fy, at.f_82481_), t, phase, fade,
							e.m_19879_());
					cage(out, m, new Vec3(at.f_82479_, fy, at.f_82481_), e.m_20205_(), e.m_20206_(), t,
							phase, fade, e.m_19879_());
				} else
					own(out, m, new Vec3(at.f_82479_, fy, at.f_82481_), e.m_20206_(), t, phase, beat,
							fade);
			}
        // Returns true on every active frame, even when all alphas were culled, so the batch is
        // flushed.
        return true;
    }

    /** hex lattice: ring 0 = the hub, 1 = its six neighbors, 2 = the twelve beyond. */
    private static Vec3 hex(Vec3 center, double r, int ring, int i, double spin) {
        // Ring 2 alternates: even i lie on the six axes at 2r, and odd i lie between them at r·√3.
        // i/2 picks the axis. Example: i = 3 sits at angle spin + π/3 + π/6 = spin + π/2, at
        // distance r·√3.
        if (ring == 0)
            return center;
        if (ring == 1) {
            double a = spin + i * Math.PI / 3;
            return center.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
        }
        double a = spin + (i / 2) * Math.PI / 3 + (i % 2 == 1 ? Math.PI / 6 : 0);
        double d = i % 2 == 0 ? r * 2 : r * Math.sqrt(3);
        return center.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);
    }

    /**
     * A bowed root across the floor from the garden's edge to a foe, with a pulse running along it.
     */
    private static void vein(VertexConsumer out, Matrix4f m, Vec3 center, double R, Vec3 to, float t, float phase, float fade,
            int seed) {
        // Horizontal offset from the garden center to the foe. Foes within R + 1 of the center get
        // no vein, which also avoids dividing by a near-zero d.
        Vec3 flat = new Vec3(to.f_82479_ - center.f_82479_, 0, to.f_82481_ - center.f_82481_);
        double d = flat.m_82553_();
        if (d < R + 1)
			return;
		Vec3 dir = flat.m_82490_(1 / d);
		Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
		Vec3 from = new Vec3(center.f_82479_ + dir.f_82479_ * R, center.f_82480_,
				center.f_82481_ + dir.f_82481_ * R);
		// side is dir turned a quarter turn in the horizontal plane. The bow is 18% of the
		// distance beyond the hub cell and bends left or right depending on the parity of the
		// seed.
		double bow = (d - R) * 0.18 * (seed % 2 == 0 ? 1 : -1);
		// The vein grows from 0.6 to 1.3 s; points past the grown fraction are not drawn yet.
		float grown = smooth((t - 0.6f) / 0.7f);
        int n = 18;
        Vec3 prev = from;
        for (int i = 1; i <= n; i++) {
            double f = (double) i / n;
            if (f > grown)
				break;
			// Points follow the straight line, pushed sideways by sin(f·π)·bow, which is zero at
			// both ends and largest midway. Height is blended from the garden floor to the foe's
			// floor.
			Vec3 p = from.m_165921_(new Vec3(to.f_82479_, center.f_82480_, to.f_82481_), f).m_82549_(
					side.m_82490_(Math.sin(f * Math.PI) * bow));
			p = new Vec3(p.f_82479_, Mth.m_14139_(f, center.f_82480_, to.f_82480_), p.f_82481_);
			// A Gaussian centered at f = 1.4·phase, so the pulse crosses the whole root in about
			// 0.71 s of each second. Where pulse > 0.3, the segment turns SAP and widens.
			float pulse = (float) Math.exp(-Math.pow((f - phase * 1.4) * 7, 2)); // the pulse climbing the root
			strip(out, m, prev, p, 0.09 + 0.12 * pulse, pulse > 0.3f ? SAP : MOSS, (0.35f + 0.6f * pulse) * fade);
			prev = p;
        }
    }

    /**
     * A thorned cage rising around a foe: twisting roots that close in toward the top, with thorns along them.
     */
    private static void cage(VertexConsumer out, Matrix4f m, Vec3 foot, float bw, float bh, float t, float phase,
            float fade, int seed) {
        // Each cage rises over 0.7 s, starting at 1.0 s plus 0.06 s per step of seed % 5, which
        // staggers foes by up to 0.24 s. During fade-out the height factor shrinks only to a
        // quarter, while the alphas drop to zero with fade.
        float rise = smooth((t - 1.0f - (seed % 5) * 0.06f) / 0.7f) * (0.25f + 0.75f * fade);
        if (rise <= 0)
			return;
		// The base radius is never below 0.9. Example: width 0.6 gives max(0.9, 1.04) = 1.04. The
		// top is 0.5 above the entity height.
		double base = Math.max(0.9, bw * 0.9 + 0.5);
		double top = bh + 0.5;
		ring(out, m, foot.f_82479_, foot.f_82480_, foot.f_82481_, base - 0.08, base + 0.12, MOSS, 0.55f * fade);
		disc(out, m, foot.f_82479_, foot.f_82480_, foot.f_82481_, base, DEEP, 0.25f * fade);

		int roots = 7;
        for (int i = 0; i < roots; i++) {
            double a = i * Math.PI * 2 / roots + seed * 0.37; // offset per entity
            double twist = 0.9;
            Vec3 prev = null;
            int n = 10;
            for (int s = 0; s <= n; s++) {
                double f = (double) s / n;
                if (f > rise)
					break;
				// The radius bulges by up to 25% mid-height and pinches toward the top. At f = 1,
				// sin(π) is 0, so rr = base·0.18. Each root twists 0.9 rad from bottom to top.
				double rr = base * (1 + 0.25 * Math.sin(f * Math.PI)) * (1 - 0.82 * f * f);
				double aa = a + twist * f;
				Vec3 p = foot.m_82520_(Math.cos(aa) * rr, top * f, Math.sin(aa) * rr);
				// The first point only seeds prev, so segments start at s = 1 and thorns grow at s
				// = 1, 4, 7 and 10.
				if (prev != null) {
					float climb = (float) Math.exp(-Math.pow((f - phase * 1.3) * 6, 2));
					rod(out, m, prev, p, 0.07 * (1.2 - f * 0.6), climb > 0.3f ? SAP : MOSS,
							(0.5f + 0.5f * climb) * fade);
					if (s % 3 == 1) { // thorns
						Vec3 thorn = p.m_82520_(Math.cos(aa + 1.2) * 0.25, 0.12, Math.sin(aa + 1.2) * 0.25);
						rod(out, m, p, thorn, 0.03, LEAF, 0.45f * fade);
					}
				}
				prev = p;
            }
        }
    }

    /**
     * Ally marker: a pulse ring at the feet, a glow column and two unfurling leaves above the head.
     */
    private static void own(VertexConsumer out, Matrix4f m, Vec3 foot, float bh, float t, float phase, float beat,
            float fade) {
        // Ally markers appear between 0.8 and 1.4 s and fade with the garden.
        float a = smooth((t - 0.8f) / 0.6f) * fade;
		if (a <= 0)
			return;
		// A foot ring expands from 0.4 to 2.8 over the first 0.8 s of each second, fading as it
		// goes.
		if (phase < 0.8f) {
			double wr = 0.4 + 2.4 * smooth(phase / 0.8f);
			ring(out, m, foot.f_82479_, foot.f_82480_, foot.f_82481_, wr, wr + 0.12, LEAF,
					0.6f * (1 - phase / 0.8f) * a);
		}
		column(out, m, foot.f_82479_, foot.f_82480_, foot.f_82480_ + bh + 0.8, foot.f_82481_, 0.7, MOSS,
				(0.10f + 0.18f * beat) * a);
		Vec3 stem = foot.m_82520_(0, bh + 0.45, 0);
		double open = 0.6 + 0.25 * beat;
		// Two leaves half a turn apart, turning at 0.4 rad/s.
		for (int side = -1; side <= 1; side += 2) {
			double ang = t * 0.4 + (side > 0 ? 0 : Math.PI);
			Vec3 out1 = new Vec3(Math.cos(ang), 0, Math.sin(ang));
			// tipDir tilts away from vertical by open radians (0.6 to 0.85 with the beat) toward
			// out1. Because out1 is a horizontal unit vector, the sin/cos split keeps tipDir at
			// unit length.
			Vec3 tipDir = out1.m_82490_(Math.sin(open)).m_82520_(0, Math.cos(open), 0);
			Vec3 tip = stem.m_82549_(tipDir.m_82490_(0.55));
			Vec3 mid = stem.m_82549_(tipDir.m_82490_(0.28));
			// The leaf half-width is 0.12, taken perpendicular to out1 in the horizontal plane.
			Vec3 half = new Vec3(-out1.f_82481_, 0, out1.f_82479_).m_82490_(0.12);
			leaf(out, m, stem, mid, tip, half, LEAF, (0.55f + 0.3f * beat) * a);
		}
		puff(out, m, stem, 0.25, SAP, 0.5f * a * (0.5f + 0.5f * beat));
    }

    // ============================================================ ash
    private static boolean perfect(VertexConsumer out, Matrix4f m, Minecraft mc, long now, float pt) {
        boolean drew = false;
        // arcs from the previous bearer to the new one
        Iterator<Leap> it = LEAPS.iterator();
        while (it.hasNext()) {
            Leap leap = it.next();
            // A leap lives for 1 s. Older ones are removed through the iterator so the loop can
            // keep going.
            float t = (now - leap.at) / 1000f;
            if (t > 1.0f) {
                it.remove();
                continue;
            }
            // If the new bearer cannot be found, the arc is skipped this frame but kept until it
            // ages out.
            Entity onto = mc.f_91073_.m_6815_(leap.onto);
            if (onto == null)
				continue;
			Vec3 to = onto.m_20191_().m_82399_();
			double d = leap.from.m_82554_(to);
			// The control point sits above the midpoint by 2.5 + 0.35·d. Example: d = 10 lifts it
			// 6 blocks, so longer passes arc higher.
			Vec3 apex = leap.from.m_165921_(to, 0.5).m_82520_(0, 2.5 + d * 0.35, 0);
			float head = smooth(t / 0.5f);
			float tail = smooth((t - 0.15f) / 0.6f);
			Vec3 prev = null;
			int n = 28;
			for (int i = 0; i <= n; i++) {
				// head moves from 0 to 1 over 0.5 s; tail starts at 0.15 s and reaches 1 at 0.75
				// s. The 28 segments sample the curve only between the two, so a lit stretch
				// travels along the arc and then disappears.
				double f = tail + (head - tail) * i / n;
				Vec3 p = bezier(leap.from, apex, to, f);
				if (prev != null) {
					// Width and alpha grow with i, so the arc is brightest at the head end.
					float w = (float) i / n;
					rod(out, m, prev, p, 0.12 + 0.3 * w, PALE, 0.35f * w);
					rod(out, m, prev, p, 0.05 + 0.1 * w, WHITE, 0.9f * w);
				}
				prev = p;
			}
			// A flash marks the head while it is still moving.
			if (head < 1)
				puff(out, m, bezier(leap.from, apex, to, head), 1.4, WHITE, 0.7f);
			drew = true;
        }
        if (ashAt < 0)
			return drew;
		Entity e = mc.f_91073_.m_6815_(ashOn);
		// Like the garden, the corona lasts 10 s. It ends 1 s after ashGone, or at 13 s at the
		// latest.
		float t = (now - ashAt) / 1000f;
        float CAST = 10f;
        float gone = ashEnd >= 0 ? (now - ashEnd) / 1000f : Math.max(0f, t - CAST);
        if (gone > 1f || t > CAST + 3f) {
            ashAt = -1;
            return drew;
        }

        // follow the bearer while it lives, otherwise stay at its last known position
        Vec3 foot;
        float w, h;
        // A live bearer is followed, and ashLast is refreshed for later passes. Otherwise the
        // corona stays at the last spot with a default 0.8 by 2.0 size.
        if (e instanceof LivingEntity le && le.m_6084_()) {
            foot = new Vec3(Mth.m_14139_(pt, e.f_19854_, e.m_20185_()), Mth.m_14139_(pt, e.f_19855_, e.m_20186_()),
                    Mth.m_14139_(pt, e.f_19856_, e.m_20189_()));
            ashLast = foot;
            w = e.m_20205_();
            h = e.m_20206_();
        } else if (ashLast != null) {
            foot = ashLast;
            w = 0.8f;
            h = 2.0f;
        } else
			return drew;
		double fy = ground(mc, foot.f_82479_, foot.f_82481_) + 0.07;
		float fade = 1f - smooth(gone / 0.8f);

		// a crystal falls onto the bearer, unless the corona arrived by a pass
		boolean leapt = !LEAPS.isEmpty() && LEAPS.get(LEAPS.size() - 1).onto == ashOn;
		float fall = leapt ? 1 : Math.min(1f, t / 0.6f);
		if (!leapt && fall < 1.0f) {
			// The crystal falls from 22 blocks above the head with height 22·(1 - fall²), so it
			// speeds up. At fall = 0.5 it has covered only a quarter of the drop.
			double y = foot.f_82480_ + h + 22.0 * (1.0 - fall * fall);
			Vec3 at = new Vec3(foot.f_82479_, y, foot.f_82481_);
			crystal(out, m, at, 1.0, 3.2, t * 6.0, WHITE, 0.95f);
			crystal(out, m, at, 1.5, 4.4, -t * 4.0, PALE, 0.30f);
			column(out, m, foot.f_82479_, y + 1.5, y + 14, foot.f_82481_, 0.5, PALE, 0.35f);
			ring(out, m, foot.f_82479_, fy, foot.f_82481_, 2.5 - 1.5 * fall, 2.7 - 1.5 * fall, WHITE,
					0.6f * fall);
			// Returns during the fall, so the corona only starts once the crystal lands.
			return true;
		}
		// The burst starts at landing (0.6 s) or 0.45 s after a pass and lasts 0.8 s. Its ring
		// grows from 0.8 to 7.3.
		float since = leapt ? t - 0.45f : t - 0.6f;
		if (since >= 0 && since < 0.8f) {
			float k = since / 0.8f;
			puff(out, m, foot.m_82520_(0, h * 0.5, 0), 2.5 + 4.0 * k, WHITE, 0.8f * (1 - k));
			double rr = 0.8 + 6.5 * smooth(k);
			ring(out, m, foot.f_82479_, fy, foot.f_82481_, rr, rr + 0.4, PALE, 0.7f * (1 - k));
		}
		if (since < 0)
			return drew;

		// burn ramps up over 0.3 s from the burst. left feeds rhombusFlat as a perimeter fraction.
		// Example: t = 7.5 gives left = 0.25, which is one full edge.
		float burn = smooth(since / 0.3f) * fade;
		float left = Mth.m_14036_(1f - t / CAST, 0f, 1f); // the middle band unwinds as the time runs out
		double body = Math.max(0.5, w * 0.5);
		float sec = t - (float) Math.floor(t);
		float bite = (float) Math.exp(-sec * 8); // a flare at the start of each second

		// the corona: three flat rhombus bands and a glow disc under the bearer
		double br = 1.3 + body;
		rhombusFlat(out, m, foot.f_82479_, fy, foot.f_82481_, br * 0.55, 0.06, 1.0f, WHITE,
				(0.55f + 0.30f * bite) * burn);
		rhombusFlat(out, m, foot.f_82479_, fy, foot.f_82481_, br, 0.09, left, ASHEN, 0.75f * burn);
		rhombusFlat(out, m, foot.f_82479_, fy, foot.f_82481_, br + 0.35, 0.04, 1.0f, PALE, 0.25f * burn);
		disc(out, m, foot.f_82479_, fy, foot.f_82481_, br, PALE, (0.12f + 0.15f * bite) * burn);
		for (int i = 0; i < 4; i++) { // four rays pointing outward
			double a = i * Math.PI / 2;
			Vec3 p0 = new Vec3(foot.f_82479_ + Math.cos(a) * br, fy, foot.f_82481_ + Math.sin(a) * br);
			Vec3 p1 = new Vec3(foot.f_82479_ + Math.cos(a) * (br + 1.6 + 0.6 * bite), fy,
					foot.f_82481_ + Math.sin(a) * (br + 1.6 + 0.6 * bite));
			strip(out, m, p0, p1, 0.05, WHITE, 0.5f * burn);
		}

		// the flame body: flickering tongues rising around the bearer
		double time = (Util.m_137550_() % 100000) / 1000.0;
		int tongues = 11;
		for (int i = 0; i < tongues; i++) {
			double a = i * Math.PI * 2 / tongues + time * 0.6;
			// flick stays in 0..1 because the product of the two sines lies in -1..1. That puts
			// tongue heights between 0.55·h and 1.1·h, plus 0.3·bite.
			double flick = 0.5 + 0.5 * Math.sin(time * 9 + i * 2.7) * Math.sin(time * 5.3 + i * 1.3);
			Vec3 base = foot.m_82520_(Math.cos(a) * body * 0.9, h * 0.05, Math.sin(a) * body * 0.9);
			Vec3 tip = base.m_82520_(Math.cos(a) * 0.15, h * (0.55 + 0.55 * flick) + 0.3 * bite,
					Math.sin(a) * 0.15);
			taper(out, m, base, tip, 0.32, 0.04, PALE, 0.42f * burn);
			// A narrower white core covers the lower 70% of each tongue.
			taper(out, m, base, base.m_165921_(tip, 0.7), 0.14, 0.02, WHITE, 0.85f * burn);
		}
		puff(out, m, foot.m_82520_(0, h * 0.5, 0), Math.max(1.4, h * 0.8), PALE, (0.18f + 0.25f * bite) * burn);

		// the heart: three tilted rhombus rings spinning at chest height, a crystal above
		Vec3 heart = foot.m_82520_(0, h * 0.55, 0);
		double gr = body + 0.75;
		for (int i = 0; i < 3; i++) {
			// The rings spin at different speeds. The y part of the axis falls from 1.2 to 0.7 to
			// 0.2, so the third ring tilts most. Each ring is 12% wider than the one before.
			double spin = time * (0.9 + i * 0.35) + i * 2.1;
			Vec3 axis = new Vec3(Math.sin(i * 2.1 + time * 0.2), 1.2 - i * 0.5, Math.cos(i * 2.1 + time * 0.2))
					.m_82541_();
			rhombusRing(out, m, heart, axis, spin, gr * (1 + 0.12 * i), 0.045, i == 1 ? ASHEN : WHITE,
					(0.75f + 0.25f * bite) * burn);
		}
		crystal(out, m, heart.m_82520_(0, h * 0.5 + 0.9, 0), 0.22, 0.7, time * 2, WHITE, 0.9f * burn);
		return true;
    }

    /**
     * Quadratic Bezier: weights (1-u)², 2(1-u)u and u². At u = 0.5 these are 0.25, 0.5 and 0.25.
     */
    private static Vec3 bezier(Vec3 start, Vec3 control, Vec3 end, double u) {
        double g = 1 - u;
        return start.m_82490_(g * g).m_82549_(control.m_82490_(2 * g * u)).m_82549_(end.m_82490_(u * u));
    }

    /** a double pyramid spinning about the vertical axis. */
    private static void crystal(VertexConsumer out, Matrix4f m, Vec3 c, double r, double h, double spin, float[] tint,
			float alpha) {
        // Four waist corners turned by spin, joined to the top and bottom points. The bottom faces
        // list q before p for the opposite winding, and shade brightens faces by |cos| of their
        // angle as the crystal turns.
        Vec3 top = c.m_82520_(0, h / 2, 0), bottom = c.m_82520_(0, -h / 2, 0);
        Vec3[] waist = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            double a = spin + i * Math.PI / 2;
            waist[i] = c.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 p = waist[i], q = waist[(i + 1) % 4];
            float shade = 0.55f + 0.45f * (float) Math.abs(Math.cos(spin + i * Math.PI / 2));
            tri(out, m, top, p, q, tint, alpha * 0.35f * shade);
            tri(out, m, bottom, q, p, tint, alpha * 0.25f * shade);
            rod(out, m, top, p, 0.03, WHITE, alpha);
            rod(out, m, bottom, p, 0.03, WHITE, alpha);
            rod(out, m, p, q, 0.025, WHITE, alpha * 0.8f);
        }
        puff(out, m, c, r * 2.2, tint, alpha * 0.4f);
    }

    /** a flat rhombus outline, drawn up to {@code frac} of its perimeter. */
    private static void rhombusFlat(VertexConsumer out, Matrix4f m, double x, double y, double z, double r, double w,
			float frac, float[] c, float a) {
		if (frac <= 0 || a <= 0.003f)
			return;
		// Corners at -z, +x, +z and -x. total counts edges left to draw. Example: frac 0.6 gives
		// total 2.4, so two full edges and 40% of the third.
		Vec3[] k = {new Vec3(x, y, z - r), new Vec3(x + r, y, z), new Vec3(x, y, z + r),
				new Vec3(x - r, y, z)};
		double total = 4 * frac;
		for (int i = 0; i < 4 && total > 0; i++, total--) {
			double f = Math.min(1, total);
			strip(out, m, k[i], k[i].m_165921_(k[(i + 1) % 4], f), w, c, a);
        }
    }

    /** a rhombus ring around {@code center} in the plane perpendicular to {@code axis}: four rods with glowing corners. */
    private static void rhombusRing(VertexConsumer out, Matrix4f m, Vec3 center, Vec3 axis, double spin, double r,
            double w, float[] tint, float alpha) {
        // two directions perpendicular to the axis
        Vec3 u = axis.m_82537_(new Vec3(0, 0, 1));
        // If the axis is nearly parallel to z, the cross product almost vanishes, so x is used
        // instead.
        if (u.m_82556_() < 1e-4)
			u = axis.m_82537_(new Vec3(1, 0, 0));
		u = u.m_82541_();
		Vec3 v = axis.m_82537_(u).m_82541_();
		Vec3[] k = new Vec3[4];
		for (int i = 0; i < 4; i++) {
			double a = spin + i * Math.PI / 2;
			// Stretching v by 1.35 makes the rhombus longer along one direction.
			k[i] = center.m_82549_(u.m_82490_(Math.cos(a) * r)).m_82549_(v.m_82490_(Math.sin(a) * r * 1.35));
        }
        for (int i = 0; i < 4; i++) {
            rod(out, m, k[i], k[(i + 1) % 4], w, tint, alpha);
            puff(out, m, k[i], w * 4, tint, alpha * 0.6f);
        }
    }

    // ============================================================ shared kernel
    private static double ground(Minecraft mc, double x, double z) {
        // Reads the MOTION_BLOCKING heightmap at the floored block column.
        return mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
    }

    /**
     * Smoothstep on x clamped to 0..1. Example: smooth(0.25) = 0.15625 and smooth(0.5) = 0.5.
     */
    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, double x, double y, double z, float[] c, float a) {
        // Alpha is clamped to 0..1 here, so callers may pass products or sums above 1.
        out.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(c[0], c[1], c[2], Mth.m_14036_(a, 0, 1))
				.m_5752_();
    }

    /**
     * The render type draws quads, so a triangle is sent as a quad with its last corner repeated.
     */
    private static void tri(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, float[] t, float a2) {
        vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, t, a2);
        vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, t, a2);
        vertex(out, m, c.f_82479_, c.f_82480_, c.f_82481_, t, a2);
        vertex(out, m, c.f_82479_, c.f_82480_, c.f_82481_, t, a2);
    }

    /** flat additive ring in the horizontal plane. */
    private static void ring(VertexConsumer out, Matrix4f m, double x, double y, double z, double r0, double r1,
			float[] c, float a) {
		if (a <= 0.003f)
			return;
		// Segment count follows the outer radius at 6 per block, clamped to 24..96. Example: r1 =
		// 13.56 gives 81.
		int n = Math.max(24, Math.min(96, (int) (r1 * 6)));
		for (int i = 0; i < n; i++) {
			double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
			vertex(out, m, x + Math.cos(a0) * r0, y, z + Math.sin(a0) * r0, c, a);
			vertex(out, m, x + Math.cos(a0) * r1, y, z + Math.sin(a0) * r1, c, a);
			vertex(out, m, x + Math.cos(a1) * r1, y, z + Math.sin(a1) * r1, c, a);
			vertex(out, m, x + Math.cos(a1) * r0, y, z + Math.sin(a1) * r0, c, a);
        }
    }

    /** a flat arc band from {@code a0} to {@code a1} in the horizontal plane. */
    private static void arcFlat(VertexConsumer out, Matrix4f m, double x, double y, double z, double r, double w,
			double a0, double a1, float[] c, float a) {
		if (a <= 0.003f)
			return;
		// Uses 48 segments per full turn, with at least 2. The band lies between r - w and r.
		int n = Math.max(2, (int) (Math.abs(a1 - a0) / (Math.PI * 2) * 48));
		for (int i = 0; i < n; i++) {
			double t0 = a0 + (a1 - a0) * i / n, t1 = a0 + (a1 - a0) * (i + 1) / n;
			vertex(out, m, x + Math.cos(t0) * (r - w), y, z + Math.sin(t0) * (r - w), c, a);
			vertex(out, m, x + Math.cos(t0) * r, y, z + Math.sin(t0) * r, c, a);
			vertex(out, m, x + Math.cos(t1) * r, y, z + Math.sin(t1) * r, c, a);
			vertex(out, m, x + Math.cos(t1) * (r - w), y, z + Math.sin(t1) * (r - w), c, a);
        }
    }

    /** flat radial disc in the horizontal plane. */
    private static void disc(VertexConsumer out, Matrix4f m, double x, double y, double z, double r, float[] c, float a) {
        // Twenty wedges with alpha a at the center and 0 at the rim. Each wedge is a quad with the
        // center repeated.
        if (a <= 0.003f)
			return;
		int n = 20;
		for (int i = 0; i < n; i++) {
			double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
			vertex(out, m, x, y, z, c, a);
			vertex(out, m, x + Math.cos(a0) * r, y, z + Math.sin(a0) * r, c, 0);
			vertex(out, m, x + Math.cos(a1) * r, y, z + Math.sin(a1) * r, c, 0);
			vertex(out, m, x, y, z, c, a);
        }
    }

    /** a flat ribbon segment from a to b, bright along its center line and fading to the edges. */
    private static void strip(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double w, float[] c, float al) {
		if (al <= 0.003f)
			return;
		// Only the horizontal direction sets the width, and the endpoints keep their own heights.
		// A segment with stacked endpoints is skipped.
		Vec3 d = new Vec3(b.f_82479_ - a.f_82479_, 0, b.f_82481_ - a.f_82481_);
		if (d.m_82556_() < 1e-8)
			return;
		// Two half-quads share the bright center line, and their outer edges have zero alpha.
		Vec3 s = new Vec3(-d.f_82481_, 0, d.f_82479_).m_82541_().m_82490_(w);
		vertex(out, m, a.f_82479_ - s.f_82479_, a.f_82480_, a.f_82481_ - s.f_82481_, c, 0);
        vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, c, al);
        vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, c, al);
        vertex(out, m, b.f_82479_ - s.f_82479_, b.f_82480_, b.f_82481_ - s.f_82481_, c, 0);
        vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, c, al);
        vertex(out, m, a.f_82479_ + s.f_82479_, a.f_82480_, a.f_82481_ + s.f_82481_, c, 0);
        vertex(out, m, b.f_82479_ + s.f_82479_, b.f_82480_, b.f_82481_ + s.f_82481_, c, 0);
        vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, c, al);
    }

    /** a vertical plume billboarded toward the camera, fading toward the top. */
    private static void column(VertexConsumer out, Matrix4f m, double x, double y0, double y1, double z, double w,
			float[] c, float a) {
		if (a <= 0.003f)
			return;
		// The plume widens perpendicular to the horizontal direction toward the camera, falling
		// back to x when the camera is straight above. The top center has 30% of the base alpha.
		Vec3 toCam = new Vec3(camera.f_82479_ - x, 0, camera.f_82481_ - z);
		Vec3 side = toCam.m_82556_() < 1e-6 ? new Vec3(w, 0, 0)
				: new Vec3(-toCam.f_82481_, 0, toCam.f_82479_).m_82541_().m_82490_(w);
		vertex(out, m, x - side.f_82479_, y0, z - side.f_82481_, c, 0);
        vertex(out, m, x, y0, z, c, a);
        vertex(out, m, x, y1, z, c, a * 0.3f);
        vertex(out, m, x - side.f_82479_, y1, z - side.f_82481_, c, 0);
        vertex(out, m, x, y0, z, c, a);
        vertex(out, m, x + side.f_82479_, y0, z + side.f_82481_, c, 0);
        vertex(out, m, x + side.f_82479_, y1, z + side.f_82481_, c, 0);
        vertex(out, m, x, y1, z, c, a * 0.3f);
    }

    /**
	 * Camera-facing ribbon from a to b, bright along its center line.
	 */
    private static void rod(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double w, float[] c, float alpha) {
		if (alpha <= 0.003f)
			return;
		Vec3 axis = b.m_82546_(a);
		// side is perpendicular to both the rod and the line to the camera. It falls back to world
		// up when the rod points at the camera or has zero length.
		Vec3 side = axis.m_82537_(camera.m_82546_(a.m_165921_(b, 0.5)));
		if (side.m_82556_() < 1e-8)
			side = new Vec3(0, 1, 0);
		side = side.m_82541_().m_82490_(w);
		vertex(out, m, a.f_82479_ + side.f_82479_, a.f_82480_ + side.f_82480_, a.f_82481_ + side.f_82481_, c, 0);
		vertex(out, m, b.f_82479_ + side.f_82479_, b.f_82480_ + side.f_82480_, b.f_82481_ + side.f_82481_, c, 0);
		vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, c, alpha);
		vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, c, alpha);
		vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, c, alpha);
		vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, c, alpha);
		vertex(out, m, b.f_82479_ - side.f_82479_, b.f_82480_ - side.f_82480_, b.f_82481_ - side.f_82481_, c, 0);
		vertex(out, m, a.f_82479_ - side.f_82479_, a.f_82480_ - side.f_82480_, a.f_82481_ - side.f_82481_, c, 0);
	}

	/** camera-facing ribbon narrowing from w0 at a to w1 at b, fading out toward b. */
	private static void taper(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double w0, double w1, float[] c,
			float alpha) {
		if (alpha <= 0.003f)
			return;
		Vec3 axis = b.m_82546_(a);
		// Same orientation as rod, but only the center at a is opaque, so the ribbon fades out
		// toward b.
		Vec3 side = axis.m_82537_(camera.m_82546_(a.m_165921_(b, 0.5)));
		if (side.m_82556_() < 1e-8)
			side = new Vec3(0, 1, 0);
		side = side.m_82541_();
		Vec3 s0 = side.m_82490_(w0), s1 = side.m_82490_(w1);
		vertex(out, m, a.f_82479_ + s0.f_82479_, a.f_82480_ + s0.f_82480_, a.f_82481_ + s0.f_82481_, c, 0);
		vertex(out, m, b.f_82479_ + s1.f_82479_, b.f_82480_ + s1.f_82480_, b.f_82481_ + s1.f_82481_, c, 0);
		vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, c, 0);
		vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, c, alpha);
		vertex(out, m, a.f_82479_, a.f_82480_, a.f_82481_, c, alpha);
		vertex(out, m, b.f_82479_, b.f_82480_, b.f_82481_, c, 0);
		vertex(out, m, b.f_82479_ - s1.f_82479_, b.f_82480_ - s1.f_82480_, b.f_82481_ - s1.f_82481_, c, 0);
		vertex(out, m, a.f_82479_ - s0.f_82479_, a.f_82480_ - s0.f_82480_, a.f_82481_ - s0.f_82481_, c, 0);
	}

	/**
	 * A vine leaf: base, two swollen edge points, tip. Fed in winding order (base, left, tip, right) so the
	 * quad fills.
	 */
	private static void leaf(VertexConsumer out, Matrix4f m, Vec3 base, Vec3 mid, Vec3 tip, Vec3 half, float[] tint,
			float alpha) {
		if (alpha <= 0.003f)
			return;
		// The two side points sit ±half from mid; alpha falls from the base to the tip.
		Vec3 l = mid.m_82549_(half), r = mid.m_82546_(half);
		vertex(out, m, base.f_82479_, base.f_82480_, base.f_82481_, tint, alpha);
		vertex(out, m, l.f_82479_, l.f_82480_, l.f_82481_, tint, alpha * 0.6f);
		vertex(out, m, tip.f_82479_, tip.f_82480_, tip.f_82481_, tint, alpha * 0.2f);
		vertex(out, m, r.f_82479_, r.f_82480_, r.f_82481_, tint, alpha * 0.6f);
    }

    /** A soft camera-facing disc as a polygon fan, fading from the center to the edge. */
    private static void puff(VertexConsumer out, Matrix4f m, Vec3 p, double r, float[] color, float alpha) {
		if (alpha <= 0.003f)
			return;
		// Builds a right/up basis facing the camera. right falls back to x when the camera is
		// straight above or below the point.
		Vec3 toCam = camera.m_82546_(p);
		Vec3 right = new Vec3(0, 1, 0).m_82537_(toCam);
		if (right.m_82556_() < 1e-6)
			right = new Vec3(1, 0, 0);
		right = right.m_82541_();
		Vec3 up = toCam.m_82537_(right).m_82541_();
		int n = 12;
		for (int i = 0; i < n; i++) {
			double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
			Vec3 p0 = p.m_82549_(right.m_82490_(Math.cos(a0) * r)).m_82549_(up.m_82490_(Math.sin(a0) * r));
			Vec3 p1 = p.m_82549_(right.m_82490_(Math.cos(a1) * r)).m_82549_(up.m_82490_(Math.sin(a1) * r));
			vertex(out, m, p.f_82479_, p.f_82480_, p.f_82481_, color, alpha);
			vertex(out, m, p0.f_82479_, p0.f_82480_, p0.f_82481_, color, 0);
			vertex(out, m, p1.f_82479_, p1.f_82480_, p1.f_82481_, color, 0);
			vertex(out, m, p.f_82479_, p.f_82480_, p.f_82481_, color, alpha);
		}
	}

    /**
     * Extends RenderType so create can reach its inherited factory and state fields. The private
     * constructor is not called here.
     */
    private static final class Glow extends RenderType {
        private Glow(String s, VertexFormat v, VertexFormat.Mode m, int b, boolean a, boolean c, Runnable r1, Runnable r2) {
            super(s, v, m, b, a, c, r1, r2);
        }

        static RenderType create() {
            // QUADS mode is why every helper emits vertices in groups of four.
            return RenderType.m_173215_("arena_god_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    1 << 18, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }
}
