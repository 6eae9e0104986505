package com.example.mymod.Divine.watcherhelmet.client;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.watcherhelmet.WatcherGaze;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the Watcher's phenomena on the client: while the player is calm, tension
 * builds at a rate that grows when the player is in the dark, alone, underground,
 * out at night or standing still; once it is high enough one phenomenon is started.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GazeDirector {
    private static final Random RANDOM = new Random();
    /** Cooldowns by stage 1..4 (min, jitter range). */
    private static final int[][] COOLDOWN = {{0, 0}, {7200, 3600}, {4800, 2400}, {3600, 1200}, {2400, 1200}};
    /** Tension needed before a phenomenon is chosen. */
    private static final float TENSION_NEEDED = 900f;

    private static int gaze;
    private static float tension;
    private static long quietUntil;
    private static GazePhenomena.Phenomenon active;
    private static final Deque<String> RECENT = new ArrayDeque<>();
    private static long clock;
    private static ClientLevel lastLevel;

    // observed state
    static int stillTicks;
    /**
     * Starts far enough back that calm() does not treat the first 200 ticks as just after a hurt.
     */
    static long lastHurt = -10000;
    private static Vec3 lastPos;
    private static final float[] YAWS = new float[20];
    /** Sparse trail of recent positions. */
    static final Deque<Vec3> TRAIL = new ArrayDeque<>();

    private GazeDirector() {}

    public static void setLevel(int value) {
        // Kept within 0..100, the range the stage thresholds are written for.
        gaze = Mth.m_14045_(value, 0, 100);
    }

    public static int level() {
        return gaze;
    }

    public static int stage() {
        // Below 15 the stage is 0, and onClientTick never chooses a phenomenon then.
        return gaze >= 85 ? 4 : gaze >= 60 ? 3 : gaze >= 35 ? 2 : gaze >= 15 ? 1 : 0;
    }

    static long clock() {
        return clock;
    }

    static Random random() {
        return RANDOM;
    }

    /** Only a player wearing the helmet and not in godform is affected. */
    static boolean afflicted(Player player) {
        return player != null && WatcherGaze.wearing(player)
                && !GodformHandler.isGodified(player);
    }

    // ========================================================= debug

    public static void force(String id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        GazePhenomena.Phenomenon p = GazePhenomena.create(id, mc.f_91074_, true);
        if (p == null) {
            mc.f_91074_.m_5661_(Component.m_237113_(
                    "gaze: '" + id + "' cannot happen here (" + String.join(", ", GazePhenomena.IDS) + ")"), false);
            return;
        }
        // A forced phenomenon replaces the running one but leaves RECENT, tension and the cooldown
        // as they are.
        if (active != null) active.stop();
        active = p;
    }

    static void stopAll() {
        if (active != null) active.stop();
        active = null;
        GazeFigure.hide();
        GazePhenomena.Changed.restoreAll();
    }

    // ======================================================= the cycle

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;

        // Checked before the null checks, so entering, leaving or switching a level all reset
        // state and start a quiet window.
        if (mc.f_91073_ != lastLevel) {
            lastLevel = mc.f_91073_;
            reset();
            quietUntil = clock + 2400; // two minutes of quiet after a level change
        }
        if (player == null || mc.f_91073_ == null || mc.m_91104_()) return;
        // Counts only unpaused ticks in a level, so cooldowns and trail spacing measure time
        // actually played.
        clock++;
        sense(mc, player);

        if (active != null) {
            if (GodformHandler.isGodified(player)) {
                stopAll();
                GazeSounds.clear();
                return;
            }
            if (!active.tick(mc, player)) {
                active.stop();
                active = null;
            }
            // While a phenomenon runs, tension neither builds nor unwinds.
            return;
        }

        int stage = stage();
        if (stage == 0 || !afflicted(player) || clock < quietUntil) return;
        if (!calm(mc, player)) {
            // At 4 per tick a full 900 drains in 225 ticks.
            tension = Math.max(0, tension - 4f); // any commotion unwinds the build
            return;
        }
        tension += rate(mc, player);
        if (tension < TENSION_NEEDED) return;

        GazePhenomena.Phenomenon chosen = choose(player, stage);
        // Zeroed even when nothing fits. That case retries after 600 ticks (30 s) instead of a
        // full cooldown.
        tension = 0;
        if (chosen == null) {
            quietUntil = clock + 600;
            return;
        }
        active = chosen;
        int[] cd = COOLDOWN[stage];
        // nextInt is exclusive, hence the +1. Stage 4 waits 2400 to 3600 ticks inclusive.
        quietUntil = clock + cd[0] + RANDOM.nextInt(cd[1] + 1);
    }

    /**
     * Weighted pick over all stages up to the current one, skipping the last three
     * picks and anything that cannot happen here.
     */
    private static GazePhenomena.Phenomenon choose(LocalPlayer player, int stage) {
        List<String> pool = new ArrayList<>();
        for (int s = 1; s <= stage; s++) {
            for (String id : GazePhenomena.byStage(s)) {
                if (RECENT.contains(id)) continue;
                // At stage 3, each stage-3 id gets three entries and each stage-1 or stage-2 id
                // gets one.
                int w = s == stage ? 3 : 1; // bias toward the current stage
                for (int i = 0; i < w; i++) pool.add(id);
            }
        }
        while (!pool.isEmpty()) {
            String id = pool.get(RANDOM.nextInt(pool.size()));
            GazePhenomena.Phenomenon p = GazePhenomena.create(id, player, false);
            if (p != null) {
                // Only ids that were actually created count toward the last three.
                RECENT.addLast(id);
                while (RECENT.size() > 3) RECENT.removeFirst();
                return p;
            }
            // Drops every copy, so each id is tried at most once per pick. Every pass either
            // returns or shrinks the pool, so the loop ends.
            pool.removeIf(id::equals); // cannot happen right here right now
        }
        return null;
    }

    /**
     * No open screen, not hurt in the last 200 ticks, not a spectator, alive, and
     * no living hostile mob within 8 blocks.
     */
    private static boolean calm(Minecraft mc, LocalPlayer player) {
        if (mc.f_91080_ != null) return false;
        // 200 ticks is ten seconds.
        if (clock - lastHurt < 200) return false;
        if (player.m_5833_() || !player.m_6084_()) return false;
        return mc.f_91073_.m_6443_(Mob.class, player.m_20191_().m_82400_(8),
                m -> m instanceof Enemy && m.m_6084_()).isEmpty();
    }

    private static float rate(Minecraft mc, LocalPlayer player) {
        float rate = 1;
        if (dark(player)) rate += 1;
        if (alone(mc, player)) rate += 0.5f;
        if (underground(player)) rate += 0.5f;
        if (mc.f_91073_.m_46462_()) rate += 0.5f;
        if (stillTicks > 60) rate += 0.5f;
        return rate;
    }

    // ================================================= behaviour signal

    private static void sense(Minecraft mc, LocalPlayer player) {
        if (player.f_20916_ > 0) lastHurt = clock;
        Vec3 pos = player.m_20182_();
        // A near-zero move counts as standing still. rate() rewards more than 60 such ticks (3 s).
        if (lastPos != null && pos.m_82546_(lastPos).m_165925_() < 1e-4) stillTicks++;
        else stillTicks = 0;
        lastPos = pos;
        // Shifts left so the newest yaw is always last. The array starts zero-filled, so early
        // ticks compare against a yaw of 0.
        System.arraycopy(YAWS, 1, YAWS, 0, YAWS.length - 1);
        YAWS[YAWS.length - 1] = player.m_146908_();
        // 120 samples, 10 ticks apart, cover the last 1200 ticks, one minute.
        if (clock % 10 == 0) { // one sample every 10 ticks, the last 120 kept
            TRAIL.addLast(pos);
            while (TRAIL.size() > 120) TRAIL.removeFirst();
        }
    }

    private static void reset() {
        if (active != null) active.stop();
        active = null;
        tension = 0;
        stillTicks = 0;
        lastPos = null;
        Arrays.fill(YAWS, 0F);
        TRAIL.clear();
        RECENT.clear();
        GazeFigure.hide();
        GazePhenomena.Changed.forget();
        GazeSounds.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        gaze = 0;
    }

    // ============================================================ helpers

    static boolean dark(Player player) {
        return player.m_9236_().m_46803_(BlockPos.m_274446_(player.m_146892_())) <= 5;
    }

    static boolean alone(Minecraft mc, Player player) {
        for (Player other : mc.f_91073_.m_6907_()) {
            // The left side is a squared distance, hence 96 * 96 rather than 96.
            if (other != player && other.m_20280_(player) < 96 * 96) return false;
        }
        return true;
    }

    static boolean underground(Player player) {
        return player.m_20186_() < 50 && !player.m_9236_().m_45527_(player.m_20183_());
    }

    /** Largest yaw difference, in degrees, between the current heading and the last 20 ticks. */
    static float turnedLately() {
        float max = 0;
        for (float y : YAWS) {
            // The difference is wrapped first, so headings 350 and 10 count as 20 degrees apart,
            // not 340.
            max = Math.max(max, Math.abs(Mth.m_14177_(y - YAWS[YAWS.length - 1])));
        }
        return max;
    }

    /** How far off your look ray a point sits, in degrees. */
    static float angleTo(Player player, Vec3 at) {
        Vec3 look = player.m_20252_(1);
        Vec3 to = at.m_82546_(player.m_146892_());
        // A point at the eye has no direction to normalise, so it counts as dead ahead.
        if (to.m_82556_() < 1e-6) return 0;
        // Clamped because rounding can push the dot product just past ±1, where acos gives NaN.
        return (float) Math.toDegrees(Math.acos(Mth.m_14008_(
                look.m_82526_(to.m_82541_()), -1, 1)));
    }
}
