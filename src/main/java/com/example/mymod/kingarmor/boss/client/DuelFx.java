package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Draws the duel effects: clashes, armour breaks, covering dashes, heaves
 * and the fox's vaults, each placed in the world where it happens. */
final class DuelFx {

	private static final float TAU = 6.2831855F;

	private static final float[] EDGE = BladeLight.EDGE;
	private static final float[] BODY = BladeLight.BODY;
	private static final float[] WHITE_GOLD = KingFxPainter.WHITE_GOLD;
	private static final float[] GOLD = KingFxPainter.ROYAL_GOLD;
	private static final float[] EMBER = KingFxPainter.EMBER;
	private static final float[] DUST = KingFxPainter.DUST;
	private static final float[] SCORCH = KingFxPainter.SCORCH;
	private static final float[] FOX_CORE = FoxArtsFx.CORE;
	private static final float[] FOX_AMBER = FoxArtsFx.AMBER;
	private static final float[] FOX_GOLD = FoxArtsFx.GOLD;

	private DuelFx() {}

	static void draw(KingFxPainter p, ClientLevel lvl, double now, float partial) {
		for (LegionArts.Clash c : LegionArts.CLASHES) clash(p, c, now);
		for (LegionArts.Break b : LegionArts.BREAKS) broken(p, lvl, b, now, partial);
		for (LegionArts.Brace b : LegionArts.BRACES) {
			if (b.cover) cover(p, lvl, b, now, partial);
		}
		for (LegionArts.Heave h : LegionArts.HEAVES) heave(p, h, now);
		for (LegionArts.Vault v : LegionArts.VAULTS) vault(p, lvl, v, now, partial);
	}

	/**
	 * Draws a soft-edged band as two quads per segment: alpha peaks at radius and falls to zero at
	 * both edges. For example, radius 1.0 and width 0.24 give edges at 0.88 and 1.12. The inner
	 * edge is clamped at 0 so a wide band never crosses the centre.
	 */
	private static void ring(KingFxPainter p, Vec3 c, Vec3 u, Vec3 v, double radius,
			double width, float[] col, float alpha, int segs) {
		// Rings that are practically invisible, or that have no size, emit no vertices.
		if (alpha <= 0.003F || radius <= 0) return;
		double half = Math.max(0.0, radius - width / 2.0);
		double half2 = radius + width / 2.0;
		for (int i = 0; i < segs; i++) {
			double a0 = i * TAU / segs;
			double a1 = (i + 1) * TAU / segs;
			Vec3 d0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
			Vec3 d1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
			p.vertex(p.glow, c.m_82549_(d0.m_82490_(half)), col, 0.0F);
			p.vertex(p.glow, c.m_82549_(d0.m_82490_(radius)), col, alpha);
			p.vertex(p.glow, c.m_82549_(d1.m_82490_(radius)), col, alpha);
			p.vertex(p.glow, c.m_82549_(d1.m_82490_(half)), col, 0.0F);
			p.vertex(p.glow, c.m_82549_(d0.m_82490_(radius)), col, alpha);
			p.vertex(p.glow, c.m_82549_(d0.m_82490_(half2)), col, 0.0F);
			p.vertex(p.glow, c.m_82549_(d1.m_82490_(half2)), col, 0.0F);
			p.vertex(p.glow, c.m_82549_(d1.m_82490_(radius)), col, alpha);
		}
	}

