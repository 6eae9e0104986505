package com.example.mymod.tianshu.client;

import com.example.mymod.tianshu.TianshuEdictSwordItem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side hit feel for the local player's Tianshu swings: when a contact of the
 * running move finds a foe, the swing stalls, a sound plays and the field of view
 * punches in. Runs every frame.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
final class TianshuFeel {
    private TianshuFeel() {
    }

    /** A contact passed by more than this many ticks is skipped rather than felt. */
    private static final double PUNCHED_WITHIN = 2.0;

    @SubscribeEvent
    public static void tick(TickEvent.RenderTickEvent event) {
        // The event fires at both START and END each frame, so handling only START feels each
        // contact once per frame.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        if (me == null || mc.f_91073_ == null || !(me.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)) {
            return;
        }
        // Null when nothing is running or the move has finished, since performance() drops
        // finished moves.
        TianshuPresentation.Performance p = TianshuPresentation.performance(me.m_19879_());
        if (p == null) {
            return;
        }
        double now = TianshuPresentation.now(event.renderTickTime);
        // This age includes stall lag, so a stall also pushes back the later contacts of the same
        // move.
        double age = p.age(now);
        float[] contact = p.move.contact;
        // Several contacts can come due between two frames; they are felt one by one
        // so a ring quicker than the frame still plays every ring.
        while (p.contactsDone < contact.length && age >= contact[p.contactsDone]) {
            // The counter is bumped before any test, so a skipped or missed contact is never tried
            // again.
            int i = p.contactsDone++;
            // After a frame hitch a stale contact is dropped silently. For example, a contact at 6
            // reached at age 8.5 is 2.5 ticks late and gets no stall or sound.
            if (age - contact[i] > PUNCHED_WITHIN) {
                continue;
            }
            if (struck(me, p.move, i)) {
                feel(me, p, now, i);
            }
        }
    }

    // --- What the hit says, by what it did.

    private static final float STOP_L1 = 1.2f;
    private static final float STOP_L2 = 2.0f;
    /** Stall length, in ticks, for each R contact. */
    private static final float[] STOP_R = {0.9f, 0.9f, 1.3f, 2.4f};

    /**
     * Any move other than L1 and L2 takes the R branch, and i indexes STOP_R there, so an R move
     * may have at most four contacts.
     */
    private static void feel(LocalPlayer me, TianshuPresentation.Performance p, double now, int i) {
        float stop;
        float press;
        switch (p.move) {
            case L1 -> {
                stop = STOP_L1;
                press = 0.006f;
                sound(me, SoundEvents.f_12316_, 0.45f, 1.45f);
            }
            case L2 -> {
                stop = STOP_L2;
                press = 0.028f;
                sound(me, SoundEvents.f_12514_, 0.65f, 0.85f);
                sound(me, SoundEvents.f_12313_, 0.45f, 1.25f);
            }
            default -> {
                stop = STOP_R[i];
                // The last R contact (i == 3) hits harder: it has a longer stall, a bigger punch
                // and its own sounds.
                press = i == 3 ? 0.034f : 0.006f;
                if (i == 3) {
                    sound(me, SoundEvents.f_12313_, 0.55f, 0.9f);
                    sound(me, SoundEvents.f_12514_, 0.5f, 0.7f);
                } else {
                    // Pitch climbs per contact: 1.2, 1.32 and 1.44 for i = 0, 1, 2.
                    sound(me, SoundEvents.f_12317_, 0.38f, 1.2f + i * 0.12f);
                }
            }
        }
        TianshuPresentation.stall(me.m_19879_(), now, stop);
        if (press > 0) {
            // The punch showing now is read before punchTick moves, so a new punch eases on from
            // it instead of jumping.
            punchFrom = currentPunch(me.m_9236_().m_46467_(), 0.0f);
            // A light hit landing during a strong punch keeps the larger peak. For example, 0.006
            // during a punch still at 0.02 peaks at 0.02.
            punch = Math.max(press, punchFrom);
            punchTick = me.m_9236_().m_46467_();
        }
    }

    /** Played locally at the player's own position. */
    private static void sound(LocalPlayer me, SoundEvent event, float volume, float pitch) {
        me.m_9236_().m_7785_(
                me.m_20185_(), me.m_20186_(), me.m_20189_(), event, SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * Reach is the sweep length from the eye; HALF is the sweep's half thickness.
     */
    private static final double L1_REACH = 4.5;
    private static final double L1_HALF = 0.55;
    private static final double L2_REACH = 5.25;
    private static final double L2_HALF = 0.72;
    /** Reach of each R contact. */
    private static final double[] R_RANGES = {5.3, 5.6, 5.9, 6.5};
    /** Half angle, in degrees, of the flat sector each R contact covers. */
    private static final double[] R_HALF_ANGLES = {58.0, 62.0, 68.0, 86.0};

    /**
     * Whether any foe is under the blade at the given contact: a swept box along the look
     * direction for L1 and L2, a horizontal sector around the player for the R contacts.
     */
    private static boolean struck(LocalPlayer me, TianshuChoreo.Move move, int i) {
        Vec3 look = me.m_20154_().m_82541_();
        if (move != TianshuChoreo.Move.L1 && move != TianshuChoreo.Move.L2) {
            double range = R_RANGES[i];
            // A target counts when the dot product with facing is at least this cosine. At 86° the
            // cosine is about 0.07, close to a half circle.
            double cos = Math.cos(Math.toRadians(R_HALF_ANGLES[i]));
            Vec3 facing = new Vec3(look.f_82479_, 0, look.f_82481_);
            // With no horizontal look component there is no facing to measure a sector from, so
            // nothing is struck.
            if (facing.m_82556_() < 1e-6) {
                return false;
            }
            facing = facing.m_82541_();
            Vec3 eye = me.m_20182_().m_82520_(0, me.m_20206_() * 0.52, 0);
            // This is a coarse prefilter box only; the height, distance and angle tests below
            // decide the hit.
            AABB sector = me.m_20191_().m_82377_(range, 2.4, range);
            List<LivingEntity> near = me.m_9236_().m_6443_(
                    LivingEntity.class, sector, e -> foe(me, e));
            for (LivingEntity e : near) {
                Vec3 c = e.m_20191_().m_82399_().m_82546_(eye);
                // Vertical tolerance grows with target height. A target 2 tall allows 2.35 + 0.7 =
                // 3.05.
                if (Math.abs(c.f_82480_) > 2.35 + e.m_20206_() * 0.35) {
                    continue;
                }
                Vec3 flat = new Vec3(c.f_82479_, 0, c.f_82481_);
                double d = flat.m_82553_();
                // Half the target's width is added, so a wide target whose edge is in range still
                // counts.
                if (d > range + e.m_20205_() * 0.5) {
                    continue;
                }
                // A target right at the centre counts; otherwise it must be inside the sector.
                if (d < 1e-4 || flat.m_82490_(1 / d).m_82526_(facing) >= cos) {
                    return true;
                }
            }
            return false;
        }
        double reach = move == TianshuChoreo.Move.L1 ? L1_REACH : L2_REACH;
        double radius = move == TianshuChoreo.Move.L1 ? L1_HALF : L2_HALF;
        Vec3 eye = me.m_146892_().m_82520_(0, -0.12, 0);
        Vec3 end = eye.m_82549_(look.m_82490_(reach));
        // The box spans the eye-to-end segment, grown by the blade radius plus 0.35 extra
        // vertically, to gather candidates.
        AABB sweep = new AABB(eye, end).m_82377_(radius, radius + 0.35, radius);
        List<LivingEntity> near = me.m_9236_().m_6443_(
                LivingEntity.class, sweep, e -> foe(me, e));
        for (LivingEntity e : near) {
            // Growing the target instead of the blade lets a thin segment test stand in for a
            // thick blade. A hit is the eye inside the box or the segment crossing it.
            AABB box = e.m_20191_().m_82377_(radius, 0.55, radius);
            if (box.m_82390_(eye) || box.m_82371_(eye, end).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Excludes the player, armour stands and ownable entities whose owner id equals the player's.
     */
    private static boolean foe(LocalPlayer me, LivingEntity e) {
        return e != me && e.m_6084_() && !e.m_5833_() && !(e instanceof ArmorStand)
                && e.m_6097_() && !me.m_7307_(e) && !(e instanceof OwnableEntity o
                        && me.m_20148_().equals(o.m_21805_()));
    }

    // --- Field-of-view punch.

    /** Peak of the last punch; {@link #currentPunch} eases toward it and back. */
    private static float punch;
    private static float punchFrom;
    /**
     * Half of Long.MIN_VALUE keeps gameTime - punchTick from overflowing. Before any hit dt is
     * huge, so the punch reads 0.
     */
    private static long punchTick = Long.MIN_VALUE / 2;
    private static final float PUNCH_RISE = 1.2f;
    private static final float PUNCH_FALL = 4.8f;

    private static float currentPunch(long gameTime, float partialTick) {
        float dt = gameTime - punchTick + partialTick;
        // A punch lasts 6 ticks (1.2 rise, 4.8 fall). Negative dt, from world time going
        // backwards, also gives 0.
        if (dt < 0 || dt > PUNCH_RISE + PUNCH_FALL) {
            return 0.0f;
        }
        // Eases from the previous value to the peak over PUNCH_RISE ticks, then falls off
        // quadratically over PUNCH_FALL ticks.
        float rise = Mth.m_14036_(dt / PUNCH_RISE, 0, 1);
        float fall = 1 - Mth.m_14036_((dt - PUNCH_RISE) / PUNCH_FALL, 0, 1);
        // For example, a peak of 0.028 from 0 reads 0.014 at dt 0.6. At dt 3.6 the fall is 0.5,
        // squared 0.25, giving 0.007.
        return Mth.m_14179_(rise, punchFrom, punch) * (dt < PUNCH_RISE ? 1.0f : fall * fall);
    }

    /** Narrows the local player's field of view by the current punch. */
    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's own field of view is changed.
        if (mc.f_91073_ == null || event.getPlayer() != mc.f_91074_) {
            return;
        }
        float punch = currentPunch(mc.f_91073_.m_46467_(), mc.m_91296_());
        if (punch > 0.0005f) {
            // A punch of 0.034 narrows the modifier by 3.4%.
            event.setNewFovModifier(event.getNewFovModifier() * (1.0f - punch));
        }
    }
}
