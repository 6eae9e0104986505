package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Curves turning {@link RebirthChoreo}'s timing into what the void draws: how still the world is,
 * how the show's clock runs, how bright each cut is, and where on screen the show is centred.
 */
final class RebirthShow {

	private RebirthShow() {}

	// When each phase of the show begins and how long it takes to ease in.
	static final double ENTRY_FROM = 3.0;
	static final double ENTRY_TICKS = 9.0;
	static final double VOID_FROM = 4.0;
	static final double VOID_TICKS = 12.0;
	static final double FREEZE_FROM = 46.0;
	static final double FREEZE_TICKS = 6.0;

	/**
	 * @param age seconds since the show started
	 * @return 0 outside the freeze, easing up to 1 over its first {@link #FREEZE_TICKS}
	 */
	static float stillness(double age) {
		// The freeze window lasts 12 seconds, the same cut-off flowing uses. When it ends,
		// stillness drops straight back to 0 instead of easing out.
		if (age < FREEZE_FROM || age >= FREEZE_FROM + 12) return 0f;
		// This eases in over the first FREEZE_TICKS. From then until the window closes the value
		// stays at the top of the curve.
		return (float) RebirthChoreo.smooth((age - FREEZE_FROM) / FREEZE_TICKS);
	}

	/**
	 * The show's clock: it slows down to {@link #STILL} of real time through the freeze, and stands
	 * still for {@link #HOLD} after each rain strike.
	 */
	static double clock(double age) {
		double held = 0;
		// A strike at r adds nothing before age r and grows with age up to HOLD. For r = 10 it
		// adds 0.5 at age 10.5 and 1.5 from age 11.5 on, so the clock stays flat for HOLD seconds
		// after each strike.
		for (int r : RebirthRules.RAIN) {
			held += Mth.m_14008_(age - r, 0, HOLD);
		}
		return flowing(age) - held;
	}

	static final double STILL = 0.03;
	static final double BACK_DELAY = 2;
	static final double BACK_TICKS = 14;

	/** How long the clock stands still after each rain strike. */
	static final double HOLD = 1.5;

	static final float[] RAIN_ANGLES = { 0.62f, -0.62f, (float) (Math.PI / 2) };

	static final double IMPACT_RAIN = 1.2;
	static final double IMPACT_RETURN = 2;

	/**
	 * Brightness of a cut {@code dt} seconds after its strike: ramps in, holds for {@code hold},
	 * then fades out over {@code fade}.
	 */
	static float lineLight(double dt, double hold, double fade) {
		if (dt < 0) return 0;
		if (dt < 0.6) return (float) (dt / 0.6);
		if (dt < 0.6 + hold) return 1;
		return (float) Math.max(0, 1 - (dt - 0.6 - hold) / fade);
	}

	/** Small per-cast tilt of the return cut, taken from the cast's seed. */
	static float returnAngle(RebirthClient.Cast c) {
		// Seed bits 7 to 10 give 0..15. Subtracting 7.5 and scaling by 0.006 gives a tilt between
		// -0.045 and +0.045.
		return (float) (((c.seed >>> 7) & 15) - 7.5) * 0.006f;
	}

	/** Per-cast offset of the return cut, taken from the cast's seed. */
	static float returnOffset(RebirthClient.Cast c) {
		// Seed bits 13 to 15 give 0..7, so the offset runs from -0.054 to -0.026.
		return -0.04f + (((c.seed >>> 13) & 7) - 3.5f) * 0.004f;
	}

