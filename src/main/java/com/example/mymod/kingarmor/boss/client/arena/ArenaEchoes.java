package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.EmberTournament;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ensouling and the fall, observed from the iron row. During the draw, seeds fly
 * from each coach's hand to the spot where a fighter will stand, and the fighter
 * stays unseen until his mind catches. A fallen fighter burns where he lies, and
 * his soul takes flight to his side's brazier.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaEchoes {

    /**
     * Static-only holder; never instantiated.
     */
    private ArenaEchoes() {}

    private enum Kind { SEED, SOUL }

    /**
     * One particle trail from `from` to `to`. A SEED runs from a coach's hand to a fighter's spot,
     * and a SOUL runs from a fallen fighter to a brazier.
     */
    private static final class Flight {
        final Kind kind;
        final EmberArenaKinds.Side side;
        final Vec3 from, to;
        final long start, duration;
        /** Seeds hang over the floor until their minds answer; souls run out their full arc. */
        long hangUntil;
        Flight(Kind kind, EmberArenaKinds.Side side, Vec3 from, Vec3 to, long start, long duration) {
            this.kind = kind; this.side = side; this.from = from; this.to = to;
            this.start = start; this.duration = duration;
        }
        Vec3 at(long now) {
            // Progress is clamped to 0..1, so a flight past its duration stays at `to`.
            double t = Mth.m_14008_(((double) (now - start)) / duration, 0, 1);
            // Smoothstep easing: slow at both ends. For example, t = 0.25 gives e = 0.15625.
            double e = t * t * (3 - 2 * t);
            Vec3 p = from.m_165921_(to, e);
            // The arc peaks at mid-flight at 28% of the straight distance. A 10-block flight rises
            // 2.8 blocks at t = 0.5.
            double lift = from.m_82554_(to) * 0.28;
            return p.m_82520_(0, Math.sin(t * Math.PI) * lift, 0);
        }
    }

    private static final List<Flight> FLIGHTS = new ArrayList<>();
    /** entityId -> the time it may appear; unseen until its mind has caught. */
    private static final Map<Integer, Long> BIRTH = new HashMap<>();
    /** Minds already answered, so the cast plays once per summoning. */
    private static final Set<Integer> RISEN = new HashSet<>();
    /** Units spent: burned to ash. Never seen again. */
    private static final Set<Integer> GONE = new HashSet<>();
    /**
     * Units that are known fallen but not yet spent: entityId -> when they
     * ash. The ash is drawn on the fallen unit itself, so the seconds of ash
     * read as a body burning rather than floating smoke.
     */
    private static final Map<Integer, Long> DYING = new HashMap<>();
    /** Last spot seen for each unit in {@link #DYING}, per tick. */
    private static final Map<Integer, Vec3> DYING_AT = new HashMap<>();
    /** How long a fighter burns before he is gone entirely. */
    private static final long ASH_MS = 3300L;
    /** Each side's souls still in flight to a brazier. */
    private static final int[] inflight = new int[2];
    /** Seeds already launched, key = side * 32 + i, so each flies once. */
    private static final java.util.Set<Integer> LAUNCHED = new java.util.HashSet<>();
    /**
     * -1 whenever the stage is not DRAW, so re-entering any draw always counts as a new key.
     */
    private static int drawKey = -1;

    private static boolean on() { return ArenaSeries.active() && ArenaVenue.shown(); }

    /** How many of one side stand fully ensouled: living, answered, and not yet fallen. */
    static int burning(EmberArenaKinds.Side side) {
        EmberTournamentPacket s = ArenaSeries.state();
        if (s == null) return 0;
        // Once onState has recorded births, counting switches from the plan's lots to the actual
        // ground.
        if (s.stage() == EmberArenaKinds.Stage.DRAW && BIRTH.isEmpty()) {
            // The seeds are taking hold; count the ones whose plan has bitten.
            List<Integer> picks = side == EmberArenaKinds.Side.LEFT ? s.left() : s.right();
            int n = 0;
            for (int i = 0; i < picks.size(); i++)
                if (drawTick() >= lot(s, side, i)) n++;
            return n;
        }
        // The gate and the intermission are never ours: the ground is empty.
        if (s.stage() == EmberArenaKinds.Stage.OPENING
                || s.stage() == EmberArenaKinds.Stage.INTERMISSION) return 0;
        // Otherwise read the ground: how many of this side are alive, plus souls still flying.
        int live = 0;
        EmberArenaStatePacket state = EmberArenaClient.state;
        Minecraft mc = Minecraft.m_91087_();
        if (state != null && mc.f_91073_ != null) {
            for (EmberArenaStatePacket.UnitView v : state.units()) {
                if (v.side() != side.ordinal()) continue;
                if (GONE.contains(v.entityId())) continue;
                // Dying still stands until the ash is taken: those embers
                // gutter one by one as their bodies burn out below.
                if (DYING.containsKey(v.entityId())) { live++; continue; }
                Entity e = mc.f_91073_.m_6815_(v.entityId());
                if (e instanceof LivingEntity le && le.m_6084_()) live++;
            }
        }
        // Capped at 6. Souls still flying count for their side until they land.
        return Math.min(6, live + inflight[side.ordinal()]);
    }

    /** Fractional ticks since the draw began; only honest inside the draw stage. */
    private static double drawTick() {
        // Milliseconds to ticks at 50 ms each. For example, 1000 ms after stageAt gives 20.0.
        return (Util.m_137550_() - ArenaSeries.stageAt()) / 50.0;
    }

    /** The draw tick at which a combatant's lot falls, per the round's plan. */
    private static int lot(EmberTournamentPacket s, EmberArenaKinds.Side side, int i) {
        return ArenaSeries.plan().lot(side.ordinal(), i);
    }

    /** Where a fighter takes the floor, by his seat in the formation. */
    static Vec3 spot(EmberTournamentPacket s, EmberArenaKinds.Side side, int i) {
        List<Integer> picks = side == EmberArenaKinds.Side.LEFT ? s.left() : s.right();
        List<EmberArenaKinds.Unit> units = picks.stream()
                .map(u -> EmberArenaKinds.Unit.values()[Math.floorMod(u,
                        EmberArenaKinds.Unit.values().length)]).toList();
        List<Vec3> at = EmberTournament.formation(units, side);
        // A seat beyond the formation falls back to the arena middle.
        return i < at.size() ? ArenaVenue.middle().m_82549_(at.get(i)) : ArenaVenue.middle();
    }

    /** Interleaves the sides: left picks take even slots, right picks odd. */
    static int order(EmberArenaKinds.Side side, int i) { return i * 2 + side.ordinal(); }

    /** When a mind rises: after the plan's spawn tick, a gap per mind in order. */
    static long birthTime(int order) {
        // In ms: with spawn = 40 and order 3, that is stageAt + 2000 + 250 + 450 = stageAt + 2700.
        return ArenaSeries.stageAt() + ArenaSeries.plan().spawn() * 50L + 250L + order * 3 * 50L;
    }

    static void onState(EmberArenaStatePacket packet) {
        EmberTournamentPacket s = ArenaSeries.state();
        if (s == null || !ArenaSeries.active()) {
            BIRTH.clear(); GONE.clear();
            DYING.clear(); DYING_AT.clear();
            return;
        }
        // Births are assigned only while the draw is being edited. Other packets leave BIRTH
        // unchanged.
        if (s.stage() != EmberArenaKinds.Stage.DRAW || packet.state() != EmberArenaKinds.State.EDIT) return;
        // Packet order gives each unit its pick index within its side.
        int[] count = new int[2];
        for (EmberArenaStatePacket.UnitView v : packet.units()) {
            // A unit already in BIRTH keeps its first time, and negative ids are skipped.
            if (v.entityId() < 0) continue;
            EmberArenaKinds.Side side = v.side() == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
            int pick = count[side.ordinal()]++;
            if (BIRTH.containsKey(v.entityId())) continue;
            BIRTH.put(v.entityId(), birthTime(order(side, pick)));
        }
    }

    /**
     * A fighter's body falls. Record his final spot and let him burn where he
     * stands.
     */
    static void fall(int entityId) {
        if (!on()) return;
        Minecraft mc = Minecraft.m_91087_();
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(entityId);
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
        // Ignored without both a view and a live entity, and for units already dying or gone, so
        // each fall is recorded once.
        if (v == null || e == null || GONE.contains(entityId) || DYING.containsKey(entityId)) return;
        DYING.put(entityId, Util.m_137550_() + ASH_MS);
        // One block above the feet. tickDying moves this to the bounding-box centre while the
        // entity exists.
        DYING_AT.put(entityId, e.m_20182_().m_82520_(0, 1.0, 0));
        // The coach answers a fallen king or unique unit as a great loss.
        EmberArenaKinds.Side esc = v.side() == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
        EmberArenaKinds.Unit who = ArenaBroadcast.unit(v);
        ArenaCoaches.fell(esc, who == EmberArenaKinds.Unit.KING || who.unique);
    }

    /** The unit leaves the world: burst him to ash and carry his soul off. */
    private static void ash(int entityId) {
        Minecraft.m_91087_();
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(entityId);
        // Both entries are dropped before the guard, so a unit that fails it is no longer dying
        // either.
        Vec3 at = DYING_AT.remove(entityId); DYING.remove(entityId);
        // GONE.add is false for a second call, so the burst and soul happen once per unit.
        if (v == null || at == null || !GONE.add(entityId)) return;
        EmberArenaKinds.Side side = v.side() == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
        // A poof where he lay, then his soul flies on to his side's brazier.
        burst(at, 30, ParticleTypes.f_123783_, 0.25);
        burst(at, 24, ParticleTypes.f_123790_, 0.2);
        burst(at, 40, ParticleTypes.f_123744_, 0.35);
        burst(at, 10, ParticleTypes.f_123756_, 0.10);
        burst(at, 14, ParticleTypes.f_123755_, 0.12);
        // The unit is already in GONE and this soul is not yet in inflight, so this picks the
        // brazier for the side's remaining count, at least 0.
        int left = Math.max(0, burning(side) - 1);
        inflight[side.ordinal()]++;
        FLIGHTS.add(new Flight(Kind.SOUL, side, at, ArenaVenue.brazier(side, left).m_82520_(0, 0.6, 0),
                Util.m_137550_(), 1100L));
    }

    /**
     * Burn down every unit mid-fall: particles where he stands, growing as his
     * time runs out, and the ash taken once his moment is up.
     */
    private static void tickDying(Minecraft mc, long now) {
        // Iterates over a copy because ash() removes from DYING mid-loop.
        for (Integer id : java.util.List.copyOf(DYING.keySet())) {
            long due = DYING.get(id);
            Entity e = mc.f_91073_.m_6815_(id);
            if (e != null) DYING_AT.put(id, e.m_20191_().m_82399_());
            if (now >= due) { ash(id); continue; }
            // For example, with 1650 ms left k = 0.5. That gives 3 particles this tick, each with
            // a 50% chance of the first type.
            float k = 1f - (due - now) / (float) ASH_MS; // 0 just fallen .. 1 ash
            Vec3 at = DYING_AT.get(id);
            if (at == null) continue;
            RandomSource r = mc.f_91073_.f_46441_;
            for (int i = 0; i < 1 + (int) (k * 4); i++) {
                mc.f_91073_.m_7106_(r.m_188501_() < k ? ParticleTypes.f_123783_ : ParticleTypes.f_123762_,
                        at.f_82479_ + (r.m_188500_() - 0.5) * 0.9,
                        at.f_82480_ - 0.6 + r.m_188500_() * 0.8,
                        at.f_82481_ + (r.m_188500_() - 0.5) * 0.9,
                        0, 0.02 + 0.04 * k, 0);
            }
        }
    }

    /** Before a fighter has risen, or once he is ash, he simply is not drawn. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Fast path: nothing is hidden outside a draw's lifetime.
        if (BIRTH.isEmpty() && GONE.isEmpty()) return;
        int id = event.getEntity().m_19879_();
        if (GONE.contains(id)) { event.setCanceled(true); return; }
        Long birth = BIRTH.get(id);
        if (birth != null && Util.m_137550_() < birth) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // forget() runs only when something is held, not on every idle tick.
        if (!on() || mc.f_91073_ == null) { if (!FLIGHTS.isEmpty() || !BIRTH.isEmpty() || !GONE.isEmpty() || !DYING.isEmpty()) forget(); return; }
        EmberTournamentPacket s = ArenaSeries.state();
        long now = Util.m_137550_();
        // A new draw means fresh bodies: shed the previous round's ash and echoes.
        int key = s.stage() == EmberArenaKinds.Stage.DRAW ? s.round() * 4 + 1 : -1;
        if (key != drawKey) {
            // Only entering a draw clears state. Leaving one keeps souls and ash running.
            if (key >= 0) {
                GONE.clear();
                DYING.clear(); DYING_AT.clear();
                BIRTH.clear();
                RISEN.clear(); LAUNCHED.clear();
                // Souls already flying keep going, but their counts are reset. Line 336 clamps at
                // 0 for them.
                FLIGHTS.removeIf(f -> f.kind == Kind.SEED);
                inflight[0] = inflight[1] = 0;
            }
            drawKey = key;
        }

        if (s.stage() == EmberArenaKinds.Stage.DRAW) seeds(s, now);
        tickDying(mc, now);

        // The mind catches: one cast where each body now stands.
        for (Map.Entry<Integer, Long> b : BIRTH.entrySet()) {
            // RISEN.add marks the unit before the entity lookup, so a body absent at its time gets
            // no cast later.
            if (now < b.getValue() || !RISEN.add(b.getKey())) continue;
            Entity e = mc.f_91073_.m_6815_(b.getKey());
            if (e == null) continue;
            Vec3 at = e.m_20182_();
            // A ring of 26 particles at radius 0.7 with a slight outward drift.
            for (int i = 0; i < 26; i++) {
                double a = i / 26.0 * Math.PI * 2;
                mc.f_91073_.m_7106_(ParticleTypes.f_123744_, at.f_82479_ + Math.cos(a) * 0.7, at.f_82480_ + 0.1,
                        at.f_82481_ + Math.sin(a) * 0.7, Math.cos(a) * 0.04, 0.12 + 0.08 * Math.random(), Math.sin(a) * 0.04);
            }
            burst(at.m_82520_(0, 1.0, 0), 24, ParticleTypes.f_123744_, 0.18);
            burst(at.m_82520_(0, 0.4, 0), 6, ParticleTypes.f_123756_, 0.1);
            // Pitch cycles 0.8, 0.9, 1.0, 0.7 for the 1st to 4th minds.
            ArenaBroadcast.play(SoundEvents.f_11705_, 0.7f + 0.1f * (RISEN.size() % 4), 0.32f);
            // The crowd answers the first mind that catches.
            if (RISEN.size() == 1) ArenaCrowdAudio.ooh(0.55f);
        }

        flights(now);
    }

    /** Launch every seed whose lot and hold have passed, each one once. */
    private static void seeds(EmberTournamentPacket s, long now) {
        double t = drawTick();
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            List<Integer> picks = side == EmberArenaKinds.Side.LEFT ? s.left() : s.right();
            for (int i = 0; i < picks.size(); i++) {
                // A seed launches only after both its lot and its hold have passed in draw ticks.
                if (t < lot(s, side, i) + ArenaSeries.plan().hold(side.ordinal(), i)) continue;
                // The key side * 32 + i stays distinct for up to 32 picks per side.
                if (!LAUNCHED.add(side.ordinal() * 32 + i)) continue;
                Flight f = new Flight(Kind.SEED, side, ArenaCoaches.hand(side),
                        spot(s, side, i).m_82520_(0, 1.1, 0), now, 900L);
                // The seed lingers at its spot until the same time the body may render.
                f.hangUntil = birthTime(order(side, i)); // hover until the mind catches
                FLIGHTS.add(f);
                ArenaBroadcast.play(SoundEvents.f_11874_, 1.5f, 0.22f);
            }
        }
    }

    /** Move the seeds and souls; a soul that lands gives back its side's count. */
    private static void flights(long now) {
        Minecraft mc = Minecraft.m_91087_();
        RandomSource r = mc.f_91073_.f_46441_;
        Iterator<Flight> it = FLIGHTS.iterator();
        while (it.hasNext()) {
            Flight f = it.next();
            boolean arrived = now - f.start >= f.duration;
            f.at(now);
            if (!arrived) {
                for (int i = 0; i < 3; i++) {
                    // The trail is drawn at now, 25 ms and 50 ms back.
                    Vec3 q = f.at(now - i * 25L);
                    mc.f_91073_.m_7106_(f.kind == Kind.SOUL ? ParticleTypes.f_175834_ : ParticleTypes.f_123744_,
                            q.f_82479_ + (r.m_188500_() - 0.5) * 0.15, q.f_82480_ + (r.m_188500_() - 0.5) * 0.15,
                            q.f_82481_ + (r.m_188500_() - 0.5) * 0.15, 0, 0.01, 0);
                }
                continue;
            }
            if (f.kind == Kind.SEED) {
                // Hover over the floor like a lantern until that mind has caught,
                // then die: the cast above takes the light with it.
                if (now < f.hangUntil) {
                    // Roughly every other tick, so the hover stays faint.
                    if (r.m_188503_(2) == 0)
                        mc.f_91073_.m_7106_(ParticleTypes.f_123744_, f.to.f_82479_ + (r.m_188500_() - 0.5) * 0.25,
                                f.to.f_82480_ + (r.m_188500_() - 0.5) * 0.25, f.to.f_82481_ + (r.m_188500_() - 0.5) * 0.25,
                                0, 0.015, 0);
                    continue;
                }
                it.remove();
                continue;
            }
            // A soul fades into its brazier.
            it.remove();
            // Each landed soul gives one back, never below 0.
            inflight[f.side.ordinal()] = Math.max(0, inflight[f.side.ordinal()] - 1);
            burst(f.to, 8, ParticleTypes.f_123762_, 0.05);
            ArenaBroadcast.play(SoundEvents.f_11937_, 1.2f, 0.35f);
        }
    }

    /**
     * Horizontal velocity lies within ±speed, and vertical within 0..1.5 × speed (upward only).
     */
    private static void burst(Vec3 at, int count, net.minecraft.core.particles.ParticleOptions type, double speed) {
        Minecraft mc = Minecraft.m_91087_();
        RandomSource r = mc.f_91073_.f_46441_;
        for (int i = 0; i < count; i++)
            mc.f_91073_.m_7106_(type, at.f_82479_, at.f_82480_, at.f_82481_,
                    (r.m_188500_() - 0.5) * speed * 2, r.m_188500_() * speed * 1.5, (r.m_188500_() - 0.5) * speed * 2);
    }

    /** Leave with the fighters: seeds, ash and all. */
    static void forget() {
        // drawKey = -1 so the next draw is treated as new.
        FLIGHTS.clear();
        BIRTH.clear(); RISEN.clear(); GONE.clear();
        DYING.clear(); DYING_AT.clear();
        LAUNCHED.clear();
        inflight[0] = inflight[1] = 0;
        drawKey = -1;
    }
}
