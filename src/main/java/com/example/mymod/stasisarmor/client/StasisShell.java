package com.example.mymod.stasisarmor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The Stasis Armor shell: a fixed triangle mesh built once from a constant seed, with outward
 * normals, four side sectors and the edges shared between them. Derived purely from literal
 * constants, so it is the same on every client.
 */
final class StasisShell {

    /** Ring profile from bottom to top: {height, half-width} in the x-z plane. */
    private static final float[][] PROFILE = {
            {0.06f, 0.54f},   // lowest ring
            {0.45f, 0.80f},
            {0.94f, 0.88f},
            {1.42f, 0.84f},
            {1.85f, 0.69f},
            {2.18f, 0.42f},
    };

    /** Half-width at {@code y} along {@link #PROFILE}, tapering to zero at the bottom and top poles. */
    static float radiusAt(float y) {
        // Below the lowest ring the width falls linearly to zero at BOTTOM and is clamped at zero
        // beneath it. For example, y = 0.04 gives 0.54 * 0.02 / 0.04 = 0.27.
        if (y <= PROFILE[0][0]) {
            return PROFILE[0][1] * Math.max(0f, (y - BOTTOM) / (PROFILE[0][0] - BOTTOM));
        }
        // Between two rings the width is interpolated linearly. The loop relies on PROFILE heights
        // strictly increasing.
        for (int k = 0; k + 1 < PROFILE.length; k++) {
            if (y <= PROFILE[k + 1][0]) {
                float t = (y - PROFILE[k][0]) / (PROFILE[k + 1][0] - PROFILE[k][0]);
                return PROFILE[k][1] + (PROFILE[k + 1][1] - PROFILE[k][1]) * t;
            }
        }
        // Above the top ring the width tapers linearly to zero at TOP.
        float last = PROFILE[PROFILE.length - 1][0];
        return PROFILE[PROFILE.length - 1][1] * Math.max(0f, (TOP - y) / (TOP - last));
    }
    /** Heights of the bottom and top pole vertices in mesh-local space. */
    static final float BOTTOM = 0.02f;
    static final float TOP = 2.40f;
    /** Mesh-local centre height used to orient face normals outward. */
    static final float CENTRE = 1.18f;

    /**
     * This is the number of vertices per ring. With six rings and two poles the mesh has 62
     * vertices, 20 cap faces and 100 strip faces.
     */
    private static final int N = 10;
    /**
     * This must stay declared after PROFILE, because the constructor reads PROFILE during static
     * initialisation.
     */
    static final StasisShell SHELL = new StasisShell();

    // ---- mesh ----
    final int vertices;
    final float[] vx, vy, vz;
    final int faces;
    final int[] fa, fb, fc;
    final int[] sector;          // 0..3 — quarter of the shell around the vertical axis
    final float[] cx, cy, cz;    // face centroids
    final float[] nx, ny, nz;    // outward unit normals
    final float[] crackU;        // per-face random thresholds
    final float[] goneU;
    final float[] order;         // 0 bottom .. 1 top
    // seeded crack segments per face
    final float[][] cracks;      // per face, floats [x0,y0,z0, x1,y1,z1] per segment

    // per-face shatter parameters
    final float[] ax, ay, az;    // random unit axis
    final float[] spin;          // signed spin speed
    final float[] kick;          // outward-speed multiplier

    // edges; a seam is an interior edge whose two faces belong to different sectors
    final int edges;
    final int[] ea, eb, ef, eg;  // endpoints + the two faces on either side (g = -1 if unshared)
    final boolean[] seam;

