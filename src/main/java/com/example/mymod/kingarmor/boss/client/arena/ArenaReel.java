package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaReelTimeline;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Side;
import com.example.mymod.kingarmor.boss.EmberArenaKinds.Unit;
import com.example.mymod.kingarmor.boss.EmberArenaReplay;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The reel's bounties: the best of every round kept as live pictures.
 *
 * When a bout lands, its scene is still in the replay ring; this keeps a copy of it
 * for the highlights reel. Each kept scene is COPIED into its own render targets,
 * throttled to a handful of pictures so the reel can crossfade them.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaReel {
    private ArenaReel() {
    }

    /** One kept shot of a scene: where in the fight, and the copied picture. */
    private record Picture(TextureTarget target, double stamp, int shot) {
    }

    /** One round's bounty, as kept: its pictures, and the beats that ended the round. */
    private record Clip(List<Picture> pictures, int length, int fall) {
    }

    /** The bounties already copied, by round. Freed when the series ends. */
    private static final Map<Integer, Clip> CLIPS = new HashMap<>();
    /** Snapshots waiting for their copy on a later render tick. */
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();
    private static boolean wasSeries;

    /**
     * Instead of copying textures right away, keeps a copy of the frame list (pure
     * CPU, cheap) and leaves the texture copy for the next frame's render tick.
     */
    static void keep(List<ArenaReplay.Frame> frames, double startTick, int length, int fall) {
        EmberTournamentPacket s = ArenaSeries.state();
        if (!ArenaSeries.active() || s == null || frames.isEmpty()) {
            return;
        }
        // The frame list is copied so later changes to the caller's list do not reach the queued
        // job.
        PENDING.add(new Pending(new ArrayList<>(frames), startTick, length, fall,
                boutRecord(s)));
    }

    /** The record index a bout's scene belongs to: the last shown result once the bout
     * is over, otherwise the round being fought. */
    private static int boutRecord(EmberTournamentPacket s) {
        boolean over = s.stage() == EmberArenaKinds.Stage.AFTER
                || s.stage() == EmberArenaKinds.Stage.INTERMISSION
                || s.stage() == EmberArenaKinds.Stage.HIGHLIGHTS
                || s.stage() == EmberArenaKinds.Stage.CLOSING;
        // The max(0, ...) keeps the index at 0 when an over stage arrives with no records yet.
        return over ? Math.max(0, s.records().size() - 1) : s.records().size();
    }

    /**
     * A bout ended: when nothing is kept or pending for its round yet, queue the
     * ring's footage for it.
     */
    static void boutOver() {
        EmberTournamentPacket s = ArenaSeries.state();
        if (!ArenaSeries.active() || s == null || s.records().isEmpty()) {
            return;
        }
        int record = s.records().size() - 1;   // the round whose results just showed
        if (CLIPS.containsKey(record)) {
            return;                            // a full replay already kept it
        }
        // Already pending under this round: leave that one in the queue.
        for (Pending p : PENDING) {
            // At most one pending scene per round, so a later ring copy never replaces the one
            // queued first.
            if (p.round == record) {
                return;
            }
        }
        ArenaReplay.Footage f = ArenaReplay.footageForReel();
        if (f == null || f.frames().isEmpty()) {
            return;
        }
        PENDING.add(new Pending(new ArrayList<>(f.frames()), f.start(), f.length(), f.fall(),
                record));
        LogUtils.getLogger().info("Ember arena reel: round {} had no replay, kept its {} from the ring",
                record + 1, f.best() ? "best moment" : "last seconds");
    }

    /** One bout's scene, queued for the copy on a later render tick. */
    private record Pending(List<ArenaReplay.Frame> frames, double start, int length,
                           int fall, int round) {
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        boolean series = ArenaSeries.active();
        // Targets are freed once, on the tick the series stops being active.
        if (!series && wasSeries) {
            free();
        }
        wasSeries = series;
        // At most one queued scene is copied per render tick, so several bouts ending together
        // spread their copies over frames.
        Pending next = PENDING.poll();
        if (next != null) {
            copy(next);
        }
    }

    /** Copies the kept shots of one fought round into their own targets, then restores
     * the main target, projection and depth test. */
    private static void copy(Pending job) {
        List<ArenaReplay.Frame> frames = job.frames;
        double pendingStart = job.start;
        int pendingLength = job.length;
        int pendingFall = job.fall;
        int pendingRound = job.round;
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        // The list is never empty here, because keep and boutOver both refuse empty footage.
        TextureTarget first = frames.get(0).picture;
        int w = Math.min(WIDTH, first.f_83915_);
        // Height keeps the source's aspect at the capped width: a 1920x1080 source gives w = 768
        // and h = round(768 * 1080 / 1920) = 432. Both max(1, ...) guards keep a zero-sized source
        // from dividing by zero or making an empty target.
        int h = Math.max(1, Math.round(w * first.f_83916_ / (float) Math.max(1, first.f_83915_)));
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        List<Picture> kept = new ArrayList<>();
        double last = Double.NEGATIVE_INFINITY;
        // Closer to the fall, pictures are kept more densely.
        double slowFrom = pendingFall - 10 - 6;
        try {
            for (ArenaReplay.Frame f : frames) {
                double t = f.stamp - pendingStart;
                // Frames more than one tick before the start or after the length are dropped.
                if (t < -1 || t > pendingLength + 1) {
                    continue;
                }
                double gap = t >= slowFrom ? 0.34 : 0.8;
                // The spacing throttle keeps most clips well under MOST.
                if (t - last < gap || kept.size() >= MOST) {
                    continue;
                }
                last = t;
                TextureTarget target = new TextureTarget(w, h, false, Minecraft.f_91002_);
                target.m_83936_(9729);
                target.m_83931_(0f, 0f, 0f, 1f);
                target.m_83954_(Minecraft.f_91002_);
                target.m_83947_(true);
                f.picture.m_83938_(w, h);
                kept.add(new Picture(target, t, f.shot));
            }
        } catch (RuntimeException e) {
            // Partial footage is still kept.
            LogUtils.getLogger().warn("Ember arena reel could not keep a clip", e);
        } finally {
            // This runs even when a copy throws, so the main target, projection and depth test are
            // always restored before the frame goes on.
            main.m_83947_(true);
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.enableDepthTest();
        }
        // A later copy for the same round replaces the earlier clip. The replaced targets are
        // freed the same way as in free(), so a round never holds two sets.
        Clip old = CLIPS.put(pendingRound, new Clip(kept, pendingLength, pendingFall));
        if (old != null) {
            old.pictures.forEach(p -> p.target.m_83930_());
        }
        LogUtils.getLogger().info("Ember arena reel kept round {}: {} pictures",
                pendingRound + 1, kept.size());
    }

    static void free() {
        for (Clip c : CLIPS.values()) {
            c.pictures.forEach(p -> p.target.m_83930_());
        }
        CLIPS.clear();
        PENDING.clear();
    }

    /** The number of rounds with kept footage. */
    static int clips() {
        return CLIPS.size();
    }

    /**
     * Draws the reel over the whole screen; true while it owns the frame, so the caller
     * paints nothing else.
     */
    static boolean render(GuiGraphics g, int width, int height) {
        EmberTournamentPacket s = ArenaSeries.state();
        if (!ArenaSeries.active() || s == null || s.stage() != EmberArenaKinds.Stage.HIGHLIGHTS) {
            return false;
        }
        long t = Util.m_137550_() - ArenaSeries.stageAt();
        List<EmberTournamentPacket.RoundView> records = s.records();
        int n = Math.min(5, records.size());
        // Only the last five rounds are shown: with 7 records, first is 2 and the reel covers
        // rounds 3 to 7.
        int first = records.size() - n;
        long total = ArenaReelTimeline.totalMs(records.size());
        long intro = 1400L;
        long card = 1500L;
        long clip = ArenaReelTimeline.clipMs();
        long outroAt = total - 1100L;
        if (t >= total) {
            return false;
        }
        // Intro: fade from black with the reel title, then the first card.
        if (t < intro) {
            float k = t / (float) intro;
            // The first card shows under the second half of the title.
            if (k > 0.5f) {
                // The first card appears under the second half of the title fade.
                cardFor(g, width, height, records.get(first), first, 0);
            }
            ArenaReplay.sting(g, width, height, k, true);
            return true;
        }
        if (t >= outroAt) {
            float k = (t - outroAt) / 1100.0f;
            if (k < 0.5f) {
                black(g, width, height);
            }
            ArenaReplay.sting(g, width, height, k, false);
            // The reel owns the frame only for the first half of the outro. After that the caller
            // paints again under the fading sting.
            return k < 0.5f;
        }
        long into = t - intro;
        // The index is clamped to the last shown round, so its clip holds on screen until the
        // outro starts.
        int i = (int) Math.min(n - 1, into / (card + clip));
        long at = into - i * (card + clip);
        int index = first + i;
        Clip c = CLIPS.get(index);
        // A round with no kept pictures shows its card for the whole slot.
        if (at < card || c == null || c.pictures.isEmpty()) {
            cardFor(g, width, height, records.get(index), index, at);
        } else {
            footage(g, width, height, c, at - card);
        }
        return true;
    }

    private static void black(GuiGraphics g, int width, int height) {
        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, width, height, BLACK, 1f);
        p.end();
    }

    private static final int BLACK = 0x050404;
    /** Show frames are kept at this width at most. */
    private static final int WIDTH = 768;
    /** Most pictures kept per bounty; the throttle makes this a safety, not a target. */
    private static final int MOST = 110;

    private static void cardFor(GuiGraphics g, int width, int height,
                                EmberTournamentPacket.RoundView r, int index, long at) {
        // Card elements fade in over the first 300 ms.
        float in = Mth.m_14036_(at / 300f, 0f, 1f);
        // The winner tints the room from its side; a draw keeps the common dark.
        Side won = r.winner() == 0 ? Side.LEFT : r.winner() == 1 ? Side.RIGHT : null;
        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, width, height, BLACK, 1f);
        if (won != null) {
            boolean left = won == Side.LEFT;
            // The gradient runs from the winner's edge at 0.70 down to black at 0 on the far side.
            p.rectH(0, 0, width, height,
                    left ? ArenaInk.deep(won) : BLACK, left ? 0.70f : 0f,
                    left ? BLACK : ArenaInk.deep(won), left ? 0f : 0.70f);
        }
        // A hairline under the title, fading out toward both ends.
        float cy = height / 2f;
        p.rectH(width * 0.20f, cy + 22, width * 0.50f, cy + 23,
                0xE8C27A, 0f, 0xE8C27A, in);
        p.rectH(width * 0.50f, cy + 22, width * 0.80f, cy + 23,
                0xE8C27A, in, 0xE8C27A, 0f);
        p.end();
        // Title scale follows screen height within 1.6 to 3 (480 px gives 3), and it starts 4%
        // larger while fading in.
        float big = Mth.m_14036_(height / 160f, 1.6f, 3f) * (1f + 0.04f * (1f - in));
        ArenaInk.outlined(g, Component.m_237110_("gui.fantasyweapons.ember_arena.reel.round", index + 1),
                width / 2f, cy - 28 - big * 4, big, 0xE8C27A, 0x120A06, in, 0);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.reel.best"),
                width / 2f, cy - 4, 1.0f, 0xF1E6D2, in, 0, true);
        if (won != null) {
            ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.reel.won",
                            ArenaBroadcast.sideName(won)),
                    width / 2f, cy + 8, 0.9f, ArenaInk.bright(won), in, 0, true);
        }
        if (r.mvpUnit() >= 0) {
            // A negative mvpUnit means no MVP. floorMod keeps any other value inside the unit
            // list.
            Unit unit = Unit.values()[Math.floorMod(r.mvpUnit(), Unit.values().length)];
            Side side = r.mvpSide() == 1 ? Side.RIGHT : Side.LEFT;
            Component mvp = Component.m_237110_("gui.fantasyweapons.ember_arena.reel.mvp",
                    Component.m_237115_(unit.key()), Math.round(r.mvpDealt()));
            ArenaInk.text(g, mvp, width / 2f, cy + 30, 0.85f, ArenaInk.bright(side),
                    in, 0, true);
        }
    }

    private static void footage(GuiGraphics g, int width, int height, Clip c, long ms) {
        black(g, width, height);
        double at = EmberArenaReplay.tickAt(ms, c.length, c.fall);
        Picture a = null;
        Picture b = null;
        for (Picture p : c.pictures) {
            if (p.stamp <= at) {
                a = p;
            } else {
                b = p;
                break;
            }
        }
        // Before the first picture's stamp, the earliest later picture stands in.
        if (a == null) {
            a = b;
        }
        if (a != null) {
            ArenaReplay.quad(g, a.target, width, height, 1f);
            // Crossfade only between pictures of the same shot. A cut between shots stays hard,
            // and blends under 0.02 are skipped.
            if (b != null && b != a) {
                float blend = (float) Mth.m_14008_((at - a.stamp)
                        / Math.max(1e-3, b.stamp - a.stamp), 0, 1);
                if (blend > 0.02f && a.shot == b.shot) {
                    ArenaReplay.quad(g, b.target, width, height, blend);
                }
            }
        }
        ArenaReplay.dressing(g, width, height, at, c.length, c.fall);
    }

}
