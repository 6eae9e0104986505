package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Builds 往生's slash ribbons: the blade's edge sampled over a strike window, with an inner
 * boundary pulled part of the way toward the blade's root. A live ribbon is rebuilt each frame;
 * once its window ends it is stored in the origin's frame and faded out over time. Two callers
 * share the builder: {@link #view} for the player's own first-person slashes, built in eye space
 * with a zero origin, and {@link #world} for third-person players, stored relative to the camera.
 */
final class RebirthSlash {
    private RebirthSlash() {}

    /** One drawable ribbon: edge points, the matching inner points, and an overall alpha. */
    record Shape(Vec3[] edge, Vec3[] inner, float alpha) {}

    /** Fraction of the way from edge to root that the ribbon covers, per strike step. */
    private static final float[] COVER = {0f, 0.34f, 0.42f, 0.52f};
    /** Cover used for each rain beat of the cast. */
    private static final float RAIN_COVER = 0.50f;

    /** One finished slash, with points offset by the origin it was built against. */
    private record Stored(Vec3[] edge, Vec3[] root, float cover, double born, boolean view) {}

    /** How long a stored slash holds fully, then how long it takes to fade. */
    private static final double HOLD = 1.8, FADE = 6.0;
    private static final int SAMPLES = 22;

    private static final List<Stored> STORED = new ArrayList<>();
    /** Windows already stored, so a finished window is stored exactly once. */
    private static final Set<String> DONE = new HashSet<>();
    /** Done keys met again since the done set was last trimmed, i.e. windows still active. */
    private static final Set<String> SEEN = new HashSet<>();
    /** The level the stored slashes belong to. */
    private static Object level;

    /** One window of the animation that draws a ribbon; the cast gets one per rain beat. */
    private record Window(String key, float from, float to, float cover) {}

    /**
     * Step 0 of a strike yields no window, and every other mode besides CAST yields none. Keys
     * include modeStart, so a repeat of the same step in a new strike gets a fresh key.
     */
    private static List<Window> windows(int entity, RebirthPresentation.State s) {
        List<Window> out = new ArrayList<>(3);
        String base = entity + ":" + s.modeStart + ":";
        if (s.mode == RebirthPresentation.Mode.STRIKE && s.step >= 1) {
            out.add(new Window(base + s.step, RebirthChoreo.LIGHT_FROM[s.step], RebirthChoreo.CUT_TO[s.step], COVER[s.step]));
        } else if (s.mode == RebirthPresentation.Mode.CAST) {
            for (int i = 0; i < RebirthRules.RAIN.length; i++) {
                int r = RebirthRules.RAIN[i];
                // Each rain beat's window opens 0.20 before the beat and closes 0.90 after it. A
                // beat at 10 gives 9.80 to 10.90.
                out.add(new Window(base + "r" + i, r - 0.20f, r + 0.90f, RAIN_COVER));
            }
        }
        return out;
    }

    /** Drop stored slashes and the done set when the level changes. */
    private static void check() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            level = current;
            STORED.clear();
            DONE.clear();
            SEEN.clear();
        }
    }

    /** Sample each active window of {@code s} up to {@code now}. A window still running is added
     *  to {@code out} as a live shape; a finished one is stored with {@code origin} added to its
     *  points and marked done. {@code blade(t)} returns root and edge at animation time t. */
    private static void collect(List<Shape> out, int entity, RebirthPresentation.State s,
                               double now, DoubleFunction<Vec3[]> blade, boolean view, Vec3 origin) {
        if (s == null || s.mode == RebirthPresentation.Mode.REST) return;
        double age = RebirthPresentation.strikeTime(s, now) - s.modeStart;
        for (Window w : windows(entity, s)) {
            if (age < w.from) continue;
            // The prefix keeps a player's first-person and third-person windows apart, so each
            // view stores its own copy.
            String key = (view ? "v" : "w") + w.key;
            if (DONE.contains(key)) { SEEN.add(key); continue; }
            boolean finished = age >= w.to;
            double until = Math.min(age, w.to);
            // The sample count grows with how much of the window has elapsed. A full window gives
            // 22 + 1 = 23 points, and half of one gives 12. The 0.05 floor prevents division by
            // zero on an empty window. The minimum of 2 keeps n - 1 nonzero below.
            int n = Math.max(2, (int) Math.ceil(SAMPLES * (until - w.from) / Math.max(0.05, w.to - w.from)) + 1);
            Vec3[] edge = new Vec3[n], root = new Vec3[n];
            int got = 0;
            for (int i = 0; i < n; i++) {
                double t = w.from + (until - w.from) * i / (n - 1);
                Vec3[] b = blade.apply(s.modeStart + t);
                // A null sample is skipped, so fewer than n points may be kept.
                if (b == null) continue;
                root[got] = b[0];
                edge[got] = b[1];
                got++;
            }
            // With fewer than two points, nothing is drawn. A finished window is then also left
            // unmarked in DONE.
            if (got < 2) continue;
            edge = Arrays.copyOf(edge, got);
            root = Arrays.copyOf(root, got);
            // Adding the origin converts camera-relative points into the origin's frame. The
            // stored slash then stays put while the origin moves.
            if (finished) {
                Vec3[] e = new Vec3[got], r = new Vec3[got];
                for (int i = 0; i < got; i++) {
                    e[i] = edge[i].m_82549_(origin);
                    r[i] = root[i].m_82549_(origin);
                }
                STORED.add(new Stored(e, r, w.cover, now, view));
                DONE.add(key);
                SEEN.add(key);
            } else {
                // A live ribbon always has full alpha and no thinning or withdrawal.
                out.add(shape(edge, root, w.cover, 1f, 0f, 0f));
            }
        }
    }

    /** Two passes of Chaikin corner cutting; the two endpoints are kept in place. */
    private static Vec3[] smooth(Vec3[] pts) {
        // Endpoints are kept and each pass turns m points into 2m - 2, so 23 points become 44 and
        // then 86. Under three points, the input is returned unchanged.
        for (int pass = 0; pass < 2 && pts.length >= 3; pass++) {
            Vec3[] out = new Vec3[pts.length * 2];
            out[0] = pts[0];
            int k = 1;
            for (int i = 0; i + 1 < pts.length; i++) {
                // The first segment skips its quarter point and the last skips its three-quarter
                // point, so the original endpoints stay the ribbon's ends.
                if (i > 0) out[k++] = pts[i].m_165921_(pts[i + 1], 0.25);
                if (i + 2 < pts.length) out[k++] = pts[i].m_165921_(pts[i + 1], 0.75);
            }
            out[k++] = pts[pts.length - 1];
            pts = Arrays.copyOf(out, k);
        }
        return pts;
    }

    /** Turn sampled edge and root points into a ribbon. The inner boundary is widest in the
     *  middle and meets the edge at both ends; {@code thin} narrows it and {@code withdrawn}
     *  drops a fraction of the leading points. */
    private static Shape shape(Vec3[] edge, Vec3[] root, float cover, float alpha, float thin, float withdrawn) {
        edge = smooth(edge);
        root = smooth(root);
        int n = Math.min(edge.length, root.length);
        // Always keep at least two points.
        int from = Math.min(n - 2, (int) Math.floor(withdrawn * (n - 1)));
        Vec3[] e = new Vec3[n - from], in = new Vec3[n - from];
        for (int i = from; i < n; i++) {
            double t = (double) i / (n - 1);
            // The width factor is 0 at both ends and 1 in the middle. The 0.65 power widens the
            // shoulders: at t = 0.25, sin is 0.707 and q ≈ 0.80.
            double q = Math.pow(Math.sin(Math.PI * t), 0.65) * (1f - thin);
            e[i - from] = edge[i];
            in[i - from] = edge[i].m_165921_(root[i], cover * q);
        }
        return new Shape(e, in, alpha);
    }

    /** Add the stored slashes of the given kind, relative to {@code origin}, fading them after
     *  the hold time and dropping expired ones. */
    private static void stored(List<Shape> out, double now, boolean view, Vec3 origin) {
        Iterator<Stored> it = STORED.iterator();
        while (it.hasNext()) {
            Stored st = it.next();
            double d = now - st.born;
            // Expired slashes of both kinds are removed here, before the kind filter, so either
            // caller prunes the whole list.
            if (d > HOLD + FADE) { it.remove(); continue; }
            if (st.view != view) continue;
            // k stays 0 during the hold and reaches 1 at the end of the fade. At d = 4.8, k = 0.5,
            // which gives alpha 0.5, thin 0.35 and withdrawn 0.4.
            float k = (float) Mth.m_14008_((d - HOLD) / FADE, 0.0, 1.0);
            Vec3[] e = new Vec3[st.edge.length], r = new Vec3[st.root.length];
            for (int i = 0; i < e.length; i++) {
                // Subtracting the current origin brings stored points back relative to it. With a
                // zero origin they stay in eye space and move with the view.
                e[i] = st.edge[i].m_82546_(origin);
                r[i] = st.root[i].m_82546_(origin);
            }
            out.add(shape(e, r, st.cover, 1f - k, 0.7f * k, 0.8f * k));
        }
        // This caps the size of the done set, keeping the keys of windows still active.
        if (DONE.size() > 256) { DONE.retainAll(SEEN); SEEN.clear(); }
    }

    /** Third-person slashes of every nearby visible player holding the sword, relative to the
     *  camera. The camera entity is skipped while in first person. */
    static List<Shape> world(Minecraft mc, Vec3 camera, double now, float partial) {
        check();
        List<Shape> out = new ArrayList<>();
        for (Player p : mc.f_91073_.m_6907_()) {
            if (!RebirthPresentation.holds(p) || p.m_20145_()) continue;
            // 5184 is 72 squared, so players more than 72 blocks from the camera are skipped.
            if (p.m_20238_(camera) > 5184.0) continue;
            // In first person, the camera player's slashes come from view in eye space, so drawing
            // them here would draw them twice.
            if (p == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
            RebirthPresentation.State s = RebirthPresentation.peek(p.m_19879_());
            if (s == null) continue;
            // The mode is captured once, so every sample of this frame uses the same mode.
            RebirthPresentation.Mode mode = s.mode;
            collect(out, p.m_19879_(), s, now, t -> {
                Vector3f[] b = RebirthPresentation.tpBladeAt(p, t, mode);
                if (b == null) return null;
                return new Vec3[] {RebirthFx.body(p, b[0], camera, partial),
                    RebirthFx.body(p, b[1], camera, partial)};
            }, false, camera);
        }
        stored(out, now, false, camera);
        return out;
    }

    /** The player's own first-person slashes, live and stored, in eye space. */
    static List<Shape> view(Player player, double now, float mirror, float sink) {
        check();
        List<Shape> out = new ArrayList<>();
        RebirthPresentation.State s = RebirthPresentation.peek(player.m_19879_());
        if (s != null) {
            RebirthPresentation.Mode mode = s.mode;
            collect(out, player.m_19879_(), s, now, t -> {
                Vector3f[] b = RebirthPresentation.fpBladeAt(player.m_19879_(), t, mode, mirror);
                if (b == null) return null;
                return new Vec3[] {cam(b[0], sink), cam(b[1], sink)};
            }, true, Vec3.f_82478_);
        }
        stored(out, now, true, Vec3.f_82478_);
        return out;
    }

    /** A first-person blade point in pixels to eye-space blocks: lowered by {@code sink},
     *  scaled by 1/16, with z negated. */
    private static Vec3 cam(Vector3f px, float sink) {
        // For example, px (8, 20, 4) with sink 4 becomes (0.5, 1.0, -0.25).
        return new Vec3(px.x / 16.0, (px.y - sink) / 16.0, -px.z / 16.0);
    }

    /** Fill the ribbon with band quads, stroke the edge, and add a second stroke offset
     *  slightly outward along the inner-to-edge direction. */
    static void draw(RebirthFx.Brush b, Shape s, float scale) {
        int n = s.edge().length;
        float a = s.alpha();
        for (int i = 0; i + 1 < n; i++) {
            // The corners go edge i, edge i+1, inner i+1, inner i, which walks around each band
            // quad.
            b.band(s.edge()[i], s.edge()[i + 1], s.inner()[i + 1], s.inner()[i],
                16053490, 0.82f * a, 0f);
        }
        for (int i = 0; i + 1 < n; i++) {
            Vec3 e0 = s.edge()[i], e1 = s.edge()[i + 1];
            b.segment(e0, e1, 0.020f * scale, 16053490, a, a);
            Vec3 o0 = e0.m_82549_(outward(s, i).m_82490_(0.035 * scale));
            Vec3 o1 = e1.m_82549_(outward(s, i + 1).m_82490_(0.035 * scale));
            b.segment(o0, o1, 0.022f * scale, 13833005, a * 0.95f, a * 0.95f);
        }
    }

    /** A fainter fill of the ribbon for a glow layer. */
    static void glow(RebirthFx.Brush b, Shape s) {
        int n = s.edge().length;
        for (int i = 0; i + 1 < n; i++) {
            b.band(s.edge()[i], s.edge()[i + 1], s.inner()[i + 1], s.inner()[i],
                16053490, 0.32f * s.alpha(), 0f);
        }
    }

    /** Unit direction from inner to edge at point i, falling back to the middle point when
     *  the two coincide, and to zero if that is degenerate too. */
    private static Vec3 outward(Shape s, int i) {
        Vec3 d = s.edge()[i].m_82546_(s.inner()[i]);
        if (d.m_82556_() < 1.0e-8) {
            // Ribbon ends usually have inner equal to edge because the width is zero there, so the
            // middle point supplies the direction.
            int j = Math.min(s.edge().length - 1, Math.max(0, s.edge().length / 2));
            d = s.edge()[j].m_82546_(s.inner()[j]);
        }
        return d.m_82556_() < 1.0e-8 ? Vec3.f_82478_ : d.m_82541_();
    }
}
