/*
 * Drives client-side charge effects for players holding a ThunderTrident in use. Each END client
 * tick, it turns the charge fraction into once-only sounds (three quarter cues, then a full-charge
 * chord) and advances three looping animation phases. Every frame, it rebuilds the same effects as
 * geometry in one shared glow buffer. State is shared through static maps keyed by player UUID
 * plus a tick counter: the tick handler writes them, and the render path only reads them and
 * interpolates by the partial tick. Entries are pruned each tick to the players still charging, so
 * a new charge starts from zero.
 */
package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.appearance.JudgmentLook;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side charge effects for a player using a ThunderTrident: sounds at
 * each charge quarter and at full charge, ground rings and lances, rising
 * streaks, motes spiralling to the weapon tip, lightning arcs at the tip, and
 * a sigil in the sky for bearers high above the ground.
 *
 * One shared buffer source, one draw path for both render hooks.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentCharge {

    /**
     * One buffer source serves both render hooks. The map gives JudgmentSpear.GLOW its own
     * BufferBuilder of 131072, and the second builder of 256 is passed alongside it. render ends
     * the GLOW batch once per frame, after every player has been drawn.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
        MultiBufferSource.m_109900_(
            java.util.Map.of(JudgmentSpear.GLOW, new BufferBuilder(131_072)),
            new BufferBuilder(256));

    /**
     * Holds the clock value at which each player first reached p >= 1. render turns it into held,
     * the ticks since full charge; a missing key means not yet full.
     */
    private static final Map<UUID, Integer> FULL_AT = new HashMap<>();
    /**
     * Holds the highest quarter index (0..4) already reached in the current charge, so each
     * quarter sound plays once.
     */
    private static final Map<UUID, Integer> QUARTERS = new HashMap<>();
    /** Per-player accumulated phases, kept between ticks so a changing
     *  charge speed never makes them jump. */
    private static final Map<UUID, float[]> PHASES = new HashMap<>();
    /**
     * Counts END client ticks while a world and local player exist. Only differences against
     * FULL_AT and the bucketing in draw depend on it.
     */
    private static int clock;

    private JudgmentCharge() {}

    /** The charge length in ticks for this holder. */
    static int required(Player player) {
        // Example: 50 ticks into a charge gives 0.5 for a normal holder and 1.25 for a godified
        // one, because progress does not cap its result.
        return GodformHandler.isGodified(player) ? 40 : 100;
    }

    /** Charge fraction for a player using a ThunderTrident, else -1. */
    private static float progress(Player player, float partial) {
        if (!player.m_6117_()) return -1.0F;
        if (!(player.m_21211_().m_41720_() instanceof ThunderTrident)) return -1.0F;
        // Ticks of charge are m_41779_ of the item minus m_21212_, plus the partial tick. The
        // result keeps growing past 1 while use continues, so callers bound it where a 0..1
        // fraction is needed.
        float ticks = player.m_21211_().m_41779_() - player.m_21212_() + partial;
        return ticks / required(player);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the bookkeeping below runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a world or local player, the sound bookkeeping is dropped so the next session
        // replays the quarter and full-charge sounds.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            FULL_AT.clear();
            QUARTERS.clear();
            return;
        }
        clock++;
        // Collects each player whose progress is non-negative; the retainAll calls below use it to
        // drop everyone else.
        Set<UUID> charging = new HashSet<>();
        for (Player player : mc.f_91073_.m_6907_()) {
            // A partial of 0 means the tick logic works only on whole ticks.
            float p = progress(player, 0.0F);
            if (p < 0.0F) continue;
            UUID id = player.m_20148_();
            charging.add(id);
            // Advance the phases at tick rate using the current charge speed;
            // rendering interpolates between ticks.
            float[] rates = rates(Mth.m_14036_(p, 0.0F, 1.0F));
            float[] phases = PHASES.computeIfAbsent(id, k -> new float[3]);
            // frac keeps each phase in [0,1), so the float does not grow without bound and lose
            // precision over a long hold.
            for (int i = 0; i < 3; i++) phases[i] = frac(phases[i] + rates[i]);
            // Example: p = 0.6 gives quarter 2. p = 1.3 gives 5, which is capped to 4.
            int quarter = Math.min(4, (int) Math.floor(p * 4.0F));
            int heard = QUARTERS.getOrDefault(id, 0);
            // One sound per newly reached quarter, higher each time.
            if (quarter > heard && quarter < 4) {
                mc.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS,
                    0.9F, 0.7F + 0.18F * quarter, false);
            }
            // Keeping the maximum means a dip in progress cannot replay an earlier quarter sound.
            QUARTERS.put(id, Math.max(quarter, heard));
            // The containsKey test makes the full-charge chord play once per charge. The stored
            // clock also starts the held timer used by draw.
            if (p >= 1.0F && !FULL_AT.containsKey(id)) {
                FULL_AT.put(id, clock);
                // Full charge: played once.
                mc.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12563_, SoundSource.PLAYERS, 0.7F, 1.5F, false);
                mc.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11880_, SoundSource.PLAYERS, 0.3F, 1.0F, false);
                mc.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8F, 1.4F, false);
            }
        }
        // Players who stopped charging lose their entries, so their next charge replays every
        // sound and restarts the phases at zero.
        FULL_AT.keySet().retainAll(charging);
        QUARTERS.keySet().retainAll(charging);
        PHASES.keySet().retainAll(charging);
    }

    /** Phase advance per tick (in turns) for the three phases at charge fraction p. */
    private static float[] rates(float p) {
        // Example: at p = 0 the rates are 0.013, 0.011 and 0.011 turns per tick. At p = 1 they are
        // 0.0195, 0.0198 and 0.022, so the contracting rings then cycle in about 45 ticks.
        return new float[]{
            0.013F * (1 + 0.5F * p), // rising streaks
            0.011F * (1 + 0.8F * p), // spiralling motes
            0.011F * (1 + 1.0F * p)  // contracting rings
        };
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Draws only at the AFTER_WEATHER stage, and only when ShaderCompat.deferWorldFx() is
        // false.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (ShaderCompat.deferWorldFx()) return; // drawn by onLateWorld instead
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        // No stage or deferral check here: it draws with the pose, camera and partial tick the
        // event carries.
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack levelPose, Camera camera, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 eye = camera.m_90583_();
        // The matrix is built lazily on the first player that will be drawn. Staying null means
        // nothing was emitted, and the batch is not ended.
        Matrix4f m = null;
        for (Player player : mc.f_91073_.m_6907_()) {
            float p = progress(player, partial);
            // Non-charging players are skipped, as are players for whom m_20145_ holds.
            if (p < 0.0F || player.m_20145_()) continue;
            if (m == null) {
                // Translating by the negated camera position lets draw pass world coordinates,
                // while the vertices come out camera-relative.
                m = LevelStageMatrix.forStage(levelPose).translate(
                    (float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
            }
            // self holds only for the local player when it is the camera entity and m_90594_ is
            // false. It switches the tip to camera space and enables the near-eye fades.
            boolean self = player == mc.f_91074_
                && camera.m_90592_() == player && !camera.m_90594_();
            Integer full = FULL_AT.get(player.m_20148_());
            // Example: FULL_AT 100, clock 103 and partial 0.5 give held 3.5. A player not yet full
            // gets -1.
            float held = full == null ? -1.0F : clock - full + partial;
            float clamped = Mth.m_14036_(p, 0.0F, 1.0F);
            // Interpolate the tick-rate phases by the partial tick.
            float[] base = PHASES.getOrDefault(player.m_20148_(), new float[3]);
            float[] rates = rates(clamped);
            // The tick values are extrapolated by the current rate times partial, without
            // wrapping. Each user of the phases applies frac itself.
            float[] phases = {base[0] + rates[0] * partial, base[1] + rates[1] * partial,
                base[2] + rates[2] * partial};
            draw(BUFFERS.m_6299_(JudgmentSpear.GLOW), m, camera, player,
                clamped, held, self, clock + partial, partial, phases);
        }
        if (m != null) BUFFERS.m_109912_(JudgmentSpear.GLOW);
    }

    private static void draw(VertexConsumer vc, Matrix4f m, Camera camera,
                             Player player, float p, float held, boolean self,
                             float time, float partial, float[] phases) {
        Vec3 eye = camera.m_90583_();
        Vec3 left = new Vec3(camera.m_252775_());
        Vec3 up = new Vec3(camera.m_253028_());
        // Anchor slightly above the interpolated feet position.
        Vec3 feet = player.m_20318_(partial).m_82520_(0.0, 0.03, 0.0);
        Vec3 X = new Vec3(1, 0, 0);
        Vec3 Z = new Vec3(0, 0, 1);
        // in fades effects up over the first 15% of charge. Example: p = 0.075 gives 0.5, and
        // smooth(0.5) is 0.5.
        float in = smooth(Mth.m_14036_(p / 0.15F, 0.0F, 1.0F));
        boolean full = held >= 0.0F;
        // lock starts at 1 when full charge is reached and decays with a 9-tick time constant. At
        // held = 9 it is about 0.37.
        float lock = full ? (float) Math.exp(-held / 9.0) : 0.0F;
        float pulse = full ? 0.8F + 0.2F * Mth.m_14031_(time * 0.14F) : 1.0F;
        float yaw = Mth.m_14179_(partial, player.f_20884_, player.f_20883_) * Mth.f_14130_;
        float R = 2.4F;
        // family indexes PALETTES, which has rows 0 to 3, and also selects the sky-sigil placement
        // in skyAnswer.
        int family = JudgmentLook.judgment(player.m_21211_());
        int[] pal = PALETTES[family];

        // 1. Ground ring, filled in segments as the charge grows.
        JudgmentSpear.ring(vc, m, feet, X, Z, R, 0.07F, pal[0], 0.45F * in);
        // The ring fill is 40 segments, and filled counts how many are lit. Example: p = 0.5125
        // gives filled 20.5, so segments 0 to 19 draw whole and segment 20 draws with f = 0.5.
        int ticks = 40;
        float filled = p * ticks;
        for (int i = 0; i < ticks && i < filled; i++) {
            float f = Math.min(1.0F, filled - i);
            // The fill starts a quarter turn past yaw, so it turns with the player's facing.
            double a0 = yaw + Math.PI / 2 + i * Math.PI * 2 / ticks;
            double a1 = a0 + Math.PI * 2 / ticks * f;
            arc(vc, m, feet, R, 0.09F, a0, a1, pal[1], (0.75F + 0.25F * lock) * pulse * in);
        }
        if (!full) {
            // a glow at the leading edge of the fill
            double a = yaw + Math.PI / 2 + p * Math.PI * 2;
            Vec3 hand = feet.m_82520_(Math.cos(a) * R, 0.0, Math.sin(a) * R);
            JudgmentSpear.soft(vc, m, hand.m_82520_(0, 0.05, 0), left, up, 0.35F, pal[2], 0.9F * in);
        }

        // 2. Outer and inner rings, with tick marks turning slowly on the inner one.
        JudgmentSpear.ring(vc, m, feet, X, Z, R * 1.1F, 0.02F, pal[3], 0.4F * in * pulse);
        JudgmentSpear.ring(vc, m, feet, X, Z, R * 0.64F, 0.03F, pal[3], 0.45F * in);
        // There are 16 marks at 22.5-degree steps, centred on radius R*0.64 = 1.536. Every fourth
        // mark reaches 0.30 to each side instead of 0.14. They turn at 0.007 radians per tick.
        for (int i = 0; i < 16; i++) {
            double a = -time * 0.007 + i * Math.PI / 8;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            float len = i % 4 == 0 ? 0.30F : 0.14F;
            flat(vc, m, feet.m_82549_(d.m_82490_(R * 0.64F - len)), feet.m_82549_(d.m_82490_(R * 0.64F + len)),
                0.025F, pal[4], 0.6F * in);
        }

        // 3. Four lances pointing inward, sliding toward the ring as the charge grows.
        float slide = Mth.m_14179_(smooth(p), 4.4F, R * 1.12F);
        for (int q = 0; q < 4; q++) {
            double a = yaw + Math.PI / 2 + q * Math.PI / 2;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 tip = feet.m_82549_(d.m_82490_(slide));
            // The tail lies 1.5 further out than the tip, so each lance points at the player.
            Vec3 base = feet.m_82549_(d.m_82490_(slide + 1.5F));
            lance(vc, m, base, tip, 0.10F, pal[3], (0.25F + 0.45F * p) * in);
        }

        // 4. Reaching full charge: an expanding wave and, for other viewers, a beam.
        if (full && held < 18.0F) {
            float u = held / 18.0F;
            JudgmentSpear.ring(vc, m, feet.m_82520_(0, 0.05, 0), X, Z, R + 6.0F * easeOut(u),
                0.15F + 0.4F * u, pal[5], 0.9F * (1 - u) * (1 - u));
            // The 14-block beam is drawn only when self is false.
            if (!self) {
                JudgmentSpear.taper(vc, m, feet, feet.m_82520_(0, 14, 0),
                    0.9F * (1 - u), 0.10F, pal[4], 0.8F * (1 - u), 0.0F, eye);
            }
        }
        if (full) {
            // 5. a repeating ripple while held at full
            float u = (held % 32.0F) / 32.0F;
            JudgmentSpear.ring(vc, m, feet, X, Z, R * (1.0F + 0.5F * u), 0.05F,
                pal[1], 0.4F * (1 - u));
        }

        // 6. Streaks rising around the ring.
        int motes = 6 + (int) (18 * p);
        for (int i = 0; i < motes; i++) {
            // Each streak adds its own fixed hash offset to the shared phase. The streaks stay
            // staggered, and each climbs 2.4 blocks before wrapping to the ring.
            float u = frac(phases[0] + hash(i * 13)); // rise fraction
            double a = hash(i * 3) * Math.PI * 2;
            float r = R * (0.92F + 0.18F * hash(i * 5));
            Vec3 p0 = feet.m_82520_(Math.cos(a) * r, u * 2.4, Math.sin(a) * r);
            Vec3 p1 = p0.m_82520_(0, 0.3 + 0.45 * p, 0);
            float at = Mth.m_14031_(u * 3.1415927F) * 0.55F * in;
            JudgmentSpear.taper(vc, m, p0, p1, 0.005F, 0.035F,
                i % 3 == 0 ? pal[4] : pal[6], 0.0F, at * near(p1, eye, self), eye);
        }

        // The tip is needed by the motes, the tip glow and the arcs below.
        Vec3 tip = tip(player, camera, self, partial);

        // 7. Motes spiralling in from the ring to the weapon tip.
        int streams = 8 + (int) (22 * p);
        for (int i = 0; i < streams; i++) {
            float u = frac(phases[1] + hash(i * 7)); // 0 = ring, 1 = tip
            // The tail trails the head by 0.05 of the path, floored at 0, so each mote draws as a
            // short streak along its spiral.
            float u0 = Math.max(0.0F, u - 0.05F);
            // Both ends share the start angle hash(i*11) times a full turn, so they lie on the
            // same spiral.
            Vec3 p0 = spiral(feet, tip, hash(i * 11) * (Mth.f_14117_ * 2), R * 1.4F, u0);
            Vec3 p1 = spiral(feet, tip, hash(i * 11) * (Mth.f_14117_ * 2), R * 1.4F, u);
            float at = Mth.m_14031_(u * 3.1415927F) * 0.85F * in * near(p1, eye, self);
            JudgmentSpear.taper(vc, m, p0, p1, 0.005F, 0.04F, pal[4], 0.0F, at, eye);
        }

        // 8. Glow and star at the tip, dimmed in first person.
        float tipNear = near(tip, eye, self) * (self ? 0.6F : 1.0F);
        JudgmentSpear.soft(vc, m, tip, left, up, 0.25F + 0.5F * p,
            pal[3], 0.45F * p * tipNear * pulse);
        JudgmentSpear.star(vc, m, tip, left, up,
            (0.15F + 0.45F * p + 0.6F * lock) * (self ? 0.6F : 1.0F), (0.3F + 0.7F * p) * tipNear * pulse);

        // 9. Short lightning arcs from the tip, reseeded every five ticks.
        int arcs = 1 + Math.round(3 * p);
        // The seed changes once every 5 ticks, and life falls from 1 toward 0 within each bucket.
        // Example: time 12.5 gives bucket 2 and life 0.5.
        int bucket = (int) (time / 5.0F);
        float life = 1.0F - frac(time / 5.0F);
        for (int a = 0; a < arcs; a++) {
            // Mixing in the player's m_19879_ keeps two charging players from sharing the same arc
            // shapes.
            int seed = bucket * 31 + a * 7 + player.m_19879_() * 101;
            Vec3 dir = new Vec3(hash(seed) - 0.5, hash(seed + 1) - 0.5, hash(seed + 2) - 0.5);
            // A near-zero direction is skipped, so normalising never divides by a vanishing
            // length.
            if (dir.m_82556_() < 1.0e-4) continue;
            dir = dir.m_82541_();
            // Arc length is 0.6 plus up to p more blocks.
            Vec3 end = tip.m_82549_(dir.m_82490_(0.6 + 1.0 * p * hash(seed + 3)));
            bolt(vc, m, tip, end, seed, 0.02F, pal[5], 0.85F * tipNear * in * life, eye);
        }

        // 10. Two rings contracting toward the player; small ones skipped in first person.
        for (int k = 0; k < 2; k++) {
            // The two rings are half a cycle apart. Each shrinks from radius 5.4 at u = 0 toward
            // 0.6 as u nears 1, brightening as it closes.
            float u = frac(phases[2] + k * 0.5F);
            float r = 0.6F + 4.8F * (1.0F - u);
            // In first person, rings smaller than 1.2 are skipped, which happens when u > 0.875.
            if (!self || !(r < 1.2F)) {
                JudgmentSpear.ring(vc, m, feet.m_82520_(0.0, 0.9, 0.0), X, Z, r, 0.03F + 0.05F * u, pal[7],
                    0.35F * u * p);
            }
        }

        // 11. Sky sigil for bearers above y 200 past 30% charge, placed along
        //     the direction JudgmentfallSky shows.
        if (ThunderTrident.bearsTheFathersRight(player) && player.m_20188_() > 200 && p > 0.3F) {
            // s ramps from 0 to 1 as p goes from 0.3 to 1.
            float s = smooth(Mth.m_14036_((p - 0.3F) / 0.7F, 0.0F, 1.0F));
            Vec3 look = player.m_20252_(partial).m_82541_();
            double flat = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
            // Example: a level look gives flat 1 and a distance of 64. flat 0.5 would give 128,
            // which is capped to 96; an almost vertical look also gives 96.
            double back = flat > 1.0e-6 ? Math.min(96.0, 64.0 / flat) : 96.0;
            Vec3 eyeAt = player.m_20299_(partial);
            // The ray runs 512 blocks from the eye along the look, against block colliders only
            // and ignoring fluids. pivot is the point where it ends.
            BlockHitResult aim = player.m_9236_().m_45547_(new ClipContext(eyeAt,
                eyeAt.m_82549_(look.m_82490_(512.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            Vec3 pivot = aim.m_82450_();
            Vec3 shown = JudgmentfallSky.shownDirection(look, pivot.m_82554_(eyeAt));
            // The start point lies back+130 behind the eye along the look. JudgmentfallSky.turned
            // then moves it about the pivot into the shown direction.
            Vec3 origin = JudgmentfallSky.turned(eyeAt.m_82546_(look.m_82490_(back + 130.0)), pivot, look, shown);
            // Families other than 0 place the sigil elsewhere and face it toward the pivot.
            origin = skyAnswer(family, origin, eyeAt, look, pivot);
            // For families other than 0, the sigil faces along the unit vector from origin toward
            // pivot.
            if (family != 0) shown = origin.m_82546_(pivot).m_82541_().m_82490_(-1.0);
            look = shown;
            // u1 and u2 span the sigil's plane, perpendicular to look. When look is vertical, the
            // cross with the up axis vanishes, so the X axis is used instead.
            Vec3 u1 = look.m_82537_(new Vec3(0, 1, 0));
            if (u1.m_82556_() < 1.0e-6) u1 = look.m_82537_(new Vec3(1, 0, 0));
            u1 = u1.m_82541_();
            Vec3 u2 = look.m_82537_(u1).m_82541_();
            // The radius grows from 4 to 14 as s goes from 0 to 1.
            float r = 4.0F + 10.0F * s;
            JudgmentSpear.ring(vc, m, origin, u1, u2, r, 0.25F, pal[1], 0.7F * s * pulse);
            JudgmentSpear.ring(vc, m, origin, u1, u2, r * 0.62F, 0.12F, pal[4], 0.5F * s);
            // There are 12 rays, 30 degrees apart and turning slowly. Every third ray reaches
            // 1.35r instead of 1.18r.
            for (int i = 0; i < 12; i++) {
                double a = time * 0.015 + i * Math.PI / 6;
                Vec3 d = u1.m_82490_(Math.cos(a)).m_82549_(u2.m_82490_(Math.sin(a)));
                JudgmentSpear.taper(vc, m, origin.m_82549_(d.m_82490_(r * 1.05)),
                    origin.m_82549_(d.m_82490_(r * (i % 3 == 0 ? 1.35 : 1.18))),
                    0.15F, 0.02F, pal[5], 0.7F * s, 0.0F, eye);
            }
            JudgmentSpear.star(vc, m, origin, left, up, 2.0F + 4.0F * s + 6.0F * lock, s * pulse);
        }
    }

    /** Colour palettes, one row per JudgmentLook family. */
    private static final int[][] PALETTES = {
        {0x8A5A20, 0xFFD27A, 0xFFF4D6, 0xFFC860, 0xFFE6B0, 0xFFF0C8, 0xFFB850, 0xFFD890},
        {0x5A070B, 0xD81820, 0xFFE0D8, 0xC8141A, 0xFF5A2A, 0xFFD0C8, 0x8A0A10, 0xE03030},
        {0x7A2208, 0xFF8A2A, 0xFFF0D8, 0xFF6A1A, 0xFFB050, 0xFFE2C0, 0xE0401A, 0xFFA040},
        {0x123A8C, 0x6FE8FF, 0xE8FBFF, 0x4ACFFF, 0xBFF4FF, 0xDFFBFF, 0x2A7CFF, 0x8FE0FF},
    };

    /**
     * Where the sky sigil sits for each family: family 1 far behind and
     * above the eye, family 3 high above the aimed point, otherwise the
     * given origin.
     */
    private static Vec3 skyAnswer(int family, Vec3 haotian, Vec3 eyeAt,
                                  Vec3 look, Vec3 aim) {
        // Families 0 and 2, and any other value, keep the given origin.
        return switch (family) {
            case 1 -> {
                // 700 blocks out, 40 degrees up, opposite the horizontal look direction
                double h = Math.sqrt(look.f_82479_ * look.f_82479_
                    + look.f_82481_ * look.f_82481_);
                // When the look is straight up or down, the horizontal direction is undefined, so
                // (0,0,-1) is used instead.
                Vec3 back = h < 1.0e-4
                    ? new Vec3(0, 0, -1)
                    : new Vec3(-look.f_82479_ / h, 0, -look.f_82481_ / h);
                double lean = Math.toRadians(40.0);
                // The offset is about 536 blocks horizontally and 450 up.
                yield eyeAt.m_82549_(back.m_82490_(Math.cos(lean) * 700.0))
                    .m_82520_(0, Math.sin(lean) * 700.0, 0);
            }
            case 3 -> aim.m_82520_(0, 420, 0);
            default -> haotian;
        };
    }

    /** The weapon tip: camera-relative in first person, body-relative otherwise. */
    private static Vec3 tip(Player player, Camera camera, boolean self, float partial) {
        // hand is 1 for a right main arm and -1 otherwise; it mirrors the sideways offset.
        int hand = player.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;
        if (self) {
            Vec3 forward = new Vec3(camera.m_253058_());
            Vec3 left = new Vec3(camera.m_252775_());
            Vec3 up = new Vec3(camera.m_253028_());
            // The tip sits 1.6 ahead of the camera, 0.45 toward the held side and 0.05 up.
            return camera.m_90583_().m_82549_(forward.m_82490_(1.6))
                .m_82546_(left.m_82490_(0.45 * hand)).m_82549_(up.m_82490_(0.05));
        }
        float yaw = Mth.m_14179_(partial, player.f_20884_, player.f_20883_) * Mth.f_14130_;
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
        // The tip sits 2.45 above the interpolated position, 0.55 forward and 0.38 to the held
        // side, using directions built from the same yaw as the ground ring.
        return player.m_20318_(partial).m_82520_(0, 2.45, 0)
            .m_82549_(forward.m_82490_(0.55)).m_82549_(right.m_82490_(0.38 * hand));
    }

    private static Vec3 spiral(Vec3 feet, Vec3 tip, double a0, float r, float u) {
        double a = a0 + u * 2.4; // turns as it rises
        // The radius shrinks by 1 - u² as the point rises from 0.2 to 0.8, then moves toward tip
        // with weight u². Example: at u = 0.5 the radius is 0.75r and the point is a quarter of
        // the way to the tip.
        return feet.m_82520_(Math.cos(a) * r * (1 - u * u), 0.2 + 0.6 * u, Math.sin(a) * r * (1 - u * u))
            .m_165921_(tip, u * u); // ...and is drawn into the tip at the end
    }

    /** In first person, fade points within two blocks of the eye. */
    private static float near(Vec3 p, Vec3 eye, boolean self) {
        if (!self) return 1.0F;
        // The fade runs from 0 at one block from the eye to 1 at two blocks. Example: 1.5 blocks
        // gives 0.5.
        return (float) Mth.m_14008_((p.m_82554_(eye) - 1.0) / 1.0, 0.0, 1.0);
    }

    private static void bolt(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b,
                             int seed, float width, int rgb, float alpha, Vec3 eye) {
        // The bolt is five segments. Inner points are jittered up to 0.175 of the length on each
        // axis, while the last point is exactly b. Alpha falls from 0.9 to 0.5 of the input along
        // the bolt.
        int n = 5;
        Vec3 prev = a;
        Vec3 along = b.m_82546_(a);
        double len = along.m_82553_();
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            Vec3 next = a.m_82549_(along.m_82490_(t));
            if (i < n) {
                next = next.m_82549_(new Vec3(hash(seed * 5 + i) - 0.5, hash(seed * 7 + i) - 0.5,
                    hash(seed * 11 + i) - 0.5).m_82490_(len * 0.35)); // the jag
            }
            JudgmentSpear.ribbon(vc, m, prev, next, width, rgb, alpha * (1 - t * 0.5F), eye);
            prev = next;
        }
    }

    /** A flat arc band on the ground plane (XZ), fading at both edges. */
    private static void arc(VertexConsumer vc, Matrix4f m, Vec3 c, float r, float width,
                            double a0, double a1, int rgb, float alpha) {
        // Each of the 3 steps draws two quads. The inner quad brightens from 0 at r - width to
        // alpha at r, and the outer quad fades back to 0 at r + width.
        int steps = 3;
        for (int i = 0; i < steps; i++) {
            double b0 = Mth.m_14139_(i / (double) steps, a0, a1);
            double b1 = Mth.m_14139_((i + 1) / (double) steps, a0, a1);
            Vec3 d0 = new Vec3(Math.cos(b0), 0, Math.sin(b0));
            Vec3 d1 = new Vec3(Math.cos(b1), 0, Math.sin(b1));
            quad(vc, m, c.m_82549_(d0.m_82490_(r - width)), c.m_82549_(d1.m_82490_(r - width)),
                c.m_82549_(d1.m_82490_(r)), c.m_82549_(d0.m_82490_(r)), rgb, 0.0F, alpha);
            quad(vc, m, c.m_82549_(d0.m_82490_(r)), c.m_82549_(d1.m_82490_(r)),
                c.m_82549_(d1.m_82490_(r + width)), c.m_82549_(d0.m_82490_(r + width)), rgb, alpha, 0.0F);
        }
    }

    /** A flat ribbon lying on the ground between two points. */
    private static void flat(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, float width,
                             int rgb, float alpha) {
        // The half-width offset is horizontal and perpendicular to a-b, so the ribbon lies flat.
        Vec3 side = b.m_82546_(a).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(width);
        quad(vc, m, a.m_82546_(side), b.m_82546_(side), b.m_82549_(side), a.m_82549_(side),
            rgb, alpha, alpha);
    }

    /** A pointed lance: a diamond toward the point plus a short shaft behind the tail. */
    private static void lance(VertexConsumer vc, Matrix4f m, Vec3 tail, Vec3 point,
                              float width, int rgb, float alpha) {
        Vec3 side = point.m_82546_(tail).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(width);
        // The widest point sits 70% of the way from tail to point, and the shaft extends 0.6
        // beyond the tail, away from the point.
        Vec3 belly = tail.m_165921_(point, 0.7);
        quad(vc, m, tail, belly.m_82549_(side), point, belly.m_82546_(side), rgb, alpha, alpha);
        flat(vc, m, tail, tail.m_82549_(tail.m_82546_(point).m_82541_().m_82490_(0.6)),
            0.03F, rgb, alpha * 0.6F);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int rgb, float alphaAB, float alphaCD) {
        // Vertices a and b take alphaAB, and c and d take alphaCD, which gives the edge fades.
        // Example: alpha 0.45 gives 114.75, which rounds to 115.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, bl = rgb & 255;
        int x = Mth.m_14045_(Math.round(alphaAB * 255), 0, 255);
        int y = Mth.m_14045_(Math.round(alphaCD * 255), 0, 255);
        vc.m_252986_(m, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_6122_(r, g, bl, x).m_5752_();
        vc.m_252986_(m, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_6122_(r, g, bl, x).m_5752_();
        vc.m_252986_(m, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_6122_(r, g, bl, y).m_5752_();
        vc.m_252986_(m, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_6122_(r, g, bl, y).m_5752_();
    }

    private static float hash(int n) {
        // An integer mix whose low 24 bits, divided by 2^24, give a repeatable value in [0, 1) for
        // each n.
        int x = n * 739982445 + 695872825;
        x ^= x >>> 13;
        x *= 1540483477;
        x ^= x >>> 15;
        return (x & 0xFFFFFF) / 16777216.0F;
    }

    /**
     * Works for negative input too: -0.25 gives 0.75.
     */
    private static float frac(float v) { return v - (float) Math.floor(v); }
    /**
     * Example: 0.25 gives 0.15625. The ends stay at 0 and 1.
     */
    private static float smooth(float v) { return v * v * (3 - 2 * v); }
    /**
     * Example: 0.5 gives 0.875, so motion is fast at first and slows near 1.
     */
    private static float easeOut(float v) { float u = 1 - v; return 1 - u * u * u; }
}
