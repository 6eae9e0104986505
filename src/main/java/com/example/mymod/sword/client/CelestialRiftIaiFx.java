/*
 * Draws the client-side visuals of an iai sword ability each frame, after the weather stage, for
 * players holding the weapon within 96 blocks of the camera: a charge ring, a combo trail and a
 * scabbard, then each shown cast's draw effect, cuts, hits, resolve and burst, then short-lived
 * echoes. Echoes come from two sources: numbered event types passed to legacy, and an ambient
 * 16-tick timer inside echoes. Both feed one shared list that echoes ages out after 40 ticks.
 * World drawing goes through a VictoryBrush and a RiftPortal begun and finished around each frame.
 * The first-person path, firstPerson, writes pixel-unit geometry into its own buffer source and
 * flushes each render type straight after use. Both paths take scabbard length, alpha and flash
 * from scabbardState.
 */
package com.example.mymod.sword.client;

import com.example.mymod.sword.CustomSword;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.example.mymod.victory.client.VictoryBrush;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Presentation effects for Celestial Rift Iai.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CelestialRiftIaiFx {
    /**
     * These hooks draw nothing; every visual is rebuilt each frame in onRenderLevel from the cast
     * state returned by CelestialRiftIai.showing() and active().
     */
    static void released(CelestialRiftIai.Cast cast, Entity caster) {}

    static void cutFell(CelestialRiftIai.Cast cast, CelestialRiftIai.Cut cut) {}

    static void resolved(CelestialRiftIai.Cast cast) {}

    static void hit(CelestialRiftIai.Cast cast, CelestialRiftIai.Hit hit) {}

    // ----- echoes -----

    private record Echo(int kind, Vec3 at, double angle, double scale, int family, long seed, double start) {}

    /**
     * Shared by legacy, which appends and drops the oldest entry past 96, and echoes, which
     * appends ambient entries and removes any older than 40 ticks. Time is game time plus partial
     * tick, so an echo's age is now minus start.
     */
    private static final List<Echo> ECHOES = new ArrayList<>();

    /**
     * Maps event type 5 to kind 0, type 3 to kind 1 and type 2 to kind 2; any other type adds
     * nothing. For types 5 and 2 the angle comes from the seed: seed % 628 / 100 gives about one
     * turn in radians, e.g. seed 1000 gives 372 and 3.72 rad. A negative seed gives a negative
     * remainder, so the angle falls in (-6.28, 0]. Type 3 uses the given angle and clamps scale to
     * 5. Types 5 and 3 use the echo style; type 2 uses the sever style.
     */
    public static void legacy(int type, double x, double y, double z, long seed, float scale, float angle, int profile) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Same clock as onRenderLevel, so ages computed in echoes line up with start.
        double now = mc.f_91073_.m_46467_() + mc.m_91296_();
        Vec3 at = new Vec3(x, y, z);
        switch (type) {
            case 5 -> ECHOES.add(new Echo(0, at, seed % 628L / 100.0, scale, CelestialRiftAppearanceResolver.echoStyle(profile), seed, now));
            case 3 -> ECHOES.add(new Echo(1, at, angle, Math.min(scale, 5.0), CelestialRiftAppearanceResolver.echoStyle(profile), seed, now));
            case 2 -> ECHOES.add(new Echo(2, at, seed % 628L / 100.0, scale, CelestialRiftAppearanceResolver.severStyle(profile), seed, now));
            default -> {}
        }
        // Only one entry is added per call, so removing index 0 keeps the list at no more than 96
        // entries after legacy.
        if (ECHOES.size() > 96) ECHOES.remove(0);
    }

    /**
     * Game time at which the next round of ambient echoes spawns; 0 means spawn on the next frame.
     */
    private static double nextAmbient;

    private static void echoes(RiftLook.Ctx ctx, Minecraft mc, double now) {
        if (nextAmbient - now > 16.0) {
            // Game time went backwards, as on entering another world, so the clock restarts and
            // echoes timed against the old clock are dropped.
            nextAmbient = 0.0;
            ECHOES.clear();
        }
        // Ambient echoes spawn at most once per 16 ticks, on whole-tick boundaries: at now 100.4
        // the next round is due at 116.0.
        if (now >= nextAmbient) {
            nextAmbient = Math.floor(now) + 16.0;
            for (Player player : mc.f_91073_.m_6907_()) {
                // Only players holding the weapon whose main-hand item has the echo unlocked get
                // ambient echoes.
                if (!CelestialRiftPresentation.holds(player) || !CelestialRiftAppearanceResolver.echoUnlocked(player.m_21205_()))
                    continue;
                // 2304 is 48 squared, so ambient echoes only spawn within 48 blocks of the camera,
                // half the draw distance.
                if (player.m_20238_(ctx.camera()) > 2304.0) continue;
                // UUID bits mixed with the truncated time give each player a different seed per
                // round; hash(seed, 1..4) then pick independent offsets from it.
                long seed = player.m_20148_().getLeastSignificantBits() ^ (long) now;
                double yaw = Math.toRadians(player.m_146908_());
                // With yaw in degrees, (sin, 0, -cos) points behind the player, e.g. yaw 0 gives
                // (0, 0, -1). side is that vector turned a quarter turn in the horizontal plane.
                Vec3 back = new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw));
                Vec3 side = new Vec3(-back.f_82481_, 0.0, back.f_82479_);
                // Places the echo 0.9 to 1.7 blocks up (for hash in 0..1), 0.4 to 0.8 behind and
                // up to 0.45 to either side.
                Vec3 at = player.m_20182_().m_82520_(0.0, 0.9 + RiftLook.hash(seed, 1) * 0.8, 0.0)
                        .m_82549_(back.m_82490_(0.4 + RiftLook.hash(seed, 2) * 0.4))
                        .m_82549_(side.m_82490_((RiftLook.hash(seed, 3) - 0.5) * 0.9));
                // Kind 3 lies across the player's facing, a quarter turn from yaw plus up to about
                // ±0.4 rad of jitter, at fixed scale 0.9.
                ECHOES.add(new Echo(3, at, yaw + Math.PI / 2 + (RiftLook.hash(seed, 4) - 0.5) * 0.8, 0.9,
                        CelestialRiftAppearanceResolver.echoStyle(player.m_21205_()), seed, now));
            }
        }
        // An explicit iterator so expired echoes can be removed while walking the list.
        Iterator<Echo> it = ECHOES.iterator();
        while (it.hasNext()) {
            Echo e = it.next();
            double age = now - e.start();
            if (age > 40.0) {
                it.remove();
                continue;
            }
            // Far echoes are skipped for drawing but stay in the list until they expire.
            if (e.at().m_82557_(ctx.camera()) > MAX_DISTANCE_SQR) continue;
            RiftLook look = RiftLook.of(e.family());
            switch (e.kind()) {
                // Kind 0: two cuts a quarter turn apart, tilted up and down by 0.35, with cut
                // indices 0 and 1. They break from age 22; NaN means not yet broken.
                case 0 -> {
                    double broken = age > 22.0 ? age - 22.0 : Double.NaN;
                    for (int k = 0; k < 2; k++) {
                        Vec3 axis = new Vec3(Math.cos(e.angle() + k * Math.PI / 2), k == 0 ? 0.35 : -0.35,
                                Math.sin(e.angle() + k * Math.PI / 2)).m_82541_();
                        look.cut(ctx, e.at(), axis, 0.7, new RiftLook.CutTime(age, broken, 0f), k, e.seed(), null);
                    }
                }
                // Kind 1: one cut (index 7) scaled to 0.7 of the echo, breaking at age 2.5. From
                // then on a hit burst of 6 plays, aged from the break.
                case 1 -> {
                    Vec3 axis = new Vec3(Math.cos(e.angle() + Math.PI / 2), 0.25,
                            Math.sin(e.angle() + Math.PI / 2)).m_82541_();
                    double broken = age > 2.5 ? age - 2.5 : Double.NaN;
                    look.cut(ctx, e.at(), axis, e.scale() * 0.7, new RiftLook.CutTime(age, broken, 0f), 7, e.seed(), null);
                    if (age > 2.5) look.hit(ctx, e.at(), 6, age - 2.5, false, e.seed());
                }
                // Kind 2: three cuts 60 degrees apart, tilted -0.45, 0 and +0.45 in y, lengths
                // capped at 4 and indices 10 to 12. All break at age 1.5, when a hit of 40 starts
                // with its flag set.
                case 2 -> {
                    for (int k = 0; k < 3; k++) {
                        double ang = e.angle() + k * Math.PI / 3;
                        Vec3 axis = new Vec3(Math.cos(ang), (k - 1) * 0.45, Math.sin(ang)).m_82541_();
                        double broken = age > 1.5 ? age - 1.5 : Double.NaN;
                        look.cut(ctx, e.at(), axis, Math.min(4.0, e.scale() * 0.6),
                                new RiftLook.CutTime(age, broken, 0f), 10 + k, e.seed(), null);
                    }
                    if (age > 1.5) look.hit(ctx, e.at(), 40, age - 1.5, true, e.seed());
                }
                // Kind 3 (ambient): a flat cut breaking at age 6, with 0.35 in the fade slot that
                // cast() fills with its orphan and near-camera fading.
                default -> {
                    double broken = age > 6.0 ? age - 6.0 : Double.NaN;
                    Vec3 axis = new Vec3(Math.cos(e.angle()), 0.0, Math.sin(e.angle()));
                    look.cut(ctx, e.at(), axis, e.scale(),
                            new RiftLook.CutTime(age, broken, 0.35f), 3, e.seed(), null);
                }
            }
        }
    }

    /**
     * Looks for casts and wielders are picked by sever style; the trail uses rift style and echoes
     * their own style.
     */
    static RiftLook look(int profile) {
        return RiftLook.of(CelestialRiftAppearanceResolver.severStyle(profile));
    }

    // ----- render -----

    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so drawing happens in AFTER_WEATHER only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float partial = event.getPartialTick();
        double now = mc.f_91073_.m_46467_() + partial;
        Vec3 camera = event.getCamera().m_90583_();

        // Cheap check that skips beginning the brush and portal batches when no cast, echo or
        // eligible wielder needs drawing.
        boolean any = !CelestialRiftIai.showing().isEmpty() || !ECHOES.isEmpty();
        if (!any) {
            for (Player p : mc.f_91073_.m_6907_())
                if (CelestialRiftPresentation.holds(p)
                        && (p.m_6117_()
                        || CelestialRiftIai.active(p.m_19879_(), now) != null
                        || CelestialRiftPresentation.mode(p.m_19879_()) == CelestialRiftPresentation.Mode.COMBO
                        || CelestialRiftAppearanceResolver.echoUnlocked(p.m_21205_()))) {
                    any = true;
                    break;
                }
        }
        if (!any) return;

        // Both batches are begun here, shared through Ctx by every draw below, and finished after
        // the try.
        VictoryBrush brush = VictoryBrush.begin(event.getPoseStack(), camera);
        RiftPortal portal = RiftPortal.begin(event.getPoseStack(), camera);
        RiftLook.Ctx ctx = new RiftLook.Ctx(brush, portal, camera, now);
        // A RuntimeException in any draw abandons the rest of this frame, but control still
        // reaches both finish calls, so the batches are always closed.
        try {
            for (Player player : mc.f_91073_.m_6907_()) {
                if (CelestialRiftPresentation.holds(player) && player.m_20238_(camera) <= MAX_DISTANCE_SQR)
                    wielder(ctx, mc, player, partial, now);
            }
            for (CelestialRiftIai.Cast cast : CelestialRiftIai.showing()) {
                // Casts without an origin, or more than 96 blocks away, are skipped.
                if (cast.origin == null || cast.origin.m_82557_(camera) > MAX_DISTANCE_SQR) continue;
                cast(ctx, cast, now);
            }
            // Echoes run last and also do their own expiry and ambient spawning, so both only
            // advance while this render path reaches them.
            echoes(ctx, mc, now);
        } catch (RuntimeException ignored) {
        }
        portal.finish();
        brush.finish();
    }

    private static void wielder(RiftLook.Ctx ctx, Minecraft mc, Player player, float partial, double now) {
        RiftLook look = look(CelestialRiftAppearanceResolver.visualProfile(player.m_21205_()));

        // Stance means the player is using an item and the item in use is this sword.
        boolean stance = player.m_6117_() && player.m_21211_().m_41720_() instanceof CustomSword;
        CelestialRiftIai.Cast cast = CelestialRiftIai.active(player.m_19879_(), now);
        Vec3 feet = player.m_20318_(partial);

        // The charge ring shows only while stancing with no active cast.
        if (stance && cast == null) {
            // Charge ring at the feet, sized by rift energy and fading in
            // as the stance is held.
            double hold = player.m_21252_() + partial;
            int energy = CustomSword.getRiftEnergy(player.m_21205_());
            // E.g. 2 energy gives a ring of 3.5 + 4 = 7.5.
            double range = 3.5 + energy * 2.0;
            // The tick at which the stance began, so the ring seed stays fixed for one hold and
            // changes with the next; the factors 31 and 7919 mix entity id and start tick.
            long began = Math.round(now - hold);
            // Alpha reaches 1 after 4 ticks of holding.
            look.ring(ctx, feet, range, hold, (float) Math.min(1.0, hold / 4.0),
                    player.m_19879_() * 31L + began * 7919L);
        }

        // The local player's scabbard is drawn in first person instead.
        boolean self = player == mc.m_91288_()
                && mc.f_91066_.m_92176_().m_90612_();
        // The ring above is still drawn for the local player; only the trail and scabbard are left
        // to firstPerson.
        if (self) return;

        // The world-space trail is drawn only in COMBO mode.
        if (CelestialRiftPresentation.mode(player.m_19879_()) == CelestialRiftPresentation.Mode.COMBO)
            trail(ctx, player, partial, now);

        // Null means no scabbard at this moment, see scabbardState.
        float[] k = scabbardState(player, stance, cast, now);
        if (k == null) return;

        // Body yaw interpolated between last and current tick.
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        Vector3f root, tip;
        // While stancing without a cast the scabbard follows the live third-person frame;
        // otherwise it holds the fixed stance solve.
        if (stance && cast == null) {
            CelestialRiftPresentation.TpFrame f = CelestialRiftPresentation.tpFrame(player, now);
            root = f.root();
            tip = f.tip();
        } else {
            // Outside the stance the scabbard follows the fixed stance pose.
            CelestialRiftChoreo.Solve s = CelestialRiftChoreo.solve(CelestialRiftChoreo.TP_STANCE,
                    CelestialRiftPresentation.leftHanded(player));
            // Mouth and far end lie 2.89 and 15.3 blade lengths out from the hand, in the body
            // units that world() converts.
            root = new Vector3f(s.hand()).add(new Vector3f(s.blade()).mul(2.89f));
            tip = new Vector3f(s.hand()).add(new Vector3f(s.blade()).mul(15.3f));
        }
        // A fixed shoulder-height anchor above the interpolated feet, dropped by 0.125 when
        // m_6047_ reports true.
        Vec3 base = feet.m_82520_(0.0, (player.m_6047_() ? -0.125 : 0.0) + 1.4071874999999998, 0.0);
        Vec3 mouth = world(root, base, bodyYaw);
        Vec3 end = world(tip, base, bodyYaw);
        // Extend the far end slightly past the blade tip.
        Vec3 axis = end.m_82546_(mouth).m_82541_();
        // 0.06 blocks past the tip.
        end = end.m_82549_(axis.m_82490_(0.06));

        scabbard(ctx, look, mouth, end, k[0], k[1], k[2]);
    }

    // ----- cutter trail -----

    private static final double TRAIL = 2.2;
    /**
     * Number of time samples along the trail; TRAIL is its length in ticks.
     */
    private static final int SLICES = 30;

    /**
     * Samples the blade at 30 times spread over the last 2.2 ticks, from now - 2.2 at i = 0 to now
     * at i = 29, and skips times with no blade. n counts the kept samples, so the arrays are
     * filled from index 0 without gaps.
     */
    private static void trail(RiftLook.Ctx ctx, Player player, float partial, double now) {
        double age = CelestialRiftPresentation.modeAge(player.m_19879_(), now);
        // Only the first 15 ticks of COMBO mode get a trail; NaN means no mode age.
        if (Double.isNaN(age) || age > 15.0) return;
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        Vec3 base = player.m_20318_(partial).m_82520_(0.0, (player.m_6047_() ? -0.125 : 0.0) + 1.4071874999999998, 0.0);
        Vec3[] roots = new Vec3[SLICES], tips = new Vec3[SLICES];
        float[] fade = new float[SLICES];
        Vec3 lastTip = null;
        int n = 0;
        for (int i = 0; i < SLICES; i++) {
            double t = now - TRAIL + TRAIL * i / (SLICES - 1);
            Vector3f[] blade = CelestialRiftPresentation.tpBladeAt(player, t, CelestialRiftPresentation.Mode.COMBO);
            if (blade == null) continue;
            Vec3 root = world(blade[0], base, bodyYaw);
            Vec3 tip = world(blade[1], base, bodyYaw);
            // Tip speed in blocks per tick over the nominal slice step of 2.2 / 29 ticks; the
            // first kept slice has no predecessor and gets speed 0.
            double speed = lastTip == null ? 0.0 : tip.m_82554_(lastTip) / (TRAIL / (SLICES - 1));
            lastTip = tip;
            roots[n] = root;
            tips[n] = tip;
            // Fades in toward the newest slice and with tip speed.
            fade[n] = (float) (Math.pow(i / (double) (SLICES - 1), 1.4)
                    * Mth.m_14008_((speed - 0.12) / 0.50, 0.0, 1.0));
            n++;
        }
        // A ribbon needs at least three slices.
        if (n < 3) return;
        if (fade[0] > 0f && n > 1) fade[0] = fade[1];
        RiftLook look = RiftLook.of(
                CelestialRiftAppearanceResolver.riftStyle(CelestialRiftAppearanceResolver.visualProfile(player.m_21205_())));
        // After 9.4 ticks the trail switches to its late form, with a seed offset by 3 so its
        // pattern changes too.
        look.trail(ctx, roots, tips, fade, n, age > 9.4, player.m_19879_() * 977L + (age > 9.4 ? 3 : 0));
    }

    /** Blade length 0 = sheathed, 1 = drawn; alpha; flash. Null = absent. */
    static float[] scabbardState(LivingEntity player, boolean stance, CelestialRiftIai.Cast cast, double now) {
        // While a cast runs, its age decides the phase: closing, hidden, drawing back out up to
        // the click, then flash and fade.
        if (cast != null) {
            double age = cast.age(now);
            int from = cast.sheatheFrom();
            int click = cast.resolveAt();
            // During the first 5 ticks length eases from 1 down over span(age, 0.4, 2.6), and
            // alpha drops by up to a half over span(age, 2, 2.6).
            if (age < 5.0) {
                // Early in the cast the scabbard closes, then half fades.
                float shut = smooth(span(age, 0.4, 2.6));
                return new float[] {1f - shut, 1f - span(age, 2f, 2.6) * 0.5f, 0f};
            }
            // The re-open starts 7.7 ticks after sheatheFrom. From age 5 until then the method
            // returns null and nothing is drawn.
            double open = from + 7.700000000000001;
            if (age >= open && age < click)
                return new float[] {smooth(span(age, open, click - open)), 1f, 0f};
            // From resolveAt on, the scabbard is full length. Flash falls off as 1 - span(age,
            // click, 4), and alpha as 1 - span(age, click + 1.5, 5.5).
            if (age >= click) {
                float flash = 1f - span(age, click, 4.0);
                // After the click the scabbard flashes, then fades out.
                return new float[] {1f, 1f - span(age, click + 1.5, 5.5), flash};
            }
            return null;
        }
        // Stance without a cast: full alpha, length easing in over use ticks 0.5 to 4, without the
        // partial tick.
        if (stance) {
            double hold = player.m_21252_();
            return new float[] {smooth(span(hold, 0.5, 3.5)), 1f, 0f};
        }
        return null;
    }

    /**
     * The scabbard from mouth toward end: a depth-mask void, the look's
     * outline over it, and a flash at the mouth.
     */
    private static void scabbard(RiftLook.Ctx ctx, RiftLook look, Vec3 mouth, Vec3 end,
                                 float length, float alpha, float flash) {
        // Nothing is drawn when alpha or length is near zero.
        if (alpha <= 0.01f || length <= 0.01f) return;
        // Only the drawn share of the scabbard is built: to lies length of the way from mouth to
        // end.
        Vec3 to = mouth.m_165921_(end, length);
        Vec3 axis = end.m_82546_(mouth).m_82541_();
        Vec3 mid = mouth.m_165921_(to, 0.5);
        // The void faces the camera.
        Vec3 side = RiftLook.facing(axis, mid, ctx.camera());
        // Half-width in blocks. The void narrows with alpha, while the outline gets full width and
        // fades through alpha instead.
        double half = 0.075;
        sheath(ctx.portal(), mouth, to, side, half * alpha);
        look.scabbard(ctx, mouth, to, side, half, alpha);

        if (flash > 0.01f) {
            VictoryBrush b = ctx.brush();
            // A bloom and an expanding halo at the mouth.
            b.sprite(b.glow, mouth, 0.35 * flash, 0xFFFFFF, 0.55f * flash);
            b.halo(b.glow, mouth, 0.2 + (1f - flash) * 0.5, 0.25 + (1f - flash) * 0.55,
                    0xDDE8FF, 0.6f * flash, 0xDDE8FF, 0f);
        }
    }

    /**
     * The void: a tapered strip of portal quads from mouth to end, closing
     * to a point at the end.
     */
    static void sheath(RiftPortal portal, Vec3 mouth, Vec3 end, Vec3 side, double half) {
        // Eight segments. Width follows half × sqrt(1 - 0.85u²) × (1 - 0.4u): full at u = 0 and
        // about 0.38 of half at u = 0.875.
        int n = 8;
        for (int i = 0; i < n; i++) {
            double u0 = i / (double) n, u1 = (i + 1) / (double) n;
            // Slow taper toward the point.
            double w0 = half * Math.sqrt(1.0 - u0 * u0 * 0.85) * (1.0 - u0 * 0.4);
            double w1 = half * Math.sqrt(1.0 - u1 * u1 * 0.85) * (1.0 - u1 * 0.4);
            // The last segment closes to a point; without this its end would stay about 0.23 of
            // half wide.
            if (i == n - 1) w1 = 0.0;
            Vec3 p0 = mouth.m_165921_(end, u0), p1 = mouth.m_165921_(end, u1);
            // Corners go left-near, left-far, right-far, right-near, keeping one winding along the
            // strip.
            portal.quad(p0.m_82549_(side.m_82490_(w0)), p1.m_82549_(side.m_82490_(w1)),
                    p1.m_82546_(side.m_82490_(w1)), p0.m_82546_(side.m_82490_(w0)));
        }
    }

    private static void cast(RiftLook.Ctx ctx, CelestialRiftIai.Cast cast, double now) {
        RiftLook look = look(cast.profile);
        double age = cast.age(now);
        // Horizontal forward from the cast yaw with zero pitch.
        Vec3 forward = Vec3.m_82498_(0f, cast.yaw);
        Vec3 chest = cast.origin.m_82520_(0, 1.15, 0);
        // Own cast in first person: move the draw effect out in front of
        // the eye.
        Minecraft mc = Minecraft.m_91087_();
        // Moves the draw effect only for the local player's own cast in first-person view: 1.7
        // blocks forward and 0.3 up.
        if (mc.m_91288_() != null && mc.m_91288_().m_19879_() == cast.caster
                && mc.f_91066_.m_92176_().m_90612_())
            chest = chest.m_82549_(forward.m_82490_(1.7)).m_82520_(0, 0.3, 0);
        // The draw effect only plays early in the cast.
        if (age < 12.0 && age >= 0)
            look.draw(ctx, chest, forward, cast.range, age, cast.perfect, cast.seed);

        // Cuts of a cast that has not resolved fade out once it runs late.
        float orphan = 0f;
        // E.g. resolveAt 20 at age 31 gives late 5, so orphan is span(5, 0, 10); a resolved cast
        // keeps orphan 0.
        if (!cast.resolved()) {
            double late = age - cast.resolveAt() - 6.0;
            orphan = late > 0.0 ? span(late, 0, 10.0) : 0f;
        }

        List<CelestialRiftIai.Cut> cuts = cast.cutList;
        for (int i = 0; i < cuts.size(); i++) {
            CelestialRiftIai.Cut cut = cuts.get(i);
            double broken = Double.NaN;
            if (cast.resolved()) {
                // Each cut reaches the resolution after its own delay, so
                // the collapse ripples out instead of hitting the field at
                // once.
                double distance = Math.sqrt(cut.at().m_82557_(cast.origin));
                // Delay of 0, 1 or 2 ticks by distance in thirds of the range: range 9 at distance
                // 4 gives floor(12 / 9) = 1. Taking max with 1 keeps a range below 1 from
                // inflating the delay.
                double ripple = Math.min(2.0, Math.floor(3.0 * distance / Math.max(1.0, cast.range)));
                double since = now - cast.resolvedAt - ripple;
                // Before its delay runs out a cut stays unbroken (NaN).
                if (since >= 0.0) broken = since;
            }
            // Cuts close to the camera fade out.
            double near = Math.sqrt(cut.at().m_82557_(ctx.camera()));
            // Cuts within about 1.2 blocks of the camera are fully faded, ramping back to fully
            // shown by 3.5 blocks.
            float close = 1f - smooth(span(near, 1.2, 2.3));
            // Of the two fades the stronger wins, with the cut's own age counted from when it
            // landed.
            RiftLook.CutTime t = new RiftLook.CutTime(now - cut.landed(), broken, Math.max(orphan, close));
            // Each cut after the first gets the previous cut's position, linking consecutive cuts.
            Vec3 previous = i > 0 ? cuts.get(i - 1).at() : null;
            look.cut(ctx, cut.at(), RiftLook.axis(cut.yaw(), cut.tilt()), cut.length(), t, cut.index(), cast.seed, previous);
        }

        // Each hit gets its own seed by mixing the cast seed with its x and z, truncated to long.
        for (CelestialRiftIai.Hit hit : cast.hits)
            look.hit(ctx, hit.at(), hit.carried(), now - hit.when(), cast.perfect,
                    cast.seed ^ (long) (hit.at().f_82479_ * 131 + hit.at().f_82481_ * 71));

        // A NaN burstAt means no burst for this cast.
        boolean encore = !Double.isNaN(cast.burstAt);
        // The resolve plays unless a burst exists and this look lets the burst replace it.
        if (cast.resolved() && (!encore || !look.resolveYieldsToBurst()))
            look.resolve(ctx, cast.origin, cast.range, now - cast.resolvedAt, cast.perfect, cast.seed);

        if (encore) {
            // The burst is aimed at every hit position of the cast.
            List<Vec3> targets = new ArrayList<>(cast.hits.size());
            for (CelestialRiftIai.Hit hit : cast.hits) targets.add(hit.at());
            look.burst(ctx, cast.origin, Vec3.m_82498_(0f, cast.yaw), cast.range,
                    now - cast.burstAt, targets, cast.seed);
        }
    }

    // ----- first person: the wielder's own blade -----

    private static Vec3 world(Vector3f bodyPx, Vec3 base, float bodyYaw) {
        // Scales the body-pixel vector by 0.05859375, rotates it by body yaw through toWorld, then
        // offsets it from base.
        Vector3f w = CelestialRiftChoreo.toWorld(new Vector3f(bodyPx).mul(0.05859375f), bodyYaw);
        return base.m_82520_(w.x, w.y, w.z);
    }

    /**
     * Created once when the class loads and reused every frame, as keys of FP_BUFFERS.
     */
    private static final RenderType FP_GLOW = Glow.create();
    private static final RenderType FP_INK = Glow.ink();
    /** Own buffers for the first-person effects, flushed right after each batch. */
    private static final MultiBufferSource.BufferSource FP_BUFFERS = MultiBufferSource.m_109900_(
            Map.of(FP_GLOW, new BufferBuilder(16384),
                    FP_INK, new BufferBuilder(8192),
                    RenderType.m_173239_(), new BufferBuilder(4096)),
            new BufferBuilder(256));

    /** First-person render types: additive glow and translucent ink. */
    private static final class Glow extends RenderType {
        /**
         * Passes everything straight to RenderType; this subclass exists to build the two types
         * below.
         */
        private Glow(String n, com.mojang.blaze3d.vertex.VertexFormat f, VertexFormat.Mode m, int s, boolean c,
                     boolean o, Runnable r, Runnable l) {
            super(n, f, m, s, c, o, r, l);
        }

        /**
         * Quads with a position-colour vertex format. The composite state matches ink() except for
         * the blend entry, which here is additive.
         */
        static RenderType create() {
            return m_173215_("celestial_rift_fp_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384, false, true,
                    CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_)
                            .m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110691_(false));
        }

        /** The trail's ink: same state as the glow but with translucent blending. */
        static RenderType ink() {
            // Differs from create() only in name, buffer size and the blend entry.
            return m_173215_("celestial_rift_fp_ink", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 8192, false, true,
                    CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_)
                            .m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110691_(false));
        }
    }

    /**
     * Called with the first-person pose, a mirror sign that flips x for the left hand, and a sink
     * that lowers everything in y. Works in pixel units, which pv and quad divide by 16. Each
     * batch is flushed right after it is written, so the draws land in this pose.
     */
    static void firstPerson(PoseStack stack, MultiBufferSource buffers, LivingEntity player,
                            CelestialRiftPresentation.FpFrame frame, double now, float mirror, float sink) {
        boolean stance = player.m_6117_() && player.m_21211_().m_41720_() instanceof CustomSword;
        CelestialRiftIai.Cast cast = CelestialRiftIai.active(player.m_19879_(), now);
        // Same scabbard phases as the third-person view.
        float[] k = scabbardState(player, stance, cast, now);
        // The current pose matrix, applied to every vertex written below.
        Matrix4f m = stack.m_85850_().m_252922_();
        int rim = rimColor(CelestialRiftAppearanceResolver.visualProfile(player.m_21205_()));

        if (k != null && k[1] > 0.01f) {
            // The scabbard along the held blade.
            CelestialRiftChoreo.Pose pose = stance && cast == null ? frame.pose() : CelestialRiftChoreo.FP_STANCE;
            Vector3f grip = new Vector3f(pose.x() * mirror, pose.y() - sink, pose.z());
            Vector3f blade = pose.blade();
            blade.x *= mirror;
            // Mouth and end lie 4.42 and 25.35 blade lengths from the grip; to then covers the
            // drawn share, length k[0].
            Vector3f mouth = new Vector3f(grip).add(new Vector3f(blade).mul(4.42f));
            Vector3f end = new Vector3f(grip).add(new Vector3f(blade).mul(25.349998f));
            Vector3f to = new Vector3f(mouth).lerp(end, k[0]);
            // Billboard the void toward the camera (origin) so the
            // additive rims stay readable from any angle.
            Vector3f view = new Vector3f(mouth).add(to).mul(0.5f).negate();
            Vector3f axis = new Vector3f(to).sub(mouth).normalize();
            // The cross product with the view ray gives a side vector across the screen; its
            // length of 1.9 × alpha makes the void narrow as it fades.
            Vector3f side = new Vector3f(axis).cross(view).normalize()
                    .mul(1.9f * k[1]);
            // The same eight-segment taper as sheath, closing to a point at to, here in pixel
            // units.
            VertexConsumer portal = FP_BUFFERS.m_6299_(RenderType.m_173239_());
            int n = 8;
            for (int i = 0; i < n; i++) {
                float u0 = i / (float) n, u1 = (i + 1) / (float) n;
                float w0 = (float) (Math.sqrt(1 - u0 * u0 * 0.85) * (1 - u0 * 0.4));
                float w1 = i == n - 1 ? 0 : (float) (Math.sqrt(1 - u1 * u1 * 0.85) * (1 - u1 * 0.4));
                Vector3f p0 = new Vector3f(mouth).lerp(to, u0);
                Vector3f p1 = new Vector3f(mouth).lerp(to, u1);
                pv(portal, m, new Vector3f(p0).add(new Vector3f(side).mul(w0)));
                pv(portal, m, new Vector3f(p1).add(new Vector3f(side).mul(w1)));
                pv(portal, m, new Vector3f(p1).sub(new Vector3f(side).mul(w1)));
                pv(portal, m, new Vector3f(p0).sub(new Vector3f(side).mul(w0)));
            }
            // Flushed before the glow rims are added, so they draw over the void.
            FP_BUFFERS.m_109912_(RenderType.m_173239_());
            VertexConsumer glow = FP_BUFFERS.m_6299_(FP_GLOW);
            // Two rim ribbons run from the mouth's edges and meet at the far end.
            line(glow, m, new Vector3f(mouth).add(side), to, 0.35f, rim, 0.75f * k[1]);
            line(glow, m, new Vector3f(mouth).sub(side), to, 0.35f, rim, 0.75f * k[1]);
            // side.mul scales side in place, so the flash line spans 1.6 rim widths each way from
            // the mouth; this is why it comes after both rim lines.
            if (k[2] > 0.01f)
                line(glow, m,
                        new Vector3f(mouth).sub(side.mul(1.6f)), new Vector3f(mouth).add(side),
                        1.2f, 0xFFFFFF, 0.6f * k[2]);
            FP_BUFFERS.m_109912_(FP_GLOW);
        }

        // The first-person trail is drawn only in COMBO mode, styled by rift style.
        if (frame.mode() == CelestialRiftPresentation.Mode.COMBO)
            fpTrail(m, player, now, mirror, sink, CelestialRiftAppearanceResolver.riftStyle(CelestialRiftAppearanceResolver.visualProfile(player.m_21205_())));

        // A perfect cast adds a horizontal cut across the view, shaped by VictoryBrush.envelope
        // over the cast age.
        if (cast != null && cast.perfect) {
            double age = cast.age(now);
            float a = VictoryBrush.envelope(age, 7.0, 1.0, 5.0);
            if (a > 0.01f) {
                // A horizontal draw-cut that runs out across the view.
                float run = VictoryBrush.easeOut(VictoryBrush.span(age, 1.0, 1.6));
                VertexConsumer glow = FP_BUFFERS.m_6299_(FP_GLOW);
                Vector3f l = new Vector3f(-60f * run, -3f, 40f);
                Vector3f r = new Vector3f(60f * run, -1.5f, 40f);
                // A thin bright core with a wide faint halo over it.
                line(glow, m, l, r, 0.25f, rim, a);
                line(glow, m, l, r, 1.4f, rim, 0.18f * a);
                FP_BUFFERS.m_109912_(FP_GLOW);
            }
        }
    }

    /** The combo trail on the first-person blade, drawn per rift style. */
    private static void fpTrail(Matrix4f m, LivingEntity player, double now, float mirror, float sink, int family) {
        // Samples the last 1.6 ticks at 30 times, with ends pushed down by sink. Speed is in
        // pixels per tick over the step 1.6 / 29: it fades in above 3 and is full by 13, against
        // 0.12 to 0.62 blocks in the world trail.
        double span = 1.6;
        int n = 0;
        Vector3f[] roots = new Vector3f[30], tips = new Vector3f[30];
        float[] fade = new float[30];
        Vector3f last = null;
        for (int i = 0; i < 30; i++) {
            double t = now - span + span * i / 29.0;
            Vector3f[] b = CelestialRiftPresentation.fpBladeAt(player.m_19879_(), t, CelestialRiftPresentation.Mode.COMBO, mirror);
            if (b == null) continue;
            b[0].y -= sink;
            b[1].y -= sink;
            double speed = last == null ? 0 : b[1].distance(last) / (span / 29.0);
            last = b[1];
            roots[n] = b[0];
            tips[n] = b[1];
            fade[n] = (float) (Math.pow(i / 29.0, 1.4) * Mth.m_14008_((speed - 3.0) / 10.0, 0, 1));
            n++;
        }
        // A ribbon needs at least three slices.
        if (n < 3) return;
        switch (family) {
            case 1 -> { // Ink stroke with a feathered inner edge.
                VertexConsumer ink = FP_BUFFERS.m_6299_(FP_INK);
                for (int i = 0; i < n - 1; i++) {
                    Vector3f in0 = new Vector3f(tips[i]).lerp(roots[i], 0.4f);
                    Vector3f in1 = new Vector3f(tips[i + 1]).lerp(roots[i + 1], 0.4f);
                    Vector3f mid0 = new Vector3f(tips[i]).lerp(in0, 0.55f);
                    Vector3f mid1 = new Vector3f(tips[i + 1]).lerp(in1, 0.55f);
                    // Dark core along the edge.
                    float a0 = 0.85f * fade[i], a1 = 0.85f * fade[i + 1];
                    quad(ink, m, tips[i], a0, tips[i + 1], a1, mid1, a1, mid0, a0, 0.05f, 0.045f, 0.07f);
                    // Lighter feather inside it, broken up where the stroke has faded.
                    if (RiftLook.hash(player.m_19879_(), i * 3) > 0.3f * (1 - fade[i]))
                        quad(ink, m, mid0, a0 * 0.6f, mid1, a1 * 0.6f, in1, 0f, in0, 0f,
                                0.16f, 0.15f, 0.2f);
                }
                FP_BUFFERS.m_109912_(FP_INK);
            }
            case 2 -> { // Three colour bands offset toward the root.
                VertexConsumer glow = FP_BUFFERS.m_6299_(FP_GLOW);
                // Cyan, white and magenta; band 1 (white) is the narrow core drawn at full alpha.
                int[] cols = {0x48F0FF, 0xFFFFFF, 0xFF4FD8};
                for (int band = 0; band < 3; band++)
                    for (int i = 0; i < n - 1; i++) {
                        // Band offsets toward the root grow with band index and as the slice
                        // fades. E.g. fade 0.5 on band 2 gives (0.02 + 0.035) × 2 = 0.11 of the
                        // way.
                        float off0 = (0.02f + 0.07f * (1 - fade[i])) * band;
                        float off1 = (0.02f + 0.07f * (1 - fade[i + 1])) * band;
                        Vector3f a = new Vector3f(tips[i]).lerp(roots[i], off0);
                        Vector3f b = new Vector3f(tips[i + 1]).lerp(roots[i + 1], off1);
                        line(glow, m, a, b, band == 1 ? 0.25f : 0.35f, cols[band],
                                fade[i + 1] * (band == 1 ? 1f : 0.8f));
                    }
                // A faint violet band under the three lines.
                fpBand(glow, m, roots, tips, fade, n, 0.5f, 0x8C6BFF, 0.14f);
                FP_BUFFERS.m_109912_(FP_GLOW);
            }
            case 3 -> { // A band, an edge line and crosses along the tip.
                Vector3f[] rootsV = roots, tipsV = tips;
                VertexConsumer glow = FP_BUFFERS.m_6299_(FP_GLOW);
                fpBand(glow, m, rootsV, tipsV, fade, n, 0.8f, 0x3442B8, 0.3f);
                for (int i = 0; i < n - 1; i++)
                    line(glow, m, tipsV[i], tipsV[i + 1], 0.2f, 0x8FB6FF, fade[i + 1]);
                // Crosses every fourth slice from the newest back, stopping at the first one with
                // fade at or below 0.05; arms reach 0.9 pixels in x and y.
                for (int i = n - 1; i >= 0 && fade[i] > 0.05f; i -= 4) {
                    Vector3f t = tipsV[i];
                    line(glow, m, new Vector3f(t).add(-0.9f, 0, 0), new Vector3f(t).add(0.9f, 0, 0),
                            0.18f, 0xE2ECFF, fade[i]);
                    line(glow, m, new Vector3f(t).add(0, -0.9f, 0), new Vector3f(t).add(0, 0.9f, 0),
                            0.18f, 0xE2ECFF, fade[i]);
                }
                FP_BUFFERS.m_109912_(FP_GLOW);
            }
            case 4 -> { // A white edge over a warm band, with short strokes
                        // toward the root.
                VertexConsumer glow = FP_BUFFERS.m_6299_(FP_GLOW);
                fpBand(glow, m, roots, tips, fade, n, 0.55f, 0xFFF8E6, 0.35f);
                for (int i = 0; i < n - 1; i++) {
                    line(glow, m, tips[i], tips[i + 1], 0.16f, 0xFFFFFF, fade[i + 1]);
                    // Every third slice, if visible enough, gets a short warm stroke reaching 55%
                    // toward the root.
                    if (i % 3 == 0 && fade[i] > 0.1f)
                        line(glow, m, tips[i], new Vector3f(tips[i]).lerp(roots[i], 0.55f),
                                0.08f, 0xFFCF73, 0.45f * fade[i]);
                }
                FP_BUFFERS.m_109912_(FP_GLOW);
            }
            case 5 -> { // Dark ink under a cool band, edge line and slanted strokes.
                VertexConsumer ink = FP_BUFFERS.m_6299_(FP_INK);
                for (int i = 0; i < n - 1; i++) {
                    Vector3f in0 = new Vector3f(tips[i]).lerp(roots[i], 0.45f);
                    Vector3f in1 = new Vector3f(tips[i + 1]).lerp(roots[i + 1], 0.45f);
                    // Ink fades from 0.8 × fade at the edge to 0 at 45% toward the root.
                    quad(ink, m, tips[i], 0.8f * fade[i], tips[i + 1], 0.8f * fade[i + 1],
                            in1, 0f, in0, 0f, 0.01f, 0.03f, 0.05f);
                }
                FP_BUFFERS.m_109912_(FP_INK);
                VertexConsumer glow = FP_BUFFERS.m_6299_(FP_GLOW);
                fpBand(glow, m, roots, tips, fade, n, 0.35f, 0x3FA6C8, 0.16f);
                for (int i = 0; i < n - 1; i++)
                    line(glow, m, tips[i], tips[i + 1], 0.18f, 0xD6DEE8, 0.85f * fade[i + 1]);
                // Slanted strokes join each third tip to a point near the root side of the slice
                // two back, so i starts at 3.
                for (int i = 3; i < n; i += 3) {
                    if (fade[i] < 0.1f) continue;
                    line(glow, m, tips[i], new Vector3f(tips[i - 2]).lerp(roots[i - 2], 0.15f),
                            0.12f, 0x46E6FF, 0.6f * fade[i]);
                }
                FP_BUFFERS.m_109912_(FP_GLOW);
            }
            default -> { // A portal strip along the edge, with a band and edge line.
                VertexConsumer portal = FP_BUFFERS.m_6299_(RenderType.m_173239_());
                for (int i = 0; i < n - 1; i++) {
                    // Slices faded out at both ends are skipped.
                    if (fade[i] <= 0.02f && fade[i + 1] <= 0.02f) continue;
                    // The portal strip deepens with fade, up to 16% toward the root.
                    Vector3f in0 = new Vector3f(tips[i]).lerp(roots[i], 0.16f * fade[i]);
                    Vector3f in1 = new Vector3f(tips[i + 1]).lerp(roots[i + 1], 0.16f * fade[i + 1]);
                    pv(portal, m, tips[i]);
                    pv(portal, m, tips[i + 1]);
                    pv(portal, m, in1);
                    pv(portal, m, in0);
                }
                FP_BUFFERS.m_109912_(RenderType.m_173239_());
                VertexConsumer glow = FP_BUFFERS.m_6299_(FP_GLOW);
                fpBand(glow, m, roots, tips, fade, n, 0.5f, 0x6E9CFF, 0.28f);
                for (int i = 0; i < n - 1; i++)
                    line(glow, m, tips[i], tips[i + 1], 0.22f, 0xCFE6FF, 0.9f * fade[i + 1]);
                FP_BUFFERS.m_109912_(FP_GLOW);
            }
        }
    }

    /** A band of light from the blade edge inward toward the root. */
    private static void fpBand(VertexConsumer glow, Matrix4f m, Vector3f[] roots, Vector3f[] tips,
                               float[] fade, int n, float depth, int rgb, float alpha) {
        // Unpacks 0xRRGGBB into 0..1 channels.
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        for (int i = 0; i < n - 1; i++) {
            Vector3f in0 = new Vector3f(tips[i]).lerp(roots[i], depth);
            Vector3f in1 = new Vector3f(tips[i + 1]).lerp(roots[i + 1], depth);
            // Brightest at the edge, fading out toward the root.
            quad(glow, m, in0, 0f, in1, 0f, tips[i + 1], alpha * fade[i + 1], tips[i], alpha * fade[i], r, g, b);
        }
    }

    /** The first-person rim colour per sever style. */
    static int rimColor(int profile) {
        // Styles outside 1 to 5 get the default pale blue.
        return switch (CelestialRiftAppearanceResolver.severStyle(profile)) {
            case 1 -> 0xF3EDE0;
            case 2 -> 0x9FF6FF;
            case 3 -> 0xB8CCFF;
            case 4 -> 0xFFD98A;
            case 5 -> 0x6FE6FF;
            default -> 0xCFE6FF;
        };
    }

    /**
     * Writes only a position, no colour, as the portal quads here take.
     */
    private static void pv(VertexConsumer out, Matrix4f m, Vector3f p) {
        // Pixel units to blocks, with z flipped.
        out.m_252986_(m, p.x / 16f, p.y / 16f, -p.z / 16f).m_5752_();
    }

    /** One additive ribbon, colour held at both ends. */
    private static void line(VertexConsumer out, Matrix4f m, Vector3f a, Vector3f b,
                             float half, int rgb, float alpha) {
        Vector3f axis = new Vector3f(b).sub(a);
        // Crossing the segment with its midpoint (the view ray from the origin camera) turns the
        // ribbon to face the viewer; its total width is twice half.
        Vector3f side = new Vector3f(axis).cross(new Vector3f(a).add(b).mul(0.5f)).normalize().mul(half);
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, bl = (rgb & 0xFF) / 255f;
        Vector3f a1 = new Vector3f(a).add(side), b1 = new Vector3f(b).add(side);
        Vector3f a2 = new Vector3f(a).sub(side), b2 = new Vector3f(b).sub(side);
        // Solid core, transparent rims.
        quad(out, m, a1, 0f, b1, 0f, b, alpha, a, alpha, r, g, bl);
        quad(out, m, a, alpha, b, alpha, b2, 0f, a2, 0f, r, g, bl);
    }

    private static void quad(VertexConsumer out, Matrix4f m, Vector3f p0, float a0, Vector3f p1, float a1,
                             Vector3f p2, float a2, Vector3f p3, float a3, float r, float g, float b) {
        // Each corner gets its own alpha in the same colour; positions go from pixels to blocks
        // with z negated.
        out.m_252986_(m, p0.x / 16f, p0.y / 16f, -p0.z / 16f).m_85950_(r, g, b, a0).m_5752_();
        out.m_252986_(m, p1.x / 16f, p1.y / 16f, -p1.z / 16f).m_85950_(r, g, b, a1).m_5752_();
        out.m_252986_(m, p2.x / 16f, p2.y / 16f, -p2.z / 16f).m_85950_(r, g, b, a2).m_5752_();
        out.m_252986_(m, p3.x / 16f, p3.y / 16f, -p3.z / 16f).m_85950_(r, g, b, a3).m_5752_();
    }

    /**
     * Delegates to VictoryBrush so both views share the same timing curves.
     */
    private static float span(double t, double from, double length) {
        return VictoryBrush.span(t, from, length);
    }

    private static float smooth(float v) {
        return VictoryBrush.smooth(v);
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private CelestialRiftIaiFx() {
    }
}
