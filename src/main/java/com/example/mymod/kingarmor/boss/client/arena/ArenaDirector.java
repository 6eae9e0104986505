package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaDirector {

    enum Kind { WIDE, FOLLOW, CLOSE, AREA, FALL, HIGH, DUEL }

    private static final Set<String> CLOSE_ARTS = Set.of("full_moon", "barrage", "war_stomp", "flurry", "statues");
    private static final Set<String> AREA_ARTS = Set.of("meteor", "cavalry", "five_arrows", "vault", "moon_rite",
            "charge", "ride", "court", "plunge", "ascend", "radiance", "court_broken");

    // ── active shot ──────────────────────────────────────────

    private static final class Shot {
        final Kind kind;
        final int focus;
        final int other;
        final String skill;
        /**
         * min and max are ages in game ticks, measured from start. startMs and anchoredMs are
         * wall-clock milliseconds, used for orbits, captions and re-placement.
         */
        final int priority;
        final double start;
        final double min;
        final double max;
        final long startMs;
        Vec3 anchor;
        double distance = 10;
        double height = 3;
        double sideSign = 1;
        double angle;
        long anchoredMs;
        // the spot the camera falls back to floating around when its victim is lost
        Vec3 lastFocus;

        Shot(Kind kind, int focus, int other, String skill, int priority, double min, double max) {
            this.kind = kind;
            this.focus = focus;
            this.other = other;
            this.skill = skill;
            this.priority = priority;
            this.start = ArenaBroadcast.gameTime(0);
            this.min = min;
            this.max = max;
            this.startMs = Util.m_137550_();
        }

        double age(float partial) {
            return ArenaBroadcast.gameTime(partial) - start;
        }
    }

    private static boolean on;
    private static Shot shot;

    // ── camera state: where we are, how fast ─────────────────

    private static Vec3 camPos;
    private static Vec3 camLook;
    private static Vec3 posVel = Vec3.f_82478_;
    private static Vec3 lookVel = Vec3.f_82478_;
    private static long lastNs;
    private static boolean cut;
    private static float fov = 70;
    private static float fovWant = 70;
    private static float letterbox;
    private static float letterboxWant;
    private static long toggledAt;
    private static boolean wideNext = true;
    static Frame last;

    // ── who matters where ────────────────────────────────────

    private static Vec3 battleCentre;
    private static double battleSpread = 10;
    private static final Map<Integer, Float> HEAT = new HashMap<>();

    // ── the assistant cameraman: steal the director's body ───

    private static long lastMoveAsk;

    // ── by art: how long the wind-up, how to frame it ────────

    // {shot length in ticks, tick at which a close-up widens to the area shot}
    private static final Map<String, int[]> ART_TICKS = new HashMap<>();
    static {
        ART_TICKS.put("full_moon", new int[]{150, 70});
        ART_TICKS.put("barrage", new int[]{150, 36});
        ART_TICKS.put("war_stomp", new int[]{90, 34});
        ART_TICKS.put("meteor", new int[]{110, 0});
        ART_TICKS.put("cavalry", new int[]{120, 0});
        ART_TICKS.put("five_arrows", new int[]{80, 0});
        ART_TICKS.put("vault", new int[]{60, 0});
        ART_TICKS.put("moon_rite", new int[]{70, 0});
        ART_TICKS.put("charge", new int[]{60, 0});
        ART_TICKS.put("flurry", new int[]{60, 40});
        ART_TICKS.put("statues", new int[]{50, 30});
        ART_TICKS.put("ride", new int[]{120, 0});
        ART_TICKS.put("court", new int[]{200, 0});
        ART_TICKS.put("plunge", new int[]{60, 0});
        ART_TICKS.put("ascend", new int[]{125, 0});
        ART_TICKS.put("radiance", new int[]{165, 0});
        ART_TICKS.put("court_broken", new int[]{60, 0});
    }

    // ── cooldowns ────────────────────────────────────────────
    // plain arts wait this long between shots; ascend and radiance skip the gap

    private static final long ART_GAP_MS = 9000;
    /**
     * Starts one gap in the past so the first art is never held back. lastDuelMs does the same for
     * its 25 s gap.
     */
    private static long lastArtMs = -ART_GAP_MS;

    // a shot below top priority may not cut in before the current one is this old (in game ticks)
    private static final double HOLD_BEFORE_ART = 60;
    // per unique: when it last got a low-health shot
    private static final Map<Integer, Long> CLUTCH = new HashMap<>();
    // when the last duel shot started
    private static long lastDuelMs = -60000;

    private ArenaDirector() {
    }

    /** What the director is showing right now. */
    static String shotName() {
        return shot == null ? "-" : shot.kind + (shot.skill.isEmpty() ? "" : ":" + shot.skill);
    }

    /** Whether the director owns the camera. */
    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        // The director has the camera only when toggled on, a level and player exist, and the
        // client is in the arena.
        return on && mc.f_91073_ != null && mc.f_91074_ != null && EmberArenaClient.inArena();
    }

    /** Take the view or hand it back; when handing back, the body first faces wherever the camera looked. */
    static void toggle() {
        Minecraft mc = Minecraft.m_91087_();
        if (on && mc.f_91074_ != null && camPos != null) {
            Vec3 d = camLook.m_82546_(camPos);
            // Turns the body to the camera's last view before handing back, so the player's view
            // does not jump.
            mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
            mc.f_91074_.m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_,
                    Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))));
        }
        on = !on;
        toggledAt = Util.m_137550_();
        shot = null;
        camPos = null;
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_(
                    "gui.fantasyweapons.ember_arena.director." + (on ? "on" : "off")), true);
        }
    }

    static void stop() {
        on = false;
        shot = null;
        camPos = null;
        // Cooldowns survive a stop; only heat and the current shot are cleared.
        HEAT.clear();
    }

    // ── signals in ───────────────────────────────────────────

    /** Every hit you can see is a vote for the room. */
    static void hit(int victim, int attacker, float amount) {
        // The attacker gets the full amount and the victim 40%.
        heat(attacker, amount);
        heat(victim, amount * 0.4f);
        clutch(victim, attacker);
    }

    /** A unique drops to 25% health or less: follow it, at most once per 20 seconds per unit. */
    private static void clutch(int victim, int attacker) {
        if (!active()) return;
        var e = living(victim);
        var v = ArenaBroadcast.view(victim);
        if (e == null || v == null || !ArenaBroadcast.unit(v).unique) return;
        // The health check runs on the client copy of the entity; anything above 25% of max health
        // is ignored.
        if (e.m_21223_() > e.m_21233_() * 0.25f) return;
        long now = Util.m_137550_();
        // The -60000 default lets a unit's first clutch through at once. The time is stored only
        // when the shot is accepted, so a refused clutch can retry on the next hit.
        if (now - CLUTCH.getOrDefault(victim, -60000L) < 20000) return;
        Shot s = new Shot(Kind.FOLLOW, victim, attacker, "", 3, 50, 120);
        if (request(s)) CLUTCH.put(victim, now);
    }

    /** Sponsor interventions get a shot of their own. */
    static void god(EmberArenaKinds.Sponsor god, Entity about) {
        if (!active()) return;
        switch (god) {
            case MOTHER -> request(new Shot(Kind.HIGH, -1, -1, "mother", 4, 120, 170));
            case PERFECT -> {
                if (about != null) request(new Shot(Kind.FOLLOW, about.m_19879_(), -1, "", 4, 70, 140));
            }
            default -> {
            }
        }
    }

    /** Two bosses from opposite sides within 9 blocks: frame them both — but never over a duel already
     *  running or a shot of priority 4 or more, and at most once every 25 seconds. */
    private static void duelWatch() {
        // Only the first boss pair within 9 blocks is tried each frame, and the method returns
        // even when that request is refused.
        if (shot != null && (shot.kind == Kind.DUEL || shot.priority >= 4)) return;
        if (Util.m_137550_() - lastDuelMs < 25000) return;
        List<LivingEntity> left = units(0);
        var right = units(1);
        for (var a : left) {
            if (!(a instanceof NewKingBossEntity)) continue;
            for (var b : right) {
                if (b instanceof NewKingBossEntity && a.m_20270_(b) <= 9) {
                    if (request(new Shot(Kind.DUEL, a.m_19879_(), b.m_19879_(), "", 3, 60, 130))) {
                        lastDuelMs = Util.m_137550_();
                    }
                    return;
                }
            }
        }
    }

    /** A unique is falling: the shot the broadcast exists for. */
    static void fall(int victim, int killer) {
        // Like art(), the killer's heat counts even with the director off.
        heat(killer, 40);
        var v = ArenaBroadcast.view(victim);
        if (!active()) return;
        if (v == null || !ArenaBroadcast.unit(v).unique) return;
        Shot s = new Shot(Kind.FALL, victim, killer, "", 5, 50, 70);
        Entity e = Minecraft.m_91087_().f_91073_.m_6815_(victim);
        if (e != null)
            s.lastFocus = e.m_20182_();
        request(s);
    }

    // a skill starts: plain arts share a 9s gap between shots
    static void art(int actor, String skill) {
        // Heat is added before the active check, so it builds up while the director is off and is
        // ready when it is turned on.
        heat(actor, 25);
        if (!active()) return;
        boolean close = CLOSE_ARTS.contains(skill);
        boolean area = AREA_ARTS.contains(skill);
        if (!close && !area) return;
        boolean light = skill.equals("ascend") || skill.equals("radiance");
        // lastArtMs moves only when a shot is accepted, so a refused art does not restart the 9 s
        // gap.
        if (!light && Util.m_137550_() - lastArtMs < ART_GAP_MS) return;
        // close arts open tight, then widen part way through: you see both the gather and the finish
        int[] ticks = ART_TICKS.getOrDefault(skill, new int[] { 80, 0 });
        // Priorities: light arts 5, close 4, area 3. A light art's min is its length minus 10
        // ticks, so radiance runs 155..165. Others use min(length, 70), so court runs 70..200.
        Shot s = new Shot(close ? Kind.CLOSE : Kind.AREA, actor, -1, skill, light ? 5 : close ? 4 : 3,
                light ? ticks[0] - 10 : Math.min(ticks[0], 70), ticks[0]);
        // even a light art waits for a fall in progress
        if (request(s))
            lastArtMs = Util.m_137550_();
    }

    private static void heat(int id, float amount) {
        // Negative ids mean "no unit" and add no heat.
        if (id < 0) return;
        HEAT.merge(id, amount, Float::sum);
    }

    // ── the rule ─────────────────────────────────────────────
    // Lower priority waits for the current shot's minimum; anything below top priority waits
    // HOLD_BEFORE_ART; a fall runs its full length unless another fall cuts it after its minimum.

    /** @return true if accepted */
    private static boolean request(Shot next) {
        if (shot != null) {
            double age = shot.age(0);
            if (next.kind == Kind.FALL) {
                if (shot.kind == Kind.FALL && age < shot.min) return false;
            } else {
                if (next.priority < shot.priority && age < shot.min) return false;
                // Any shot below priority 5 is refused until the current one is 60 ticks old,
                // whatever its own priority. A priority 4 close art arriving 40 ticks into a
                // priority 1 follow passes the line above but is refused here.
                if (next.priority < 5 && age < HOLD_BEFORE_ART) return false; // nothing stacks faster than you can read it
                // A running fall holds off every non-fall shot, priority 5 light arts included,
                // until it reaches its max; only another fall may cut in, and only after the
                // current fall's min.
                if (shot.kind == Kind.FALL && age < shot.max) return false;
            }
        }
        begin(next);
        return true;
    }

    private static void begin(Shot next) {
        // The new shot's orbit starts at the camera's current bearing around the battle centre, so
        // a WIDE or HIGH orbit does not jump; with no camera yet it picks a random bearing.
        next.angle = camPos != null && battleCentre != null
                ? Math.atan2(camPos.f_82481_ - battleCentre.f_82481_, camPos.f_82479_ - battleCentre.f_82479_)
                : Math.random() * Math.PI * 2;
        shot = next;
        place(next, 0);
        // Makes the next camera() call snap to the new anchor and zero the velocities instead of
        // springing over.
        cut = true;
    }

    private static void place(Shot s, float partial) {
        s.anchoredMs = Util.m_137550_();
        Vec3[] action = action(s, partial);
        if (action == null) return;
        Vec3 subject = action[0];
        Vec3 interest = action[1];
        double radius = action[2].f_82479_;
        Vec3 axis = flat(interest.m_82546_(subject));
        // Below 0.5 squared distance (about 0.7 blocks) the axis has no reliable direction, so the
        // focus unit's facing stands in.
        if (interest.m_82557_(subject) < 0.5)
            axis = flat(Vec3.m_82498_(0, focusYaw(s)));
        Vec3 perp = new Vec3(-axis.f_82481_, 0, axis.f_82479_);
        // Keeps the camera on the side of the action axis it already occupies, so a new placement
        // does not cross the line of action.
        if (camPos != null && camPos.m_82546_(interest).m_82526_(perp) < 0)
            perp = perp.m_82490_(-1);

        switch (s.kind) {
            case CLOSE -> {
                s.distance = 4.4;
                s.height = 0.9;
                Vec3 face = flat(Vec3.m_82498_(0, focusYaw(s)));
                Vec3 dir = face.m_82490_(0.8).m_82549_(perp.m_82490_(0.6)).m_82541_();
                s.anchor = clearSpot(subject, dir, s.distance, s.height);
            }
            case FOLLOW -> {
                s.distance = 11;
                s.height = 3.6;
                Vec3 dir = perp.m_82490_(0.85).m_82546_(axis.m_82490_(0.45)).m_82541_();
                s.anchor = clearSpot(interest, dir, s.distance, s.height);
            }
            case DUEL -> {
                s.distance = 7.5;
                s.height = 1.7;
                s.anchor = clearSpot(interest, perp, s.distance, s.height);
            }
            case AREA -> {
                fovWant = 62;
                if ("radiance".equals(s.skill)) {
                    s.distance = 15;
                    s.height = 0.35;
                    s.anchor = clearSpot(subject, perp, s.distance, s.height);
                    break;
                }
                // tan 31° ≈ 0.60. With r = 3 the distance is 7 / 0.60 ≈ 11.7 and the height 0.42 ×
                // 11.7 + 2 ≈ 6.9. The distance is clamped to 10..34.
                s.distance = Mth.m_14008_((radius + 4.0) / Math.tan(Math.toRadians(31.0)), 10.0,
                        "radiance".equals(s.skill) ? 72.0 : 34.0);
                s.height = s.distance * 0.42 + 2.0;
                Vec3 dir = perp.m_82490_(0.9).m_82546_(axis.m_82490_(0.3)).m_82541_();
                s.anchor = clearSpot(interest, dir, s.distance, s.height);
            }
            default -> {
            }
        }
    }

    // Walk around the action and keep the first spot that can actually see it through
    // the arena: a pretty camera behind a wall is a camera that lies about the fight.
    private static Vec3 clearSpot(Vec3 at, Vec3 dir, double distance, double height) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 eye = at.m_82520_(0, 1.4, 0);
        for (int i = 0; i < 8; i++) {
            // The sweep visits 0°, -25°, +25°, -50°, +50°, -75°, +75° and -100° from dir. Each
            // candidate is tested by a ray from 1.4 blocks above the subject, roughly head height.
            double turn = (i % 2 == 0 ? 1 : -1) * Math.ceil(i / 2.0) * Math.toRadians(25);
            Vec3 d = new Vec3(dir.f_82479_ * Math.cos(turn) - dir.f_82481_ * Math.sin(turn), 0,
                    dir.f_82479_ * Math.sin(turn) + dir.f_82481_ * Math.cos(turn));
            Vec3 spot = keepIn(at.m_82549_(d.m_82490_(distance)).m_82520_(0, height, 0));
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, spot,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() != HitResult.Type.BLOCK)
                return spot;
        }
        // enclosed half: go over the top rather than peek through a wall
        return keepIn(at.m_82549_(dir.m_82490_(distance)).m_82520_(0, height + 4, 0));
    }

    /** The action to frame: where it is, what matters, how much room it takes. */
    private static Vec3[] action(Shot s, float partial) {
        LivingEntity e = living(s.focus);
        if (e == null) return null;
        Vec3 at = e.m_20318_(partial);
        switch (s.kind) {
            case CLOSE, AREA -> {
                if ("radiance".equals(s.skill))
                    return new Vec3[]{at, at.m_82520_(0, 14, 0), new Vec3(34, 0, 0)};
                List<Vec3> points = new ArrayList<>();
                points.add(at);
                for (LivingEntity foe : units(sideOf(e) == 0 ? 1 : 0))
                    if (foe.m_20270_(e) < 15)
                        points.add(foe.m_20318_(partial));
                Vec3 sum = Vec3.f_82478_;
                for (Vec3 p : points)
                    sum = sum.m_82549_(p);
                // The centroid of the actor and every living foe within 15 blocks. The radius is
                // the farthest of those points from it, never under 3.
                Vec3 mid = sum.m_82490_(1.0 / points.size());
                double r = 3;
                for (Vec3 p : points)
                    r = Math.max(r, p.m_82554_(mid));
                return new Vec3[]{at, mid, new Vec3(r, 0, 0)};
            }
            case FOLLOW -> {
                LivingEntity foe = nearestFoe(e);
                // Frames 40% of the way toward the nearest foe when it is within 24 blocks. The
                // radius is half the gap plus 2, capped at 12.
                Vec3 mid = foe != null && foe.m_20270_(e) < 24
                        ? at.m_165921_(foe.m_20318_(partial), 0.4)
                        : at;
                return new Vec3[]{at, mid, new Vec3(foe == null ? 3 : Math.min(12, foe.m_20270_(e) / 2f + 2), 0, 0)};
            }
            case DUEL -> {
                LivingEntity other = living(s.other);
                Vec3 o = other != null ? other.m_20318_(partial) : at;
                return new Vec3[]{at, at.m_165921_(o, 0.5), new Vec3(Math.max(3, at.m_82554_(o) / 2 + 2), 0, 0)};
            }
            default -> {
                return new Vec3[]{at, at, new Vec3(3, 0, 0)};
            }
        }
    }

    // ── the frame: follow, eye, report (null = director stands down) ──

    /** Once a frame: where the camera sits and how to look. null = not ours. */
    public static Frame camera(float partial) {
        if (!active()) return null;
        // a staged series shot comes first: adopt its pose as is
        Vec3[] staged = ArenaSeriesCamera.shot();
        // Velocities are zeroed and the shot dropped, so when the staged shot ends the director
        // starts fresh instead of carrying old motion. staged[2].x is the FoV when present.
        if (staged != null) {
            camPos = staged[0];
            camLook = staged[1];
            posVel = Vec3.f_82478_;
            lookVel = Vec3.f_82478_;
            shot = null; // a staged shot owns the lens; the director picks up again once it ends
            fov = fovWant = staged.length > 2 ? (float) staged[2].f_82479_ : 70f;
            Vec3 sd = camLook.m_82546_(camPos);
            last = new Frame(camPos,
                    (float) Math.toDegrees(Math.atan2(-sd.f_82479_, sd.f_82481_)),
                    (float) -Math.toDegrees(Math.atan2(sd.f_82480_,
                            Math.sqrt(sd.f_82479_ * sd.f_82479_ + sd.f_82481_ * sd.f_82481_))));
            return last;
        }
        // real dt, clamped: a hitch must not ROCKET the camera to catch up
        long ns = Util.m_137569_();
        // The first frame assumes 16 ms; after that dt is clamped to 0..0.1 s.
        float dt = lastNs == 0 ? 0.016f : Mth.m_14036_((ns - lastNs) / 1e9f, 0, 0.1f);
        lastNs = ns;

        decay(dt);
        survey(partial);
        duelWatch();

        // the shot expired or lost its subject: pick the next one
        if (shot == null || shot.age(partial) >= shot.max
                || lost(shot)) next();
        // a close-up widens to the area shot at its marked tick
        if (shot.kind == Kind.CLOSE) {
            int[] t = ART_TICKS.getOrDefault(shot.skill, new int[] { 80, 30 });
            if (shot.age(partial) >= t[1]) {
                // The new shot restarts its age at zero, so the close-up plus the widened shot
                // still total t[0] ticks. For full_moon {150, 70} that is 70 ticks close, then 80
                // ticks wide at the same priority. Its min is 0, so a later request is judged only
                // by priority and the 60-tick hold.
                Shot zoom = new Shot(Kind.AREA, shot.focus, -1, shot.skill, shot.priority, 0, t[0] - t[1]);
                shot = zoom;
                place(zoom, partial); // place the new anchor right away
                cut = true;
            }
        }
        Vec3[] want = aim(shot, partial);
        // nothing to look at (dead, unloaded, no arena): cut somewhere that still exists
        if (want == null) {
            next();
            want = aim(shot, partial);
            if (want == null) return null;
        }

        // a second-order spring trails the target; a cut skips it and kills the velocity
        if (camPos != null && !cut) {
            double wp = shot.kind == Kind.WIDE ? 0.9 : shot.kind == Kind.FALL ? 1.6 : 0.7;
            double wl = shot.kind == Kind.WIDE ? 1.2 : shot.kind == Kind.CLOSE ? 2.4 : 1.8;
            posVel = spring(camPos, posVel, want[0], wp, dt);
            camPos = camPos.m_82549_(posVel.m_82490_(dt));
            lookVel = spring(camLook, lookVel, want[1], wl, dt);
            camLook = camLook.m_82549_(lookVel.m_82490_(dt));
            // FoV eases softly, not a lurch
            fov = Mth.m_14179_(1 - (float) Math.exp(-dt * 1.5f), fov, fovWant);
        } else {
            camPos = want[0];
            camLook = want[1];
            posVel = Vec3.f_82478_;
            lookVel = Vec3.f_82478_;
            fov = fovWant;
            cut = false;
        }
        // the letterbox rides in over a beat — it has to FEEL chosen, not a crop
        letterbox = Mth.m_14179_(1 - (float) Math.exp(-dt * 4f), letterbox, letterboxWant);
        // Runs after the spring so a wall is never left between the camera and the look target.
        // The camera lands 0.4 blocks in front of the first block hit, on the look side.
        camPos = keepOut(camPos, camLook);

        Vec3 d = camLook.m_82546_(camPos);
        // Minecraft yaw and pitch: atan2(-dx, dz) gives 0° toward +Z, and pitch is positive when
        // looking down.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        last = new Frame(camPos, yaw, pitch);
        return last;
    }

    public record Frame(Vec3 pos, float yaw, float pitch) {
    }

    /** Second-order follower: pulls position toward target with real mass — lag, settle, a beat of overshoot. */
    private static Vec3 spring(Vec3 x, Vec3 v, Vec3 target, double w, float dt) {
        // This is a spring with natural frequency w (rad/s) and damping 2w, which makes it
        // critically damped. Velocity is updated first and the caller then moves by the new
        // velocity. A larger w settles faster: w = 0.7 gives a time constant of roughly 1.4 s.
        Vec3 accel = target.m_82546_(x).m_82490_(w * w).m_82546_(v.m_82490_(2.0 * w));
        return v.m_82549_(accel.m_82490_(dt));
    }

    // Where the camera wants to sit and look for this shot.
    private static Vec3[] aim(Shot s, float partial) {
        letterboxWant = 0;
        Vec3 centre = battleCentre == null
                ? Vec3.m_82539_(NewKingArena.centerForSlot(-2))
                : battleCentre;
        switch (s.kind) {
            case CLOSE, FOLLOW, DUEL, AREA -> {
                Vec3[] action = action(s, partial);
                if (action == null || s.anchor == null)
                    return null;
                // tighter shots get a narrower view
                fovWant = s.kind == Kind.CLOSE ? 50 : s.kind == Kind.AREA ? 62
                        : s.kind == Kind.DUEL ? 54 : 58;
                if (s.kind == Kind.CLOSE || s.kind == Kind.DUEL)
                    letterboxWant = 1;
                if ("radiance".equals(s.skill)) {
                    fovWant = 80;
                    letterboxWant = 1;
                    return new Vec3[]{s.anchor, action[1]};
                }
                Vec3 look = s.kind == Kind.CLOSE ? action[0].m_82520_(0, 1.5, 0)
                        : action[1].m_82520_(0, 1.2, 0);
                double dist = s.anchor.m_82554_(action[1]);
                // Re-placement happens when the anchor has drifted past 1.7× or under 0.45× the
                // intended distance from the action, and at most once every 2.5 s. CLOSE shots
                // keep their first anchor.
                boolean far = dist > s.distance * 1.7 || dist < s.distance * 0.45;
                if (s.kind != Kind.CLOSE && far
                        && Util.m_137550_() - s.anchoredMs > 2500)
                    place(s, partial); // the action drifted away from the anchor: place it again
                return new Vec3[]{s.anchor, look};
            }
            case WIDE -> {
                fovWant = 70;
                // the orbit turns slowly
                double a = s.angle + (Util.m_137550_() - s.startMs) / 1000.0 * 0.04;
                double d = Mth.m_14008_(battleSpread * 1.35 + 12, 16, 44);
                Vec3 pos = keepIn(centre.m_82520_(Math.cos(a) * d, d * 0.5 + 3, Math.sin(a) * d));
                return new Vec3[]{pos, centre.m_82520_(0, 1.2, 0)};
            }
            case HIGH -> {
                fovWant = 68;
                // A 22-block orbit, 30 above the venue middle, at 0.05 rad/s.
                double a = s.angle + (Util.m_137550_() - s.startMs) / 1000.0 * 0.05;
                Vec3 mid = ArenaVenue.middle();
                return new Vec3[]{keepIn(mid.m_82520_(Math.cos(a) * 22, 30, Math.sin(a) * 22)), mid.m_82520_(0, 1, 0)};
            }
            case FALL -> {
                // the close-up rides the fallen too — even after they hit the ground
                LivingEntity e = living(s.focus);
                // Dead units no longer resolve, so after death the last live position keeps the
                // orbit. With no position ever seen the shot has nothing to aim at.
                if (e != null)
                    s.lastFocus = e.m_20318_(partial);
                if (s.lastFocus == null)
                    return null;
                letterboxWant = 1;
                fovWant = 56;
                // The orbit has radius 7 at 0.2 rad/s, about one turn every 31 s.
                double a = s.angle + (Util.m_137550_() - s.startMs) / 1000.0 * 0.2;
                Vec3 pos = keepIn(s.lastFocus.m_82520_(Math.cos(a) * 7, 2.8, Math.sin(a) * 7));
                return new Vec3[]{pos, s.lastFocus.m_82520_(0, 0.9, 0)};
            }
            default -> {
                return null;
            }
        }
    }

    // ── the mathematics of mattering ─────────────────────────

    private static void decay(float dt) {
        // heat fades with a 5s time constant: one exchange is not the whole story a minute later
        HEAT.replaceAll((k, v) -> v * (float) Math.exp(-dt / 5f));
        HEAT.values().removeIf(v -> v < 0.5f);
    }

    private static void survey(float partial) {
        List<LivingEntity> units = units(-1);
        if (units.isEmpty()) {
            if (battleCentre == null)
                battleCentre = Vec3.m_82539_(NewKingArena.centerForSlot(-2));
            return;
        }
        Vec3 sum = Vec3.f_82478_;
        for (LivingEntity e : units)
            sum = sum.m_82549_(e.m_20318_(partial));
        Vec3 centre = sum.m_82490_(1.0 / units.size());
        double spread = 0;
        for (LivingEntity e : units)
            spread = Math.max(spread, e.m_20318_(partial).m_82554_(centre));
        // Centre and spread ease 2% per frame toward the current values, so a single stray unit
        // changes the orbit only slowly. The spread never targets less than 6.
        battleCentre = battleCentre == null ? centre : battleCentre.m_165921_(centre, 0.02);
        // don't chase a one-off stray: the orbit must not grow the moment someone wanders off
        battleSpread = Mth.m_14139_(0.02, battleSpread, Math.max(6, spread));
    }

    /**
     * A side of -1 means both sides; units whose entity is missing, not living or dead are
     * skipped.
     */
    private static List<LivingEntity> units(int side) {
        Minecraft mc = Minecraft.m_91087_();
        List<LivingEntity> list = new ArrayList<>();
        EmberArenaStatePacket s = EmberArenaClient.state;
        if (s == null) return list;
        for (var v : s.units()) {
            if (side >= 0 && v.side() != side) continue;
            if (!(mc.f_91073_.m_6815_(v.entityId()) instanceof LivingEntity e)) continue;
            if (!e.m_6084_()) continue;
            list.add(e);
        }
        return list;
    }

    private static boolean lost(Shot s) {
        // These three kinds frame a place rather than a live unit, so they are never lost. A duel
        // is lost as soon as either party is gone.
        if (s.kind == Kind.WIDE || s.kind == Kind.FALL || s.kind == Kind.HIGH) return false;
        if (s.kind == Kind.DUEL && living(s.other) == null) return true;
        return living(s.focus) == null;
    }

    /** Follow the unit with the most heat, alternating with the wide orbit so the lens never parks. */
    private static void next() {
        EmberArenaStatePacket s = EmberArenaClient.state;

        int busiest = -1;
        float heat = 0;
        for (var e : HEAT.entrySet()) {
            if (living(e.getKey()) == null) continue;
            if (e.getValue() > heat) {
                heat = e.getValue();
                busiest = e.getKey();
            }
        }
        if (busiest < 0) {
            // no heat to follow: take the first boss, else the last unit
            for (LivingEntity e : units(-1)) {
                busiest = e.m_19879_();
                if (e instanceof NewKingBossEntity)
                    break;
            }
        }

        boolean fight = s != null && s.state() == EmberArenaKinds.State.FIGHT;
        // Follow shots alternate with wide orbits. Outside FIGHT only WIDE is chosen, with a max
        // of 100000 ticks, so it holds until a request replaces it.
        Shot n = (!wideNext && busiest >= 0 && fight)
                ? new Shot(Kind.FOLLOW, busiest, -1, "", 1, 80, 170)
                : new Shot(Kind.WIDE, -1, -1, "", 0, 80, fight ? 190 : 100000);
        wideNext = !wideNext;
        begin(n);
    }

    private static LivingEntity living(int id) {
        if (id < 0) return null;
        return Minecraft.m_91087_().f_91073_.m_6815_(id) instanceof LivingEntity e && e.m_6084_() ? e : null;
    }

    private static float focusYaw(Shot s) {
        LivingEntity e = living(s.focus);
        return e == null ? 0 : e.m_146908_();
    }

    private static int sideOf(LivingEntity e) {
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(e.m_19879_());
        return v == null ? 0 : v.side();
    }

    private static LivingEntity nearestFoe(LivingEntity e) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity foe : units(sideOf(e) == 0 ? 1 : 0)) {
            double d = foe.m_20280_(e);
            if (d < bestD) {
                bestD = d;
                best = foe;
            }
        }
        return best;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        // A near-vertical vector has no flat direction, so +X stands in.
        return f.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : f.m_82541_();
    }

    private static Vec3 keepIn(Vec3 pos) {
        Vec3 middle = Vec3.m_82539_(NewKingArena.centerForSlot(-2));
        // The floor is 0.8 above the arena centre, and the camera is kept within 93 blocks of the
        // centre horizontally.
        double floor = middle.f_82480_ + 0.8; // never dive into the floor
        if (pos.f_82480_ < floor)
            pos = new Vec3(pos.f_82479_, floor, pos.f_82481_);
        double dx = pos.f_82479_ - middle.f_82479_;
        double dz = pos.f_82481_ - middle.f_82481_;
        double limit = 93; // inside the walls, always
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > limit) {
            pos = new Vec3(middle.f_82479_ + dx / dist * limit, pos.f_82480_, middle.f_82481_ + dz / dist * limit);
        }
        return pos;
    }

    /** Nudge a wall-clipped camera back out toward the people. */
    private static Vec3 keepOut(Vec3 pos, Vec3 look) {
        Minecraft mc = Minecraft.m_91087_();
        pos = keepIn(pos);
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(look, pos,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            Vec3 back = look.m_82546_(hit.m_82450_());
            pos = hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.4));
        }
        return pos;
    }

    // ── the assistant cameraman ──────────────────────────────
    // Each client tick the player's body rides under the camera; when it is more than 8 blocks
    // off, the server is asked to move it, at most every 250 ms.

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active() || camPos == null) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Places the body so its eyes sit at the camera. Because the body is set there every tick,
        // the 8-block test trips only when the camera has jumped more than 8 blocks since the last
        // placement, as on a cut.
        Vec3 body = camPos.m_82492_(0, player.m_20192_(), 0);
        player.m_150110_().f_35935_ = true; // keep the body flying
        // Zeroing motion each tick stops the body drifting or falling away from the camera between
        // placements.
        player.m_20256_(Vec3.f_82478_);
        if (player.m_20182_().m_82554_(body) > 8) {
            long now = Util.m_137550_();
            if (now - lastMoveAsk > 250) {
                lastMoveAsk = now;
                EmberArenaClient.send(EmberArenaActionPacket.directorMove(body, player.m_146908_()));
            }
        }
        // move now: the next camera sample already holds the new place
        player.m_6034_(body.f_82479_, body.f_82480_, body.f_82481_);
    }

    // ── framing + theater props ──────────────────────────────

    /** Letterbox bars, the caption for the art being shown, and the tag after a toggle. */
    static void renderFrame(GuiGraphics g, int width, int height) {
        if (!active()) return;
        // At full letterbox each bar is 8.5% of the screen height; bars under 0.3 px are not
        // drawn.
        float bar = letterbox * height * 0.085f;
        if (bar > 0.3f) {
            var p = HudPainter.begin(g, false);
            p.rect(0, 0, width, bar, 0, 0.94f);
            p.rect(0, height - bar, width, height, 0, 0.94f);
            p.end();
        }
        // caption: who is casting what
        if (shot != null && (shot.kind == Kind.CLOSE || shot.kind == Kind.AREA) && !shot.skill.isEmpty()) {
            EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(shot.focus);
            long age = Util.m_137550_() - shot.startMs;
            if (v != null && age < 3200) {
                EmberArenaKinds.Side side = ArenaBroadcast.side(v);
                // The caption fades in between 150 and 400 ms, sliding 40 px from the left, and
                // fades out between 2800 and 3200 ms.
                float in = Mth.m_14036_((age - 150) / 250f, 0, 1) * Mth.m_14036_((3200 - age) / 400f, 0, 1);
                float x = 16 + (1 - Mth.m_14036_((age - 150) / 250f, 0, 1)) * -40f;
                float y = height - bar - 34f;
                Component who = ArenaBroadcast.name(v);
                Component art = ArenaInk.skillName(shot.skill);
                float w = Math.max(ArenaInk.width(who, 0.8f), ArenaInk.width(art, 1.4f)) + 22;
                var p = HudPainter.begin(g, false);
                p.rectH(x, y, x + w, y + 26, ArenaInk.deep(side), 0.9f * in, 0x0D0B0A, 0);
                p.rect(x, y, x + 2.5f, y + 26, side.color, in);
                p.rectH(x, y + 25, x + w, y + 26, 0xE8C27A, 0.8f * in, 0xE8C27A, 0);
                p.end();
                ArenaInk.text(g, who, x + 8, y + 3, 0.8f, ArenaInk.bright(side), in, -1, true);
                ArenaInk.outlined(g, art, x + 8, y + 12, 1.4f, 0xE8C27A, 0x120A06, in, -1);
            }
        }
        // after a toggle: a blinking dot and a quiet tag
        long since = Util.m_137550_() - toggledAt;
        if (since < 3000) {
            // The tag shows fully for 2.4 s, then fades over 0.6 s; the dot pulses on a 160 ms
            // sine.
            float a = since < 2400 ? 1 : 1 - (since - 2400) / 600f;
            var p = HudPainter.begin(g, true);
            p.disc(12, bar + 12, 2.6f, 0xFF3020, a * (0.6f + 0.4f * Mth.m_14031_(since / 160f)));
            p.end();
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.director.tag"),
                    18, bar + 8, 0.8f, 0xF1E6D2, a, -1, true);
        }
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Only replaces the configured FoV, leaving other FoV passes alone.
        if (active() && event.usedConfiguredFov())
            event.setFOV(fov);
    }

    /** The held item has no place in a broadcast shot. */
    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        if (active())
            event.setCanceled(true);
    }

    /** Block selection outlines would tunnel through rooms back to you. */
    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        if (active())
            event.setCanceled(true);
    }

    /**
     * Highest priority so vanilla overlays are cancelled before other listeners draw. Only the
     * minecraft namespace is matched, so mod overlays still draw.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
        if (!active()) return;
        // vanilla overlays stand down for the duration, except the debug text
        ResourceLocation id = event.getOverlay().id();
        if (id.m_135827_().equals("minecraft") && !id.m_135815_().equals("debug_text"))
            event.setCanceled(true);
    }
}
