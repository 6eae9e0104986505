package com.example.mymod.trident.client;

import com.example.mymod.trident.JudgmentPackets;
import com.example.mymod.trident.JudgmentRules;
import com.example.mymod.trident.appearance.JudgmentLook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mirrored fight state on the client: recent {@link Strike strikes}, fading
 * {@link Hit hits}, planted {@link Storm storms} and the readiness cooldown.
 *
 * <p>It is fed by visual packets ({@link #accept}); {@link #now} is the shared
 * client render timeline.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentClient {

    private JudgmentClient() {
    }

    /** The shared client render timeline every consumer should use. */
    public static double now(final float partialTick) {
        // Every timestamp in this package is on this scale, so ages and fades compare directly
        // across classes. With no level loaded it reads 0.
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.0 : level.m_46467_() + partialTick;
    }

    /**
     * One resolved strike, kept for 40 ticks. {@code family} is the look
     * family of the wielder's held item.
     */
    public record Strike(int wielder, int step, double at, Vec3 origin, float yaw, float pitch, long seed,
            int family) {}

    /** One hit for the impact burst. {@code family} is the look family of the wielder's held item. */
    public record Hit(int wielder, int step, double at, Vec3 point, int[] ids, int family) {}

    /**
     * One landed bolt: the struck entities' feet and heights, resolved against
     * this client's level when it arrived (see {@link #accept}).
     */
    public record Bolt(int wave, double at, Vec3[] feet, float[] heights) {}

    /**
     * A storm planted on the client: its seed and power, the centre (which
     * follows the caster while the storm runs), the planted bolts and the
     * moment it closed or was aborted, if it has.
     */
    public static final class Storm {
        public final int caster;
        public final double start;
        public final long seed;
        public final float power;
        public final int duration;
        public final double radius;
        public Vec3 center;
        /** Centre on the previous client tick, for partial-tick lerp. */
        public Vec3 previous;
        public final List<Bolt> bolts = new ArrayList<>();
        /** When the storm closed; NaN while it still stands. */
        public double closeAt = Double.NaN;
        /** When the storm was aborted; NaN otherwise. */
        public double abortedAt = Double.NaN;
        /** Positions of the entities named when the storm closed. */
        public Vec3[] closed = new Vec3[0];
        /** The storm's look family, captured from its caster when it planted. */
        public int family;

        Storm(int caster, double start, long seed, float power, int duration, Vec3 center) {
            this.caster = caster;
            this.start = start;
            this.seed = seed;
            this.power = power;
            this.duration = duration;
            // The radius is derived once from power, so a storm never changes size afterwards.
            this.radius = JudgmentRules.radius(power);
            this.center = center;
            // Starting previous equal to center keeps the first interpolated frame from sliding in
            // from elsewhere.
            this.previous = center;
        }

        public double age(final double now) {
            return now - this.start;
        }

        public Vec3 center(final float partialTick) {
            return this.previous.m_165921_(this.center, partialTick);
        }

        /** How much of the column stands: rises over 8 ticks, fades after an abort or close. */
        public float standing(final double now) {
            final double age = this.age(now);
            // The clamped rise is 0 at planting, 0.5 at 4 ticks and 1 from 8 ticks on.
            final float rise = (float) Math.min(1.0, Math.max(0.0, age / 8.0));
            if (!Double.isNaN(this.abortedAt)) {
                // Aborted storms fade out over 8 ticks.
                return rise * (float) Math.max(0.0, 1.0 - (now - this.abortedAt) / 8.0);
            }
            // Closed storms fade over 5 ticks, so 2 ticks after closing the column stands at 0.6.
            // An abort takes precedence when both are set.
            if (!Double.isNaN(this.closeAt)) {
                return rise * (float) Math.max(0.0, 1.0 - (now - this.closeAt) / 5.0);
            }
            return rise;
        }

        /**
         * Removal lags the visual fade. Aborted storms drop 10 ticks after the abort, closed ones
         * 30 ticks after closing, and storms that never ended 40 ticks past their duration.
         */
        boolean gone(final double now) {
            if (!Double.isNaN(this.abortedAt)) {
                return now - this.abortedAt > 10.0;
            }
            if (!Double.isNaN(this.closeAt)) {
                return now - this.closeAt > 30.0;
            }
            return this.age(now) > this.duration + 40;
        }
    }

    static final List<Strike> STRIKES = new ArrayList<>();
    static final List<Hit> HITS = new ArrayList<>();
    static final Map<Integer, Storm> STORMS = new HashMap<>();

    /** {@link #now} value at which the local player is ready again (-inf = ready). */
    static double readyAt = Double.NEGATIVE_INFINITY;
    /** Length of the current cooldown, for the readiness fill. */
    static double cooldown = 1.0;
    /** When the local player was last refused a charge, for the seal shake. */
    static double refusedAt = Double.NEGATIVE_INFINITY;

    /** The level this state belongs to; the state is cleared when it changes. */
    private static Object level;

    private static void check() {
        final ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Any level switch, including to or from none, drops all mirrored state, since entity ids
        // from the old level mean nothing in the new one. Readiness resets to ready.
        if (current != level) {
            level = current;
            STRIKES.clear();
            HITS.clear();
            STORMS.clear();
            readyAt = Double.NEGATIVE_INFINITY;
        }
    }

    // ---- ingestion ----

    static boolean self(final int entity) {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_19879_() == entity;
    }

    static void strikeFx(final Entity wielder, final int step, final double at) {
        // The check runs before adding, so stale state is cleared rather than mixed with this
        // strike.
        check();
        // The seed mixes time and wielder id. At 100.0 it gives 791900 xor the id, so wielders
        // striking on the same frame get different seeds.
        STRIKES.add(new Strike(
                wielder.m_19879_(), step, at, wielder.m_20182_(),
                wielder.m_146908_(), wielder.m_146909_(),
                (long) (at * 7919.0) ^ wielder.m_19879_(),
                family(wielder)));
    }

    /** Applies one visual packet. */
    public static void accept(final JudgmentPackets.Visual v) {
        check();
        final Minecraft mc = Minecraft.m_91087_();
        final double now = now(mc.m_91296_());
        // Resolve against the client's own level; unknown ids resolve to null.
        final Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(v.entity());

        switch (v.kind()) {
            case 0 -> {
                // A strike is recorded only if presentation accepts it and the wielder resolves
                // here, because the record needs its position and angles.
                if (JudgmentPresentation.strike(v.entity(), v.step(), false) && entity != null) {
                    strikeFx(entity, v.step(), now);
                }
            }
            case 1 -> {
                // An empty ids array still leaves a burst at the point, with family 0 if the
                // wielder did not resolve. Only hit stop and camera feedback need a target.
                HITS.add(new Hit(
                        v.entity(), v.step(), now, new Vec3(v.x(), v.y(), v.z()), v.ids(),
                        family(entity)));
                if (v.ids().length > 0) {
                    JudgmentPresentation.hitStop(v.entity(), v.step());
                    // The camera tables hold four steps, so only steps 0 to 3 reach them.
                    if (self(v.entity()) && v.step() < 4) {
                        JudgmentFeel.landed(v.step());
                    }
                }
            }
            case 2 -> {
                // The local player's own charge is not driven from these packets.
                if (!self(v.entity()) && entity instanceof Player other) {
                    JudgmentPresentation.charge(v.entity(), JudgmentPresentation.godform(other));
                }
            }
            case 3 -> JudgmentPresentation.uncharge(v.entity());
            case 4 -> {
                JudgmentPresentation.plant(v.entity());
                // put replaces any storm the same caster already had. count carries the duration,
                // and step carries the caster's cooldown in ticks.
                final Storm storm =
                        new Storm(v.entity(), now, v.seed(), v.power(), v.count(), new Vec3(v.x(), v.y(), v.z()));
                storm.family = family(entity);
                STORMS.put(v.entity(), storm);
                if (self(v.entity())) {
                    readyAt = now + v.step();
                    // At least 1 so readiness never divides by zero. With a 60-tick cooldown the
                    // fill is 0.5 after 30 ticks.
                    cooldown = Math.max(1, v.step());
                    JudgmentFeel.storm();
                }
            }
            case 5 -> {
                final Storm storm = STORMS.get(v.entity());
                // Bolts for a storm this client never saw planted are dropped.
                if (storm == null || mc.f_91073_ == null) {
                    return;
                }
                final List<Vec3> feet = new ArrayList<>();
                final List<Float> heights = new ArrayList<>();
                // Ids that do not resolve here are skipped in both lists together, so feet[i] and
                // heights[i] always describe the same entity.
                for (final int id : v.ids()) {
                    final Entity target = mc.f_91073_.m_6815_(id);
                    if (target != null) {
                        feet.add(target.m_20182_());
                        heights.add(target.m_20206_());
                    }
                }
                final float[] h = new float[heights.size()];
                for (int i = 0; i < h.length; i++) {
                    h[i] = heights.get(i);
                }
                storm.bolts.add(new Bolt(v.step(), now, feet.toArray(Vec3[]::new), h));
            }
            case 6 -> {
                final Storm storm = STORMS.get(v.entity());
                if (storm == null) {
                    return;
                }
                // closeAt is set even with no level, so the fade and removal still run, with
                // closed left empty.
                storm.closeAt = now;
                final List<Vec3> at = new ArrayList<>();
                if (mc.f_91073_ != null) {
                    for (final int id : v.ids()) {
                        final Entity target = mc.f_91073_.m_6815_(id);
                        if (target != null) {
                            at.add(target.m_20182_());
                        }
                    }
                }
                storm.closed = at.toArray(Vec3[]::new);
                // Camera feedback for the caster or anyone standing near the circle.
                if (self(v.entity())
                        || mc.f_91074_ != null && mc.f_91074_.m_20182_().m_82554_(storm.center) < storm.radius + 6) {
                    JudgmentFeel.close();
                }
            }
            case 7 -> {
                final Storm storm = STORMS.get(v.entity());
                if (storm != null) {
                    storm.abortedAt = now;
                }
            }
            case 8 -> {
                if (!self(v.entity())) {
                    return;
                }
                // Here count carries the remaining cooldown.
                readyAt = now + v.count();
                refusedAt = now;
                JudgmentPresentation.uncharge(v.entity());
                JudgmentInput.refused();
            }
            default -> {}
        }
    }

    /** Look family of the entity's main-hand item; 0 for anything not living. */
    static int family(final Entity wielder) {
        // A null or non-living entity gives family 0.
        return wielder instanceof LivingEntity living
                ? JudgmentLook.verdict(living.m_21205_())
                : 0;
    }

    /** The active storm of a caster, or null once it has gone. */
    public static Storm storm(final int caster, final double now) {
        final Storm storm = STORMS.get(caster);
        // A gone storm stays in the map until the next tick's sweep, and this hides it in the
        // meantime.
        return storm == null || storm.gone(now) ? null : storm;
    }

    /** Fraction of the local player's cooldown already served, 0..1. */
    static float readiness(final double now) {
        if (now >= readyAt) {
            return 1f;
        }
        // With readyAt 30 ticks ahead and a cooldown of 60 this gives 0.5. It is clamped at 0 if
        // readyAt lies more than a full cooldown ahead.
        return (float) Math.max(0.0, 1.0 - (readyAt - now) / cooldown);
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the sweep and the centre follow happen once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        check();
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // A partial tick of 0 keeps removal and centre updates on whole-tick times.
        final double now = now(0f);
        // Strikes live 40 ticks and hits 30.
        STRIKES.removeIf(code -> now - code.at > 40);
        HITS.removeIf(code -> now - code.at > 30);
        // Removal goes through the iterator so the map is not modified behind the loop.
        final var it = STORMS.values().iterator();
        while (it.hasNext()) {
            final Storm storm = it.next();
            if (storm.gone(now)) {
                it.remove();
                continue;
            }
            // previous must be saved before center moves, so center(partialTick) interpolates
            // between the last two ticks.
            storm.previous = storm.center;
            // Only running storms follow their caster; closed or aborted ones stay put.
            final Entity caster = mc.f_91073_.m_6815_(storm.caster);
            if (caster != null && Double.isNaN(storm.closeAt) && Double.isNaN(storm.abortedAt)) {
                // Each tick closes 35% of the gap: 10 blocks behind becomes 6.5, then about 4.2. A
                // caster that does not resolve leaves the centre where it is.
                storm.center = storm.center.m_165921_(caster.m_20182_(), 0.35);
            }
        }
    }
}
