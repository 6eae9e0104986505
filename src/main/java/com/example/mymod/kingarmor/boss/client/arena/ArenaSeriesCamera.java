/*
 * Chooses a camera eye point and look-at point for each stage of a tournament series, based on how
 * long the current stage has run. shot() switches on the stage and splits its time into segments,
 * each handled by a helper that returns a two-element array of eye then target. The helpers are
 * orbits around the venue middle, pans over the fans and boards, a shot from the box that can
 * drift to the ascendant, and a slow push-in on a coach. It returns null when no series is active,
 * when the venue is hidden, or when the moment has no scripted shot.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberTournamentPacket;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class ArenaSeriesCamera {
    private ArenaSeriesCamera() {
    }

    /** Eye and look-at for the current beat, or null to leave the camera alone. */
    static Vec3[] shot() {
        if (!ArenaSeries.active() || !ArenaVenue.shown()) {
            return null;
        }
        EmberTournamentPacket series = ArenaSeries.state();
        long elapsed = Util.m_137550_() - ArenaSeries.stageAt();
        // t is the stage's elapsed time divided by 50. For example, 13500 elapsed gives t = 270,
        // which is where the opening hands over from the orbit to the box shot.
        double t = elapsed / 50.0;
        Vec3 mid = ArenaVenue.middle();
        return switch (series.stage()) {
            // The orbit starts at -60 degrees and turns 0.6 degree per unit, so it reaches 102
            // degrees at t = 270. Each later segment gets t rebased to its own start. The last two
            // coach shots add 40 so they begin partly pushed in, at distance 5.2 - 0.48 = 4.72.
            case OPENING -> t < 270 ? orbit(mid, 46, 21, -60 + t * 0.6, mid.m_82520_(0, 2, 0))
                    : t < 410 ? box(t - 270)
                    : t < 560 ? fans(t - 410)
                    : t < 820 ? boards(t - 560)
                    : t < 1060 ? coach(EmberArenaKinds.Side.LEFT, t - 820)
                    : t < 1320 ? coach(EmberArenaKinds.Side.RIGHT, t - 1060)
                    : t < 1440 ? coach(EmberArenaKinds.Side.LEFT, 40 + t - 1320)
                    : coach(EmberArenaKinds.Side.RIGHT, 40 + t - 1440);
            case CLOSING -> {
                // A champion value of 1 means the right corner; any other value falls to the left.
                EmberArenaKinds.Side champion = series.champion() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
                double card = 90;
                double plate = 280;
                // The closing runs an orbit up to 90 units, then the champion's coach until 280.
                // After that comes a wider, higher orbit that resumes from 90 degrees.
                yield t < card ? orbit(mid, 46, 22, 60 + t * 0.6, mid.m_82520_(0, 3, 0))
                        : t < plate ? coach(champion, t - card)
                        : orbit(mid, 50, 26, 90 + (t - plate) * 0.6, mid.m_82520_(0, 3, 0));
            }
            case BOUT -> ArenaSponsorFx.shot();
            case DRAW -> {
                ArenaDrawTimeline plan = ArenaSeries.plan();
                // The draw shows the benches for 150 units, then the left coach until the right
                // side's start, then the right coach until 4 units before spawn.
                if (t < 150) {
                    yield benches(t);
                }
                if (t < plan.sideStart(1)) {
                    yield coach(EmberArenaKinds.Side.LEFT, t - 150);
                }
                if (t < plan.spawn() - 4) {
                    yield coach(EmberArenaKinds.Side.RIGHT, t - plan.sideStart(1));
                }
                // k is negative during those last 4 units, so the drift begins slightly back. At k
                // = -4 the eye offset is (-4.12, 7.5, 24.16).
                double k = t - plan.spawn();
                yield new Vec3[]{mid.m_82520_(-4 + k * 0.03, 7.5, 24 - k * 0.04), mid.m_82520_(0, 1.2, 0)};
            }
            case INTERMISSION -> {
                double k = t;
                yield new Vec3[]{mid.m_82520_(-10 + k * 0.1, 7.0, -24), mid.m_82520_(-4 + k * 0.06, 9.5, -60)};
            }
            case AFTER -> {
                List<EmberTournamentPacket.RoundView> records = series.records();
                // The first 495 units and an empty record list leave the camera alone.
                if (records.isEmpty() || t < 495) {
                    yield null;
                }
                int winner = records.get(records.size() - 1).winner();
                // Only 0 (left) or 1 (right) as the last round's winner gives a shot. The winner's
                // coach is shown for 110 units, then the other corner's coach.
                if (winner != 0 && winner != 1) {
                    yield null;
                }
                EmberArenaKinds.Side won = winner == 0 ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
                yield t < 605
                        ? coach(won, t - 495)
                        : coach(won == EmberArenaKinds.Side.LEFT ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT, t - 605);
            }
            default -> null;
        };
    }

    private static Vec3[] box(double t) {
        Vec3 box = ArenaVenue.box();
        Vec3 cam = box.m_82520_(-3 + t * 0.03, -1.5, 14);
        Vec3 look = box.m_82520_(0, 1.4, 0);
        // After 70 units, and only when an ascendant is present, the shot blends over 22 units
        // toward a close view of the ascendant. The blend is smoothed by k*k*(3-2k): t = 75.5
        // gives a raw 0.25 and a blend of 0.15625.
        if (ArenaAscendant.present() && t > 70) {
            double k = Mth.m_14008_((t - 70) / 22.0, 0.0, 1.0);
            k = k * k * (3.0 - 2.0 * k);
            Vec3 spot = ArenaAscendant.spot();
            double angle = 0.5 + (t - 70) * 0.006;
            // The eye circles the spot at radius 4.2, starting at 0.5 radians and advancing 0.006
            // radians per unit.
            Vec3 near = spot.m_82520_(Math.sin(angle) * 4.2, -0.4, Math.cos(angle) * 4.2);
            cam = cam.m_165921_(near, k);
            look = look.m_165921_(spot.m_82520_(0, 0.7, 0), k);
        }
        return new Vec3[]{cam, look};
    }

    private static Vec3[] fans(double t) {
        Vec3 mid = ArenaVenue.middle();
        return new Vec3[]{mid.m_82520_(-30, 4, 10 - t * 0.06), mid.m_82520_(-58, 6, -6 + t * 0.05)};
    }

    private static Vec3[] boards(double t) {
        Vec3 mid = ArenaVenue.middle();
        double span = 260;
        // x runs from -22 to 22 over 260 units and then holds. The target's x is scaled by 1.15,
        // so the look swings wider than the eye moves.
        double x = -22 + Math.min(1, t / span) * 44;
        return new Vec3[]{mid.m_82520_(x, 3, -36), mid.m_82520_(x * 1.15, 2, -50)};
    }

    private static Vec3[] orbit(Vec3 mid, double radius, double height, double degrees, Vec3 look) {
        // 0 degrees puts the eye on the +x side of the middle; cosine drives x and sine drives z.
        double a = Math.toRadians(degrees);
        return new Vec3[]{mid.m_82520_(Math.cos(a) * radius, height, Math.sin(a) * radius), look};
    }

    private static Vec3[] benches(double t) {
        Vec3 mid = ArenaVenue.middle();
        return new Vec3[]{mid.m_82520_(0, 5.5, 10 - t * 0.05), mid.m_82520_(0, 1.5, -9)};
    }

    /** A close shot on one corner's coach, slowly pushing in. */
    private static Vec3[] coach(EmberArenaKinds.Side side, double t) {
        Vec3 head = ArenaCoaches.head(side);
        Vec3 forward = ArenaCoaches.forward(side);
        // across is forward turned a quarter turn in the horizontal plane, giving (-z, 0, x). It
        // is mirrored for the right corner.
        Vec3 across = new Vec3(-forward.f_82481_, 0, forward.f_82479_)
                .m_82490_(side == EmberArenaKinds.Side.LEFT ? 1 : -1);
        // The distance shrinks by 0.012 per unit from 5.2 to 4.4 and reaches the minimum at about
        // t = 66.7.
        double distance = 5.2 - Mth.m_14008_(t * 0.012, 0.0, 0.8);
        Vec3 cam = head.m_82549_(forward.m_82490_(distance)).m_82549_(across.m_82490_(1.6))
                .m_82520_(0, -0.25, 0);
        return new Vec3[]{cam, head.m_82520_(0, 0.15, 0)};
    }
}
