package com.example.mymod.stasisarmor.client;

import com.example.mymod.networking.StasisFieldPacket;
import com.example.mymod.stasisarmor.StasisArmorHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-player client state for every visible field, keyed by entity id. A field
 * is dropped once its owner has been missing from the client level for more
 * than 100 ticks, and the whole map is cleared when the level changes.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class StasisFieldClient {

    /**
     * Tick lengths. COLLAPSE scales the hand speed while broken. SHATTER backdates breakAt when a
     * break is only inferred from the flag.
     */
    static final int COLLAPSE = 240, SHATTER = 64, FALL = 30;
    // Ticks between successive faces reappearing after a reform.
    static final int REFORM_SWEEP = 20;

    /**
     * Keyed by entity id, the same key that packet.entity() carries.
     */
    private static final Map<Integer, Field> FIELDS = new HashMap<>();
    private static ClientLevel seen;
    /**
     * Counts only unpaused client ticks with a level loaded. Every timestamp in Field is compared
     * against it.
     */
    static int clock;

    private StasisFieldClient() {}

    record Hit(int at, float angle, float strength) {}

    /**
     * One player's field as driven by the server's state packets. Presence is
     * tracked per face: faces drop out and come back one at a time.
     */
    static final class Field {
        float target = 1F;
        float fill = 1F, prevFill = 1F;
        float threshold = 0.7F;
        boolean broken, cocoon, reforming;
        // -1073741824 marks "long ago" without overflowing on subtraction.
        int brokenUntil, breakAt = -1073741824, cocoonAt = -1073741824;
        int reformAt = -1073741824, wornAt = -1073741824;
        boolean worn;
        final List<Hit> hits = new ArrayList<>();

        final boolean[] present = new boolean[StasisShell.SHELL.faces];
        final boolean[] shattered = new boolean[StasisShell.SHELL.faces];
        final boolean[] faint = new boolean[StasisShell.SHELL.faces];
        final int[] lostAt = new int[StasisShell.SHELL.faces];
        final int[] cameAt = new int[StasisShell.SHELL.faces];

        float rain, prevRain, rainSpeed;
        float hand = -0.4F, prevHand = -0.4F;
        float ground = 1F, prevGround = 1F;

        /** Ticks the owner has been absent from the client level. */
        int missing;

        /**
         * All faces start present. lostAt and cameAt start "long ago" so no face looks as if it
         * has just dropped or returned.
         */
        Field() {
            Arrays.fill(present, true);
            Arrays.fill(lostAt, -1073741824);
            Arrays.fill(cameAt, -1073741824);
        }

        float fill(float partial) {
            return Mth.m_14179_(partial, prevFill, fill);
        }

        float collapseLeft(float partial) {
            // Never negative, and 0 when not broken. For example, brokenUntil = clock + 120 at
            // partial 0.5 gives 119.5.
            return broken ? Math.max(0, brokenUntil - clock - partial) : 0;
        }

        private boolean stands(int face) {
            // The 1e-4 tolerance keeps a face standing when fill sits exactly on its goneBelow
            // value after the snap below.
            return fill >= StasisShell.SHELL.goneBelow(face) - 1.0e-4F;
        }

        void tick(net.minecraft.world.entity.player.Player player) {
            prevFill = fill;
            // Moves 30% of the gap each tick, so 1 → 0.5 goes 0.85, 0.745, … The snap ends the
            // otherwise endless approach.
            fill += (target - fill) * 0.30F;
            if (Math.abs(target - fill) < 0.002F) fill = target;

            StasisShell shell = StasisShell.SHELL;
            for (int i = 0; i < shell.faces; i++) {
                // A face with order k returns REFORM_SWEEP·k ticks after reformAt, so order 3
                // returns after 60 ticks. With the default reformAt the sweep has always passed.
                boolean now = !broken && stands(i)
                    && clock >= reformAt + REFORM_SWEEP * shell.order[i];
                if (now != present[i]) {
                    // Times are stamped only on a change, so they mark the moment of transition.
                    if (now) cameAt[i] = clock;
                    else lostAt[i] = clock;
                    present[i] = now;
                }
            }

            // Rain: rate rises steeply as the fill drops below the threshold,
            // and is high while broken.
            float wanted = broken ? 0.32F
                : 0.05F * (float) Math.pow(Mth.m_14036_(
                    1F - fill / Math.max(0.05F, threshold), 0F, 1F), 1.3D);
            // At half the threshold, wanted ≈ 0.05·0.5^1.3 ≈ 0.020. At zero fill it is 0.05.
            rainSpeed += (wanted - rainSpeed) * (broken ? 0.25F : 0.12F);
            prevRain = rain;
            rain += rainSpeed;

            prevHand = hand;
            if (broken) {
                // With the full 240 ticks left the hand moves 0.35 per tick, falling to 0.05 as
                // the collapse ends.
                hand += 0.05F + 0.30F * collapseLeft(0) / COLLAPSE;
            } else {
                // The rest angle runs from -0.04 at empty to -0.42 at full.
                float rest = -(0.04F + 0.38F * fill);
                // Slower easing for the first 40 ticks after a reform.
                hand += (rest - hand) * (clock - reformAt < 40 ? 0.14F : 0.25F);
            }

            prevGround = ground;
            ground += ((player.m_20096_() ? 1F : 0F) - ground) * 0.35F;

            // Hits are kept for 30 ticks after they arrive.
            hits.removeIf(hit -> clock - hit.at > 30);
        }
    }

    static Field field(net.minecraft.world.entity.player.Player player) {
        return FIELDS.computeIfAbsent(player.m_19879_(), id -> new Field());
    }

    /** Applies a state packet on top of what we last knew. */
    public static void receive(StasisFieldPacket packet) {
        // Must be read before computeIfAbsent. Only a first packet snaps fill and sets presence
        // without the reform sweep.
        boolean fresh = !FIELDS.containsKey(packet.entity());
        Field f = FIELDS.computeIfAbsent(packet.entity(), id -> new Field());
        // Read before the flags are overwritten so the default branch can detect a change.
        boolean wasBroken = f.broken;
        f.target = packet.fill() / 100F;
        if (fresh) {
            f.fill = f.prevFill = f.target;
            for (int i = 0; i < f.present.length; i++) f.present[i] = f.stands(i);
        }
        // Clamped to [0.3, 1], so a threshold of 20 becomes 0.3.
        f.threshold = Mth.m_14036_(packet.threshold() / 100F, 0.3F, 1F);
        f.broken = (packet.flags() & 1) != 0;
        f.cocoon = (packet.flags() & 4) != 0;
        f.reforming = (packet.flags() & 2) != 0;

        // The timer is relative; project it onto the client clock.
        if (f.broken) f.brokenUntil = clock + packet.timer();

        // 256 steps make a full turn, so 64 gives π/2. A negative dir means no direction.
        float angle = packet.dir() < 0 ? Float.NaN : packet.dir() / 256F * 6.2831855F;
        switch (packet.event()) {
            // Square-root response capped at 1: strength 25 gives 1, 6.25 gives 0.5.
            case 1 -> f.hits.add(new Hit(clock, angle,
                Math.min(1F, Mth.m_14116_(packet.strength() / 25F))));
            case 2 -> {
                f.breakAt = clock;
                f.hits.add(new Hit(clock, angle, 1F));
                Arrays.fill(f.shattered, true);
                for (int i = 0; i < f.present.length; i++) {
                    // Faces already gone before the break are marked faint.
                    f.faint[i] = !f.present[i];
                    f.present[i] = false;
                }
                f.fill = f.prevFill = 0F;
                f.hand = f.prevHand = 0.02F;
            }
            case 3 -> {
                f.cocoonAt = clock;
                f.hits.add(new Hit(clock, angle, 0.6F));
            }
            case 4 -> reform(f);
            default -> {
                // No event: derive break/reform from the broken flag changing.
                if (!wasBroken && f.broken) {
                    // Backdated by SHATTER so an inferred break starts past the shatter phase,
                    // with no faces shattering.
                    f.breakAt = clock - SHATTER;
                    Arrays.fill(f.present, false);
                    Arrays.fill(f.shattered, false);
                    f.fill = f.prevFill = 0F;
                } else if (wasBroken && !f.broken) {
                    reform(f);
                }
            }
        }
    }

    private static void reform(Field f) {
        // Faces come back one by one from reformAt; the hand restarts from its
        // current fraction of a turn plus a fixed offset.
        f.reformAt = clock;
        // Clears broken even if the packet still has flag bit 1 set.
        f.broken = false;
        f.fill = f.prevFill = f.target;
        // floorMod keeps the fraction positive. hand = -0.4 gives -63 → 937 → 0.937 turns, then
        // (0.937 + 1.25)·2π ≈ 13.74.
        float turns = Math.floorMod((long)(f.hand / 6.2831855F * 1000.0), 1000L) / 1000F;
        f.hand = f.prevHand = (turns + 1.25F) * 6.2831855F;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Identity check. It also fires when the level becomes null, so fields are cleared before
        // the null return.
        if (mc.f_91073_ != seen) {
            // New level: forget all fields.
            seen = mc.f_91073_;
            FIELDS.clear();
        }
        // The clock freezes while paused, so timestamps keep their spacing.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        clock++;

        Iterator<Map.Entry<Integer, Field>> it = FIELDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Field> entry = it.next();
            Field f = entry.getValue();
            Entity entity = mc.f_91073_.m_6815_(entry.getKey());
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                f.missing = 0;
                boolean worn = StasisArmorHandler.getStasisArmorCount(player) == 4;
                // wornAt is set only when the full set goes on.
                if (worn && !f.worn) f.wornAt = clock;
                f.worn = worn;
                f.tick(player);
            } else if (++f.missing > 100) {
                it.remove();
            }
        }

        // Create fields for players wearing the full set even before any
        // packet for them has arrived.
        for (var player : mc.f_91073_.m_6907_()) {
            // Existing fields are skipped so packet state is not reset.
            if (FIELDS.containsKey(player.m_19879_())) continue;
            if (StasisArmorHandler.getStasisArmorCount(player) == 4) {
                // Because a field made here already exists when receive runs, its first packet
                // eases fill from 1 instead of snapping.
                Field f = field(player);
                f.worn = true;
                // Stamped here because tick() never sees the rising edge once worn is already
                // true.
                f.wornAt = clock;
            }
        }
    }
}