	/** Void parameters for the nearest showing cast, faded out by its distance from the camera. */
	static RebirthVoid.Params params(Vec3 camera, double now, Matrix4f projection,
			Matrix4f levelPose, float partial) {
		RebirthClient.Cast best = null;
		float weight = 0;
		for (RebirthClient.Cast c : RebirthClient.CASTS.values()) {
			if (!c.showing(now)) continue;
			double d = c.origin.m_82554_(camera);
			// The weight is 1 within 24 blocks and falls to 0 at 28, so 26 blocks gives 0.5. A
			// cast at 28 or farther can never win, because the weight must beat 0.
			float w = (float) Mth.m_14008_((24 + 4 - d) / 4, 0, 1);
			if (w > weight) { weight = w; best = c; }
		}
		RebirthVoid.Cut[] cuts = { RebirthVoid.Cut.NONE, RebirthVoid.Cut.NONE, RebirthVoid.Cut.NONE,
				RebirthVoid.Cut.NONE };
		if (best == null) {
			// With no cast in range, every amount is 0, the centre is mid-screen and the entry
			// radius is fully open.
			return new RebirthVoid.Params(0, 0, 0.5f, 0.5f, 9, 0, 0, 0, 0, false, cuts, 0, 0);
		}
		RebirthClient.Cast c = best;
		double age = c.age(now);
		// A broken show winds the wall back down instead of cutting it off at once.
		float amount = weight * (Double.isNaN(c.abortedAt)
				? 1f : (float) Math.max(0, 1 - (now - c.abortedAt) / 16));

		float[] centre = screen(c, camera, projection, levelPose, partial);
		// The entry eases up to this radius; once it is done the radius jumps wide open.
		double e = (age - ENTRY_FROM) / ENTRY_TICKS;
		float entryRadius = e >= 1 ? 9 : (float) (Math.pow(RebirthChoreo.smooth(Math.max(0, e)), 1.4) * 2.4);
		// The edge stays at 1 until the entry is 60% done and reaches 0 at the end. For example, e
		// = 0.8 gives 0.5.
		float entryEdge = e >= 1 || e < 0 ? 0 : (float) Math.min(1, (1 - e) * 2.5);
		// Held shut until the entry begins.
		if (age < ENTRY_FROM) entryRadius = 0;
		float voidAmount = (float) RebirthChoreo.smooth((age - VOID_FROM) / VOID_TICKS) * weight;

		float impact = 0, gap = 0;
		for (RebirthClient.Rain rn : c.rains) {
			// Only indices 0 to 2 have an angle in RAIN_ANGLES. Slot 3 is kept for the return cut.
			if (rn.index() < 0 || rn.index() > 2) continue;
			double dt = now - rn.at();
			float glow = lineLight(dt, 1.4, 7);
			float shear = dt < 0 ? 0
					: (float) (14 * Math.pow(Math.max(0, 1 - dt / 4), 1.5));
			if (dt >= 0 && dt < IMPACT_RAIN) impact = Math.max(impact, 1);
			// Seed bits 9 to 13 give 0..31, which spreads rain cuts by up to ±0.093.
			float offset = (float) (((rn.seed() >>> 9 & 31) - 15.5) * 0.006);
			cuts[rn.index()] = new RebirthVoid.Cut(RAIN_ANGLES[rn.index()], offset, glow * weight, shear * weight);
		}

		boolean back = false;
		float backRadius = 0;
		if (!Double.isNaN(c.returnAt)) {
			double dt = now - c.returnAt;
			float glow = lineLight(dt, 4, 14);
			float shear = dt < 0 ? 0
					: (float) (30 * Math.pow(Math.max(0, 1 - dt / 9), 1.3));
			if (dt >= 0 && dt < IMPACT_RETURN) impact = 1;
			// The return opens a brief gap that swells quickly and then closes again.
			if (dt >= 0 && dt < 9) gap = (float) (dt < 1.5
					? 0.05 * dt / 1.5
					: 0.05 * Math.pow(1 - (dt - 1.5) / 7.5, 2));
			cuts[3] = new RebirthVoid.Cut(returnAngle(c), returnOffset(c), glow * weight, shear * weight);
			// The wall starts closing back only after the return's impact window has passed.
			if (dt >= IMPACT_RETURN) {
				back = true;
				backRadius = (float) (Math.pow(RebirthChoreo.smooth((dt - IMPACT_RETURN) / BACK_TICKS), 1.2) * 1.3);
			}
		}
		return new RebirthVoid.Params(amount, voidAmount, centre[0], centre[1],
				entryRadius, entryEdge * weight, returnOffset(c), returnAngle(c),
				backRadius, back, cuts, impact * weight, gap * weight);
	}

	/** Where the caster stands on the screen right now, where the wall's keyholes open. */
	private static float[] screen(RebirthClient.Cast c, Vec3 camera, Matrix4f projection,
			Matrix4f levelPose, float partial) {
		Minecraft mc = Minecraft.m_91087_();
		Entity caster = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(c.caster);
		Vec3 at = caster == null ? c.origin.m_82520_(0, 1.2, 0) : new Vec3(
				Mth.m_14139_(partial, caster.f_19790_, caster.m_20185_()),
				Mth.m_14139_(partial, caster.f_19791_, caster.m_20186_()) + 1.1,
				Mth.m_14139_(partial, caster.f_19792_, caster.m_20189_()));
		// If the caster is the camera's own entity in this view, the centre is fixed instead of
		// projected.
		if (caster == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_())
			return new float[] { 0.5f, 0.4f };
		Vector4f v = new Vector4f((float) (at.f_82479_ - camera.f_82479_), (float) (at.f_82480_ - camera.f_82480_),
				(float) (at.f_82481_ - camera.f_82481_), 1);
		levelPose.transform(v);
		projection.transform(v);
		// A w near or below zero means the point is behind the camera. Dividing by it would flip
		// or blow up the position.
		if (v.w <= 0.05f) return new float[] { 0.5f, 0.45f };
		// Clamped loosely, so an off-screen caster still pulls the centre out past the edge.
		return new float[] {
				Mth.m_14036_((v.x / v.w) * 0.5f + 0.5f, -0.3f, 1.3f),
				Mth.m_14036_((v.y / v.w) * 0.5f + 0.5f, -0.3f, 1.3f) };
	}
	/** Time as the show sees it: eases down to {@link #STILL} speed through the freeze, then runs at full speed again. */
	private static double flowing(double age) {
		if (age < FREEZE_FROM) return age;
		double t = Math.min(age, FREEZE_FROM + 12) - FREEZE_FROM;
		double ramp = Math.min(t, FREEZE_TICKS);
		// Speed falls linearly from 1 to STILL over FREEZE_TICKS, and this is its integral. A full
		// ramp gives 6 - 0.97*36/12 = 3.09 seconds. The 6 held seconds add 0.18, so the 12-second
		// freeze covers 3.27 show seconds.
		double seconds = ramp - 0.97 * ramp * ramp / (2 * FREEZE_TICKS);
		if (t > FREEZE_TICKS)
			seconds += STILL * (t - FREEZE_TICKS);
		// After the freeze the clock runs at full speed again and stays continuous, starting from
		// FREEZE_FROM + 3.27.
		return FREEZE_FROM + seconds + Math.max(0, age - (FREEZE_FROM + 12));
	}
}
