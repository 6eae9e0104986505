/*
 * Runs the sponsor interventions of an arena bout on the server. Each side's sponsor (Father,
 * Mother, Perfect or Watcher) can be called, and its pending work is kept in static lists that
 * tick advances and clear empties. tick first runs effects on pending spears, roots, ashes,
 * weakenings and gazes, then fires Watcher answers that are due. After that, on every tenth tick
 * once the bout clock reaches EARLIEST, it rolls a 30% call for each side that worth judges in
 * enough trouble. artBegun and the Mother's call put Watcher answers in ANSWER, while a Father
 * spear marked met is taken by the rival Watcher through meet.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.TrueDamageService;
import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class ArenaSponsors {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final RandomSource RANDOM = RandomSource.m_216327_();
	/**
	 * Skill keys counted as great arts: artBegun only schedules a Watcher answer for these, and
	 * worth lets the Watcher act when any foe's current art is one of them.
	 */
	private static final Set<String> GREAT = Set.of("meteor", "cavalry", "full_moon", "five_arrows",
			"barrage", "war_stomp", "vault", "victory", "moon_rite", "ride", "flurry", "court", "plunge");
	/**
	 * Bout clock value before which tick never rolls a sponsor call.
	 */
	private static final int EARLIEST = 120;
	/**
	 * Fraction of the foes' summed m_21233_ that a landing Father spear splits evenly among them,
	 * before the fixed true damage in JUDGMENT_TRUE_EACH is added per foe.
	 */
	public static final float JUDGMENT_SHARE = 0.33f;
	public static final float JUDGMENT_TRUE_EACH = 50f;
	/**
	 * lands is the tick the spear strikes and called is the tick it was thrown. met marks a spear
	 * the rival Watcher will take at called + 66 instead of letting it land.
	 */
	private record Spear(EmberArenaKinds.Side side, UUID mark, Vec3 at, long lands, long called, boolean met) {}
	private record Gaze(EmberArenaKinds.Side side, long at) {}
	/**
	 * held maps each rooted foe's UUID to the position it is pinned back to until the tick in
	 * until; effects drops entries whose foe is gone or breaks free.
	 */
	private record Roots(EmberArenaKinds.Side side, java.util.Map<UUID, Vec3> held, long until) {}
	/**
	 * until is a tick number: the target burns until then, and the ash passes to another foe if
	 * the target dies first.
	 */
	private record Ash(EmberArenaKinds.Side side, UUID target, long until) {}
	private record Weaken(EmberArenaKinds.Side side, long at) {}
	private static final java.util.List<Weaken> WEAKEN = new java.util.ArrayList<>();
	private static final java.util.List<Spear> SPEARS = new java.util.ArrayList<>();
	private static final java.util.List<Roots> ROOTS = new java.util.ArrayList<>();

	/** The Mother holds the side's rooted foes this tick. */
	static boolean motherBlesses(EmberArenaKinds.Side side) {
		for (Roots roots : ROOTS) {
			if (roots.side() == side) {
				return true;
			}
		}
		return false;
	}

	/** The taken foe burns with the white ash this tick. */
	static boolean ashBurns(UUID target) {
		for (Ash ash : ASHES) {
			if (ash.target().equals(target)) {
				return true;
			}
		}
		return false;
	}
	private static final java.util.List<Ash> ASHES = new java.util.ArrayList<>();
	private static final java.util.List<Gaze> GAZES = new java.util.ArrayList<>();
	/**
	 * Tick at which each side's pending Watcher answer fires. A side with an entry here is skipped
	 * by the random sponsor roll and by artBegun.
	 */
	private static final java.util.Map<EmberArenaKinds.Side, Long> ANSWER = new java.util.HashMap<>();
	private static final java.util.Map<EmberArenaKinds.Side, Long> LAST_LOOK = new java.util.HashMap<>();

	private ArenaSponsors() {
	}

	/**
	 * Besides emptying every list and map, this also releases every hold in ArenaTimeStop.
	 */
	static void clear() {
		SPEARS.clear();
		ROOTS.clear();
		ASHES.clear();
		GAZES.clear();
		WEAKEN.clear();
		ANSWER.clear();
		LAST_LOOK.clear();
		ArenaTimeStop.clearHolds();
	}

	static void tick(long now) {
		// Pending work is frozen while any time stop runs, but its deadlines are absolute ticks,
		// so anything that falls due during the stop is handled on the first tick after it.
		if (ArenaTimeStop.any()) {
			return;
		}
		if (!EmberArena.fighting()) {
			// Once the bout ends, leftover sponsor state is wiped so that it cannot act in the
			// next bout.
			if (!SPEARS.isEmpty() || !ROOTS.isEmpty() || !ASHES.isEmpty() || !GAZES.isEmpty() || !ANSWER.isEmpty()) {
				clear();
			}
			return;
		}
		// effects runs before any new call this tick, so a work added below is first processed on
		// the next tick.
		effects(now);
		for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
			Long at = ANSWER.get(side);
			if (at != null && now >= at) {
				ANSWER.remove(side);
				// An answer only fires if the side still reports the Watcher as its sponsor and
				// its Watcher is not already committed to taking a Father spear.
				if (!meeting(side) && EmberTournament.sponsorFor(side) == EmberArenaKinds.Sponsor.WATCHER.ordinal()) {
					call(side, EmberArenaKinds.Sponsor.WATCHER, now, null);
				}
			}
		}
		if (EmberArena.boutClock() < EARLIEST || now % 10 != 0) {
			return;
		}
		for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
			int god = EmberTournament.sponsorFor(side);
			// A negative index means the side has no sponsor to call.
			if (god < 0 || ANSWER.containsKey(side) || meeting(side)) {
				continue;
			}
			EmberArenaKinds.Sponsor sponsor = EmberArenaKinds.Sponsor.values()[god];
			// Example: a side that worth approves has a 30% chance every 10 ticks, so on average
			// it calls within about 33 ticks.
			if (worth(side, sponsor) && RANDOM.m_188501_() < 0.3f) {
				call(side, sponsor, now, null);
			}
		}
	}

	/**
	 * True when the opposing side has a spear in flight that this side's Watcher will take; until
	 * then, this side's own sponsor is held back.
	 */
	private static boolean meeting(EmberArenaKinds.Side holder) {
		for (Spear spear : SPEARS) {
			if (spear.met() && spear.side() == holder.other()) {
				return true;
			}
		}
		return false;
	}

	/** Whether the side's sponsor is the Father or the Mother, whose works the Watcher can answer. */
	private static boolean answerable(EmberArenaKinds.Side other) {
		int god = EmberTournament.sponsorFor(other);
		return god == EmberArenaKinds.Sponsor.FATHER.ordinal() || god == EmberArenaKinds.Sponsor.MOTHER.ordinal();
	}

	/**
	 * Judges whether calling the given sponsor now would help the side. Both sides need at least
	 * one living fighter. own and foe are health shares from share. left is the number of ticks
	 * left in the bout, and counts as unlimited when boutLimit is zero or less. losing covers
	 * several cases: being well behind, being behind near the end, fighting alone against two or
	 * more, under 1200 ticks remaining, or CHECK_SPONSOR being set once the clock passes EARLIEST
	 * + 40.
	 */
	private static boolean worth(EmberArenaKinds.Side side, EmberArenaKinds.Sponsor sponsor) {
		java.util.List<LivingEntity> mine = EmberArena.fighters(side, true);
		java.util.List<LivingEntity> theirs = EmberArena.fighters(side.other(), true);
		if (mine.isEmpty() || theirs.isEmpty()) {
			return false;
		}
		float own = share(mine, EmberArena.fighters(side, false));
		float foe = share(theirs, EmberArena.fighters(side.other(), false));
		int left = EmberArena.boutLimit() <= 0 ? Integer.MAX_VALUE : EmberArena.boutLimit() - EmberArena.boutClock();
		boolean losing = own < foe - 0.25f
				|| (left < 12 * 50 && own < foe)
				|| (mine.size() == 1 && theirs.size() >= 2)
				|| left < 60 * 20
				|| (EmberTournament.CHECK_SPONSOR != null && EmberArena.boutClock() >= EARLIEST + 40);
		return switch (sponsor) {
			case FATHER -> {
				// Example: three foes with m_21233_ of 200 each sum to 600, so each takes 0.33 ×
				// 600 / 3 + 50 = 116. kills is then true if any foe's m_21223_ plus m_6103_ is
				// below 92.8.
				float each = JUDGMENT_SHARE * maxSum(theirs) / theirs.size() + JUDGMENT_TRUE_EACH;
				boolean kills = theirs.stream().anyMatch(t -> t.m_21223_() + t.m_6103_() < each * 0.8f);
				yield (theirs.size() >= 3 && foe > 0.5f) || kills || losing;
			}
			case MOTHER -> {
				// Counts allies below half of m_21233_. pressed needs any foe within m_20270_ 8 of
				// any ally. With four allies, two must be hurt.
				long hurt = mine.stream().filter(u -> u.m_21223_() < u.m_21233_() * 0.5f).count();
				boolean pressed = mine.stream().anyMatch(u -> theirs.stream().anyMatch(t -> t.m_20270_(u) < 8.0));
				yield (hurt >= Math.max(1, mine.size() / 2) && pressed) || losing;
			}
			case PERFECT -> {
				LivingEntity low = lowest(theirs);
				boolean key = low instanceof NewKingBossEntity
						|| (low instanceof OldKingdomLegionEntity l && l.isChampion()
								&& l.getLegionKind() == OldKingdomLegionKind.YUESHEN);
				float ratio = low.m_21223_() / Math.max(1f, low.m_21233_());
				yield (key && ratio < 0.5f) || ratio < 0.35f || losing;
			}
			case WATCHER -> {
				// Against a Father or Mother sponsor, the Watcher waits to answer their works and
				// only acts on its own near the end, or under CHECK_SPONSOR once the bout clock
				// reaches 400.
				if (answerable(side.other())) {
					yield left < 500 || (EmberTournament.CHECK_SPONSOR != null && EmberArena.boutClock() >= 400);
				}
				boolean art = theirs.stream().anyMatch(t -> GREAT.contains(EmberArenaFeed.artOf(t)));
				yield art || own < foe - 0.25f || left < 60 * 20
						|| (EmberTournament.CHECK_SPONSOR != null && EmberArena.boutClock() >= EARLIEST + 40);
			}
		};
	}

	/** A great art begins: the rival Watcher may answer it after a short delay. */
	static void artBegun(LivingEntity unit, int unitSide, String skill) {
		if (!EmberArena.fighting() || !GREAT.contains(skill)
				|| unitSide < 0 || unitSide > 1 || ArenaTimeStop.any()) {
			return;
		}
		// unitSide is the art user's side; the answer belongs to the opposite side, and only when
		// that side's sponsor is the Watcher.
		EmberArenaKinds.Side holder = EmberArenaKinds.Side.values()[unitSide].other();
		if (EmberTournament.sponsorFor(holder) != EmberArenaKinds.Sponsor.WATCHER.ordinal()
				|| ANSWER.containsKey(holder) || meeting(holder)) {
			return;
		}
		boolean other = answerable(holder.other());
		// No answer is scheduled when the art user's side has a Father or Mother sponsor, since
		// those are answered through the spear or the Mother's call. No answer is scheduled in the
		// first 60 ticks of the bout either.
		if (other || EmberArena.boutClock() < 60) {
			return;
		}
		if (RANDOM.m_188501_() > 0.6f) {
			return;
		}
		// The due tick is taken from the unit's level, using m_46467_ plus 15 plus a random
		// m_188503_(25) offset. Rolls above 0.6 returned earlier, so about 60% of great arts are
		// answered.
		ANSWER.put(holder, unit.m_9236_().m_46467_() + 15 + RANDOM.m_188503_(25));
	}

	private static void call(EmberArenaKinds.Side side, EmberArenaKinds.Sponsor sponsor, long now, LivingEntity about) {
		EmberArena.fighters(side, true);
		java.util.List<LivingEntity> theirs = EmberArena.fighters(side.other(), true);
		if (theirs.isEmpty()) {
			return;
		}
		// The sponsor is reported as used before its effect is queued; the call is skipped
		// entirely when no foe is alive.
		EmberTournament.sponsorUsed(side);
		LOGGER.info("ARENA SERIES sponsor {} called by {}", sponsor, side);
		switch (sponsor) {
			case FATHER -> {
				// The spear aims at the foe nearest the foes' mean position; its landing tick
				// comes from ArenaSponsorShow.landing for that point.
				LivingEntity mark = centreOf(theirs);
				Vec3 at = mark.m_20182_();
				// Against a Watcher sponsor, 90% of spears are marked met and taken before
				// landing.
				boolean met = EmberTournament.sponsorFor(side.other()) == EmberArenaKinds.Sponsor.WATCHER.ordinal()
						&& RANDOM.m_188501_() < 0.9f;
				SPEARS.add(new Spear(side, mark.m_20148_(), at, now + ArenaSponsorShow.landing(at), now, met));
				EmberArenaFeed.sponsor(side.ordinal(), sponsor, 0, mark);
			}
			case MOTHER -> {
				java.util.Map<UUID, Vec3> held = new java.util.HashMap<>();
				for (LivingEntity foe : theirs) {
					if (foe instanceof NewKingBossEntity king && NewKingWarStompAbility.isActive(king)) {
						continue; // a King mid war stomp is not rooted
					}
					held.put(foe.m_20148_(), foe.m_20182_());
				}
				ROOTS.add(new Roots(side, held, now + 200));
				EmberArenaFeed.sponsor(side.ordinal(), sponsor, 0, null);
				if (EmberTournament.sponsorFor(side.other()) == EmberArenaKinds.Sponsor.WATCHER.ordinal()
						&& RANDOM.m_188501_() < 0.9f) {
					ANSWER.put(side.other(), now + 30 + RANDOM.m_188503_(40)); // the Watcher answers shortly after
				}
			}
			case PERFECT -> {
				LivingEntity low = lowest(theirs);
				ASHES.add(new Ash(side, low.m_20148_(), now + 200));
				EmberArenaFeed.sponsor(side.ordinal(), sponsor, 0, low);
			}
			case WATCHER -> {
				GAZES.add(new Gaze(side, now + 60));
				EmberArenaFeed.sponsor(side.ordinal(), sponsor, 0, null);
			}
		}
	}

	private static void effects(long now) {
		java.util.Iterator<Spear> spearIt = SPEARS.iterator();
		while (spearIt.hasNext()) {
			Spear spear = spearIt.next();
			// A met spear is resolved 66 ticks after the throw, whether or not its landing tick
			// has passed.
			if (spear.met() && now >= spear.called() + 80 - 14) {
				spearIt.remove();
				meet(spear);
				continue;
			}
			if (now < spear.lands()) {
				continue;
			}
			spearIt.remove();
			// The foe list is read at landing, so every foe alive at that tick is hit, not only
			// those alive when the spear was thrown.
			java.util.List<LivingEntity> theirs = EmberArena.fighters(spear.side().other(), true);
			if (theirs.isEmpty()) {
				continue;
			}
			// The split is recomputed from the foes present at landing, so the per-foe share can
			// differ from the one worth estimated.
			float each = JUDGMENT_SHARE * maxSum(theirs) / theirs.size();
			float pure = JUDGMENT_TRUE_EACH;
			LivingEntity mark = EmberArena.fighter(spear.mark());
			EmberArenaFeed.sponsor(spear.side().ordinal(), EmberArenaKinds.Sponsor.FATHER, 1, mark);
			for (LivingEntity foe : theirs) {
				foe.f_19802_ = 0;
				foe.m_6469_(source(foe, ModDamageSources.ARENA_JUDGMENT), each);
				// The true-damage hit is skipped for a foe that no longer passes m_6084_ after the
				// first hit.
				if (!foe.m_6084_()) {
					continue;
				}
				foe.f_19802_ = 0;
				TrueDamageService.deal(foe, source(foe, ModDamageSources.ARENA_JUDGMENT_TRUE), pure);
			}
			EmberArena.slowMoment();
			LOGGER.info("ARENA SERIES judgment lands: {} + {} true each on {}", each, pure, theirs.size());
		}
		java.util.Iterator<Roots> rootIt = ROOTS.iterator();
		while (rootIt.hasNext()) {
			Roots roots = rootIt.next();
			if (now >= roots.until()) {
				rootIt.remove();
				EmberArenaFeed.sponsor(roots.side().ordinal(), EmberArenaKinds.Sponsor.MOTHER, 2, null);
				continue;
			}
			java.util.Iterator<java.util.Map.Entry<UUID, Vec3>> heldIt = roots.held().entrySet().iterator();
			while (heldIt.hasNext()) {
				java.util.Map.Entry<UUID, Vec3> entry = heldIt.next();
				LivingEntity foe = EmberArena.fighter(entry.getKey());
				if (foe == null || !foe.m_6084_()) {
					heldIt.remove();
					continue;
				}
				if (foe instanceof NewKingBossEntity king && NewKingWarStompAbility.isActive(king)) {
					heldIt.remove(); // a war stomp breaks the roots
					EmberArenaFeed.sponsor(roots.side().ordinal(), EmberArenaKinds.Sponsor.MOTHER, 3, foe);
					continue;
				}
				anchor(foe, entry.getValue());
			}
			// The Mother heals every 20 ticks, counted back from the end. A root added at tick t
			// is first seen at t + 1, which gives 9 heals, at 180 down to 20 ticks left, of 1.5%
			// of m_21233_ each, or 13.5% in total.
			if ((roots.until() - now) % 20 == 0) {
				for (LivingEntity ally : EmberArena.fighters(roots.side(), true)) {
					ally.m_5634_(ally.m_21233_() * 0.015f);
				}
			}
		}
		// New ashes are gathered in passed and only added after the loop, because adding to ASHES
		// while its iterator is open would throw ConcurrentModificationException.
		java.util.List<Ash> passed = new java.util.ArrayList<>();
		java.util.Iterator<Ash> ashIt = ASHES.iterator();
		while (ashIt.hasNext()) {
			Ash ash = ashIt.next();
			LivingEntity target = EmberArena.fighter(ash.target());
			if (now >= ash.until() || target == null || !target.m_6084_()) {
				ashIt.remove();
				if (now >= ash.until()) {
					EmberArenaFeed.sponsor(ash.side().ordinal(), EmberArenaKinds.Sponsor.PERFECT, 2, target);
					continue;
				}
				java.util.List<LivingEntity> rest = EmberArena.fighters(ash.side().other(), true);
				// A foe already burning, or already chosen by another passing ash this tick,
				// cannot take the ash again.
				rest.removeIf(u -> ashBurns(u.m_20148_())
						|| passed.stream().anyMatch(p -> p.target().equals(u.m_20148_())));
				if (rest.isEmpty()) {
					EmberArenaFeed.sponsor(ash.side().ordinal(), EmberArenaKinds.Sponsor.PERFECT, 2, target);
					continue;
				}
				LivingEntity next = lowest(rest);
				// The passed ash starts a full 200 ticks on the new target rather than keeping the
				// old deadline.
				passed.add(new Ash(ash.side(), next.m_20148_(), now + 200));
				EmberArenaFeed.sponsor(ash.side().ordinal(), EmberArenaKinds.Sponsor.PERFECT, 3, next);
				LOGGER.info("ARENA SERIES white ash passes to {}", next.m_6095_().m_20675_());
				continue;
			}
			// Same 20-tick count as the roots: 9 burns of 2.5% of the target's m_21233_ as true
			// damage, 22.5% in total.
			if ((ash.until() - now) % 20 == 0) {
				target.f_19802_ = 0;
				TrueDamageService.deal(target, source(target, ModDamageSources.ARENA_WHITE_ASH),
						target.m_21233_() * 0.025f);
			}
		}
		ASHES.addAll(passed);
		java.util.Iterator<Weaken> weakenIt = WEAKEN.iterator();
		while (weakenIt.hasNext()) {
			Weaken weaken = weakenIt.next();
			if (now < weaken.at()) {
				continue;
			}
			weakenIt.remove();
			for (LivingEntity foe : EmberArena.fighters(weaken.side(), true)) {
				// Lasts 200 ticks at amplifier 0 on every living fighter of the side caught by the
				// gaze.
				foe.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0, false, true, true));
			}
			EmberArenaFeed.sponsor(weaken.side().other().ordinal(), EmberArenaKinds.Sponsor.WATCHER, 6, null);
		}
		java.util.Iterator<Gaze> gazeIt = GAZES.iterator();
		while (gazeIt.hasNext()) {
			Gaze gaze = gazeIt.next();
			if (now < gaze.at()) {
				continue;
			}
			gazeIt.remove();
			fall(gaze, now);
		}
	}

	/**
	 * A gaze lands 60 ticks after the Watcher is called. It interrupts every living fighter on the
	 * opposing side, then holds that side in time for 150 ticks. After that it queues a weakening
	 * due one tick later, which waits for the first tick that is not stopped.
	 */
	private static void fall(Gaze gaze, long now) {
		ServerLevel level = EmberArena.arenaLevel();
		if (level == null) {
			return;
		}
		EmberArenaKinds.Side held = gaze.side().other();
		java.util.List<LivingEntity> theirs = EmberArena.fighters(held, true);
		for (LivingEntity foe : theirs) {
			interrupt(foe, now);
		}
		ArenaTimeStop.hold(level, EmberArena.fieldMiddle(), held.ordinal(), 150);
		WEAKEN.add(new Weaken(held, now + 1));
		EmberArenaFeed.sponsor(gaze.side().ordinal(), EmberArenaKinds.Sponsor.WATCHER, 4, null);
		LOGGER.info("ARENA SERIES gaze falls on {}: {} held", held, theirs.size());
	}

	/**
	 * Taking a spear consumes the Watcher side's sponsor and starts a 180-tick hold with side -1.
	 * The spear is already removed, so it never lands.
	 */
	private static void meet(Spear spear) {
		ServerLevel level = EmberArena.arenaLevel();
		if (level == null) {
			return;
		}
		EmberArenaKinds.Side holder = spear.side().other();
		EmberTournament.sponsorUsed(holder);
		EmberArenaFeed.sponsor(holder.ordinal(), EmberArenaKinds.Sponsor.WATCHER, 0, null);
		EmberArenaFeed.sponsor(holder.ordinal(), EmberArenaKinds.Sponsor.WATCHER, 5,
				EmberArena.fighter(spear.mark()));
		ArenaTimeStop.hold(level, EmberArena.fieldMiddle(), -1, 180); // the field holds very still
		LOGGER.info("ARENA SERIES sponsor WATCHER called by {} against the FATHER: the spear is taken", holder);
	}

	/** Cancels whatever the unit is casting and resets its duel reads. */
	private static void interrupt(LivingEntity unit, long now) {
		if (unit instanceof ArenaKnightEntity knight) {
			ArenaKnightBrain.veto(knight, now);
		}
		NewKingChampionAbilityRuntime.cancel(unit);
		IronCavalryHandler.cancelActor(unit);
		DungeonMeteorFallAbility.cancelActor(unit);
		if (unit instanceof NewKingBossEntity king) {
			LoneKingAbilityDirector.veto(king, now, 150);
			NewKingWarStompAbility.cancelEncounter(king.getEncounterId());
		}
		DuelReads.clear(unit.m_20148_());
		// The unit's duel reads are cleared, then an opening is set to end 150 ticks from now,
		// matching the gaze's time hold.
		DuelReads.opening(unit, now + 150);
	}

	/** Pins a unit in place: stops its path, drops horizontal and upward motion, and pulls it back if it drifted. */
	private static void anchor(LivingEntity unit, Vec3 at) {
		if (unit instanceof Mob mob) {
			mob.m_21573_().m_26573_();
		}
		Vec3 v = unit.m_20184_();
		// Downward motion is kept so a rooted unit still falls, while any upward or sideways
		// motion is dropped.
		unit.m_20334_(0.0, Math.min(0.0, v.f_82480_), 0.0);
		// Positions are compared with their vertical part scaled by the (1, 0, 1) arguments. Drift
		// beyond 0.35 snaps the unit back, to a height no lower than half a block under its
		// current one.
		if (unit.m_20182_().m_82542_(1, 0, 1).m_82554_(at.m_82542_(1, 0, 1)) > 0.35) {
			unit.m_6021_(at.f_82479_, Math.max(at.f_82480_, unit.m_20186_() - 0.5), at.f_82481_);
		}
		unit.f_19864_ = true;
	}

	/** Whether a unit is rooted or frozen by stopped time this tick. */
	static boolean held(LivingEntity unit) {
		UUID id = unit.m_20148_();
		for (Roots roots : ROOTS) {
			if (roots.held().containsKey(id)) {
				return true;
			}
		}
		return ArenaTimeStop.frozen(unit);
	}

	/**
	 * Builds the damage source from the target level's registry entry for the given damage type
	 * key.
	 */
	private static DamageSource source(LivingEntity target, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type) {
		return new DamageSource(target.m_9236_().m_9598_()
				.m_175515_(Registries.f_268580_).m_246971_(type));
	}

	private static float maxSum(java.util.List<LivingEntity> units) {
		float sum = 0f;
		for (LivingEntity u : units) {
			sum += u.m_21233_();
		}
		return sum;
	}

	/**
	 * The living units' m_21223_ plus m_6103_, divided by the m_21233_ of every unit, alive or
	 * not. Example: two living units of max 100 at 50 + 0 and 30 + 10, plus one dead unit of max
	 * 100, give 90 / 300 = 0.3. A total of zero returns 0.
	 */
	private static float share(java.util.List<LivingEntity> alive, java.util.List<LivingEntity> all) {
		float left = 0f;
		float max = 0f;
		for (LivingEntity u : all) {
			max += u.m_21233_();
		}
		for (LivingEntity u : alive) {
			left += u.m_21223_() + u.m_6103_();
		}
		return max <= 0f ? 0f : left / max;
	}

	/**
	 * The list must not be empty. Ties keep the earlier unit, since only a strictly lower
	 * health-plus-m_6103_ value replaces the current pick.
	 */
	private static LivingEntity lowest(java.util.List<LivingEntity> units) {
		LivingEntity low = units.get(0);
		for (LivingEntity u : units) {
			if (u.m_21223_() + u.m_6103_() < low.m_21223_() + low.m_6103_()) {
				low = u;
			}
		}
		return low;
	}

	/**
	 * Averages the positions, then returns the unit closest to that mean by m_20238_. Example:
	 * units at x = 0, 0 and 9 have a mean of 3, so the first unit at 0 is returned.
	 */
	private static LivingEntity centreOf(java.util.List<LivingEntity> units) {
		Vec3 sum = Vec3.f_82478_;
		for (LivingEntity u : units) {
			sum = sum.m_82549_(u.m_20182_());
		}
		Vec3 mid = sum.m_82490_(1.0 / units.size());
		LivingEntity best = units.get(0);
		for (LivingEntity u : units) {
			if (u.m_20238_(mid) < best.m_20238_(mid)) {
				best = u;
			}
		}
		return best;
	}

	static ServerLevel level(LivingEntity unit) {
		return (ServerLevel) unit.m_9236_();
	}
}
