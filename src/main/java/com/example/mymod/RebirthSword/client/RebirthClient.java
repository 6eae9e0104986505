/*
 * Holds the client's record of Rebirth events sent by the server, keyed by entity id and stamped
 * with the client time from now. accept dispatches each packet by kind: it adds hits, marks,
 * casts, rains, returns, aborts and parries to the shared collections and triggers presentation,
 * petal, silhouette and audio effects. Package classes read those collections, and prune later
 * drops entries past their age windows. check compares the current client level by identity and
 * clears every collection on a change; accept, cast, mark and prune call it first, so their data
 * never spans two worlds.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthPackets;
import com.example.mymod.RebirthSword.RebirthRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Client-side store of Rebirth visuals received from RebirthPackets, each
// timestamped in client world time (game time plus partial tick). Everything
// is cleared when the client level changes.
public final class RebirthClient {
    private RebirthClient() {
    }

    /**
     * Returns game time plus the partial tick, so tick 1000 at partial 0.25 gives 1000.25; with no
     * level it returns 0.
     */
    public static double now(float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.0 : level.m_46467_() + partial;
    }

    // One swing connecting.
    public record Hit(int wielder, int step, double at, Vec3 point, float yaw, int primary, int[] ids,
            long reflected) {
    }

    /**
     * One rain within a cast; its seed is the cast seed offset by step times 7919, so each rain
     * gets a distinct seed.
     */
    public record Rain(int index, double at, Vec3 base, float height, int target,
            int spent, int[] reached, long reflected, long seed) {
    }

    // One cast, client side.
    public static final class Cast {
        public final int caster;
        public final double start;
        public final long seed;
        public final Vec3 origin;
        public final float yaw;
        public final List<Rain> rains = new ArrayList<>();
        /**
         * Stays NaN until a return packet (kind 5) arrives; cut and cutReflected are filled at the
         * same moment.
         */
        public double returnAt = Double.NaN;
        public int[] cut = new int[0];
        public long cutReflected;
        /**
         * Stays NaN until an abort packet with count 1 arrives; once it is set, showing and
         * voidAmount switch to a 16-tick fade.
         */
        public double abortedAt = Double.NaN;
        public boolean beyond;
        public long trailSlot = Long.MIN_VALUE;

        Cast(int caster, double start, long seed, Vec3 origin, float yaw) {
            this.caster = caster;
            this.start = start;
            this.seed = seed;
            this.origin = origin;
            this.yaw = yaw;
        }

        public double age(double now) {
            return now - start;
        }

        // After an abort the void amount fades out over 16 ticks.
        public float voidAmount(double now) {
            // Takes the scheduled amount from RebirthRules and caps it by the fade: for a cast
            // aborted at 100, the cap at 108 is 0.5 and from 116 on it is 0.
            float v = RebirthRules.voidAmount(age(now));
            if (!Double.isNaN(abortedAt)) {
                float back = (float) Math.max(0.0, 1.0 - (now - abortedAt) / 16.0);
                v = Math.min(v, back);
            }
            return v;
        }

        public boolean showing(double now) {
            if (!Double.isNaN(abortedAt)) {
                // After an abort, the cast shows for 16 ticks regardless of what RebirthRules
                // would say.
                return now - abortedAt < 16.0;
            }
            return RebirthRules.castShowing(age(now));
        }
    }

    // Mark count on an entity as reported by the server.
    public static final class Mark {
        /**
         * count is the latest reported number, previous is the count before the last change,
         * changedAt is when count last changed, and laidAt is when any report last arrived.
         */
        public int count;
        public double changedAt;
        public double laidAt;
        public int previous;

        public float age(double now) {
            return (float) (now - changedAt);
        }
    }

    public record Parry(int defender, int attacker, Vec3 point, double at) {
    }

    /**
     * These are package-visible so other client classes can iterate them; check empties all of
     * them together.
     */
    static final List<Hit> HITS = new ArrayList<>();
    static final Map<Integer, Cast> CASTS = new HashMap<>();
    static final Map<Integer, Mark> MARKS = new HashMap<>();
    static final List<Parry> PARRIES = new ArrayList<>();
    private static final Map<Integer, Double> CUT = new HashMap<>();
    private static Object level;

    private static void check() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            level = current;
            HITS.clear();
            CUT.clear();
            CASTS.clear();
            MARKS.clear();
            PARRIES.clear();
        }
    }

    public static void accept(RebirthPackets.Visual v) {
        check();
        // Includes the render partial tick, so each timestamp carries the fraction of the current
        // tick.
        double now = now(Minecraft.m_91087_().m_91296_());
        // Kinds are 0 strike, 1 hit, 2 mark count, 3 cast start, 4 rain, 5 return, 6 abort and 7
        // parry; any other kind is ignored.
        switch (v.kind()) {
            case 0 -> RebirthPresentation.strike(v.entity(), v.step(), false);
            case 1 -> {
                HITS.add(new Hit(v.entity(), v.step(), now,
                        new Vec3(v.x(), v.y(), v.z()), v.yaw(), v.target(), v.ids(), v.flags()));
                // Hit-stop only when the swing connected.
                ClientLevel lvl = Minecraft.m_91087_().f_91073_;
                if (v.ids().length > 0) {
                    RebirthPresentation.hitStop(v.entity(), v.step());
                }
                // Every hit entity is stamped as cut. Petals burst at 60% of its height for every
                // entity on step 3 (3 petals), but only for the primary target on step 1 (1
                // petal), seeded by seed*31+id.
                for (int i = 0; i < v.ids().length; i++) {
                    CUT.put(v.ids()[i], now);
                    Entity e = lvl == null ? null : lvl.m_6815_(v.ids()[i]);
                    if (e != null && (v.step() == 3
                            || (v.step() == 1 && v.ids()[i] == v.target()))) {
                        RebirthPetals.burst(e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.6, 0.0),
                                v.step() == 3 ? 3 : 1,
                                0.08, v.seed() * 31L + v.ids()[i], now);
                    }
                }
            }
            case 2 -> {
                Mark m = MARKS.computeIfAbsent(v.entity(), k -> new Mark());
                m.laidAt = now;
                // previous and changedAt move only when the count actually differs, so repeated
                // identical reports just refresh laidAt.
                if (m.count != v.count()) {
                    m.previous = m.count;
                    m.count = v.count();
                    m.changedAt = now;
                }
                // A mark that is zero and was zero before is dropped at once. One that just fell
                // from, say, 2 to 0 is kept so its fade can show, and prune removes it 20 ticks
                // later.
                if (m.count <= 0 && m.previous <= 0) {
                    MARKS.remove(v.entity());
                }
            }
            case 3 -> {
                // A new cast replaces any earlier cast stored for the same caster.
                Cast c = new Cast(v.entity(), now, v.seed(),
                        new Vec3(v.x(), v.y(), v.z()), v.yaw());
                c.beyond = v.flagged(0);
                CASTS.put(v.entity(), c);
                RebirthPresentation.cast(v.entity(), c);
                RebirthAudio.castStarted(c);
            }
            case 4 -> {
                Cast c = CASTS.get(v.entity());
                // A rain for a caster with no stored cast is ignored.
                if (c == null) {
                    return;
                }
                c.rains.add(new Rain(v.step(), now, new Vec3(v.x(), v.y(), v.z()),
                        v.yaw(), v.target(), v.count(), v.ids(), v.flags(),
                        v.seed() + v.step() * 7919L));
                // A negative target means the rain struck no one, so there is no flash, cut stamp
                // or afterimage.
                if (v.target() >= 0) {
                    RebirthSilhouette.flash(v.target(), false, now, 3.0f);
                    CUT.put(v.target(), now);
                    afterimage(c, v, now);
                }
                for (int i = 0; i < v.ids().length; i++) {
                    CUT.put(v.ids()[i], now);
                }
            }
            case 5 -> {
                Cast c = CASTS.get(v.entity());
                if (c == null) {
                    return;
                }
                c.returnAt = now;
                c.cut = v.ids();
                c.cutReflected = v.flags();
                RebirthPetals.scatter(c.origin, now);
                ClientLevel lvl = Minecraft.m_91087_().f_91073_;
                // The level check sits in the loop condition, so with no level no petals are made.
                // The petal count is 6 plus 3 per mark, using the larger of count and previous so
                // a mark cleared just before the return still counts; for example, 2 marks give 12
                // petals.
                for (int i = 0; lvl != null && i < v.ids().length; i++) {
                    Entity e = lvl.m_6815_(v.ids()[i]);
                    Mark m = MARKS.get(v.ids()[i]);
                    int marks = m == null ? 0 : Math.max(m.count, m.previous);
                    if (e != null) {
                        RebirthPetals.burst(
                                e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.6, 0.0),
                                6 + marks * 3, 0.16, v.seed() + v.ids()[i] * 31L, now);
                    }
                }
                // Flashes and cut stamps do not need the level, so they run for every id in a
                // separate loop.
                for (int i = 0; i < v.ids().length; i++) {
                    RebirthSilhouette.flash(v.ids()[i], v.flagged(i), now, 5.0f);
                    CUT.put(v.ids()[i], now);
                }
            }
            case 6 -> {
                Cast c = CASTS.get(v.entity());
                // Only count 1 marks the cast as aborted; other counts leave it unchanged.
                if (c != null && v.count() == 1) {
                    c.abortedAt = now;
                }
            }
            case 7 -> {
                PARRIES.add(new Parry(v.entity(), v.target(),
                        new Vec3(v.x(), v.y(), v.z()), now));
                if (v.target() >= 0) {
                    RebirthSilhouette.flash(v.target(), true, now, 7.0f);
                }
            }
            default -> {
            }
        }
    }

    // Shades of the caster: one just behind the target and a fainter trail
    // leading up to it from the caster (or the cast origin).
    private static void afterimage(Cast c, RebirthPackets.Visual v, double now) {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        if (lvl == null) {
            return;
        }
        Entity target = lvl.m_6815_(v.target());
        Entity caster = lvl.m_6815_(v.entity());
        if (target == null) {
            return;
        }
        Vec3 from = caster == null ? c.origin : caster.m_20182_();
        // Horizontal direction to the target, measured from the caster or, when the caster isn't
        // loaded, from the cast origin.
        Vec3 dir = target.m_20182_().m_82546_(from).m_82542_(1.0, 0.0, 1.0);
        // When that direction is shorter than 0.01 blocks (squared length below 1e-4), the cast
        // yaw supplies it instead; yaw 0 yields (0, 0, 1).
        if (dir.m_82556_() < 1.0E-4) {
            dir = new Vec3(-Math.sin(Math.toRadians(c.yaw)), 0.0, Math.cos(Math.toRadians(c.yaw)));
        }
        dir = dir.m_82541_();
        // Sideways offset by step: step 0 shifts 0.6 one way, step 1 not at all, and step 2 shifts
        // 0.6 the other way.
        Vec3 side = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_)
                .m_82490_((v.step() - 1) * 0.6);
        // The shade stands past the target by half the target's width plus 0.8, which is 1.1
        // blocks for a target 0.6 wide.
        Vec3 at = target.m_20182_().m_82549_(dir.m_82490_(target.m_20205_() * 0.5 + 0.8))
                .m_82549_(side);
        // Inverts the yaw-to-direction formula above, so the shade faces along dir.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        // The main shade behind the target.
        RebirthSilhouette.ghost(v.entity(), at, yaw, now, 11.0f, 1.0f);
        // Fainter shades along the path to it.
        for (int i = 1; i <= 3; i++) {
            // t takes the values 0.25, 0.5 and 0.75 from the start point to the shade; the two
            // trailing ghost arguments grow with i, as 4.5/6/7.5 and 0.37/0.49/0.61.
            double t = i / 4.0;
            Vec3 along = from.m_165921_(at, t);
            RebirthSilhouette.ghost(v.entity(), along, yaw, now, 3.0f + i * 1.5f, 0.25f + 0.12f * i);
        }
        // Makes five petals per unit of count, and none when count is zero.
        if (v.count() > 0) {
            RebirthPetals.burst(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0),
                    v.count() * 5, 0.13, v.seed() + v.step() * 977L, now);
        }
    }

    public static Cast cast(int caster, double now) {
        check();
        Cast c = CASTS.get(caster);
        // A cast that is still stored but past its showing window reads as null.
        return c != null && c.showing(now) ? c : null;
    }

    /**
     * Cut stamps survive 20 ticks before prune removes them, but only the first 12 ticks count as
     * recent; this method does not call check.
     */
    public static boolean cutRecently(int entityId) {
        Double at = CUT.get(entityId);
        return at != null && now(0.0f) - at < 12.0;
    }

    public static Mark mark(int entityId) {
        check();
        return MARKS.get(entityId);
    }

    // Drops entries that have outlived their display windows.
    static void prune(double now) {
        check();
        // Windows in ticks: hits last 24, cut stamps 20 and parries 30.
        HITS.removeIf(h -> now - h.at() > 24.0);
        CUT.values().removeIf(at -> now - at > 20.0);
        PARRIES.removeIf(p -> now - p.at() > 30.0);
        Iterator<Cast> it = CASTS.values().iterator();
        while (it.hasNext()) {
            Cast c = it.next();
            // A cast is removed only once it has stopped showing and is more than 84 ticks old.
            if (!c.showing(now) && now - c.start > 84.0) {
                it.remove();
            }
        }
        // A mark is removed when it is zero and unchanged for 20 ticks, or when no report has
        // arrived for 420 ticks.
        MARKS.entrySet().removeIf(e -> (e.getValue().count <= 0 && now - e.getValue().changedAt > 20.0)
                || now - e.getValue().laidAt > 420.0);
    }
}
