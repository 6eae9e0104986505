package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.EmberArenaReplay;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side replay of Ember Arena fights: during a fight the world is copied
 * into offscreen pictures after each level pass, and on request those pictures
 * play back as a broadcast-style reel framed by stingers.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaReplay {

    private ArenaReplay() {}

    /** One saved picture of the fight: the offscreen pixels and when they were taken. */
    static final class Frame {
        final TextureTarget picture;
        final double stamp;        // game time in ticks, partial tick included
        final int shot;            // shot index; neighbouring frames only blend within one shot

        Frame(TextureTarget picture, double stamp, int shot) {
            this.picture = picture;
            this.stamp = stamp;
            this.shot = shot;
        }
    }

    /** The library. The most recent stretch is kept at full rate and the older
     *  fight is thinned out, within a memory budget. */
    private static final int MAX_LINES = 1440;     // tallest picture height
    private static final long BUDGET = 6L << 30;   // 6 GiB of pictures, worst case
    private static final double RECENT = 14.0;     // ticks kept at full rate
    private static final double DENSE = 0.12;      // ticks between stills up close
    private static final double SPARSE = 0.32;     // ...and in the older fight
    private static final ArrayList<Frame> FRAMES = new ArrayList<>();
    private static final ArrayDeque<TextureTarget> POOL = new ArrayDeque<>();
    private static int pictureW, pictureH;
    private static double lastStamp = Double.NEGATIVE_INFINITY;
    /**
     * Long.MIN_VALUE never matches a game tick, so the first filmed pass always thins.
     */
    private static long lastThin = Long.MIN_VALUE;

    /** The phase marked by {@link #hot}, waiting to be set aside as a clip. */
    private static int pendingId = -1;
    private static boolean fighting;
    private static double pendingMark = Double.NaN;

    /** The frames set aside around the marked phase. */
    private static final ArrayList<Frame> CLIP = new ArrayList<>();
    private static int clipId = -1;
    private static double clipMark = Double.NaN;

    /** What is playing. {@code playAt} is the real-clock millis when playback
     *  started, 0 when nothing is; the run is timed on the real clock, not on
     *  game ticks. */
    private static long playAt;

    /** Game tick the played footage starts at. */
    private static double startTick;
    private static int length, fall;
    private static long total;
    /** Second sting played. */
    private static boolean secondSting;

    /** The frames the current playback cuts between: the live library or the
     *  set-aside clip. */
    private static List<Frame> playing = FRAMES;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is filmed while a reel plays, because take() may recycle the oldest library
        // frame, and that could be the one on screen when the library is being played.
        if (mc.f_91073_ == null || !EmberArenaClient.inArena() || playing()) return;
        EmberArenaStatePacket s = EmberArenaClient.state;
        if (s == null || s.state() != EmberArenaKinds.State.FIGHT
                || !s.option(EmberArenaKinds.Option.REPLAY)) {
            fighting = false;              // the next fight is a new fight
            return;
        }
        if (!fighting) {                   // a new fight: the old clip is recycled
            fighting = true;
            for (Frame f : CLIP) POOL.push(f.picture);
            CLIP.clear();
            clipId = -1;
            pendingId = -1;
            clipMark = pendingMark = Double.NaN;
        }

        long tick = mc.f_91073_.m_46467_();
        double stamp = tick + event.getPartialTick();
        // A stamp lower than the last one, as when the world clock jumps back, always films, so
        // the check cannot stall on a stale lastStamp.
        if (stamp >= lastStamp && stamp - lastStamp < DENSE) return;    // already filmed this moment

        RenderTarget main = mc.m_91385_();
        TextureTarget picture = take(main);
        if (picture == null) return;                                    // no picture available

        // lastStamp moves only once a picture exists, so a failed allocation retries on the next
        // pass.
        lastStamp = stamp;
        // Copy the main target into the picture, then rebind the main target and
        // restore the projection so later rendering is unaffected.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        picture.m_83954_(Minecraft.f_91002_);
        picture.m_83947_(true);
        main.m_83938_(picture.f_83915_, picture.f_83916_);
        main.m_83947_(true);
        RenderSystem.setProjectionMatrix(projection, sorting);
        RenderSystem.enableDepthTest();
        // Every frame filmed here gets shot −1, so the shot check in footage() never separates
        // them.
        FRAMES.add(new Frame(picture, stamp, -1));

        // Once per tick: set the marked phase aside once its window has passed,
        // then thin the library.
        if (tick != lastThin) {
            lastThin = tick;
            // mark + 16 is the last tick of the clip window, matching setAside and the protected
            // span in thin. The clip is taken on the first tick past it.
            if (pendingId >= 0 && tick > pendingMark + 15.0 + 1) setAside();
            thin(tick);
        }
    }

    /** A picture to film into: a pooled one, the oldest frame once the budget is
     *  full, or a new target. */
    private static TextureTarget take(RenderTarget main) {
        int h = Math.min(MAX_LINES, main.f_83916_);
        // Width follows the main target's aspect at the capped height, so a 3840×2160 screen gives
        // 2560×1440 pictures. The max(1, …) terms keep a zero-height target from dividing by zero
        // or giving zero width.
        int w = Math.max(1, Math.round((float) (h * main.f_83915_) / Math.max(1, main.f_83916_)));
        // A size change drops the clip and the pending mark as well as the library.
        if (w != pictureW || h != pictureH) {   // size changed: the old pictures no longer fit
            free();
            pictureW = w;
            pictureH = h;
        }
        if (!POOL.isEmpty()) return POOL.pop();
        // The cap is the budget over four bytes per pixel, held between 120 and 1200. A 2560×1440
        // picture takes 14,745,600 bytes, so 6 GiB allows 436 pictures. 1920×1080 allows 776, and
        // small windows reach the 1200 ceiling.
        long most = Math.max(120L, Math.min(1200L, BUDGET / Math.max(1L, (long) w * h * 4L)));
        // Only library frames are reused here, oldest first. The clip is never taken, and when the
        // library is empty a new target is made even past the cap. Pooled pictures are not counted
        // because they are handed out first.
        if (FRAMES.size() + CLIP.size() >= most && !FRAMES.isEmpty()) return FRAMES.remove(0).picture;
        try {
            TextureTarget target = new TextureTarget(w, h, false, Minecraft.f_91002_);
            target.m_83936_(9729);   // GL_LINEAR
            target.m_83931_(0.0f, 0.0f, 0.0f, 1.0f);
            return target;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /** Drops frames older than the kept span and spaces the rest: densely in the
     *  recent stretch and around the marked phase, sparsely elsewhere. */
    private static void thin(long now) {
        // The library reaches 54 ticks back. With a pending mark it reaches at least to mark − 52,
        // one tick before setAside's mark − 51 start.
        double oldest = now - 50 - 4;
        if (pendingId >= 0) oldest = Math.min(oldest, pendingMark - 50.0 - 2);
        double lastKept = Double.NEGATIVE_INFINITY;
        for (var it = FRAMES.iterator(); it.hasNext(); ) {
            Frame f = it.next();
            // Frames from mark − 18 to mark + 16 stay dense. With a fall of 50 the reel starts at
            // mark − 50, so slow motion begins at mark − 10 and the dense span opens 8 ticks
            // before it.
            boolean protect = f.stamp >= now - RECENT || (pendingId >= 0
                    && f.stamp >= pendingMark - 10.0 - 6.0 - 2
                    && f.stamp <= pendingMark + 15.0 + 1);
            // Spacing is measured from the last frame kept, not the last one seen. lastKept starts
            // at −∞, so the oldest surviving frame is always kept. 0.12 ticks is about eight
            // stills a tick, 0.32 about three.
            boolean tooClose = f.stamp - lastKept < (protect ? DENSE : SPARSE);
            if (f.stamp < oldest || tooClose) {
                POOL.push(f.picture);
                it.remove();
            } else lastKept = f.stamp;
        }
    }

    /** The marked phase's window leaves the shared library and becomes the clip,
     *  replacing the previous one. */
    private static void setAside() {
        for (Frame f : CLIP) POOL.push(f.picture);
        CLIP.clear();
        // One tick of margin each side of the reel's mark − 50 … mark + 15 span, so the first and
        // last played moments have a frame on either side to draw or blend.
        double from = pendingMark - 50.0 - 1;
        double to = pendingMark + 15.0 + 1;
        for (Iterator<Frame> it = FRAMES.iterator(); it.hasNext(); ) {
            Frame f = it.next();
            if (f.stamp >= from && f.stamp <= to) {
                CLIP.add(f);
                it.remove();
            }
        }
        clipId = pendingId;
        clipMark = pendingMark;
        pendingId = -1;
        pendingMark = Double.NaN;
    }

    static int frameCount() {
        // This includes pooled pictures, so it counts every target held, not only those with
        // footage.
        return FRAMES.size() + POOL.size() + CLIP.size();
    }

    static int keptCount() {
        return FRAMES.size();
    }

    static int clipCount() {
        return CLIP.size();
    }

    /** Frames and timing handed to the reel. */
    record Footage(List<Frame> frames, double start, int length, int fall, boolean best) {}

    /** What the reel needs: the set-aside clip if one exists, otherwise the
     *  library's most recent frames. */
    static Footage footageForReel() {
        // A pending mark is set aside at once, even before its window closes; the clip then ends
        // at the newest frame.
        if (pendingId >= 0) setAside();
        int length = 65, fall = 50;
        if (clipId >= 0 && !CLIP.isEmpty()) {
            // The list is copied but the pictures are shared, so they return to the pool when the
            // clip is next released.
            return new Footage(new ArrayList<>(CLIP),
                    clipMark - fall, length, fall, true);
        }
        if (FRAMES.isEmpty()) return null;
        // no clip: the footage ends at the latest frame
        double last = FRAMES.get(FRAMES.size() - 1).stamp;
        return new Footage(new ArrayList<>(FRAMES),
                last - length, length, fall, false);
    }

    /** Marks the phase with this id at the current game time. */
    static void hot(int id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        pendingId = id;
        // The mark is a whole tick, while frame stamps include the partial tick.
        pendingMark = mc.f_91073_.m_46467_();
    }

    /** Releases every picture and resets the capture state. */
    static void free() {
        for (Frame f : FRAMES) f.picture.m_83930_();
        for (Frame f : CLIP) f.picture.m_83930_();
        for (TextureTarget t : POOL) t.m_83930_();
        FRAMES.clear();
        CLIP.clear();
        POOL.clear();
        lastStamp = Double.NEGATIVE_INFINITY;
        clipId = -1;
        pendingId = -1;
        clipMark = pendingMark = Double.NaN;
    }

    // ==== playback ====

    /** Starts playback of the footage for this id. */
    static void start(int id, int len, int fallAt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        length = Math.max(1, len);
        fall = Math.max(0, fallAt);
        // a phase still pending is set aside now so its clip is the one played
        if (pendingId == id) setAside();
        if (clipId == id && !CLIP.isEmpty()) {
            playing = CLIP;
            startTick = clipMark - fall;
        } else {
            playing = FRAMES;
            // With no clip, the footage is taken to end at the current tick.
            startTick = mc.f_91073_.m_46467_() - length;
        }
        total = EmberArenaReplay.totalMs(length, fall);
        playAt = Util.m_137550_();
        secondSting = false;
        ArenaTimeClient.freeze(total);   // hold the arena clock for the reel's duration
        whoosh(1.0f);
    }

    static boolean playing() {
        return playAt != 0L && Util.m_137550_() - playAt < total;
    }

    /** Ends playback. */
    static void stop() {
        playAt = 0L;
    }

    /** Plays the sting sound at the given pitch. */
    private static void whoosh(float pitch) {
        ArenaBroadcast.play(ArenaSounds.STING.get(), pitch, 1.0f);
    }

    /** Paint one reel frame. Returns true while the reel covers the whole screen. */
    static boolean render(GuiGraphics g, int width, int height) {
        if (playAt == 0L) return false;
        long t = Util.m_137550_() - playAt;
        if (t >= total) {
            // playback over: hand the footage to the reel
            playAt = 0L;
            // Resetting lastStamp lets the next pass film whatever stamp it brings.
            lastStamp = Double.NEGATIVE_INFINITY;   // capture resumes at once
            ArenaReel.keep(playing, startTick, length, fall);
            return false;
        }
        long sting = 950L;
        // Two 950 ms stings bracket the footage, which gets whatever remains of total.
        long footage = total - 2 * sting;

        boolean covering;
        if (t < sting) {                   // sting in
            float k = (float) t / sting;
            // The panels fully cover the screen from k 0.38 to 0.62, so switching what lies
            // beneath at the halfway point is never seen.
            covering = k > 0.5f;
            if (covering) footage(g, width, height, 0.0, false);
            sting(g, width, height, k, true);
        } else if (t < sting + footage) {  // the footage itself
            footage(g, width, height, t - sting, true);
            covering = true;
        } else {                           // sting out
            if (!secondSting) {
                // the second sting plays a little higher
                secondSting = true;
                whoosh(1.06f);
            }
            float k = (float) (t - sting - footage) / sting;
            covering = k < 0.5f;
            if (covering) footage(g, width, height, footage, false);
            sting(g, width, height, k, false);
        }
        return covering;
    }

    private static void footage(GuiGraphics g, int width, int height, double ms, boolean dressed) {
        // near-black backdrop under the frames
        HudPainter base = HudPainter.begin(g, false);
        base.rect(0, 0, width, height, 0x050404, 1.0f);
        base.end();

        double at = EmberArenaReplay.tickAt(ms, length, fall);
        double stamp = startTick + at;
        // Draw the last frame at or before the moment, cross-fading into the next
        // one where frames lie further apart and belong to the same shot.
        Frame a = null, b = null;
        // The scan assumes frames in stamp order. a ends as the last frame at or before the moment
        // and b as the first after it. Before the first frame, both are that first frame.
        for (Frame f : playing) {
            if (f.stamp <= stamp) a = f;
            else { b = f; break; }
        }
        if (a == null) a = b;
        if (a != null) {
            quad(g, a.picture, width, height, 1.0f);
            if (b != null && b != a) {
                double gap = b.stamp - a.stamp;
                float blend = (float) Mth.m_14008_((stamp - a.stamp) / gap, 0.0, 1.0);
                // Frames closer than 0.2 ticks, like the 0.12-tick dense stills, cut hard, and
                // sparser ones cross-fade. Blends of 2% or less are skipped. gap is positive
                // because b lies after the moment and a at or before it.
                if (gap > 0.2 && blend > 0.02f && a.shot == b.shot) quad(g, b.picture, width, height, blend);
            }
        }
        if (dressed) dressing(g, width, height, at);
    }

    /** Draws a target's texture over a w×h quad, stretched to fit. */
    static void quad(GuiGraphics g, TextureTarget target, float w, float h, float alpha) {
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, target.m_83975_());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Render-target textures have v running upward, so v = 0 goes on the bottom edge (y = h)
        // and the picture shows upright.
        buffer.m_252986_(m, 0.0f, h, 0.0f).m_7421_(0.0f, 0.0f).m_5752_();
        buffer.m_252986_(m, w, h, 0.0f).m_7421_(1.0f, 0.0f).m_5752_();
        buffer.m_252986_(m, w, 0.0f, 0.0f).m_7421_(1.0f, 1.0f).m_5752_();
        buffer.m_252986_(m, 0.0f, 0.0f, 0.0f).m_7421_(0.0f, 1.0f).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        // The shader colour is reset so later draws are not faded by this alpha.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableDepthTest();
    }

    /** Letterbox bars, a timeline with the fall marker and playhead, and the
     *  broadcast labels. */
    private static void dressing(GuiGraphics g, int width, int height, double at) {
        dressing(g, width, height, at, length, fall);
    }

    static void dressing(GuiGraphics g, int width, int height, double at, int length, int fall) {
        float bar = height * 0.07f;
        // The slowed label and the slow-motion span on the timeline both start 10 ticks before the
        // fall.
        boolean slowed = at >= fall - 10;

        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, width, bar, 0x000000, 0.92f);
        p.rect(0, height - bar, width, height, 0x000000, 0.92f);
        // darkened side edges
        float edge = Math.min(width, height) * 0.18f;
        p.rectH(0, bar, edge, height - bar, 0, 0.35f, 0x000000, 0f);
        p.rectH(width - edge, bar, width, height - bar, 0, 0f, 0x000000, 0.35f);

        // the timeline along the lower bar
        float x0 = width * 0.25f, x1 = width * 0.75f, y = height - bar / 2f;
        float k = (float) Mth.m_14008_(at / length, 0.0, 1.0);
        p.rect(x0, y - 0.75f, x1, y + 0.75f, 0x5A4E46, 0.9f);
        p.rect(x0, y - 0.75f, x0 + (x1 - x0) * k, y + 0.75f, 0xE8C27A, 1.0f);
        // The float width is multiplied before dividing by length, so there is no integer
        // division. Fall 50 of 65 puts the marker 77% along, at x 1218.5 on a 1920-wide screen.
        float fx = x0 + (x1 - x0) * fall / length;
        p.diamond(fx, y, 2.6f, 0xE03020, 1.0f);
        // the slow-motion span
        float sx = x0 + (x1 - x0) * Math.max(0, fall - 10) / length;
        p.rect(sx, y + 2.0f, x1, y + 2.8f, 0xE8C27A, 0.45f);
        p.end();

        // blinking record light
        long now = Util.m_137550_();
        HudPainter light = HudPainter.begin(g, true);
        light.disc(14, bar / 2f, 2.8f, 0xFF3020, 0.65f + 0.35f * Mth.m_14031_(now / 180.0f));
        light.end();
        float size = Math.max(1.0f, bar / 12f);
        float w = ArenaInk.outlined(g,
                Component.m_237115_("gui.fantasyweapons.ember_arena.replay.mark"),
                22, bar / 2f - 4 * size, size, 0xE8C27A, 0x120A06, 1.0f, -1);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.title"),
                22 + w + 8, bar / 2f - 3, 0.75f, 0x9A8E7E, 1.0f, -1, false);

        if (slowed) {
            // pulsing slow-motion label
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.slow"),
                    width - 12, bar / 2f - 3.5f, 0.85f, 0xE8C27A,
                    0.6f + 0.4f * Mth.m_14031_(now / 200.0f), 1, false);
        }
    }

    // ==== the stinger ====

    /** k runs from 0 to 1 over the sting; {@code in} chooses the entering or the
     *  leaving label. */
    static void sting(GuiGraphics g, int width, int height, float k, boolean in) {
        HudPainter p = HudPainter.begin(g, false);
        // cover eases in over k 0–0.38, holds at 1 until 0.62 and eases out by 1. At k = 0.19 it
        // is ease(0.5) = 0.875.
        float cover = k < 0.38f ? ease(k / 0.38f)
                : k < 0.62f ? 1f : 1f - ease((k - 0.62f) / 0.38f);

        // two diagonal panels sliding together and apart
        float far = 1f - cover;
        // At cover 0 each panel sits 75% of the screen off along the diagonal; at 1 both meet over
        // the screen.
        float lx = -far * width * 0.75f, ly = far * height * 0.75f;
        float rx = far * width * 0.75f, ry = -far * height * 0.75f;
        p.tri(lx - width * 0.05f, ly - height * 0.05f, ArenaInk.deep(EmberArenaKinds.Side.LEFT), 1f,
                lx + width * 1.05f, ly + height * 1.05f, ArenaInk.deep(EmberArenaKinds.Side.LEFT), 1f,
                lx - width * 0.05f, ly + height * 1.05f, 0x050404, 1f);
        p.tri(rx - width * 0.05f, ry - height * 0.05f, ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 1f,
                rx + width * 1.05f, ry - height * 0.05f, 0x050404, 1f,
                rx + width * 1.05f, ry + height * 1.05f, ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 1f);
        p.end();
        // glowing edges along the panels
        HudPainter light = HudPainter.begin(g, true);
        light.line(lx, ly, lx + width, ly + height, 2f, EmberArenaKinds.Side.LEFT.color, 0.9f);
        light.line(rx, ry, rx + width, ry + height, 2f, EmberArenaKinds.Side.RIGHT.color, 0.9f);
        light.end();

        // The emblem fades in only once cover passes 0.55 and is full at cover 1.
        float show = Mth.m_14036_((cover - 0.55f) / 0.45f, 0f, 1f);
        if (show > 0.01f) emblem(g, width / 2f, height / 2f, Math.min(width, height) * 0.2f, show, k, in);
    }

    /** The emblem: crossed beams behind a ringed diamond with spinning ticks and a flame. */
    private static void emblem(GuiGraphics g, float cx, float cy, float r, float show, float k, boolean in) {
        // While appearing, the emblem grows from 0.6 to full size, then pulses by 3%.
        float pop = show < 1f ? Mth.m_14179_(ease(show), 0.6f, 1f) : 1f + 0.03f * Mth.m_14031_(k * 20f);
        float rr = r * pop;
        // The ticks turn 0.6π, or 108°, over one sting.
        double spin = k * Math.PI * 0.6;

        HudPainter p = HudPainter.begin(g, false);
        // two beams crossing the circle
        for (int s = -1; s <= 1; s += 2) {
            // The beams lie at 52° and 128°.
            double a = Math.toRadians(90 + s * 38);
            float dx = (float) Math.cos(a) * rr * 1.25f, dy = (float) Math.sin(a) * rr * 1.25f;
            p.line(cx - dx, cy - dy, cx + dx, cy + dy, rr * 0.07f, 0x8A6A3A, show);
            p.line(cx - dx * 0.95f, cy - dy * 0.95f, cx + dx * 0.95f, cy + dy * 0.95f,
                    rr * 0.025f, 0xF0D8A0, show);
        }
        p.disc(cx, cy, rr * 0.82f, 0x0B0806, 0.96f * show);
        p.diamond(cx, cy, rr * 0.62f, rr * 0.62f, 0, 0x1A120C, show);
        p.diamondOutline(cx, cy, rr * 0.62f, 0, Math.max(1f, rr * 0.03f), 0xE8C27A, show);
        p.circle(cx, cy, rr * 0.82f, Math.max(1.2f, rr * 0.045f), 0xE8C27A, show);

        for (int i = 0; i < 12; i++) {
            double a = spin + i * Math.PI / 6.0;
            p.radial(cx, cy, a, rr * 0.88f, rr * 0.97f, Math.max(1f, rr * 0.02f), 0xE8C27A, 0.8f * show);
        }

        // a flame with a brighter core, over a bar
        float fh = rr * 0.5f, fw = rr * 0.22f;
        float fy = cy + rr * 0.24f;
        float[] xs = {cx, cx + fw * 0.55f, cx + fw, cx + fw * 0.5f, cx, cx - fw * 0.5f, cx - fw, cx - fw * 0.55f};
        float[] ys = {fy - fh, fy - fh * 0.55f, fy - fh * 0.15f, fy, fy + fh * 0.05f,
                fy, fy - fh * 0.15f, fy - fh * 0.55f};
        p.polygon(xs, ys, xs.length, 0xE0603A, show);
        float[] ixs = new float[xs.length], iys = new float[ys.length];
        for (int i = 0; i < xs.length; i++) {
            // The core is the outline scaled by 0.5 across and 0.55 down toward the point (cx,
            // fy).
            ixs[i] = cx + (xs[i] - cx) * 0.5f;
            iys[i] = fy + (ys[i] - fy) * 0.55f;
        }
        p.polygon(ixs, iys, ixs.length, 0xFFD27A, show);
        p.rect(cx - fw * 1.1f, fy + fh * 0.08f, cx + fw * 1.1f, fy + fh * 0.2f, 0xE8C27A, show);
        p.end();

        HudPainter glow = HudPainter.begin(g, true);
        glow.glow(cx, fy - fh * 0.4f, rr * 0.6f, 0xFF9040, 0.35f * show);
        float ring = Mth.m_14036_((show - 0.2f) / 0.8f, 0f, 1f);
        // Only the entering sting sends out a ring. It widens from 0.9 to 1.4 times the radius
        // while it thins and fades.
        if (in) glow.circle(cx, cy, rr * (0.9f + ring * 0.5f), 2f * (1f - ring), 0xE8C27A, 0.8f * (1f - ring));
        glow.end();

        float size = Math.max(1.4f, rr / 22f);
        ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.title"),
                cx, cy + rr * 0.98f, size, 0xE8C27A, 0x120A06, show, 0);
        ArenaInk.outlined(g, Component.m_237115_(in
                        ? "gui.fantasyweapons.ember_arena.replay.in"
                        : "gui.fantasyweapons.ember_arena.replay.out"),
                cx, cy + rr * 0.98f + 10 * size, size * 0.6f, 0xE6DACA, 0x120A06, show, 0);
    }

    /**
     * Cubic ease-out, 1 − (1 − x)³ after clamping to 0..1, so ease(0.5) = 0.875.
     */
    private static float ease(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

}
