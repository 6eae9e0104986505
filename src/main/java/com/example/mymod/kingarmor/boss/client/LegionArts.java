/*
 * Client-side playback of the legion's art cues. handle turns each LegionArtPacket into a timed
 * record in one of the per-art lists, stamped with the level's game tick, and maps the acting
 * entity id to its current record in PERFORMING. Follow-up cues find the newest matching record
 * and stamp its later phases. onTick expires records after fixed tick windows and drops PERFORMING
 * entries whose entity or record is gone. The render hooks read PERFORMING to hide or transform
 * actors, while onRender refreshes the camera frame and passes every list to the effect drawers
 * through one painter. All state is static and is wiped whenever the client level object changes
 * or the player logs out.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;
import com.example.mymod.networking.LegionArtPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side state for the legion's art cues: each packet cue creates or
 * updates a timed record, the tick pass expires them, and the render
 * passes hide, rotate or draw the performing actors.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LegionArts {
	/**
	 * Static-only holder; never instantiated.
	 */
	private LegionArts() {
	}

	/**
	 * Blessing record: position, start tick and the entity ids carried by the cue. It never enters
	 * PERFORMING and expires 50 ticks after start.
	 */
	static final class Blessing {
		Vec3 at;
		double start;
		int[] ids;
	}

	/**
	 * Curse record from actor to one target entity. kind comes from the landing cue's flags.
	 */
	static final class Curse {
		int actor, target;
		/**
		 * NaN in any phase field means that phase has not happened yet; the tick pass and the
		 * drawers test for it with Double.isNaN.
		 */
		double start, landAt = Double.NaN;
		double endAt = Double.NaN;
		int kind;
		Vec3 landPos;
	}

	static final class Escape {
		int actor;
		Vec3 from, to;
		double start;
	}

	/**
	 * Volley record: one slot in last per id in ids, and a flight length of at least one tick.
	 */
	static final class Volley {
		Vec3 from;
		int[] ids;
		Vec3[] last;
		double start;
		int flight;
	}

	/**
	 * Moon record. The MOON_* cues fill the phase ticks and positions; moonReveal reads them to
	 * decide when the hidden actor reappears.
	 */
	static final class Moon {
		int actor;
		Vec3 base;
		double start;
		double lockAt = Double.NaN, fallAt = Double.NaN;
		double impactAt = Double.NaN, shatterAt = Double.NaN, endAt = Double.NaN;
		double wardHitAt = Double.NaN;
		Vec3 anchor, fallFrom, shatterPos;
		/** 1 intact → 0 shattered (0..1 scale, from the ward packet). */
		float ward = 1;
	}

	static final class Veil {
		int actor;
		Vec3 centre;
		double start, breakAt = Double.NaN;
	}

	/**
	 * Parry record. side is +1 when the counter cue's flags equal 1, otherwise -1.
	 */
	static final class Guard {
		int actor;
		double start, parryAt = Double.NaN, counterAt = Double.NaN, endAt = Double.NaN;
		Vec3 contact, origin, facing;
		int side = 1;
	}

	static final class Shadow {
		int actor;
		Vec3 from, to;
		double start, lockedAt = Double.NaN, dashAt = Double.NaN, endAt = Double.NaN;
	}

	/**
	 * Barrage record. The three lists are appended by BARRAGE_LANES, BARRAGE_FIRE and
	 * BARRAGE_CROWS, always on the actor's newest barrage.
	 */
	static final class Barrage {
		int actor;
		Vec3 banner, source;
		double start, endAt = Double.NaN;
		final List<Salvo> salvos = new ArrayList<>();
		final List<Fires> fires = new ArrayList<>();
		final List<Crows> crows = new ArrayList<>();
	}

	/**
	 * One lane salvo, with its horizontal flight direction and scalar offset both unpacked from
	 * the cue's second vector.
	 */
	static final class Salvo {
		Vec3 centre;
		Vec3 flight;
		double offset, warnAt, impactAt;
	}

	static final class Fires {
		List<Vec3> points;
		double warnAt, impactAt;
	}

	static final class Crows {
		List<Vec3> points;
		Vec3 from;
		double launchAt, impactAt;
	}

	static final class Rescue {
		int actor, target;
		double start, channel, endsAt, cutAt = Double.NaN;
	}

	static final class Step {
		int actor;
		Vec3 from, to;
		double start;
	}

	static final class Crescent {
		Vec3 at;
		double start, burstAt = Double.NaN;
	}

	static final class Mirror {
		int actor;
		Vec3 facing, contact, target;
		double start, turnedAt = Double.NaN, endAt = Double.NaN;
		boolean beam;
	}

	static final class Brace {
		int actor;
		Vec3 facing, contact, bashFrom, bashTo, coverFrom, coverTo;
		double start, blockAt = Double.NaN, bashAt = Double.NaN,
				endAt = Double.NaN, coverAt = Double.NaN;
		/**
		 * A COVER cue creates a brace with cover true and set false; a later BRACE cue with flag 1
		 * converts it and sets set back to true.
		 */
		boolean cover, set = true;
	}

	static final class Clash {
		Vec3 at, along;
		double start;
		int seed;
	}

	static final class Break {
		int actor, ticks;
		Vec3 at, dir;
		double start, endAt = Double.NaN;
		boolean interrupted;
	}

	/**
	 * Vault record. guard is -1 when the cue carries no id; points stays an empty list until a
	 * mark or loose cue fills it.
	 */
	static final class Vault {
		int actor, guard;
		Vec3 from, guardPos, launch, land, looseFrom;
		List<Vec3> points = List.of();
		double start, launchAt = Double.NaN, markAt = Double.NaN,
				looseAt = Double.NaN, impactAt = Double.NaN,
				endAt = Double.NaN;
		/** Recent chest positions of the actor after launch. */
		final List<Vec3> trail = new ArrayList<>();
	}

	static final class Wheel {
		int actor;
		Vec3 from, to, bend;
		double start;
	}

	static final class Swap {
		int actor, ally;
		Vec3 mine, theirs;
		double start;
	}

	static final class Sweep {
		int actor;
		Vec3 at, facing;
		double start, endAt = Double.NaN;
	}

	/**
	 * Hook record. victim stays -1 and result stays 0 until a HOOK_THROW cue with nonzero flags
	 * reports the outcome.
	 */
	static final class Hook {
		int actor, victim = -1;
		int result;
		Vec3 from, aim, hand, head, pullTo;
		double start, throwAt = Double.NaN, resultAt = Double.NaN,
				endAt = Double.NaN;
	}

	/**
	 * Zigzag record shared by successive ZIG_HOP cues. hops counts them, and from, to and hopAt
	 * describe only the latest hop.
	 */
	static final class Zig {
		int actor, hops;
		Vec3 from, to;
		double start, hopAt, endAt = Double.NaN;
	}

	static final class Triumph {
		int actor;
		double start;
	}

	static final class Intercept {
		int actor, foe = -1;
		Vec3 from, to;
		double start;
	}

	static final class Taunt {
		int actor;
		Vec3 at;
		int[] held = new int[0];
		double start, roarAt = Double.NaN, holdUntil = Double.NaN;
	}

	/**
	 * Snipe record keyed on stanceAt rather than start. draw is at least one tick; aimTarget is -1
	 * without an id.
	 */
	static final class Snipe {
		int actor, aimTarget = -1;
		int draw;
		Vec3 looseFrom, looseTo;
		double stanceAt, endAt = Double.NaN, aimAt = Double.NaN,
				looseAt = Double.NaN;
	}

	static final class Heave {
		int actor;
		Vec3 at, dir;
		double start, endAt = Double.NaN;
	}

	static final class Charge {
		int actor;
		Vec3 from, to, stop;
		double start, runAt = Double.NaN, impactAt = Double.NaN,
				endAt = Double.NaN;
		boolean hit;
	}

	/**
	 * One list per art. Records are appended in arrival order, so latest finds the newest match by
	 * scanning from the end.
	 */
	static final List<Step> STEPS = new ArrayList<>();
	static final List<Crescent> CRESCENTS = new ArrayList<>();
	static final List<Mirror> MIRRORS = new ArrayList<>();
	static final List<Brace> BRACES = new ArrayList<>();
	static final List<Charge> CHARGES = new ArrayList<>();
	static final List<Clash> CLASHES = new ArrayList<>();
	static final List<Break> BREAKS = new ArrayList<>();
	static final List<Vault> VAULTS = new ArrayList<>();
	static final List<Heave> HEAVES = new ArrayList<>();
	static final List<Wheel> WHEELS = new ArrayList<>();
	static final List<Swap> SWAPS = new ArrayList<>();
	static final List<Sweep> SWEEPS = new ArrayList<>();
	static final List<Hook> HOOKS = new ArrayList<>();
	static final List<Zig> ZIGS = new ArrayList<>();
	static final List<Triumph> TRIUMPHS = new ArrayList<>();
	static final List<Intercept> INTERCEPTS = new ArrayList<>();
	static final List<Taunt> TAUNTS = new ArrayList<>();
	static final List<Snipe> SNIPES = new ArrayList<>();
	static final List<Rescue> RESCUES = new ArrayList<>();
	static final List<Barrage> BARRAGES = new ArrayList<>();
	static final List<Blessing> BLESSINGS = new ArrayList<>();
	static final List<Curse> CURSES = new ArrayList<>();
	static final List<Escape> ESCAPES = new ArrayList<>();
	static final List<Volley> VOLLEYS = new ArrayList<>();
	static final List<Moon> MOONS = new ArrayList<>();
	static final List<Veil> VEILS = new ArrayList<>();
	static final List<Guard> GUARDS = new ArrayList<>();
	static final List<Shadow> SHADOWS = new ArrayList<>();
	/** actor id → its live art. */
	static final Map<Integer, Object> PERFORMING = new HashMap<>();

	/**
	 * Level the lists belong to. ensure compares the current client level against it by identity.
	 */
	private static ClientLevel level;
	/** Camera-derived frame, refreshed once per frame; default until the
	 *  first render pass. */
	static Vec3 right = new Vec3(1, 0, 0), up = new Vec3(0, 1, 0);

	/**
	 * Returns the current client level, which may be null. When the level object differs from the
	 * stored one, every list and PERFORMING is cleared, because the entity ids they hold belong to
	 * the old level.
	 */
	static ClientLevel ensure() {
		ClientLevel lvl = Minecraft.m_91087_().f_91073_;
		if (lvl != level) {
			level = lvl;
			clear();
		}
		return lvl;
	}

	/**
	 * Empties every record list and the actor map; the stored level is left untouched.
	 */
	private static void clear() {
		STEPS.clear();
		CRESCENTS.clear();
		MIRRORS.clear();
		BRACES.clear();
		CHARGES.clear();
		CLASHES.clear();
		BREAKS.clear();
		VAULTS.clear();
		HEAVES.clear();
		WHEELS.clear();
		SWAPS.clear();
		SWEEPS.clear();
		HOOKS.clear();
		ZIGS.clear();
		TRIUMPHS.clear();
		INTERCEPTS.clear();
		TAUNTS.clear();
		SNIPES.clear();
		RESCUES.clear();
		BARRAGES.clear();
		BLESSINGS.clear();
		CURSES.clear();
		ESCAPES.clear();
		VOLLEYS.clear();
		MOONS.clear();
		VEILS.clear();
		GUARDS.clear();
		SHADOWS.clear();
		PERFORMING.clear();
	}

	/**
	 * Fractional game time: the level's tick plus the partial tick. It is 0 before any level has
	 * been seen.
	 */
	static double now(float partial) {
		return level == null ? 0 : level.m_46467_() + partial;
	}

	/**
	 * Newest element of list that satisfies match, or null when none does (including an empty
	 * list).
	 */
	private static <T> T latest(List<T> list,
			Predicate<T> match) {
		for (int i = list.size() - 1; i >= 0; i--)
			if (match.test(list.get(i))) return list.get(i);
		return null;
	}

	/**
	 * Applies one cue. now is the whole game tick with no partial, so phase stamps are integers. A
	 * cue that needs an earlier record which cannot be found usually returns without effect.
	 */
	public static void handle(LegionArtPacket p) {
		ClientLevel lvl = ensure();
		if (lvl == null) return;
		double now = lvl.m_46467_();
		int actor = p.actorId();
		switch (p.cue()) {
			case BLESSING -> {
				Blessing b = new Blessing();
				b.at = p.a();
				b.start = now;
				b.ids = p.ids();
				BLESSINGS.add(b);
			}
			case CURSE -> {
				// A curse without a target id is dropped.
				if (p.ids().length == 0) return;
				Curse c = new Curse();
				c.actor = actor;
				c.target = p.ids()[0];
				c.start = now;
				CURSES.add(c);
				PERFORMING.put(actor, c);
			}
			case CURSE_LAND -> {
				// Matches only the actor's newest curse that has not landed yet, so a second
				// landing cue never overwrites a finished curse.
				Curse c = latest(CURSES, x -> x.actor == actor
						&& Double.isNaN(x.landAt));
				if (c == null) {
					if (p.ids().length == 0) return;
					// The start cue never arrived: reconstruct a
					// pre-impact curse.
					c = new Curse();
					c.actor = actor;
					c.target = p.ids()[0];
					// Backdated 40 ticks, so the rebuilt curse is already in its landing phase.
					// Once landAt is set, its expiry counts from landAt anyway. It is not added to
					// PERFORMING.
					c.start = now - 40;
					CURSES.add(c);
				}
				c.landAt = now;
				c.kind = p.flags();
				c.landPos = p.a();
			}
			case ESCAPE -> {
				Escape e = new Escape();
				e.actor = actor;
				e.from = p.a();
				e.to = p.b();
				e.start = now;
				ESCAPES.add(e);
				PERFORMING.put(actor, e);
			}
			case ESCAPE_VOLLEY -> {
				Volley v = new Volley();
				v.from = p.a();
				v.ids = p.ids();
				v.last = new Vec3[v.ids.length];
				v.start = now;
				// Clamped so that a zero or negative value still gives a one-tick flight; expiry
				// becomes flight + 12.
				v.flight = Math.max(1, p.value());
				VOLLEYS.add(v);
			}
			case MOON_RISE -> {
				Moon m = new Moon();
				m.actor = actor;
				m.base = p.a();
				m.start = now;
				MOONS.add(m);
				PERFORMING.put(actor, m);
			}
			case MOON_WARD -> {
				// Moon cues attach to the actor's newest moon whatever its phase.
				Moon m = latest(MOONS, x -> x.actor == actor);
				if (m == null) return;
				// The ward arrives in thousandths: a value of 500 gives 0.5.
				m.ward = p.value() / 1000f;
				m.wardHitAt = now;
			}
			case MOON_LOCK -> {
				Moon m = latest(MOONS, x -> x.actor == actor);
				if (m == null) return;
				m.lockAt = now;
				m.anchor = p.a();
			}
			case MOON_FALL -> {
				Moon m = latest(MOONS, x -> x.actor == actor);
				if (m == null) return;
				m.fallAt = now;
				m.fallFrom = p.a();
				m.anchor = p.b();
				// A fall with no earlier lock gets a lock stamp 30 ticks back, so the lock phase
				// is treated as already complete.
				if (Double.isNaN(m.lockAt)) m.lockAt = now - 30;
			}
			case MOON_IMPACT -> {
				Moon m = latest(MOONS, x -> x.actor == actor);
				if (m == null) return;
				m.impactAt = now;
				m.anchor = p.a();
			}
			case MOON_SHATTER -> {
				Moon m = latest(MOONS, x -> x.actor == actor);
				if (m == null) return;
				m.shatterAt = now;
				m.shatterPos = p.a();
				// Shattering forces the ward to empty, whatever the last ward cue said.
				m.ward = 0;
			}
			case VEIL -> {
				Veil v = new Veil();
				v.actor = actor;
				v.centre = p.a();
				v.start = now;
				VEILS.add(v);
				PERFORMING.put(actor, v);
			}
			case VEIL_BREAK -> {
				// Only an unbroken veil is stamped. The actor leaves PERFORMING even when no veil
				// matches, and a found veil stays listed until 30 ticks after breakAt.
				Veil v = latest(VEILS, x -> x.actor == actor
						&& Double.isNaN(x.breakAt));
				if (v != null) v.breakAt = now;
				PERFORMING.remove(actor);
			}
			case PARRY_STANCE -> {
				Guard g = new Guard();
				g.actor = actor;
				g.start = now;
				GUARDS.add(g);
				PERFORMING.put(actor, g);
			}
			case PARRY -> {
				Guard g = latest(GUARDS, x -> x.actor == actor);
				if (g == null) return;
				g.parryAt = now;
				g.contact = p.a();
			}
			case COUNTER -> {
				Guard g = latest(GUARDS, x -> x.actor == actor);
				if (g == null) return;
				g.counterAt = now;
				g.origin = p.a();
				g.facing = p.b();
				// Any flag other than 1 puts the counter on the -1 side.
				g.side = p.flags() == 1 ? 1 : -1;
			}
			case SHADOW_READY -> {
				Shadow s = latest(SHADOWS, x -> x.actor == actor
						&& Double.isNaN(x.dashAt));
				// The mark is only re-pointed when flag 1 finds an undashed shadow; any other case
				// falls through and starts a new shadow.
				if (s != null && p.flags() == 1) {
					// Target update for the standing mark: re-point it.
					s.to = p.b();
					s.lockedAt = now;
					break;
				}
				s = new Shadow();
				s.actor = actor;
				s.from = p.a();
				s.to = p.b();
				s.start = now;
				SHADOWS.add(s);
				PERFORMING.put(actor, s);
			}
			case SHADOW_DASH -> {
				Shadow s = latest(SHADOWS, x -> x.actor == actor);
				if (s == null) return;
				s.dashAt = now;
				s.from = p.a();
				s.to = p.b();
			}
			case RESCUE -> {
				// A rescue needs a target id. flags gives the channel length in ticks, and value
				// the total window: cued at tick 1000 with value 60, endsAt is 1060.
				if (p.ids().length == 0) return;
				Rescue r = new Rescue();
				r.actor = actor;
				r.target = p.ids()[0];
				r.start = now;
				r.channel = p.flags();
				r.endsAt = now + p.value();
				RESCUES.add(r);
				PERFORMING.put(actor, r);
			}
			case BARRAGE -> {
				Barrage b = new Barrage();
				b.actor = actor;
				b.banner = p.a();
				b.source = p.b();
				b.start = now;
				BARRAGES.add(b);
				PERFORMING.put(actor, b);
			}
			case BARRAGE_LANES -> {
				Barrage b = latest(BARRAGES, x -> x.actor == actor);
				if (b == null) return;
				Salvo s = new Salvo();
				s.centre = p.a();
				// The second vector packs two things: its x and z give the horizontal flight, and
				// its y gives the scalar offset.
				s.flight = new Vec3(p.b().f_82479_, 0, p.b().f_82481_);
				s.offset = p.b().f_82480_;
				s.warnAt = now;
				s.impactAt = now + p.value();
				b.salvos.add(s);
			}
			case BARRAGE_FIRE -> {
				Barrage b = latest(BARRAGES, x -> x.actor == actor);
				if (b == null) return;
				Fires f = new Fires();
				// The point list is copied into an unmodifiable list held by the record.
				f.points = List.copyOf(p.points());
				f.warnAt = now;
				f.impactAt = now + p.value();
				b.fires.add(f);
			}
			case BARRAGE_CROWS -> {
				Barrage b = latest(BARRAGES, x -> x.actor == actor);
				if (b == null) return;
				Crows c = new Crows();
				c.points = List.copyOf(p.points());
				c.from = p.a();
				c.launchAt = now;
				c.impactAt = now + p.value();
				b.crows.add(c);
			}
			case MOON_STEP -> {
				Step s = new Step();
				s.actor = actor;
				s.from = p.a();
				s.to = p.b();
				s.start = now;
				STEPS.add(s);
				PERFORMING.put(actor, s);
				// Every moon step also leaves a crescent at its start point. That crescent is
				// matched later by position, not by actor, and never enters PERFORMING.
				Crescent c = new Crescent();
				c.at = p.a();
				c.start = now;
				CRESCENTS.add(c);
			}
			case MOON_STEP_BURST -> {
				// The burst attaches to the newest unburst crescent within one block of the cue
				// point, since the squared distance must be below 1.0.
				Crescent c = latest(CRESCENTS, x -> Double.isNaN(x.burstAt)
						&& x.at.m_82557_(p.a()) < 1.0);
				if (c == null) {
					// Start cue lost: reconstruct a standing crescent.
					c = new Crescent();
					c.at = p.a();
					// Backdated 22 ticks so the rebuilt crescent counts as already standing when
					// it bursts.
					c.start = now - 22;
					CRESCENTS.add(c);
				}
				c.burstAt = now;
			}
			case MIRROR_STANCE -> {
				Mirror m = new Mirror();
				m.actor = actor;
				m.facing = p.b();
				m.start = now;
				MIRRORS.add(m);
				PERFORMING.put(actor, m);
			}
			case MIRROR -> {
				Mirror m = latest(MIRRORS, x -> x.actor == actor);
				if (m == null) return;
				m.turnedAt = now;
				m.contact = p.a();
				m.target = p.b();
				m.beam = p.flags() == 1;
			}
			case BRACE -> {
				// Flag 1 turns the actor's pending cover into a set brace.
				Brace b = p.flags() == 1 ? latest(BRACES, x -> x.actor == actor
						&& x.cover && !x.set) : null;
				if (b == null) {
					b = new Brace();
					b.actor = actor;
					BRACES.add(b);
				}
				b.facing = p.b();
				// start is reset to now even on a converted cover, so the 85-tick expiry restarts
				// when the brace is set.
				b.start = now;
				b.set = true;
				PERFORMING.put(actor, b);
			}
			case COVER -> {
				Brace b = new Brace();
				b.actor = actor;
				b.cover = true;
				b.set = false;
				b.coverAt = now;
				b.coverFrom = p.a();
				b.coverTo = p.b();
				// A cover's start lies value ticks in the future, so the 85-tick expiry is
				// measured from that future tick.
				b.start = now + p.value();
				// Facing is the flattened, normalised direction from the cover origin to its
				// destination.
				b.facing = horizontal(p.b().m_82546_(p.a()));
				BRACES.add(b);
				PERFORMING.put(actor, b);
			}
			case CLASH -> {
				Clash c = new Clash();
				c.at = p.a();
				c.along = p.b();
				c.start = now;
				// Deterministic seed: actor 7 at tick 1000 gives 7 * 31 + 1000 = 1217.
				c.seed = actor * 31 + (int) now;
				CLASHES.add(c);
			}
			case GUARD_BREAK -> {
				Break b = new Break();
				b.actor = actor;
				b.at = p.a();
				b.dir = p.b();
				b.ticks = p.value();
				b.start = now;
				b.interrupted = p.flags() == 1;
				BREAKS.add(b);
				PERFORMING.put(actor, b);
			}
			case VAULT_SET -> {
				Heave h = new Heave();
				h.actor = actor;
				h.at = p.a();
				h.dir = p.b();
				h.start = now;
				HEAVES.add(h);
				PERFORMING.put(actor, h);
			}
			case VAULT -> {
				Vault v = new Vault();
				v.actor = actor;
				// -1 marks a vault with no guard entity.
				v.guard = p.ids().length > 0 ? p.ids()[0] : -1;
				v.from = p.a();
				v.guardPos = p.b();
				v.start = now;
				VAULTS.add(v);
				PERFORMING.put(actor, v);
			}
			case VAULT_LAUNCH -> {
				Vault v = latest(VAULTS, x -> x.actor == actor);
				if (v == null) return;
				v.launchAt = now;
				v.launch = p.a();
				v.land = p.b();
			}
			case VAULT_MARK -> {
				Vault v = latest(VAULTS, x -> x.actor == actor);
				if (v == null) return;
				v.markAt = now;
				// This mark's points replace the list. impactAt becomes an absolute tick; a later
				// VAULT_LOOSE cue resets both.
				v.points = p.points();
				// Relative fuse (now is absolute): the landing.
				v.impactAt = now + p.value();
			}
			case MOON_WHEEL -> {
				Wheel w = new Wheel();
				w.actor = actor;
				w.from = p.a();
				w.to = p.b();
				// With no points supplied, the bend is the midpoint of from and to.
				w.bend = p.points().isEmpty() ? p.a().m_165921_(p.b(), 0.5)
						: p.points().get(0);
				w.start = now;
				WHEELS.add(w);
				PERFORMING.put(actor, w);
			}
			case MOON_SWAP -> {
				Swap w = new Swap();
				w.actor = actor;
				w.ally = p.ids().length > 0 ? p.ids()[0] : -1;
				w.mine = p.a();
				w.theirs = p.b();
				w.start = now;
				SWAPS.add(w);
				PERFORMING.put(actor, w);
				// The ally is mapped to the same swap, so hidden() hides both bodies during the
				// gap.
				if (w.ally >= 0) PERFORMING.put(w.ally, w);
			}
			case SWEEP -> {
				Sweep w = new Sweep();
				w.actor = actor;
				w.at = p.a();
				w.facing = p.b();
				w.start = now;
				SWEEPS.add(w);
				PERFORMING.put(actor, w);
			}
			case HOOK -> {
				Hook h = new Hook();
				h.actor = actor;
				h.from = p.a();
				h.aim = p.b();
				h.start = now;
				HOOKS.add(h);
				PERFORMING.put(actor, h);
			}
			case HOOK_THROW -> {
				Hook h = latest(HOOKS, x -> x.actor == actor);
				if (h == null) return;
				// Flags 0 is the throw itself. Any other value is the result code, which also
				// records hand and head, plus an optional pull point and victim.
				if (p.flags() == 0) {
					h.throwAt = now;
					h.hand = p.a();
					h.head = p.b();
					break;
				}
				h.resultAt = now;
				h.result = p.flags();
				h.hand = p.a();
				h.head = p.b();
				if (!p.points().isEmpty()) h.pullTo = p.points().get(0);
				if (p.ids().length > 0) h.victim = p.ids()[0];
			}
			case ZIG_HOP -> {
				// Latch onto the actor's in-progress zigzag; a lost
				// start cue reconstructs one.
				Zig z = latest(ZIGS, x -> x.actor == actor
						&& Double.isNaN(x.endAt));
				if (z == null) {
					z = new Zig();
					z.actor = actor;
					z.start = now;
					ZIGS.add(z);
				}
				z.from = p.a();
				z.to = p.b();
				z.hopAt = now;
				// Each hop cue counts toward hops and makes this zigzag the actor's live art
				// again.
				z.hops++;
				PERFORMING.put(actor, z);
			}
			case INTERCEPT -> {
				Intercept i = new Intercept();
				i.actor = actor;
				i.from = p.a();
				i.to = p.b();
				i.foe = p.ids().length > 0 ? p.ids()[0] : -1;
				i.start = now;
				INTERCEPTS.add(i);
				PERFORMING.put(actor, i);
			}
			case TAUNT -> {
				// A flag-1 cue starts the roar on the newest unroared taunt. Any other flag places
				// a new taunt.
				if (p.flags() == 1) {
					// Roar start for the latest placed taunt.
					Taunt t = latest(TAUNTS, x -> x.actor == actor
							&& Double.isNaN(x.roarAt));
					if (t == null) return;
					t.roarAt = now;
					t.held = p.ids();
					t.holdUntil = now + p.value();
					break;
				}
				Taunt t = new Taunt();
				t.actor = actor;
				t.at = p.a();
				t.start = now;
				TAUNTS.add(t);
				PERFORMING.put(actor, t);
			}
			case SNIPE_STANCE -> {
				// The actor's newest snipe that has not ended; both branches below use it.
				Snipe open = latest(SNIPES, x -> x.actor == actor
						&& Double.isNaN(x.endAt));
				// Flag 1 opens a new stance and closes any open one. Any other flag closes the
				// open stance and drops it from PERFORMING only if it is still the actor's live
				// art.
				if (p.flags() == 1) {
					if (open != null) open.endAt = now;
					Snipe s = new Snipe();
					s.actor = actor;
					s.stanceAt = now;
					SNIPES.add(s);
					PERFORMING.put(actor, s);
				} else if (open != null) {
					open.endAt = now;
					open.aimAt = Double.NaN;
					if (PERFORMING.get(actor) == open) PERFORMING.remove(actor);
				}
			}
			case SNIPE_AIM -> {
				Snipe s = latest(SNIPES, x -> x.actor == actor
						&& Double.isNaN(x.endAt));
				if (s == null) return;
				s.aimAt = now;
				s.draw = Math.max(1, p.value());
				s.aimTarget = p.ids().length > 0 ? p.ids()[0] : -1;
			}
			case SNIPE_LOOSE -> {
				// Unlike the aim cue, loose matches the newest snipe even if its stance has
				// already ended.
				Snipe s = latest(SNIPES, x -> x.actor == actor);
				if (s == null) return;
				s.looseAt = now;
				s.looseFrom = p.a();
				s.looseTo = p.b();
				s.aimAt = Double.NaN;
			}
			case TRIUMPH -> {
				Triumph t = new Triumph();
				t.actor = actor;
				t.start = now;
				TRIUMPHS.add(t);
				PERFORMING.put(actor, t);
			}
			case VAULT_LOOSE -> {
				Vault v = latest(VAULTS, x -> x.actor == actor);
				if (v == null) return;
				v.looseAt = now;
				v.looseFrom = p.a();
				if (!p.points().isEmpty()) v.points = p.points();
				v.impactAt = now + p.value();
			}
			case BRACE_BLOCK -> {
				Brace b = latest(BRACES, x -> x.actor == actor);
				if (b == null) return;
				b.blockAt = now;
				b.contact = p.a();
			}
			case SHIELD_BASH -> {
				Brace b = latest(BRACES, x -> x.actor == actor);
				if (b == null) return;
				b.bashAt = now;
				b.bashFrom = p.a();
				b.bashTo = p.b();
			}
			case CHARGE_READY -> {
				Charge c = new Charge();
				c.actor = actor;
				c.from = p.a();
				c.to = p.b();
				c.start = now;
				CHARGES.add(c);
				PERFORMING.put(actor, c);
			}
			case CHARGE -> {
				Charge c = latest(CHARGES, x -> x.actor == actor);
				if (c == null) return;
				c.runAt = now;
				c.from = p.a();
				c.to = p.b();
			}
			case CHARGE_IMPACT -> {
				Charge c = latest(CHARGES, x -> x.actor == actor);
				if (c == null) return;
				c.impactAt = now;
				c.stop = p.a();
				c.hit = p.flags() == 1;
			}
			case END -> {
				// Removes the actor's live art and stamps endAt on whichever record types have
				// one. The record itself stays in its list until the tick pass expires it.
				Object art = PERFORMING.remove(actor);
				if (art instanceof Break b) b.endAt = now;
				if (art instanceof Vault v) v.endAt = now;
				if (art instanceof Heave h) h.endAt = now;
				if (art instanceof Sweep w) w.endAt = now;
				if (art instanceof Hook k) k.endAt = now;
				if (art instanceof Zig z) z.endAt = now;
				if (art instanceof Mirror m) m.endAt = now;
				if (art instanceof Brace b) b.endAt = now;
				if (art instanceof Charge c) c.endAt = now;
				if (art instanceof Barrage bar) bar.endAt = now;
				// A rescue is marked cut only when the end arrives before its channel completes;
				// otherwise it runs to endsAt.
				if (art instanceof Rescue r
						&& now < r.start + r.channel)
					r.cutAt = now;
				if (art instanceof Guard g) g.endAt = now;
				else if (art instanceof Shadow s) s.endAt = now;
				else if (art instanceof Moon m) m.endAt = now;
				else if (art instanceof Curse c) c.endAt = now;
			}
			// Other cues are ignored.
			default -> { }
		}
	}

	/**
	 * Entity ids are only meaningful within one level, so an entity from any other level reports
	 * no art.
	 */
	static Object performing(Entity e) {
		return level == e.m_9236_()
				? PERFORMING.get(e.m_19879_()) : null;
	}

	/**
	 * Runs once per client tick, at the END phase. Windows are compared against the whole game
	 * tick, so a step started at tick 1000 is removed at tick 1037.
	 */
	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END) return;
		ClientLevel lvl = ensure();
		if (lvl == null) return;
		double now = lvl.m_46467_();
		STEPS.removeIf(s -> now - s.start > 36);
		CRESCENTS.removeIf(c -> now - c.start > 62
				|| (!Double.isNaN(c.burstAt)
						&& now - c.burstAt > 24));
		MIRRORS.removeIf(m -> now - m.start > 74);
		BRACES.removeIf(b -> now - b.start > 85);
		CHARGES.removeIf(c -> now - c.start > 65);
		CLASHES.removeIf(c -> now - c.start > 20);
		// A guard break lasts its own tick count plus a 24-tick tail.
		BREAKS.removeIf(b -> now - b.start > b.ticks + 24);
		VAULTS.removeIf(v -> now - v.start > 74);
		HEAVES.removeIf(h -> now - h.start > 45);
		WHEELS.removeIf(w -> now - w.start > 50);
		SWAPS.removeIf(w -> now - w.start > 32);
		SWEEPS.removeIf(w -> now - w.start > 48);
		HOOKS.removeIf(h -> now - h.start > 50);
		ZIGS.removeIf(z -> now - z.start > 47);
		TRIUMPHS.removeIf(t -> now - t.start > 46);
		INTERCEPTS.removeIf(i -> now - i.start > 36);
		TAUNTS.removeIf(t -> now - t.start > 98);
		// A snipe goes 20 ticks after its stance ends and after its loose, if there was one. Any
		// snipe older than 12000 ticks goes regardless.
		SNIPES.removeIf(s -> (!Double.isNaN(s.endAt)
				&& now - s.endAt > 20
				&& (Double.isNaN(s.looseAt)
				|| now - s.looseAt > 20))
				|| now - s.stanceAt > 12000);
		// Trail upkeep. For 24 ticks after launch, one chest sample is appended per tick while the
		// actor resolves to a living entity. After that, or if it does not resolve, the oldest
		// sample is dropped each tick, so the trail drains. It never holds more than 12 samples.
		for (Vault v : VAULTS) {
			if (Double.isNaN(v.launchAt)) continue;
			if (now <= v.launchAt + 24
					&& lvl.m_6815_(v.actor) instanceof LivingEntity le) {
				// Record the actor's chest while it is in the air.
				v.trail.add(le.m_20182_().m_82520_(0.0, le.m_20206_() * 0.55,
						0.0));
			} else if (!v.trail.isEmpty()) {
				v.trail.remove(0);
			}
			while (v.trail.size() > 12) v.trail.remove(0);
		}
		// A rescue goes once its window has passed, or once its target
		// is dead well after the channel.
		RESCUES.removeIf(r -> {
			// Age limits first: 25 ticks past the window, or 20 ticks past a cut.
			if (now > r.endsAt + 25
					|| (!Double.isNaN(r.cutAt)
					&& now > r.cutAt + 20)) return true;
			// A target that is missing or not living does not remove the rescue by itself; only a
			// living-type target that is no longer alive does.
			Entity t = lvl.m_6815_(r.target);
			return t instanceof LivingEntity le && !le.m_6084_()
					&& now > r.start + r.channel + 25;
		});
		// A barrage lasts BARRAGE_END + 120 ticks from its start, or 120 ticks after its end cue,
		// whichever comes first.
		BARRAGES.removeIf(b -> now - b.start > ChampionArtTimeline.BARRAGE_END
				+ 60 + 60
				|| (!Double.isNaN(b.endAt)
						&& now - b.endAt > 120));
		BLESSINGS.removeIf(b -> now - b.start > 50);
		// An unlanded curse lasts 65 ticks from start, a landed one 24 ticks from landing, and an
		// ended unlanded one only 6 ticks past its end.
		CURSES.removeIf(c -> (Double.isNaN(c.landAt)
				? now - c.start > 65
				: now - c.landAt > 24)
				|| (!Double.isNaN(c.endAt)
				&& Double.isNaN(c.landAt)
				&& now - c.endAt > 6));
		ESCAPES.removeIf(escape -> now - escape.start > 32);
		// A volley lasts its flight plus 12 ticks.
		VOLLEYS.removeIf(v -> now - v.start > v.flight + 12);
		MOONS.removeIf(m -> now - m.start > 206);
		VEILS.removeIf(v -> now - v.start > 256
				|| (!Double.isNaN(v.breakAt)
						&& now - v.breakAt > 30));
		GUARDS.removeIf(g -> now - g.start > 79);
		SHADOWS.removeIf(s -> now - s.start > 60);
		// An actor entry goes when its entity no longer resolves, or when its record is in none of
		// the lists. The lists checked cover every record type handle puts into PERFORMING.
		// contains compares by identity because the record classes do not override equals.
		PERFORMING.entrySet().removeIf(p -> lvl.m_6815_(p.getKey()) == null
				|| (!BARRAGES.contains(p.getValue())
						&& !RESCUES.contains(p.getValue())
						&& !BLESSINGS.contains(p.getValue())
						&& !CURSES.contains(p.getValue())
						&& !ESCAPES.contains(p.getValue())
						&& !MOONS.contains(p.getValue())
						&& !VEILS.contains(p.getValue())
						&& !GUARDS.contains(p.getValue())
						&& !SHADOWS.contains(p.getValue())
						&& !STEPS.contains(p.getValue())
						&& !MIRRORS.contains(p.getValue())
						&& !BRACES.contains(p.getValue())
						&& !CHARGES.contains(p.getValue())
						&& !BREAKS.contains(p.getValue())
						&& !VAULTS.contains(p.getValue())
						&& !HEAVES.contains(p.getValue())
						&& !WHEELS.contains(p.getValue())
						&& !SWAPS.contains(p.getValue())
						&& !SWEEPS.contains(p.getValue())
						&& !HOOKS.contains(p.getValue())
						&& !ZIGS.contains(p.getValue())
						&& !TRIUMPHS.contains(p.getValue())
						&& !INTERCEPTS.contains(p.getValue())
						&& !TAUNTS.contains(p.getValue())
						&& !SNIPES.contains(p.getValue())));
	}

	/**
	 * Clears everything and forgets the level, so the next ensure call records the new level
	 * without clearing again.
	 */
	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
		clear();
		level = null;
	}

	/** Whether the actor's body is skipped by the renderer right now:
	 *  while the Moon is up, during the swap and step gaps, and just
	 *  after a shadow dash. */
	static boolean hidden(Entity e) {
		// Uses the frame's partial tick, so the hide windows below are fractional.
		Object art = performing(e);
		double now = now(Minecraft.m_91087_().m_91296_());
		if (art instanceof Moon m)
			return now < moonReveal(m);
		// A swap cued at tick 100 hides the body from 105.5 until just before 112.
		if (art instanceof Swap w)
			return now >= w.start + 5 + 0.5 && now < w.start + 12;
		if (art instanceof Step s)
			return now >= s.start + 3 + 0.5 && now < s.start + 8;
		if (art instanceof Shadow s && !Double.isNaN(s.dashAt))
			return now >= s.dashAt && now < s.dashAt + 6 + 0.6;
		return false;
	}

	/** The tick the Moon's actor reappears: the shatter, else the
	 *  impact, else twenty ticks after the fall, else 120 ticks after
	 *  rise; an end cue reveals at once if it comes sooner. */
	static double moonReveal(Moon m) {
		if (!Double.isNaN(m.shatterAt)) return m.shatterAt;
		double landed = !Double.isNaN(m.impactAt) ? m.impactAt
				: !Double.isNaN(m.fallAt) ? m.fallAt + 20
				: m.start + 120;
		return Double.isNaN(m.endAt) ? landed
				: Math.min(landed, m.endAt);
	}

	/** Visual-only body rolls in degrees about the sideways axis: a full
	 *  turn during the vault's flight and a reverse full turn at the
	 *  start of the escape. */
	static float flip(Entity e, float partial) {
		// Example: with launch at 100 the roll window is 114 to 122, so at 118 the progress t is
		// (118 - 114) / 8 = 0.5.
		if (performing(e) instanceof Vault v
				&& !Double.isNaN(v.launchAt)) {
			// Roll within the flight window, trimmed two ticks at each end.
			double from = v.launchAt + 12 + 2, to = v.launchAt + 24 - 2;
			double t = (now(partial) - from) / (to - from);
			// Exactly zero outside the window.
			return t <= 0 || t >= 1 ? 0
					: 360f * (float) ChampionArtTimeline.smooth(t);
		}
		if (performing(e) instanceof Escape e2) {
			// The reverse roll covers only the first nine ticks after the escape cue.
			double t = (now(partial) - e2.start) / 9.0;
			return t <= 0 || t >= 1 ? 0
					: -360f * (float) ChampionArtTimeline.smooth(t);
		}
		return 0;
	}

	/** Visual-only turns about the vertical axis, in degrees: two turns
	 *  for the wheel and two reverse turns for the sweep. Inactive
	 *  returns must be exactly 0. */
	static float spin(Entity e, float partial) {
		Object art = performing(e);
		double now = now(partial);
		if (art instanceof Wheel w) {
			// The wheel spins from 6 to 22 ticks after its start.
			double t = (now - w.start - 6) / 16.0;
			return t <= 0 || t >= 1 ? 0
					: 720f * (float) ChampionArtTimeline.smooth(t);
		}
		if (art instanceof Sweep sw) {
			// The sweep spins from 8 to 18 ticks after its start, with an ease-out curve instead
			// of smooth.
			double t = (now - sw.start - 8) / 10.0;
			return t <= 0 || t >= 1 ? 0
					: -720f * (float) ChampionArtTimeline.easeOut(t);
		}
		return 0;
	}

	/** Visual-only lean amount (0..1) for the parry counter: it builds
	 *  up, holds, then eases back. Returned exactly 0 outside the
	 *  motion. */
	static float slide(Entity e, float partial) {
		if (performing(e) instanceof Guard g
				&& !Double.isNaN(g.counterAt)) {
			// t is measured from 12 ticks after the counter. Before that point the lean ramps
			// toward 0.28, then it rises to 1 within 1.2 ticks, holds until t = 11, and eases back
			// over six ticks, because t - 3 - 8 equals t - 11.
			double t = now(partial) - g.counterAt - 12;
			if (t < 0) return 0.28f * (float)
					ChampionArtTimeline.smooth((t + 12) / 12);
			if (t < 1.2) return 0.28f + 0.72f * (float)
					ChampionArtTimeline.easeOut(t / 1.2);
			if (t < 11) return 1;
			return 1 - (float) ChampionArtTimeline.smooth((t - 3 - 8) / 6);
		}
		return 0;
	}

	/** Entities whose pose stack was pushed in the pre-render pass and
	 *  must be popped after their draw. */
	private static final Set<LivingEntity> TURNED =
			Collections.newSetFromMap(new WeakHashMap<>());

	/** Hides or rotates performing actors; each transform is applied
	 *  around the body and undone right after the entity's own draw. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderPre(RenderLivingEvent.Pre<?, ?> e) {
		// Registered at the lowest priority, so it runs after other listeners of this event.
		LivingEntity le = e.getEntity();
		// Cheap exit for the common case of an entity with no live art.
		if (PERFORMING.isEmpty()
				|| !PERFORMING.containsKey(le.m_19879_())) return;
		if (hidden(le)) {
			e.setCanceled(true);
			return;
		}
		float turn = flip(le, e.getPartialTick());
		float slide = slide(le, e.getPartialTick());
		float spin = spin(le, e.getPartialTick());
		// Nothing is pushed when all three amounts are zero, which keeps pushes and pops paired
		// through TURNED.
		if (turn == 0 && slide == 0 && spin == 0) return;
		PoseStack pose = e.getPoseStack();
		// The interpolated body yaw in radians. (cos yaw, 0, sin yaw) is the body's horizontal
		// sideways axis, used below for the lean and the roll.
		float yaw = Mth.m_14189_(e.getPartialTick(),
				le.f_20884_, le.f_20883_)
				* 0.017453292F;
		float height = le.m_20206_() * 0.5f;
		// Pushed here and popped in onRenderPost, but only for entities added to TURNED.
		pose.m_85836_();
		// Spins first: full turns about the vertical axis.
		if (spin != 0) pose.m_252781_(Axis.f_252436_
				.m_252977_(spin));
		// Slides next: drop the body and lean it about the sideways axis.
		if (slide != 0) {
			// Lowers the body by up to 0.42 blocks, then leans it by up to -36 degrees about a
			// pivot 0.6 of the way up its half-height.
			pose.m_252880_(0, -0.42f * slide, 0);
			pose.m_252880_(0, height * 0.6f, 0);
			pose.m_252781_(Axis.m_253057_(new Vector3f(Mth.m_14089_(yaw), 0,
							Mth.m_14031_(yaw)))
					.m_252977_(-36f * slide));
			pose.m_252880_(0, -height * 0.6f, 0);
		}
		if (turn != 0) {
			// Turns last: roll through the body's middle.
			pose.m_252880_(0, height, 0);
			pose.m_252781_(Axis.m_253057_(new Vector3f(
							Mth.m_14089_(yaw), 0,
							Mth.m_14031_(yaw)))
					.m_252977_(turn));
			pose.m_252880_(0, -height, 0);
		}
		// Recorded so the matching post event pops exactly once.
		TURNED.add(le);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderPost(RenderLivingEvent.Post<?, ?> e) {
		// Pops only for entities this class pushed; a removal from the weak set returns false
		// otherwise.
		if (TURNED.remove(e.getEntity())) e.getPoseStack().m_85849_();
	}

	@SubscribeEvent
	public static void onRender(RenderLevelStageEvent e) {
		// Drawing happens only at the after-weather stage.
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER)
			return;
		// Skips the camera work and painter setup when every list is empty, including the
		// crescent, clash and volley lists that never enter PERFORMING.
		if (RESCUES.isEmpty() && BARRAGES.isEmpty()
				&& BLESSINGS.isEmpty() && CURSES.isEmpty()
				&& ESCAPES.isEmpty() && VOLLEYS.isEmpty()
				&& MOONS.isEmpty() && VEILS.isEmpty()
				&& GUARDS.isEmpty() && SHADOWS.isEmpty()
				&& STEPS.isEmpty() && CRESCENTS.isEmpty()
				&& MIRRORS.isEmpty() && BRACES.isEmpty()
				&& CHARGES.isEmpty() && CLASHES.isEmpty()
				&& BREAKS.isEmpty() && VAULTS.isEmpty()
				&& HEAVES.isEmpty() && WHEELS.isEmpty()
				&& SWAPS.isEmpty() && SWEEPS.isEmpty()
				&& HOOKS.isEmpty() && ZIGS.isEmpty()
				&& TRIUMPHS.isEmpty() && INTERCEPTS.isEmpty()
				&& TAUNTS.isEmpty() && SNIPES.isEmpty()) return;
		ClientLevel lvl = ensure();
		if (lvl == null) return;
		Minecraft mc = Minecraft.m_91087_();
		Camera camera = mc.f_91063_.m_109153_();
		Vector3f left = camera.m_252775_();
		Vector3f top = camera.m_253028_();
		// The camera's left vector is negated to give right. The static frame is replaced for
		// every drawn frame and feeds at() and all of the billboard helpers.
		right = new Vec3(-left.x(), -left.y(), -left.z());
		up = new Vec3(top.x(), top.y(), top.z());
		float partial = e.getPartialTick();
		// Same fractional time as now(partial), read from the level that ensure has just checked.
		double now = lvl.m_46467_() + partial;
		KingFxPainter p = KingFxPainter.begin(e.getPoseStack(),
				camera.m_90583_());
		try {
			MoonCourtFx.draw(p, lvl, now, partial);
			ImperialVolleyFx.draw(p, lvl, now, partial);
			FoxArtsFx.draw(p, lvl, now, partial);
			GuardArtsFx.draw(p, lvl, now, partial);
			DuelFx.draw(p, lvl, now, partial);
			ManeuverFx.draw(p, lvl, now, partial);
		} finally {
			// finish runs even if a drawer throws, so the painter is always closed.
			p.finish();
		}
	}

	// ----------------- shared drawing primitives -----------------

	/** Billboard-plane point: center + sx * right + sy * up. */
	static Vec3 at(Vec3 o, double sx, double sy) {
		// Offsets o by sx along the camera right axis and sy along the camera up axis.
		return o.m_82549_(right.m_82490_(sx)).m_82549_(up.m_82490_(sy));
	}

	static void billboard(KingFxPainter p, VertexConsumer out, Vec3 c,
			double r, float[] col, float centre, float edge, int segments) {
		// Skips the disc when both alphas are near zero or the radius is not positive.
		if (centre <= 0.003f && edge <= 0.003f || r <= 0.0) return;
		// Full circle in segment steps. Each segment emits four vertices, centre, edge, edge,
		// centre, so it forms one triangle, alpha centre at the middle and edge at the rim.
		for (int i = 0; i < segments; i++) {
			double a0 = i * 6.2831855F / segments;
			double a1 = (i + 1) * 6.2831855F / segments;
			p.vertex(out, c, col, centre);
			p.vertex(out, at(c, Math.cos(a0) * r, Math.sin(a0) * r), col, edge);
			p.vertex(out, at(c, Math.cos(a1) * r, Math.sin(a1) * r), col, edge);
			p.vertex(out, c, col, centre);
		}
	}

	/** A camera-facing ring band between angles from and to, fading to
	 *  zero at its inner and outer edges (the caller pre-fades). */
	static void halo(KingFxPainter p, VertexConsumer out, Vec3 c,
			double r, double width, double from, double to, float[] col,
			float alpha, int segments) {
		// inner is clamped at zero, so a band wider than twice its radius fills in to the centre.
		if (alpha <= 0.003f || r <= 0.0) return;
		double inner = Math.max(0.0, r - width * 0.5);
		double outer = r + width * 0.5;
		// Angles are interpolated from from to to in radians. Each segment emits two quads, inner
		// to r and r to outer, with alpha zero at both edges and full at r.
		for (int i = 0; i < segments; i++) {
			double a0 = Mth.m_14139_(i / (double) segments, from, to);
			double a1 = Mth.m_14139_((i + 1) / (double) segments, from, to);
			double c0 = Math.cos(a0), s0 = Math.sin(a0);
			double c1 = Math.cos(a1), s1 = Math.sin(a1);
			p.vertex(out, at(c, c0 * inner, s0 * inner), col, 0);
			p.vertex(out, at(c, c0 * r, s0 * r), col, alpha);
			p.vertex(out, at(c, c1 * r, s1 * r), col, alpha);
			p.vertex(out, at(c, c1 * inner, s1 * inner), col, 0);
			p.vertex(out, at(c, c0 * r, s0 * r), col, alpha);
			p.vertex(out, at(c, c0 * outer, s0 * outer), col, 0);
			p.vertex(out, at(c, c1 * outer, s1 * outer), col, 0);
			p.vertex(out, at(c, c1 * r, s1 * r), col, alpha);
		}
	}

	/**
	 * A streak between two billboard-plane points around anchor o.
	 */
	static void line(KingFxPainter p, VertexConsumer out, Vec3 o,
			double ax, double ay, double bx, double by, double width,
			float[] col, float a0, float a1) {
		// Both ends are placed in the camera plane around o before the painter streaks between
		// them.
		p.streak(out, at(o, ax, ay), at(o, bx, by), width, col, a0, a1);
	}

	/** A four-point star at {@code c} (camera-facing by construction),
	 *  arm length {@code size}. */
	static void spark(KingFxPainter p, Vec3 c, double size, float[] col,
			float alpha) {
		// Two thin quads, a vertical and a horizontal diamond whose waists are 0.3 of the arm
		// length, form the four-point star.
		if (alpha <= 0.003f) return;
		p.vertex(p.glow, at(c, 0, size), col, alpha);
		p.vertex(p.glow, at(c, size * 0.3, 0), col, alpha);
		p.vertex(p.glow, at(c, 0, -size), col, alpha);
		p.vertex(p.glow, at(c, -size * 0.3, 0), col, alpha);
		p.vertex(p.glow, at(c, size, 0), col, alpha);
		p.vertex(p.glow, at(c, 0, size * 0.3), col, alpha);
		p.vertex(p.glow, at(c, -size, 0), col, alpha);
		p.vertex(p.glow, at(c, 0, -size * 0.3), col, alpha);
	}

	/** A deterministic pseudo-random [0,1] from an integer seed
	 *  (stable scatter patterns that survive re-renders). */
	static float hash(int seed) {
		// An integer mix. The low 16 bits divided by 65535 give a value from 0 to 1; seed 0 maps
		// to 0.
		int h = seed * 668265261;
		h ^= h >>> 15;
		h *= -2048144789;
		h ^= h >>> 13;
		return (h & 0xffff) / 65535f;
	}

	/** Horizontal direction of a vector (zero-length guarded). */
	static Vec3 horizontal(Vec3 v) {
		// Drops the vertical part and normalises, so (3, 5, 4) becomes (0.6, 0, 0.8). A near-zero
		// flat length returns +Z.
		Vec3 flat = new Vec3(v.f_82479_, 0, v.f_82481_);
		return flat.m_82556_() < 1e-6 ? new Vec3(0, 0, 1)
				: flat.m_82541_();
	}

	/**
	 * The entity position interpolated by the partial tick.
	 */
	static Vec3 feet(Entity e, float partial) {
		return e.m_20318_(partial);
	}

	/**
	 * A point 0.55 of the entity's height above its interpolated feet, the same offset the vault
	 * trail records.
	 */
	static Vec3 chest(Entity e, float partial) {
		return e.m_20318_(partial).m_82520_(0.0, e.m_20206_() * 0.55, 0.0);
	}

	/**
	 * Elapsed ticks from at to now; negative when at lies in the future.
	 */
	static double since(double now, double at) {
		return now - at;
	}

	/** Smooth 0..1 out-curve for fades after a normalized progress. */
	static float fade(double x) {
		// Inverse of the smooth curve: 1 at progress 0, falling to 0 at progress 1.
		return (float) (1.0 - ChampionArtTimeline.smooth(x));
	}
}
