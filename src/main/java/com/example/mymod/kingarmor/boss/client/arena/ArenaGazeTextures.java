/*
 * Builds two tileable greyscale masks from hashed value noise and registers them as dynamic
 * textures under fixed resource locations. prepare() starts one async job on a Util executor that
 * renders both images. ready() is polled by callers: it returns false until that job finishes,
 * then registers both textures once and returns true from then on. A failed job clears the future
 * so that the next poll starts a new one.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** Two procedural greyscale masks, generated off-thread and registered as dynamic textures:
 *  - CLOUD — domain-warped noise thresholded into soft clusters.
 *  - VEIN — a ridged fissure network. */
final class ArenaGazeTextures {
    static final ResourceLocation CLOUD =
            new ResourceLocation("fantasyweapons", "dynamic/arena_gaze_cloud");
    static final ResourceLocation VEIN =
            new ResourceLocation("fantasyweapons", "dynamic/arena_gaze_vein");
    private static final int SIZE = 512;

    /**
     * Null until prepare() runs, and set back to null after a failure so generation can be
     * retried.
     */
    private static CompletableFuture<NativeImage[]> making;
    private static boolean ready;

    private ArenaGazeTextures() {}

    static void prepare() {
        if (making == null) {
            making = CompletableFuture.supplyAsync(() ->
                    new NativeImage[]{cloud(SIZE), vein(SIZE)}, Util.m_183991_());
        }
    }

    /** Registers both textures once generation has finished; true when they are available. */
    static boolean ready() {
        if (ready) return true;
        prepare();
        // Because join is only reached after isDone, it never blocks the caller.
        if (!making.isDone()) return false;
        NativeImage[] images;
        try { images = making.join(); }
        catch (RuntimeException e) { making = null; return false; }
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        textures.m_118495_(CLOUD, new DynamicTexture(images[0]));
        textures.m_118495_(VEIN, new DynamicTexture(images[1]));
        ready = true;
        return true;
    }

    // --- value noise: a lattice hash + smootherstep bilerp, summed into fbm ---

    private static double hash(long i, long seed) {
        // Mixes the lattice index and seed with multiply and xor-shift steps, then keeps the top
        // 53 bits scaled into [0, 1).
        long h = i * 0x9E3779B97F4A7C15L ^ seed * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Periodic in {@code period} — the noise tiles, so the texture tiles without a seam. */
    private static double lattice(int x, int y, int period, long seed) {
        // floorMod wraps both coordinates, so x=-1 and x=period-1 hash the same; this is what
        // makes each noise field tile.
        return hash(Math.floorMod(x, period) * 73856093L ^ Math.floorMod(y, period) * 19349663L, seed);
    }

    private static double noise(double x, double y, int period, long seed) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        double fx = x - ix, fy = y - iy;
        // Quintic smootherstep (6t^5 - 15t^4 + 10t^3) keeps cell borders free of creases; for
        // example, 0.5 stays 0.5 and 0 and 1 are fixed.
        fx = fx * fx * fx * (fx * (fx * 6 - 15) + 10); // smootherstep
        fy = fy * fy * fy * (fy * (fy * 6 - 15) + 10);
        double a = lattice(ix, iy, period, seed), b = lattice(ix + 1, iy, period, seed);
        double c = lattice(ix, iy + 1, period, seed), d = lattice(ix + 1, iy + 1, period, seed);
        double top = a + (b - a) * fx, bottom = c + (d - c) * fx;
        return top + (bottom - top) * fy;
    }

    private static double fbm(double x, double y, int period, int octaves, long seed) {
        double v = 0, amp = 0.5, total = 0;
        int f = 1;
        for (int o = 0; o < octaves; o++) {
            // Each octave doubles both frequency and period, so it still wraps exactly once over
            // the same texture span while its amplitude halves.
            v += amp * noise(x * f, y * f, period * f, seed + o * 1013L);
            total += amp;
            amp *= 0.5;
            f <<= 1;
        }
        // Dividing by the summed amplitudes (0.9375 for 4 octaves) brings the weighted sum back
        // into 0..1.
        return v / total; // 0..1
    }

    private static double smoothstep(double a, double b, double x) {
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private static int grey(double a) {
        int g = (int) Math.round(Math.max(0, Math.min(1, a)) * 255);
        // All three colour bytes are equal, so channel order in the pixel word does not matter.
        // Example: a=0.5 gives round(127.5) = 128.
        return 0xFF000000 | (g << 16) | (g << 8) | g; // opaque grey
    }

    private static NativeImage cloud(int n) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, n, n, false);
        final int period = 4;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Pixel coordinates map to 0..period over the image, so the period-4 lattice wraps
                // at the image edge.
                double fx = (double) x * period / n, fy = (double) y * period / n;
                // Domain warp: noise displaced by noise reads as clusters, not speckle.
                double qx = fbm(fx, fy, period, 4, 101);
                double qy = fbm(fx + 1.7, fy + 9.2, period, 4, 202);
                double v = fbm(fx + 1.9 * qx, fy + 1.9 * qy, period, 6, 303);
                // Values below 0.36 become black and above 0.70 become white, with a smooth ramp
                // between, which turns the warped field into separated soft clusters.
                image.m_84988_(x, y, grey(smoothstep(0.36, 0.70, v)));
            }
        }
        return image;
    }

    private static NativeImage vein(int n) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, n, n, false);
        final int period = 4;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                double fx = (double) x * period / n, fy = (double) y * period / n;
                // A network, not rays: warp two fields and trace where they cross
                // the midline as sharp ridges.
                double qx = fbm(fx, fy, period, 4, 404);
                double qy = fbm(fx + 5.3, fy + 2.1, period, 4, 505);
                double big = fbm(fx + 1.3 * qx, fy + 1.3 * qy, period, 5, 606);
                // The second field runs at double scale across 0..8, so it is given period*2 to
                // keep wrapping at the image edge.
                double fine = fbm(fx * 2 + 0.9 * qy, fy * 2 + 0.9 * qx, period * 2, 4, 707);
                // 1-|2v-1| peaks at 1 where the field crosses 0.5, and the high power narrows that
                // into a thin line. Example: v=0.45 gives 0.9^9, about 0.39.
                double ridgeA = Math.pow(1 - Math.abs(big * 2 - 1), 9);      // the main fault
                double ridgeB = Math.pow(1 - Math.abs(fine * 2 - 1), 14) * 0.55; // veins off it
                // Sum of the wide fault and the fainter fine veins, capped at 1 before being
                // written as grey.
                image.m_84988_(x, y, grey(Math.min(1, ridgeA + ridgeB)));
            }
        }
        return image;
    }
}
