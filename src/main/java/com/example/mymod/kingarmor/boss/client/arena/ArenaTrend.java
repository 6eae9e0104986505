package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// The fight's trend chart for the summary screen.
//
//   RECORD — during the fight, each side's remaining health plus absorption as a
//            fraction of the largest max health each of its units has shown.
//   DRAW   — one filled line per side in its own ink; a mark at every fall (larger
//            for a leader), and a dashed column in a sponsor's ink where one stepped in.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaTrend {

    private ArenaTrend() {}

    private record Sample(double clock, float left, float right) {}
    private record Mark(double clock, int side, boolean leader, int god) {} // god < 0 = a fall; else the sponsor's ordinal

    private static final List<Sample> SAMPLES = new ArrayList<>();
    private static final List<Mark> MARKS = new ArrayList<>();
    /**
     * Peak max health is kept after a unit dies or leaves view, so its loss still pulls its side's
     * line down.
     */
    private static final Map<Integer, Float> MOST = new HashMap<>(); // each unit's peak max health this fight
    /**
     * Each unit's lane (0 or 1), used to add its peak to the right side.
     */
    private static final Map<Integer, Integer> SIDE = new HashMap<>();

    /**
     * Paired with the empty check below, so the first tick of a fight always samples.
     */
    private static double lastSample = -99;

    static void begin() { SAMPLES.clear(); MARKS.clear(); MOST.clear(); SIDE.clear(); lastSample = -99; }
    /**
     * A line needs at least two points.
     */
    static boolean has() { return SAMPLES.size() >= 2; }

    static void fall(EmberArenaKinds.Side side, boolean leader) {
        // A fall with no side is not recorded.
        if (side != null) MARKS.add(new Mark(ArenaBroadcast.clock(0), side.ordinal(), leader, -1));
    }

    // A sponsor stepping in for a side, kept as a mark at the moment it happened.
    static void god(EmberArenaKinds.Side side, EmberArenaKinds.Sponsor god) {
        MARKS.add(new Mark(ArenaBroadcast.clock(0), side.ordinal(), false, god.ordinal()));
    }

    // One sample per 10 on the broadcast clock.
    private static final double SAMPLE_GAP = 10;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        var s = EmberArenaClient.state;
        // Sampling happens only mid-fight and not while the game is paused.
        if (s == null || mc.f_91073_ == null || mc.m_91104_() || s.state() != EmberArenaKinds.State.FIGHT) return;
        double clock = ArenaBroadcast.clock(0);
        if (clock - lastSample < SAMPLE_GAP && !SAMPLES.isEmpty()) return;
        lastSample = clock;
        float[] left = new float[2], most = new float[2];
        for (var v : s.units()) {
            Entity e = mc.f_91073_.m_6815_(v.entityId());
            // floorMod folds any side into lane 0 or 1; -1 lands in 1.
            int lane = Math.floorMod(v.side(), 2);
            SIDE.put(v.entityId(), lane);
            if (e instanceof LivingEntity l) {
                MOST.merge(v.entityId(), l.m_21233_(), Math::max);
                // Only living units count; health is floored at 0 and absorption added, so the
                // fraction is capped at 1 below.
                if (l.m_6084_()) left[lane] += Math.max(0f, l.m_21223_()) + l.m_6103_();
            }
        }
        // Units seen earlier still count toward their side's total, so deaths lower the line.
        for (var fought : MOST.entrySet())
            most[SIDE.getOrDefault(fought.getKey(), 0)] += fought.getValue();
        // A side with no known max health yet reads 0 rather than dividing by zero.
        SAMPLES.add(new Sample(clock,
            most[0] <= 0f ? 0f : Math.min(1f, left[0] / most[0]),
            most[1] <= 0f ? 0f : Math.min(1f, left[1] / most[1])));
    }

    // The chart is drawn in left to right as age grows.
    static void render(GuiGraphics g, float shown, long age, float scale) {
        if (!has()) return;
        float x0 = 56, x1 = 596, y0 = 70, y1 = 296; // the plot area, in overlay pixels
        // At least 400 on the clock, so a short fight does not stretch across the whole plot.
        double span = Math.max(400, SAMPLES.get(SAMPLES.size() - 1).clock());
        // Cubic ease-out over 1100 ms of age: at 550 ms the pen has reached 87.5% of the width.
        float pen = ease(age / 1100f);
        HudPainter p = HudPainter.begin(g, false, scale);
        p.rect(x0 - 12, y0 - 18, x1 + 12, y1 + 22, 0x0D0B0A, 0.7F * shown); // the backing sheet
        for (int k = 0; k <= 4; k++) { // every quarter, ruled
            // y1 is the bottom, so k = 0 rules the 0% line and k = 4 the 100% line.
            float y = Mth.m_14179_(k / 4f, y1, y0);
            p.rect(x0, y - 0.3F, x1, y + 0.3F, 0xFFFFFF, (k == 0 || k == 4 ? 0.25F : 0.1F) * shown);
        }
        for (double mark = 600; mark < span; mark += 600) { // a faint rule every 600 on the clock
            float x = (float) Mth.m_14139_(mark / span, x0, x1);
            p.rect(x - 0.3F, y0, x + 0.3F, y1, 0xFFFFFF, 0.07F * shown);
        }
        // THE SPONSOR LINE — a dashed column at the moment a sponsor stepped in, in its
        // own ink. Drawn before the trend lines so the lines sit on top.
        for (Mark m : MARKS) {
            if (m.god < 0) continue;
            float x = (float) Mth.m_14139_(m.clock / span, x0, x1);
            // A sponsor column appears only once the pen has passed it.
            if ((x - x0) / (x1 - x0) > pen) continue;
            int c = ArenaSponsorFx.godInk(EmberArenaKinds.Sponsor.values()[m.god]);
            for (float y = y0; y < y1; y += 6) p.rect(x - 0.6F, y, x + 0.6F, Math.min(y1, y + 3.5F), c, 0.8F * shown);
        }
        for (int side = 0; side < 2; side++) {
            int flame = side == 0 ? EmberArenaKinds.Side.LEFT.color : EmberArenaKinds.Side.RIGHT.color;
            int tip = ArenaInk.bright(EmberArenaKinds.Side.values()[side]);
            int n = 0;
            float[] xs = new float[SAMPLES.size()], ys = new float[SAMPLES.size()];
            for (Sample st : SAMPLES) {
                float k = (float) (st.clock / span);
                // Relies on samples being stored in clock order: the first one past the pen ends
                // the line.
                if (k > pen) break;
                xs[n] = Mth.m_14179_(k, x0, x1);
                ys[n] = Mth.m_14179_(side == 0 ? st.left : st.right, y1, y0); // full = TOP of the plate
                n++;
            }
            // Each quad runs from the line down to the plate's bottom, its alpha fading from 0.22
            // to 0.
            for (int i = 0; i + 1 < n; i++) // the fill under the line first, fading to the bottom
                p.quad(xs[i], ys[i], flame, 0.22F * shown, xs[i + 1], ys[i + 1], flame, 0.22F * shown,
                      xs[i + 1], y1, flame, 0F,
                      xs[i],     y1, flame, 0F);
            for (int i = 0; i + 1 < n; i++)
                p.line(xs[i], ys[i], xs[i + 1], ys[i + 1], 1.6F, tip, shown);
        }
        // THE FALLS — a crossed disc on the side's line at the moment of each fall.
        for (Mark m : MARKS) {
            if (m.god >= 0) continue;
            float k = (float) (m.clock / span);
            if (k > pen) continue;
            float x = Mth.m_14179_(k, x0, x1);
            float y = Mth.m_14179_(at(m.clock, m.side), y1, y0); // the line's height at this moment
            float s = m.leader ? 4.2F : 2.6F; // a leader's fall is marked larger
            p.disc(x, y, s + 1.2F, 0x120A06, shown);
            p.disc(x, y, s, ArenaInk.bright(EmberArenaKinds.Side.values()[m.side]), shown);
            p.line(x - s * 0.6F, y - s * 0.6F, x + s * 0.6F, y + s * 0.6F, 1, 0x120A06, shown);
            p.line(x - s * 0.6F, y + s * 0.6F, x + s * 0.6F, y - s * 0.6F, 1, 0x120A06, shown);
        }
        p.end();
        ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.trend"),
                320, y0 - 15, 1.0F, 0xE8C27A, 0x120A06, shown, 0);
        for (int k = 0; k <= 4; k++)
            ArenaInk.text(g, Component.m_237113_(k * 25 + "%"),
                        x0 - 4, Mth.m_14179_(k / 4f, y1, y0) - 3, 0.6F, 0x9A8E7E, shown, 1, false);
        // Time labels below the plate, every 1200 on the clock.
        for (double mark = 0; mark <= span; mark += 1200)
            ArenaInk.text(g, Component.m_237113_(ArenaInk.clock(mark)),
                        (float) Mth.m_14139_(mark / span, x0, x1), y1 + 5, 0.6F, 0x9A8E7E, shown, 0, false);
        // THE LEGEND: each sponsor's name and time, in its own ink, in a row under the plate.
        float kx = x0;
        for (Mark m : MARKS) {
            if (m.god < 0) continue;
            Component name = Component.m_237115_(EmberArenaKinds.Sponsor.values()[m.god].key());
            // Each legend entry starts 4 units past where the previous entry's returned width
            // ends.
            kx += 4 + ArenaInk.text(g, Component.m_237113_("┊ ").m_7220_(name)
                                          .m_130946_(" " + ArenaInk.clock(m.clock)),
                             kx, y1 + 13, 0.6F, ArenaSponsorFx.godInk(EmberArenaKinds.Sponsor.values()[m.god]), shown, -1, false);
        }
    }

    /**
     * Linear between the samples around a moment: samples of 0.8 at 10 and 0.6 at 20 give 0.7 at
     * 15; before the first sample it reads the first, after the last the last.
     */
    private static float at(double clock, int side) {
        Sample prev = SAMPLES.get(0);
        for (Sample st : SAMPLES) {
            if (st.clock >= clock) {
                // Equal clocks, including the first sample compared with itself, take the later
                // value instead of dividing by zero.
                double k = st.clock == prev.clock ? 1 : (clock - prev.clock) / (st.clock - prev.clock);
                float a = side == 0 ? prev.left : prev.right, b = side == 0 ? st.left : st.right;
                return (float) Mth.m_14139_(Mth.m_14008_(k, 0.0, 1.0), a, b);
            }
            prev = st;
        }
        Sample last = SAMPLES.get(SAMPLES.size() - 1);
        return side == 0 ? last.left : last.right;
    }

    private static float ease(float x) {
        x = Mth.m_14036_(x, 0, 1);
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

}