	private static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
		// Squared length below 1e-6 (length under 0.001) means the input is near vertical or zero.
		// In that case +Z is used, so the vector is never normalised from zero.
		return f.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : f.m_82541_();
	}

	/**
	 * Quadratic Bezier: returns a at t=0 and b at t=1, bowed toward c.
	 */
	private static Vec3 curve(Vec3 a, Vec3 c, Vec3 b, double t) {
		return a.m_82490_((1 - t) * (1 - t)).m_82549_(c.m_82490_(2 * (1 - t) * t))
				.m_82549_(b.m_82490_(t * t));
	}

	/** Two blades meeting: a bright flash, crossing slashes, expanding rings
	 * and streaks thrown out along the clash line. */
	private static void clash(KingFxPainter p, LegionArts.Clash c, double now) {
		double a = now - c.start;
		// The 16-unit cutoff matches the longest fade used here, the ground scuff.
		if (a < 0 || a > 16.0) return;
		Vec3 f = flat(c.along);
		// Side is f turned a quarter turn in the ground plane.
		Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_);
		Vec3 up = new Vec3(0, 1, 0);
		// A bright flash at the clash point.
		if (a < 5.0) {
			float bloom = 0.95F * LegionArts.fade(a / 5.0);
			LegionArts.billboard(p, p.glow, c.at, 2.6 - 0.35 * a, EDGE, bloom, 0.0F, 28);
			LegionArts.billboard(p, p.glow, c.at, 4.2 - 0.4 * a, BODY,
					0.30F * LegionArts.fade(a / 5.0), 0.0F, 28);
		}
		float life = LegionArts.fade(a / 11.2);
		// Two slashes crossing at the clash point.
		double reach = 0.6 + 1.8 * ChampionArtTimeline.easeOut(a / 2.5);
		for (int s = -1; s <= 1; s += 2) {
			// Both slashes share one jitter from hash(c.seed), so they stay crossed at 90° while
			// the X as a whole tilts up to ±0.2 rad.
			double ang = Math.PI * 0.25 * s + (LegionArts.hash(c.seed) - 0.5) * 0.4;
			Vec3 dir = side.m_82490_(Math.cos(ang)).m_82549_(up.m_82490_(Math.sin(ang)));
			BladeLight.slash(p, c.at, dir, reach, life);
		}
		// Three shockwave rings, and the sparks flying apart.
		ring(p, c.at, side, up, 0.3 + 2.4 * ChampionArtTimeline.easeOut(a / 5.0), 0.24,
				WHITE_GOLD, 0.7F * LegionArts.fade(a / 8.0), 40);
		ring(p, c.at, side, up, 0.2 + 3.6 * ChampionArtTimeline.easeOut(a / 8.0), 0.12,
				GOLD, 0.45F * LegionArts.fade(a / 11.0), 40);
		ring(p, c.at, side, f, 0.4 + 2.8 * ChampionArtTimeline.easeOut(a / 6.0), 0.16,
				BODY, 0.4F * LegionArts.fade(a / 9.0), 36);
		BladeLight.sparks(p, c.at, c.seed, 40, 0.42, a, 13.0);
		// Streaks thrown out both ways along the clash line.
		for (int i = 0; i < 10; i++) {
			// Even streaks go forward and odd ones go back along the clash line, each at 0.35–0.75
			// of the direction.
			double along = (i % 2 == 0 ? 1 : -1) * (0.35 + 0.4 * LegionArts.hash(c.seed + i * 11));
			Vec3 dir = f.m_82490_(along).m_82549_(side.m_82490_((LegionArts.hash(c.seed + i * 11 + 1) - 0.5) * 0.5))
					.m_82520_(0, (LegionArts.hash(c.seed + i * 11 + 2) - 0.3) * 0.5, 0);
			Vec3 head = c.at.m_82549_(dir.m_82490_(a * 0.9));
			// The tail starts 2.5 units behind the head. Until then it sits at the clash point, so
			// the streak grows out of it.
			Vec3 tail = c.at.m_82549_(dir.m_82490_(Math.max(0, a - 2.5) * 0.9));
			p.streak(p.glow, tail, head, 0.06, (i % 3 == 0) ? EDGE : BODY,
					0.0F, 0.8F * LegionArts.fade(a / 10.0));
		}
		// A scuff on the ground below the clash.
		Vec3 ground = new Vec3(c.at.f_82479_, c.at.f_82480_ - 1.35, c.at.f_82481_);
		p.ring(p.soot, ground, 0.6 + 2.6 * ChampionArtTimeline.easeOut(a / 9.0), 0.9,
				DUST, 0.35F * LegionArts.fade(a / 16.0), 36);
		p.ring(p.glow, ground, 0.4 + 2.2 * ChampionArtTimeline.easeOut(a / 6.0), 0.14,
				EMBER, 0.45F * LegionArts.fade(a / 9.0), 36);
	}

	/** A broken guard: a fox-coloured burst when interrupted, otherwise plates
	 * flying apart; sparks circle above the actor until the break ends. */
	private static void broken(KingFxPainter p, ClientLevel lvl, LegionArts.Break b,
			double now, float partial) {
		double a = now - b.start;
		Vec3 f = flat(b.dir);
		Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_);
		// The scatter depends only on actor and the whole part of start, so the same break replays
		// the same pattern every frame.
		int seed = b.actor * 17 + (int) b.start;
		// Only the burst is limited to 18 units; the crown below follows the break's own end.
		if (a < 18.0) {
			if (b.interrupted) {
				// Interrupted: a flash, a halo and a burst of falling sparks.
				if (a < 4.0) {
					LegionArts.billboard(p, p.glow, b.at, 1.3 - 0.2 * a, FOX_CORE,
							0.85F * LegionArts.fade(a / 4.0), 0.0F, 20);
				}
				LegionArts.halo(p, p.glow, b.at, 0.2 + 1.2 * ChampionArtTimeline.easeOut(a / 5.0),
						0.16, 0, TAU, FOX_AMBER, 0.7F * LegionArts.fade(a / 8.0), 28);
				for (int i = 0; i < 10; i++) {
					double ang = LegionArts.hash(seed + i * 3) * TAU;
					Vec3 dir = new Vec3(Math.cos(ang), 0.4 + LegionArts.hash(seed + i * 3 + 1) * 0.8, Math.sin(ang)).m_82490_(0.22);
					// Falls under a constant pull: the drop grows with a², 0.01 per unit squared.
					Vec3 pos = b.at.m_82549_(dir.m_82490_(a))
							.m_82520_(0, -0.010 * a * a, 0);
					LegionArts.spark(p, pos, 0.12, (i % 2 == 0) ? FOX_CORE : FOX_AMBER,
							0.9F * LegionArts.fade(a / 14.0));
				}
			} else {
				// Armour breaking — the ward coming apart in the guard's colours.
				if (a < 4.0) {
					LegionArts.billboard(p, p.glow, b.at, 2.0 - 0.3 * a, EDGE,
							0.95F * LegionArts.fade(a / 4.0), 0.0F, 24);
					LegionArts.billboard(p, p.glow, b.at, 3.2 - 0.3 * a, GOLD,
							0.35F * LegionArts.fade(a / 4.0), 0.0F, 24);
				}
				ring(p, b.at, side, new Vec3(0, 1, 0),
						0.3 + 1.8 * ChampionArtTimeline.easeOut(a / 5.0), 0.2,
						WHITE_GOLD, 0.75F * LegionArts.fade(a / 8.0), 36);
				// The plates coming up and tumbling outward.
				for (int i = 0; i < 14; i++) {
					double spread = (LegionArts.hash(seed + i * 5) - 0.5) * 2.2;
					double rise = 0.15 + LegionArts.hash(seed + i * 5 + 1) * 0.7;
					double speed = 0.16 + LegionArts.hash(seed + i * 5 + 2) * 0.2;
					Vec3 dir = f.m_82490_(1.0).m_82549_(side.m_82490_(spread)).m_82520_(0, rise, 0)
							.m_82541_().m_82490_(speed);
					Vec3 c = b.at.m_82549_(dir.m_82490_(a)).m_82520_(0, -0.014 * a * a, 0);
					// Tumbling plates — each a little streak that spins as it leaves.
					double spin = a * (0.4 + LegionArts.hash(seed + i * 5 + 3) * 0.5) + i;
					Vec3 axis = side.m_82490_(Math.cos(spin)).m_82549_(
							new Vec3(0, Math.sin(spin), 0));
					double len = 0.12 + LegionArts.hash(seed + i * 5 + 4) * 0.2;
					p.streak(p.glow, c.m_82546_(axis.m_82490_(len)), c.m_82549_(axis.m_82490_(len)),
							0.07, (i % 3 == 0) ? EDGE : GOLD,
							0.95F * LegionArts.fade(a / 16.0),
							0.95F * LegionArts.fade(a / 16.0));
				}
				BladeLight.sparks(p, b.at, seed, 22, 0.30, a, 10.0);
			}
		}
		// Sparks circling above the actor's head until the break ends.
		Entity e = lvl.m_6815_(b.actor);
		// A NaN endAt means the break has not been ended, so the scheduled length start + ticks
		// stands in.
		double end = Double.isNaN(b.endAt) ? b.start + b.ticks : b.endAt;
		// The crown stays until 6 units past the end. It ramps in over the first 4 units of the
		// break and fades across those last 6.
		if (e != null && !(now > end + 6.0)) {
			float on = (float) ChampionArtTimeline.smooth(a / 4.0)
					* LegionArts.fade((now - end) / 6.0);
			Vec3 crown = LegionArts.feet(e, partial).m_82520_(0, e.m_20206_() - 0.2, 0);
			for (int i = 0; i < 5; i++) {
				// Five sparks, evenly spaced by TAU/5, turn at 0.16 rad per time unit and bob with
				// their own phase.
				double ang = now * 0.16 + i * TAU / 5;
				Vec3 pos = crown.m_82520_(Math.cos(ang) * 0.6, Math.sin(ang * 2 + i) * 0.06,
						Math.sin(ang) * 0.6);
				LegionArts.spark(p, pos, 0.13, (i % 2 == 0) ? WHITE_GOLD
						: b.interrupted ? FOX_AMBER : GOLD, 0.85F * on);
			}
			p.ring(p.glow, crown, 0.6, 0.05, GOLD, 0.3F * on, 28);
		}
	}

	/** A covering dash: a scorched trail from where the actor started to where
	 * it lands, then a guard fan behind it while the brace is set. */
	private static void cover(KingFxPainter p, ClientLevel lvl, LegionArts.Brace b,
			double now, float partial) {
		// The dash itself — the ground scorched along the route, ease-out.
		if (b.coverFrom != null && b.coverTo != null) {
			double run = now - b.coverAt;
			if (run >= 0 && run < 20.0) {
				// The dash covers the route in 6 time units. Eased = 1-(1-u)², so the halfway
				// moment u=0.5 is already 75% along.
				double u = Mth.m_14008_(run / 6.0, 0, 1);
				double eased = 1 - (1 - u) * (1 - u);
				Vec3 at = b.coverFrom.m_165921_(b.coverTo, eased);
				// The trail is held until the dash ends at run=6, then fades over the next 14
				// units, matching the 20-unit cutoff.
				float wake = LegionArts.fade((run - 6.0) / 14.0);
				Vec3 a0 = b.coverFrom.m_82520_(0, 0.07, 0);
				Vec3 a1 = at.m_82520_(0, 0.07, 0);
				p.strip(p.soot, a0, a1, 1.6, 1.2, DUST, 0.15F * wake, 0.4F * wake);
				p.strip(p.glow, a0, a1, 0.5, 0.8, EMBER, 0.05F * wake, 0.35F * wake);
				p.streak(p.glow, b.coverFrom.m_82520_(0, 1.1, 0), at.m_82520_(0, 1.1, 0),
						0.12, GOLD, 0.0F, 0.55F * wake);
			}
			// This return leaves the whole method, and the fan is reached only when both route
			// points exist.
			if (!b.set || b.facing == null) return;
			double age = now - b.start;
			// A bash ends the fan first. With no end time, the fan begins fading 30 units after
			// the start. Otherwise it fades from the recorded end.
			double over = !Double.isNaN(b.bashAt) ? now - b.bashAt
					: Double.isNaN(b.endAt) ? age - 30.0
					: now - b.endAt;
			float on = (float) ChampionArtTimeline.easeOut(age / 5.0)
					* LegionArts.fade(over / 5.0);
			if (on < 0.01F) return;
			Entity e = lvl.m_6815_(b.actor);
			// Falls back to the dash's landing point when the actor is not loaded on this client.
			Vec3 g = (e != null ? LegionArts.feet(e, partial) : b.coverTo)
					.m_82520_(0, 0.05, 0);
			// A guard fan spread opposite the facing direction.
			Vec3 back = flat(b.facing).m_82490_(-1.0);
			// atan2(z, x) gives the heading of back in the ground plane. The fan spans ±1.2 rad
			// around it.
			double centre = Math.atan2(back.f_82481_, back.f_82479_);
			// Pulse oscillates between 0.6 and 1.0.
			float pulse = 0.8F + 0.2F * (float) Math.sin(now * 0.5);
			p.fan(p.glow, g, 3.2, centre - 1.2, centre + 1.2, GOLD, 0.12F * on * pulse,
					0.02F * on, 26);
			p.arc(p.glow, g, 3.2, 0.12, centre - 1.2, centre + 1.2, WHITE_GOLD,
					0.5F * on * pulse, 26);
			p.arc(p.glow, g, 3.0, 0.5, centre - 1.2, centre + 1.2, EMBER, 0.15F * on, 26);
		}
	}

	/** A heave: a dust ring while it winds up, then a flash at the shield, a
	 * shockwave and streaks rising from it. */
	private static void heave(KingFxPainter p, LegionArts.Heave h, double now) {
		double a = now - h.start;
		Vec3 g = h.at.m_82520_(0, 0.06, 0);
		if (a < 12.0) {
			// The dust ring during the wind-up.
			p.ring(p.soot, g, 0.5 + 1.1 * ChampionArtTimeline.easeOut(a / 6.0),
					0.6, DUST, 0.35F * LegionArts.fade(a / 12.0), 28);
		}
		// The heave lands at a=10. The wind-up dust ring runs to 12, so the two overlap briefly.
		double since = a - 10.0;
		if (since < 0 || since > 16.0) return;
		Vec3 f = flat(h.dir);
		// The shield sits 0.6 behind the actor along its direction, 1.0 up.
		Vec3 shield = h.at.m_82546_(f.m_82490_(0.6)).m_82520_(0, 1.0, 0);
		if (since < 4.0) {
			LegionArts.billboard(p, p.glow, shield, 1.6 - 0.3 * since, WHITE_GOLD,
					0.9F * LegionArts.fade(since / 4.0), 0.0F, 22);
		}
		p.ring(p.glow, g, 0.6 + 3.0 * ChampionArtTimeline.easeOut(since / 7.0), 0.25,
				GOLD, 0.6F * LegionArts.fade(since / 10.0), 40);
		p.ring(p.soot, g, 0.8 + 2.6 * ChampionArtTimeline.easeOut(since / 9.0), 0.9,
				DUST, 0.35F * LegionArts.fade(since / 14.0), 36);
		// Streaks rising up and away from the shield.
		Vec3 rise = f.m_82490_(0.55).m_82520_(0, 1.0, 0).m_82541_();
		for (int i = 0; i < 6; i++) {
			// Offsets of (i-2.5)·0.25 spread the six streaks from -0.625 to 0.625 across the
			// shield.
			Vec3 off = new Vec3(-f.f_82481_, 0, f.f_82479_).m_82490_((i - 2.5) * 0.25);
			Vec3 tail = shield.m_82549_(off).m_82549_(rise.m_82490_(Math.max(0, since - 3.0) * 0.7));
			Vec3 head = shield.m_82549_(off).m_82549_(rise.m_82490_(since * 0.7 + 0.5));
			p.streak(p.glow, tail, head, 0.05, (i % 2 == 0) ? WHITE_GOLD : GOLD,
					0.0F, 0.7F * LegionArts.fade(since / 10.0));
		}
	}

	/** A vault: the jump, the trail behind it, the marks, the shots arcing to
	 * them, the impacts and the landing. */
	private static void vault(KingFxPainter p, ClientLevel lvl, LegionArts.Vault v,
			double now, float partial) {
		Entity fox = lvl.m_6815_(v.actor);
		double a = now - v.start;
		if (a < 16.0 && fox != null) {
			Vec3 at = LegionArts.feet(fox, partial);
			// Full strength until a=10, then fading over 6 units up to the 16-unit cutoff.
			float strength = LegionArts.fade((a - 10) / 6.0);
			// The jump out — a streak of rising sparks between the two points.
			p.strip(p.glow, v.from.m_82520_(0, 0.07, 0), at.m_82520_(0, 0.07, 0),
					0.2, 0.5, FOX_AMBER, 0.0F, 0.35F * strength);
			for (int i = 0; i < 6; i++) {
				double f = LegionArts.hash((int) v.start + i * 13);
				if (a < f * 10) continue;
				// Each spark starts at its own time f·10 and rises 0.06 per unit from there. Its
				// alpha runs out 10 units after that start.
				Vec3 q = v.from.m_165921_(at, f).m_82520_(0, 0.15 + (a - f * 10) * 0.06, 0);
				LegionArts.spark(p, q, 0.1, FOX_CORE,
						0.7F * strength * (float) Mth.m_14008_(1 - (a - f * 10) / 10.0, 0, 1));
			}
		}
		// The trail recorded along the flight.
		int n = v.trail.size();
		// The trail fades out some time after the launch.
		float tailLife = Double.isNaN(v.launchAt) ? 0
				: LegionArts.fade((now - v.launchAt - 24.0) / 10.0);
		if (n > 1 && tailLife > 0.01F) {
			for (int i = 1; i < n; i++) {
				// Along the trail, k runs from 0 at the first recorded point to 1 at the last, so
				// width and alpha grow toward the last point. n>1 keeps n-1 nonzero.
				float k0 = (float) (i - 1) / (n - 1);
				float k1 = (float) i / (n - 1);
				p.streak(p.glow, v.trail.get(i - 1), v.trail.get(i), 0.45 * k1,
						FOX_AMBER, 0.25F * k0 * tailLife, 0.25F * k1 * tailLife);
				p.streak(p.glow, v.trail.get(i - 1), v.trail.get(i), 0.12 * k1 + 0.02,
						FOX_CORE, 0.8F * k0 * tailLife, 0.8F * k1 * tailLife);
			}
			for (int i = 0; i < 8; i++) {
				int j = (int) (LegionArts.hash((int) v.start + i * 7) * (n - 1));
				// A spark sits 0.03 lower for each point it lies from the end of the trail.
				Vec3 q = v.trail.get(j).m_82520_(0, -0.03 * (n - j), 0);
				LegionArts.spark(p, q, 0.12, (i % 2 == 0) ? FOX_CORE : FOX_GOLD,
						0.7F * tailLife * ((float) j / n));
			}
		}
		// The mark — lit over every point of fall.
		if (!Double.isNaN(v.markAt) && !Double.isNaN(v.impactAt)) {
			double toImpact = v.impactAt - now;
			double span = v.impactAt - v.markAt;
			// Marks stay lit for one time unit past the impact.
			if (toImpact > -1.0) {
				// An inner ring closing in on each point as the impact nears.
				float in = (float) ChampionArtTimeline.smooth((now - v.markAt) / 4.0);
				// Close runs from 0 at markAt to 1 at impactAt. The inner ring shrinks from 2.6 to
				// 2.6 × 0.15 = 0.39.
				double close = 1.0 - Mth.m_14008_(toImpact / span, 0, 1);
				for (int ri = 0; ri < v.points.size(); ri++) {
					Vec3 g = v.points.get(ri).m_82520_(0, 0.06, 0);
					p.ring(p.glow, g, 2.6, 0.10, FOX_AMBER,
							0.6F * in, 40);
					p.ring(p.glow, g, 2.6 * (1.0 - 0.85 * close),
							0.16, FOX_CORE, 0.75F * in, 36);
					p.disc(p.glow, g, 2.6, FOX_AMBER, 0.10F * in * (float) close,
							0.03F * in, 28);
					// A column of light rising from each point.
					p.streak(p.glow, g, g.m_82520_(0, 7.0, 0), 0.05, FOX_GOLD, 0.45F * in, 0.0F);
				}
			}
		}
		// The shots in flight — arcing from the firing point to each mark.
		if (!Double.isNaN(v.looseAt) && v.looseFrom != null && !Double.isNaN(v.impactAt)) {
			// Flight is floored at 1 so a shot scheduled to land at or before its release never
			// divides by zero or a negative span.
			double flight = Math.max(1.0, v.impactAt - v.looseAt);
			double head = Mth.m_14008_((now - v.looseAt) / flight, 0, 1);
			// The tail lags the head by 2.5 time units. The shot stays drawn until the tail also
			// reaches the mark.
			double tail = Mth.m_14008_((now - v.looseAt - 2.5) / flight, 0, 1);
			if (tail < 1.0) {
				for (int i = 0; i < v.points.size(); i++) {
					Vec3 to = v.points.get(i).m_82520_(0, 0.4, 0);
					// The curve's midpoint reaches only half the control lift. At t=0.5 it is
					// 0.25·from + 0.5·control + 0.25·to, which is 0.6 above the midpoint of the
					// chord.
					Vec3 control = v.looseFrom.m_165921_(to, 0.5)
							.m_82520_(0, 1.2, 0);
					Vec3 prev = curve(v.looseFrom, control, to, tail);
					for (int s = 1; s <= 8; s++) {
						double t = Mth.m_14139_(s / 8.0, tail, head);
						Vec3 pt = curve(v.looseFrom, control, to, t);
						float t0 = (s - 1) / 8.0F;
						float t1 = s / 8.0F;
						p.streak(p.glow, prev, pt, 0.30, FOX_AMBER, 0.35F * t0, 0.35F * t1);
						p.streak(p.glow, prev, pt, 0.07, FOX_CORE, 0.95F * t0, 0.95F * t1);
						prev = pt;
					}
					if (head < 1.0) {
						LegionArts.spark(p, curve(v.looseFrom, control, to, head), 0.3,
								FOX_CORE, 0.95F);
					}
				}
			}
			if (now - v.looseAt < 4.0) {
				LegionArts.billboard(p, p.glow, v.looseFrom, 1.4, FOX_CORE,
						0.7F * LegionArts.fade((now - v.looseAt) / 4.0), 0.0F, 20);
			}
		}
		// The impact — the shots hitting the ground, fire kicking up under each.
		if (!Double.isNaN(v.impactAt) && !Double.isNaN(v.looseAt)) {
			double a2 = now - v.impactAt;
			if (a2 >= 0 && a2 < 26.0) {
				for (int i = 0; i < v.points.size(); i++) {
					Vec3 g = v.points.get(i).m_82520_(0, 0.06, 0);
					if (a2 < 4.0) {
						LegionArts.billboard(p, p.glow, g.m_82520_(0, 0.8, 0), 1.8 - 0.3 * a2,
								FOX_CORE, 0.85F * LegionArts.fade(a2 / 4.0), 0.0F, 20);
					}
					p.ring(p.glow, g, 0.4 + 2.6 * ChampionArtTimeline.easeOut(a2 / 6.0), 0.3,
							FOX_AMBER, 0.7F * LegionArts.fade(a2 / 12.0), 36);
					// The scorched patch left behind.
					p.disc(p.soot, g, 2.6 * 0.9, SCORCH,
							0.45F * LegionArts.fade(a2 / 26.0), 0.0F, 24);
					p.disc(p.glow, g, 2.6 * 0.8, FOX_AMBER,
							0.25F * LegionArts.fade(a2 / 18.0), 0.0F, 24);
					// Fire kicking up out of the ground under each one.
					for (int s = 0; s < 6; s++) {
						// Seeds come only from the point index and s, so every vault scatters its
						// fire the same way.
						double ang = LegionArts.hash(i * 31 + s * 7 + 3) * TAU;
						double r = LegionArts.hash(i * 31 + s * 7 + 4) * 2.6 * 0.8;
						Vec3 q = g.m_82520_(Math.cos(ang) * r, 0.2 + a2 * (0.06 + LegionArts.hash(i * 31 + s * 7 + 5) * 0.05), Math.sin(ang) * r);
						LegionArts.spark(p, q, 0.10, (s % 2 == 0) ? FOX_CORE : FOX_AMBER,
								0.85F * LegionArts.fade(a2 / 24.0));
					}
				}
			}
		}
		// The landing — dust where he came down.
		if (!Double.isNaN(v.launchAt) && v.land != null) {
			// The landing is taken as 24 units after launch, the same offset at which the trail
			// starts fading.
			double a2 = now - v.launchAt - 24.0;
			if (a2 >= 0 && a2 < 14.0) {
				Vec3 g = v.land.m_82520_(0, 0.06, 0);
				p.ring(p.soot, g, 0.5 + 1.8 * ChampionArtTimeline.easeOut(a2 / 8.0), 0.7,
						DUST, 0.4F * LegionArts.fade(a2 / 14.0), 32);
				p.ring(p.glow, g, 0.4 + 1.4 * ChampionArtTimeline.easeOut(a2 / 6.0), 0.12,
						FOX_AMBER, 0.55F * LegionArts.fade(a2 / 10.0), 32);
			}
		}
	}
}
