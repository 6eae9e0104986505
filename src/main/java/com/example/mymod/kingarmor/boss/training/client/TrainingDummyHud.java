/*
 * Drives the client overlay for a timed drill against a dummy, fed by snapshot packets from the
 * server. update and finish receive those snapshots, hits adds damage into a ring of half-second
 * buckets, and render draws one of three views from that shared static state: a countdown, the
 * running readout, or a short closing card. Server times arrive in ticks and are turned into
 * seconds (20 ticks each), then carried forward on this client's wall clock between packets. After
 * finish, the client tick handler waits CLOSING seconds and then opens the results screen, or
 * tells the server when another screen is in the way.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingHit;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TrainingDummyActionPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the training drill: the countdown, the running readout at
 * the top of the screen, and the handoff into the results screen.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TrainingDummyHud
{
    private static final int GOLD = 0xE2B458;
    private static final int GOLD_DIM = 0x8C6A30; // underline and rims
    private static final int INK = 0x120E0C;
    private static final int PAPER = 0xEFE4CF;
    private static final int MUTED = 0xA89C8A;
    private static final int EMBER = 0xE0643A;

    /** Bars of the rolling readout; at the bucket width this keeps 15 s. */
    private static final int BINS = 30;
    /**
     * Width of one bucket in seconds; BINS times BIN gives the 15 s span of the readout.
     */
    private static final double BIN = 0.5;
    /**
     * Indexed by hit kind, which hits clamps to 0..4, so the five entries line up with the five
     * shares kept per bucket.
     */
    private static final int[] KIND_COLOURS = {
            0xE8D2A4,
            0x8EB4F4,
            0xFFFFFF,
            0xF08A4A,
            0xE6E27A
    };

    /**
     * Latest snapshot while in view, with the local time it arrived; countdown and running
     * extrapolate from stateAt. Null means nothing is drawn unless a result is pending.
     */
    private static TrainingDummySnapshotPacket state;
    private static double stateAt;
    /**
     * Local time at which the run began, or -1 while no run is active; hits are ignored until it
     * is set.
     */
    private static double startedAt = -1;

    /** Per bucket, the total and the share of each of the five hit kinds. */
    private static final float[] bins = new float[BINS];
    /**
     * Laid out five floats per bucket, so bucket 3's kinds sit at indexes 15..19.
     */
    private static final float[] binKind = new float[BINS * 5];
    /**
     * Counts buckets since the run began and only grows; the slot is binHead % BINS, so bucket 31
     * reuses slot 1.
     */
    private static long binHead;

    /** Time of the last strike, for the flash on the timer ring. */
    private static float lastHitAt = -10f;

    /**
     * A finished result waiting for the closing delay to pass; while set, render shows the closing
     * card instead of the live views.
     */
    private static TrainingDummySnapshotPacket pending;
    private static double pendingAt;

    /** Delay in seconds between the drill ending and the results screen. */
    private static final double CLOSING = 1.1;

    private TrainingDummyHud() {}

    /**
     * View 3 drops everything, view 1 replaces the snapshot, view 2 hides it but keeps the buckets
     * and started time; other view values change nothing.
     */
    public static void update(TrainingDummySnapshotPacket packet)
    {
        // Read before state is replaced, so a switch into phase 2 can be told apart from a repeat
        // phase-2 snapshot.
        int previousPhase = state == null ? -1 : state.phase();
        if (packet.view() == 3)
        {
            clear();
            return;
        }
        if (packet.view() == 1)
        {
            state = packet;
            stateAt = now();
            // A new run starts: the rolling readout and the old numbers are cleared.
            if (packet.phase() == 2 && previousPhase != 2)
            {
                // Back-dates the start by the server's elapsed time, so buckets line up with the
                // run: 10 elapsed ticks puts startedAt half a second ago.
                startedAt = now() - packet.elapsedTicks() / 20.0;
                Arrays.fill(bins, 0f);
                Arrays.fill(binKind, 0f);
                binHead = 0;
                TrainingNumbers.clear();
            }
        }
        else if (packet.view() == 2)
        {
            state = null;
        }
    }

    /** The drill just ended; the results open shortly. */
    public static void finish(TrainingDummySnapshotPacket result)
    {
        // Clearing state stops the live views at once; the pending result takes over rendering
        // until the tick handler consumes it.
        state = null;
        pending = result;
        pendingAt = now();

        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_11699_, 1.3F, 0.35F));
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event)
    {
        // Only the END phase is handled, and nothing happens without a pending result.
        if (event.phase != TickEvent.Phase.END || pending == null) return;

        final Minecraft mc = Minecraft.m_91087_();
        // With that client field null the result is dropped rather than shown later.
        if (mc.f_91074_ == null)
        {
            pending = null;
            return;
        }
        // Holds the result for CLOSING seconds, the same span the closing card animates over.
        if (now() - pendingAt < CLOSING) return;

        TrainingDummySnapshotPacket result = pending;
        // Cleared before the screen opens, so each result is handled once on either branch.
        pending = null;
        if (mc.f_91080_ == null)
        {
            mc.m_91152_(new TrainingDummyScreen(result));
        }
        else
        {
            // Another screen is open, so the results are not shown; tell the server.
            ModMessages.sendToServer(new TrainingDummyActionPacket(1,
                    result.entityId(), result.config()));
        }
    }

    // --- Predicates ---

    static boolean showing(int entityId)
    {
        // True only while a snapshot for that exact entity is held.
        return state != null && state.entityId() == entityId;
    }

    /** Whether damage numbers are shown; true while no state is known. */
    static boolean showNumbers()
    {
        return state == null || state.config().showDamageNumbers();
    }

    // --- Hits ---

    /** A batch of hits landed: feed the readout and the flash. */
    public static void hits(List<TrainingHit> hits)
    {
        // Hits before a run starts, or after the snapshot is gone, are not counted.
        if (state == null || startedAt < 0) return;
        // Rolling first clears any buckets skipped since the last hit, so these hits land in the
        // bucket for the current half second.
        roll();

        int bucket = (int) (binHead % BINS);
        for (final TrainingHit hit : hits)
        {
            bins[bucket] += hit.amount();
            // Kinds outside 0..4 are clamped, so kind 7 counts toward kind 4 and a negative kind
            // toward kind 0.
            binKind[bucket * 5 + Mth.m_14045_(hit.kind(), 0, 4)] += hit.amount();
        }
        // Feeds the flash on the timer ring, which fades over a quarter second from this moment.
        lastHitAt = (float) now();
    }

    // --- Plumbing ---

    public static void clear()
    {
        state = null;
        pending = null;
        // Setting startedAt to -1 makes hits ignore further batches until update sees a new run
        // begin.
        startedAt = -1;
        Arrays.fill(bins, 0f);
        Arrays.fill(binKind, 0f);
        TrainingNumbers.clear();
    }

    /** Advance the ring so `binHead` is the current bucket. */
    private static void roll()
    {
        // The bucket the clock is in now; 3.2 s into the run gives floor(6.4) = 6.
        long head = (long) Math.floor((now() - startedAt) / BIN);
        // Steps one bucket at a time and zeroes each slot it enters, so with binHead 4 and head 6,
        // slots 5 and 6 are wiped before reuse; a gap of 30 or more clears the whole ring.
        while (binHead < head)
        {
            binHead++;
            int bucket = (int) (binHead % BINS);
            bins[bucket] = 0;
            for (int k = 0; k < 5; k++) binKind[bucket * 5 + k] = 0;
        }
    }

    @SubscribeEvent
    public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event)
    {
        clear();
    }

    // --- Overlay ---

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration
    {
        private Registration() {}

        @SubscribeEvent
        public static void register(final RegisterGuiOverlaysEvent event)
        {
            // Drawn above the boss bar overlay, in the same top area as this readout.
            event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(),
                    "training_drill", TrainingDummyHud::render);
        }
    }

    /**
     * A pending result wins over a live snapshot; phase 1 draws the countdown and phase 2 the
     * running readout, and any other phase draws nothing.
     */
    static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height)
    {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;

        if (pending != null)
        {
            closing(g, mc.f_91062_, width);
            return;
        }
        if (state == null) return;

        if (state.phase() == 1)
        {
            countdown(g, mc.f_91062_, width);
        }
        else if (state.phase() == 2)
        {
            running(g, mc.f_91062_, width);
        }
    }

    private static void countdown(GuiGraphics g, Font font, int width)
    {
        // The server ticks the countdown, not this client: extrapolate between
        // snapshots so the beat animates smoothly. It clamps at zero.
        double since = now() - stateAt;
        // With 45 ticks in the snapshot and half a second since it arrived, 45 - 10 leaves 35
        // ticks.
        float remaining = (float) Math.max(0, state.countdownTicks() - since * 20.0);
        // 35 ticks shows 2 (ceil of 1.75); at zero it still shows 1, so the number never reaches
        // 0.
        int second = Math.max(1, (int) Math.ceil(remaining / 20.0F));
        // For 35 ticks, 35 % 20 = 15 gives beat 0.25; a whole second left gives beat 0.
        float beat = 1.0F - (remaining % 20.0F) / 20.0F; // 0 → 1 each second
        float cx = width / 2F;
        float cy = 44F;

        HudPainter p = HudPainter.begin(g, false);
        p.disc(cx, cy, 24F, INK, 0.72F);
        p.circle(cx, cy, 24F, 1.0F, GOLD_DIM, 0.9F);
        // The ring fills over each second.
        p.ring(cx, cy, 20F, 2.4F, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * beat, GOLD, 0.95F);
        p.end();

        // The beat: a pulse that is brightest as the number changes.
        HudPainter glow = HudPainter.begin(g, true);
        glow.glow(cx, cy, 30F + beat * 6F, GOLD, 0.16F * (1.0F - beat));
        glow.end();

        // The number starts 25% larger at beat 0 and shrinks back to full size by beat 0.2.
        float scale = 1.0F + 0.25F * Math.max(0F, 1.0F - beat * 5.0F);
        text(g, font, Component.m_237113_(Integer.toString(second)),
                cx, cy - 8F * scale, 2.2F * scale, PAPER, true);
        text(g, font, Component.m_237115_("gui.fantasyweapons.training.hud.ready"),
                cx, cy + 30F, 1.0F, MUTED, true);
    }

    private static void running(GuiGraphics g, Font font, int width)
    {
        roll();
        TrainingConfig config = state.config();
        // Elapsed follows this client's own clock between snapshots, so the
        // timer and the ring stay smooth rather than stepping at tick rate.
        double since = Math.min(0.6, now() - stateAt);
        float elapsed = Math.max(0.05F, state.elapsedTicks() / 20.0F + (float) since);
        float remaining = Math.max(0F, config.durationSeconds() - elapsed);
        // DPS uses only the snapshot's elapsed time, not the extrapolated one: 120 damage over 200
        // ticks is 12. The 0.05 s floor keeps the first snapshot from dividing by zero.
        float dps = state.totalDamage() / Math.max(0.05F, state.elapsedTicks() / 20.0F);
        boolean kill = config.mode() == TrainingConfig.Mode.KILL;

        float w = 232F;
        float x0 = width / 2F - w / 2F;
        float y0 = 6F;
        // Kill mode is taller to leave room for the health bar under the readout.
        float h = kill ? 58F : 52F;

        // The bar glows briefly as the run starts.
        float ignite = (float) Mth.m_14008_((now() - startedAt) / 0.6, 0.0, 1.0);

        HudPainter p = HudPainter.begin(g, false);
        p.rect(x0, y0, x0 + w, y0 + h, INK, 0.84F);
        p.rect(x0, y0, x0 + w, y0 + 1F, GOLD, 0.85F);
        p.rect(x0, y0 + h - 1F, x0 + w, y0 + h, GOLD_DIM, 0.6F);

        // Time, on a ring.
        float rx = x0 + 22F;
        float ry = y0 + 22F;
        // Share of time left: 7.5 of 30 s fills a quarter of the ring; the floor of 1 guards a
        // zero duration.
        float frac = remaining / Math.max(1F, config.durationSeconds());
        p.circle(rx, ry, 15F, 1.0F, GOLD_DIM, 0.7F);
        p.ring(rx, ry, 12.5F, 2.2F, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * frac,
                remaining < 5F ? EMBER : GOLD, 0.95F);

        // The rolling readout: one bar per half second, coloured by the dominant kind.
        float bx0 = x0 + 44F;
        float bx1 = x0 + w - 8F;
        float baseline = y0 + h - (kill ? 12F : 6F);
        float top = baseline - 12F;
        // Starting at 1 keeps tiny totals from stretching to full height; otherwise bars scale to
        // the largest bucket in the ring.
        float peak = 1F;
        for (final float bin : bins) peak = Math.max(peak, bin);
        // Spreads 30 bars over the 180 pixels between bx0 and bx1, about 6.2 each.
        float barW = (bx1 - bx0) / (BINS - 1);
        for (int i = 0; i < BINS; i++)
        {
            // Slot i = 29 is the newest bucket at the right edge; left of it each step is half a
            // second older.
            long age = (BINS - 1) - i;
            long b = binHead - age;
            // Early in a run, ages reaching before bucket 0 are skipped; with binHead 5 only i =
            // 24..29 can draw.
            if (b < 0) continue;
            int bucket = (int) (b % BINS);
            float v = bins[bucket] / peak;
            if (v <= 0F) continue;
            float x = bx0 + i * barW;
            float yTop = baseline - v * (baseline - top);
            int kind = dominant(bucket);
            // The newest bar is laid last and bright.
            float now = age == 0 ? 1.0F : 0.75F;
            p.rect(x - barW * 0.36F, yTop, x + barW * 0.36F, baseline, KIND_COLOURS[kind], 0.55F * now);
            p.rect(x - barW * 0.36F, yTop, x + barW * 0.36F, yTop + 0.8F, KIND_COLOURS[kind], 0.95F * now);
        }
        p.rect(bx0 - barW * 0.4F, baseline, bx1 + barW * 0.4F, baseline + 0.6F, GOLD_DIM, 0.5F);

        // Kill mode: the remaining virtual health.
        if (kill)
        {
            // Fraction of reference health still left, clamped so the bar never overruns or goes
            // negative.
            float hp = Mth.m_14036_(state.virtualHealth() / config.referenceHealth(), 0F, 1F);
            float bx = bx0 - barW * 0.4F;
            float bx2 = bx1 + barW * 0.4F;
            float by = y0 + h - 7F;
            p.rect(bx, by, bx2, by + 3F, 0x2A1C18, 0.9F);
            p.rect(bx, by, bx + (bx2 - bx) * hp, by + 3F, 0xB8433A, 0.95F);
            p.rect(bx, by, bx + (bx2 - bx) * hp, by + 1F, 0xE77C66, 0.9F);
        }
        p.end();

        // 1 right after a hit, falling to 0 after 0.25 s; 0.1 s later it is 0.6. The -10 start
        // means no flash before the first hit.
        float flash = (float) Mth.m_14008_(1.0 - (now() - lastHitAt) / 0.25, 0.0, 1.0);

        // The frame's light: the readout brightens on ignition and on every
        // strike.
        HudPainter glow = HudPainter.begin(g, true);
        if (ignite < 1.0F)
        {
            glow.glow(width / 2F, y0 + h / 2F, w * 0.6F * (0.6F + ignite), h, GOLD,
                    0.35F * (1.0F - ignite), 0F);
        }
        if (flash > 0F) glow.glow(rx, ry, 16F, GOLD, 0.18F * flash);
        glow.end();
        // Whole seconds from 10 up, one decimal below, so the last seconds show tenths.
        text(g, font, Component.m_237113_(String.format(Locale.ROOT,
                remaining >= 10F ? "%.0f" : "%.1f", remaining)),
                rx, ry - 4F, 1.0F, remaining < 5F ? EMBER : PAPER, true);

        // One large number: live DPS or the total, as configured.
        float left = bx0;
        boolean figureDps = config.showLiveDps();
        Component big = Component.m_237113_(figureDps
                ? TrainingNumbers.format(dps)
                : TrainingNumbers.format(state.totalDamage()));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, y0 + 7F, 0F);
        g.m_280168_().m_85841_(1.75F, 1.75F, 1.0F);
        g.m_280614_(font, big, 0, 0, 0xFFEFE4CF, true);
        g.m_280168_().m_85849_();
        // The label sits after the big number, so its width is measured at the same 1.75 scale
        // used to draw it.
        float endX = left + font.m_92852_(big) * 1.75F;
        g.m_280614_(font, figureDps
                        ? Component.m_237115_("gui.fantasyweapons.training.hud.dps")
                        : Component.m_237115_("gui.fantasyweapons.training.hud.total"),
                (int) (endX + 7F), (int) (y0 + 14F), 0xFFE2B458, true);

        // The other count, small, whichever the big number is showing.
        Component side1;
        if (figureDps)
        {
            side1 = Component.m_237110_("gui.fantasyweapons.training.hud.total_value",
                    new Object[]{TrainingNumbers.format(state.totalDamage())});
        }
        else
        {
            side1 = Component.m_237110_("gui.fantasyweapons.training.hud.elapsed_value",
                    new Object[]{String.format(Locale.ROOT, "%.1f", elapsed)});
        }
        // The second line: in kill mode with damage dealt, the time left to the
        // kill; otherwise the highest single hit.
        Component side2;
        if (kill && dps > 0F)
        {
            // Seconds to finish the kill at the current rate: 300 health at 12 dps gives 25.0.
            float eta = state.virtualHealth() / dps;
            side2 = Component.m_237110_("gui.fantasyweapons.training.hud.eta",
                    new Object[]{String.format(Locale.ROOT, "%.1f", eta)});
        }
        else
        {
            side2 = Component.m_237110_("gui.fantasyweapons.training.hud.best",
                    new Object[]{TrainingNumbers.format(state.highestHit())});
        }
        Component stop = Component.m_237115_("gui.fantasyweapons.training.hud.stop_hint");

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(width / 2F, y0 + h + 3F, 0F);
        g.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
        g.m_280614_(font, stop, -font.m_92852_(stop) / 2, 0, 0xCCA89C8A, true);
        g.m_280168_().m_85849_();

        // Both side lines are right-aligned to the inner edge of the panel by subtracting their
        // widths.
        int rx2 = (int) (x0 + w - 8F);
        g.m_280614_(font, side1, rx2 - font.m_92852_(side1), (int) (y0 + 6F), 0xFFA89C8A, true);
        g.m_280614_(font, side2, rx2 - font.m_92852_(side2), (int) (y0 + 16F), 0xFFA89C8A, true);
    }

    /** The beat between the drill ending and the results screen. */
    private static void closing(GuiGraphics g, Font font, int width)
    {
        // Progress through the closing delay, 0 to 1 over CLOSING seconds.
        float t = (float) Mth.m_14008_((now() - pendingAt) / CLOSING, 0.0, 1.0);
        // Fades in over the first fifth and out over the last fifth: t 0.1 gives 0.5, t 0.9 gives
        // 1 - 0.1 / 0.2 = 0.5.
        float alpha = Math.min(1F, t * 5F) * (t > 0.8F ? 1F - (t - 0.8F) / 0.2F : 1F);
        float cx = width / 2F;
        float cy = 44F;
        // Same 0.05 s floor as the live DPS, so a result with no elapsed time cannot divide by
        // zero.
        float elapsed = Math.max(0.05F, pending.elapsedTicks() / 20.0F);

        HudPainter p = HudPainter.begin(g, false);
        p.rect(cx - 110F, cy - 22F, cx + 110F, cy + 24F, INK, 0.8F * alpha);
        p.rect(cx - 110F, cy - 22F, cx + 110F, cy - 21F, GOLD, 0.9F * alpha);
        p.rect(cx - 110F, cy + 23F, cx + 110F, cy + 24F, GOLD_DIM, 0.7F * alpha);
        p.end();

        HudPainter glow = HudPainter.begin(g, true);
        // A gold ring expands away as the box settles.
        float pulse = 1F - (float) Math.pow(1F - t, 3);
        glow.circle(cx, cy, 20F + pulse * 90F, 1.6F, GOLD, 0.5F * (1F - t));
        glow.glow(cx, cy, 120F, 30F, GOLD, 0.12F * alpha, 0F);
        glow.end();

        // The font treats an alpha below 4 as fully opaque, so the floor keeps the faded text from
        // flashing solid at either end.
        int a = Mth.m_14045_((int) (alpha * 255), 4, 255) << 24;
        Component title = Component.m_237115_("gui.fantasyweapons.training.hud.finished");
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy - 16F, 0F);
        g.m_280168_().m_85841_(1.4F, 1.4F, 1.0F);
        g.m_280614_(font, title, -font.m_92852_(title) / 2, 0, a | GOLD, true);
        g.m_280168_().m_85849_();

        Component figure = Component.m_237110_("gui.fantasyweapons.training.hud.finished_dps",
                new Object[]{TrainingNumbers.format(pending.totalDamage() / elapsed),
                TrainingNumbers.format(pending.totalDamage())});
        g.m_280614_(font, figure, (int) (cx - font.m_92852_(figure) / 2F), (int) (cy + 8F),
                a | PAPER, true);
    }

    /**
     * Kind with the most damage in the bucket; ties go to the lower index, and an empty bucket
     * gives kind 0.
     */
    private static int dominant(int bucket)
    {
        int best = 0;
        for (int k = 1; k < 5; k++)
        {
            if (binKind[bucket * 5 + k] > binKind[bucket * 5 + best]) best = k;
        }
        return best;
    }

    /**
     * Centres text on cx by drawing at minus half its width inside the scaled matrix; any alpha
     * bits in rgb are overwritten with full opacity.
     */
    private static void text(GuiGraphics g, Font font, Component text, float cx, float y,
                             float scale, int rgb, boolean shadow)
    {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280614_(font, text, -font.m_92852_(text) / 2, 0, 0xFF000000 | rgb, shadow);
        g.m_280168_().m_85849_();
    }

    /**
     * Local wall-clock time in seconds; every stored time in this class uses this base, so
     * differences between them are in seconds.
     */
    private static double now()
    {
        return Util.m_137550_() / 1000.0;
    }
}