    private StasisShell() {
        // Every random draw below is taken in a fixed order. Adding, removing or moving a draw
        // changes the shape, thresholds and cracks of every later face.
        Random rng = new Random(1464949269L);

        // a little jitter on every ring vertex breaks up the symmetry
        int count = 2 + PROFILE.length * N;
        // Index 0 is the bottom pole and count - 1 is the top pole. Their x and z stay 0.
        float[] vx = new float[count], vy = new float[count], vz = new float[count];
        vy[0] = BOTTOM;
        for (int k = 0; k < PROFILE.length; k++) {
            for (int i = 0; i < N; i++) {
                // Odd rings are turned by half a step, which is 18 degrees for N = 10, so the
                // strips between rings form staggered triangles.
                double a = (i + (k % 2) * 0.5) * Math.PI * 2.0 / N;
                // The radius jitter is up to 3.5 percent either way. The height jitter below is up
                // to 0.035 either way.
                float r = PROFILE[k][1] * (1f + (rng.nextFloat() - 0.5f) * 0.07f);
                int v = ring(k, i);
                vx[v] = (float) Math.cos(a) * r;
                vz[v] = (float) Math.sin(a) * r;
                vy[v] = PROFILE[k][0] + (rng.nextFloat() - 0.5f) * 0.07f;
            }
        }
        vy[count - 1] = TOP;

        // pole caps, then strips between rings (k -> k+1) with alternating diagonals
        var tris = new java.util.ArrayList<int[]>();
        for (int i = 0; i < N; i++) {
            // ring() wraps i + 1 back to 0, which closes each ring.
            tris.add(new int[]{0, ring(0, i + 1), ring(0, i)});
            tris.add(new int[]{count - 1, ring(PROFILE.length - 1, i), ring(PROFILE.length - 1, i + 1)});
        }
        for (int k = 0; k + 1 < PROFILE.length; k++) {
            for (int i = 0; i < N; i++) {
                // The diagonal follows whichever ring carries the half-step turn, so each triangle
                // joins neighbouring vertices.
                if (k % 2 == 0) {
                    tris.add(new int[]{ring(k, i), ring(k, i + 1), ring(k + 1, i)});
                    tris.add(new int[]{ring(k + 1, i), ring(k, i + 1), ring(k + 1, i + 1)});
                } else {
                    tris.add(new int[]{ring(k, i), ring(k, i + 1), ring(k + 1, i + 1)});
                    tris.add(new int[]{ring(k + 1, i), ring(k, i), ring(k + 1, i + 1)});
                }
            }
        }

        this.vertices = count;
        // The vertex arrays must be assigned before the face loop, because crackLines reads these
        // fields.
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
        this.faces = tris.size();
        this.fa = new int[faces];
        this.fb = new int[faces];
        this.fc = new int[faces];
        this.sector = new int[faces];
        this.cx = new float[faces];
        this.cy = new float[faces];
        this.cz = new float[faces];
        this.nx = new float[faces];
        this.ny = new float[faces];
        this.nz = new float[faces];
        this.crackU = new float[faces];
        this.goneU = new float[faces];
        this.order = new float[faces];
        this.cracks = new float[faces][];
        this.ax = new float[faces];
        this.ay = new float[faces];
        this.az = new float[faces];
        this.spin = new float[faces];
        this.kick = new float[faces];

        for (int f = 0; f < faces; f++) {
            int[] t = tris.get(f);
            int a = t[0], b = t[1], c = t[2];
            cx[f] = (vx[a] + vx[b] + vx[c]) / 3f;
            cy[f] = (vy[a] + vy[b] + vy[c]) / 3f;
            cz[f] = (vz[a] + vz[b] + vz[c]) / 3f;
            float ux = vx[b] - vx[a], uy = vy[b] - vy[a], uz = vz[b] - vz[a];
            float wx = vx[c] - vx[a], wy = vy[c] - vy[a], wz = vz[c] - vz[a];
            float px = uy * wz - uz * wy, py = uz * wx - ux * wz, pz = ux * wy - uy * wx;
            // A degenerate triangle would give zero length here and NaN normals.
            float len = (float) Math.sqrt(px * px + py * py + pz * pz);
            px /= len;
            py /= len;
            pz /= len;
            // orient outward: away from the centre point (0, CENTRE, 0)
            if (px * cx[f] + py * (cy[f] - CENTRE) + pz * cz[f] < 0f) {
                // Winding order is not relied on: the normal is flipped whenever it points toward
                // the centre.
                px = -px;
                py = -py;
                pz = -pz;
            }
            fa[f] = a;
            fb[f] = b;
            fc[f] = c;
            nx[f] = px;
            ny[f] = py;
            nz[f] = pz;
            // four quarter sectors around the vertical axis, rotated by a 0.35 rad phase
            double ang = Math.atan2(cz[f], cx[f]) + Math.PI + 0.35;
            // atan2 returns -pi..pi, so ang spans 0.35..2pi + 0.35. The floor then yields 0..4,
            // and & 3 folds 4 back into sector 0.
            sector[f] = (((int) Math.floor(ang / (Math.PI / 2))) & 3);
            crackU[f] = rng.nextFloat();
            goneU[f] = rng.nextFloat();
            // Jittered rings stay inside BOTTOM..TOP, so order stays within 0..1.
            order[f] = (cy[f] - BOTTOM) / (TOP - BOTTOM);
            cracks[f] = crackLines(rng, a, b, c);
            float sx = rng.nextFloat() - 0.5f, sy = rng.nextFloat() - 0.5f, sz = rng.nextFloat() - 0.5f;
            // The small offset avoids a division by zero when all three draws are 0.5.
            float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz) + 0.0001f;
            ax[f] = sx / sl;
            ay[f] = sy / sl;
            az[f] = sz / sl;
            // The magnitude lies in 0.12..0.40, with the sign chosen at random.
            spin[f] = (0.12f + rng.nextFloat() * 0.28f) * (rng.nextBoolean() ? 1 : -1);
            // The multiplier lies in 0.75..1.35.
            kick[f] = 0.75f + rng.nextFloat() * 0.6f;
        }

        // edges keyed by their sorted endpoints; the second face to touch an edge fills slot 3
        Map<Long, int[]> byLo = new HashMap<>();
        List<int[]> list = new ArrayList<>();
        for (int f = 0; f < faces; f++) {
            int[] vs = {fa[f], fb[f], fc[f]};
            for (int k = 0; k < 3; k++) {
                int p = vs[k], q = vs[(k + 1) % 3];
                // Both directions of an edge give the same key, with the smaller index in the high
                // 32 bits. Indices are non-negative, so nothing sign-extends into the high half.
                long key = ((long) Math.min(p, q) << 32) | Math.max(p, q);
                int[] e = byLo.get(key);
                if (e == null) {
                    e = new int[]{Math.min(p, q), Math.max(p, q), f, -1};
                    byLo.put(key, e);
                    list.add(e);
                } else {
                    // A later face overwrites slot 3, so only the last sharing face is kept.
                    e[3] = f;
                }
            }
        }
        this.edges = list.size();
        this.ea = new int[edges];
        this.eb = new int[edges];
        this.ef = new int[edges];
        this.eg = new int[edges];
        this.seam = new boolean[edges];
        for (int e = 0; e < edges; e++) {
            int[] r = list.get(e);
            ea[e] = r[0];
            eb[e] = r[1];
            ef[e] = r[2];
            eg[e] = r[3];
            // An edge with a single face is never a seam.
            seam[e] = r[3] >= 0 && sector[r[2]] != sector[r[3]];
        }
    }

    private static int ring(int k, int i) {
        // Pole 0 comes first, then N slots per ring. For example, ring(0, 10) = ring(0, 0) = 1 and
        // ring(5, 9) = 60.
        return 1 + k * N + Math.floorMod(i, N);
    }

    /**
     * Seeded crack segments for one face: two or three straight segments from a random interior
     * point toward the corners, plus one branch from the middle of the first segment toward the
     * next corner. Floats: per segment {x0,y0,z0, x1,y1,z1}.
     */
    private float[] crackLines(Random rng, int a, int b, int c) {
        // interior point (random barycentric weights kept away from the corners)
        float wa = 0.2f + rng.nextFloat() * 0.5f;
        float wb = 0.2f + rng.nextFloat() * 0.5f;
        float wc = 0.2f + rng.nextFloat() * 0.5f;
        // Each weight lies in 0.2..0.7, so after normalising the point is strictly inside the
        // triangle.
        float s = wa + wb + wc;
        float ox = (vx[a] * wa + vx[b] * wb + vx[c] * wc) / s;
        float oy = (vy[a] * wa + vy[b] * wb + vy[c] * wc) / s;
        float oz = (vz[a] * wa + vz[b] * wb + vz[c] * wc) / s;
        java.util.List<Float> out = new java.util.ArrayList<>();
        int[] corners = {a, b, c};
        // Values 0 to 2 drop that corner and 3 drops none. Each face therefore gets two or three
        // segments plus the branch.
        int skip = rng.nextInt(4); // sometimes one corner gets no segment
        float[] firstEnd = null;
        for (int k = 0; k < 3; k++) {
            if (k == skip) {
                continue;
            }
            // Segments always stop short of the corner.
            float reach = 0.55f + rng.nextFloat() * 0.4f; // fraction of the way to the corner
            float x0 = ox + (vx[corners[k]] - ox) * reach;
            float y0 = oy + (vy[corners[k]] - oy) * reach;
            float z0 = oz + (vz[corners[k]] - oz) * reach;
            add(out, ox, oy, oz, x0, y0, z0);
            if (firstEnd == null) {
                // The corner index is stored as a float. Vertex indices here are small enough to
                // survive the round trip exactly.
                firstEnd = new float[]{x0, y0, z0, corners[(k + 1) % 3]};
            }
        }
        if (firstEnd != null) {
            // branch off the middle of the first segment toward the next corner
            float mx = (ox + firstEnd[0]) * 0.5f, my = (oy + firstEnd[1]) * 0.5f, mz = (oz + firstEnd[2]) * 0.5f;
            // The target is the corner after the first drawn one, and it may be the skipped
            // corner.
            int toward = (int) firstEnd[3];
            float reach = 0.35f + rng.nextFloat() * 0.3f;
            add(out, mx, my, mz, mx + (vx[toward] - mx) * reach, my + (vy[toward] - my) * reach,
                    mz + (vz[toward] - mz) * reach);
        }
        float[] f = new float[out.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = out.get(i);
        }
        return f;
    }

    private static void add(java.util.List<Float> out, float... v) {
        for (float x : v) {
            out.add(x);
        }
    }

    /** Per-face crack threshold. */
    float crackBelow(int f, float walk100) {
        // At walk100 = 0.25 every face gets 0.22. Otherwise the spread scales with crackU; for
        // example, walk100 = 1 and crackU = 0.5 give 0.595.
        return 0.22f + (walk100 - 0.25f) * crackU[f];
    }

    /** Per-face disintegration threshold, between 0.04 and 0.38. */
    float goneBelow(int f) {
        // goneU in 0..1 maps to 0.04..0.38, and the exponent 1.4 pulls most faces toward the low
        // end.
        return 0.04f + 0.34f * (float) Math.pow(goneU[f], 1.4);
    }
}
