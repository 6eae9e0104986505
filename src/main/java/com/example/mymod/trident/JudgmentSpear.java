package com.example.mymod.trident;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Judgment Spear - its body and its light.
 *
 * The body is lofted between measured sections: a pommel, the shaft with two
 * grip rings, the collar with its two hooks, and the faceted blade. Faces are
 * shaded per vertex with a key light, a mirrored sky, a rim and a specular
 * highlight, all drawn from one of several material palettes.
 *
 * The glow is laid on top as additive primitives: a channel up the weapon,
 * lines along the blade, a collar glow, rings around large spears and stars.
 */
public final class JudgmentSpear {
  // ---- solid geometry ------------------------------------------------------
  // Each section: height along the weapon, half width, half depth (fractions of
  // the length).
  private static final float[][] SECTIONS = {
    {0.000f, 0.000f, 0.000f},
    {0.008f, 0.016f, 0.016f},
    {0.018f, 0.030f, 0.030f},
    {0.030f, 0.024f, 0.024f},
    {0.040f, 0.013f, 0.013f},
    {0.186f, 0.012f, 0.012f}, {0.191f, 0.019f, 0.019f}, {0.204f, 0.021f, 0.021f}, {0.210f, 0.012f, 0.012f},
    {0.394f, 0.012f, 0.012f}, {0.399f, 0.019f, 0.019f}, {0.412f, 0.021f, 0.021f}, {0.418f, 0.012f, 0.012f},
    {0.585f, 0.013f, 0.013f}, {0.596f, 0.019f, 0.019f},
    {0.606f, 0.024f, 0.022f}, {0.620f, 0.023f, 0.020f}, {0.632f, 0.022f, 0.012f},
    {0.665f, 0.033f, 0.014f}, {0.705f, 0.041f, 0.016f}, {0.750f, 0.039f, 0.015f},
    {0.810f, 0.032f, 0.013f}, {0.885f, 0.020f, 0.010f}, {0.955f, 0.007f, 0.005f},
    {1.000f, 0.000f, 0.000f}
  };

  /** Height from which sections take the blade profile instead of the round one. */
  private static final float BLADE_FROM = 0.630f;

  /**
   * ROUND and BLADE must both hold eight points in the same order, starting along right and
   * turning toward up, because loft joins index i of one section to index i of the next.
   */
  private static final float[][] ROUND = new float[8][];
  private static final float[][] BLADE = {
    {1.0f, 0.0f}, {0.6f, 0.55f}, {0.0f, 1.0f}, {-0.6f, 0.55f},
    {-1.0f, 0.0f}, {-0.6f, -0.55f}, {0.0f, -1.0f}, {0.6f, -0.55f}
  };
  static {
    for (int i = 0; i < 8; i++) {
      double a = i * Math.PI / 4.0;
      ROUND[i] = new float[] {(float) Math.cos(a), (float) Math.sin(a)};
    }
  }

  /** Hook centreline points: height, offset to the side, half width, half thickness. */
  private static final float[][] HOOK = {
    {0.600f, 0.016f, 0.0070f, 0.0060f},
    {0.597f, 0.034f, 0.0068f, 0.0058f},
    {0.604f, 0.050f, 0.0062f, 0.0054f},
    {0.622f, 0.060f, 0.0054f, 0.0048f},
    {0.648f, 0.066f, 0.0044f, 0.0040f},
    {0.680f, 0.069f, 0.0030f, 0.0030f},
    {0.712f, 0.070f, 0.0000f, 0.0000f}
  };

  /** Direction of the key light. */
  private static final Vec3 LIGHT = new Vec3(0.35, 0.85, -0.4).m_82541_();

  // ---- materials ---------------------------------------------------------
  /**
   * A complete material: the shading tones, the environment the faces mirror,
   * the inlay lines, the glow colours and the star palette.
   */
  private record Material(
      // body shading
      int dark, int mid, int bright, int envTop, int envMid, int horizon,
      int earth, int earthDeep, int rim, int spec, int tipWhite,
      // inlay lines
      int ridge, int bevel, int edge,
      // glow and core tint
      int bloom, int bloom2, int collar, int core,
      // star palette
      int starCore, int starOuter, int starSpike) {}

  /** Indexed by the family passed to {@link #material(int)}. */
  private static final Material[] MATERIALS = {
    new Material(0x2E1806, 0xA8661A, 0xFFD070, 0xFFD27A, 0xC8822A, 0xFFF0C8, 0x6A3A10, 0x1E1008,
                 0xFFD98A, 0xFFF8E6, 0xFFEFC0, 0xFFF0C0, 0xFFC860, 0xFFF4D6,
                 0xFFA030, 0xFFC860, 0xFFE2A0, 0xFFF6DC, 0xFFF4D6, 0xFFB850, 0xFFE6B0),
    new Material(0x050406, 0x1C1A20, 0x5A5660, 0x6A6670, 0x2A2830, 0xD8D0CC, 0x1A0A0C, 0x050203,
                 0xC8141A, 0xFFFFFF, 0xF0E8E0, 0xFF3030, 0xA00A10, 0xFFE8E0,
                 0xC8101A, 0x8A0A10, 0xFF2A2A, 0xFF4040, 0xFFE0D8, 0xC8141A, 0xFF8080),
    new Material(0x0E0806, 0x2E1E16, 0x6A4A36, 0x5A3424, 0x3A2418, 0xFF8A3A, 0x2A1008, 0x0A0402,
                 0xFF6A1A, 0xFFC890, 0xFFE2A0, 0xFFB050, 0xFF6A1A, 0xFFE0A0,
                 0xFF5A10, 0xFF8A2A, 0xFFB060, 0xFFD080, 0xFFF0D8, 0xFF6A1A, 0xFFB050),
    new Material(0x5A6470, 0xB8C4CE, 0xF4F8FC, 0xDDE8F2, 0x9AAAB8, 0xFFFFFF, 0x3A4450, 0x1A2028,
                 0x6FE8FF, 0xFFFFFF, 0xE8FBFF, 0x8FF0FF, 0x3AA8FF, 0xE8FBFF,
                 0x2A7CFF, 0x6FE8FF, 0xBFF4FF, 0xDFFBFF, 0xE8FBFF, 0x2A7CFF, 0x8FE0FF)
  };

  /** The material the next draw paints with, and its family index. */
  private static Material mat = MATERIALS[0];
  private static int matFamily;

  /**
   * Out-of-range families are clamped: 7 selects family 3 and -2 selects 0. The choice is static,
   * so it applies to every draw until it is changed.
   */
  public static void material(int family) {
    matFamily = Math.max(0, Math.min(MATERIALS.length - 1, family));
    mat = MATERIALS[matFamily];
  }

  /** Draws with the given material family, then restores family 0. */
  public static void draw(MultiBufferSource buffers, Matrix4f pose,
      Vec3 base, Vec3 axis, Vec3 right, float length, float alpha,
      float glow, float bloomFade, Vec3 eye, int material) {
    // The finally block puts family 0 back even when drawing throws, so later draws never inherit
    // this palette.
    material(material);
    try {
      draw(buffers, pose, base, axis, right, length, alpha, glow, bloomFade, eye);
    } finally {
      material(0);
    }
  }

  public static final RenderType SOLID = Types.cutGold();
  public static final RenderType GLOW = Types.addedLight();
  private JudgmentSpear() {
  }

  /**
   * Renders the spear into explicit buffers.
   *
   * @param base  the point the shaft rises from
   * @param axis  unit vector from base toward the tip
   * @param right unit vector across the blade's width
   * @param blade world length of the whole weapon
   * @param alpha whole-model opacity, 0 to 1
   * @param glow  strength of every light layer, 0 disables light entirely
   * @param reveal how much of the weapon has formed, 0 only the tip, 1 whole
   * @param eye   camera position, used for shading, fading and facing the light
   */
  public static void draw(VertexConsumer solid, VertexConsumer light,
      Matrix4f pose, Vec3 base, Vec3 axis, Vec3 right,
      float blade, float alpha, float glow, float reveal, Vec3 eye) {
    paint(solid, () -> light, pose, base, axis, right, blade, alpha, glow, reveal, eye);
  }

  /**
   * Convenience form for batched buffers. The glow buffer is fetched only when
   * there is light to emit.
   */
  public static void draw(MultiBufferSource buffers, Matrix4f pose,
      Vec3 base, Vec3 axis, Vec3 right,
      float blade, float alpha, float glow, float reveal, Vec3 eye) {
    paint(buffers.m_6299_(SOLID), () -> buffers.m_6299_(GLOW), pose, base, axis, right, blade, alpha, glow, reveal, eye);
  }

  private static void paint(VertexConsumer solid, Supplier<VertexConsumer> lightSource,
      Matrix4f pose, Vec3 base, Vec3 axis, Vec3 right,
      float length, float alpha, float glow, float bloomFade, Vec3 eye) {
    // This is the direction of the blade's thickness. Axis and right must not be parallel, or the
    // normalised cross product has no direction.
    Vec3 up = axis.m_82537_(right).m_82541_();
    Vec3 tip = base.m_82549_(axis.m_82490_(length));

    // A very long spear fades out whatever lies close to the camera.
    boolean far = length > 20.0f;
    // Only spears longer than 20 fade near the eye. At a length of 40, vertices closer than 0.48
    // vanish and those 2.48 or more away are fully opaque.
    view(eye, far ? length * 0.012f : -1f, far ? length * 0.05f : 1f);

    // Milliseconds wrapped to an hour and divided by 50, so the clock counts 20 per second and
    // stays small enough for float precision.
    float clock = (Util.m_137550_() % 3600000L) / 50f;
    // Turns the forming fraction into the height the body has formed down to. A bloomFade of 0
    // gives 1, so only the last section, whose top is exactly 1.0, survives the skip below. A
    // bloomFade of 0.5 gives 0.475, and 1 gives -0.05, which is below the pommel.
    float reveal = 1.0f - Mth.m_14036_(bloomFade, 0f, 1f) * 1.05f;

    // Loft every section that has formed; sections just past the forming front
    // flash white.
    for (int section = 0; section < SECTIONS.length - 1; section++) {
      float[] low = SECTIONS[section];
      float[] up2 = SECTIONS[section + 1];
      // Any section whose top lies below the forming front has not formed yet.
      if (up2[0] < reveal) continue;
      // Sections starting just above the front blend toward white. With reveal at 0.50, a section
      // starting at 0.53 gets an entry of 0.5, which shadeAt turns into 40% white. A section
      // starting 0.06 or more above the front gets none.
      float entry = Mth.m_14036_(1f - (low[0] - reveal) / 0.06f, 0f, 1f);
      loft(solid, pose, base, axis, right, up, length, low, up2, alpha, entry);
    }
    fins(solid, pose, base, axis, right, up, length, alpha, reveal);
    if (reveal < 0.6f) core(solid, pose, base, axis, right, up, length, alpha);

    if (glow <= 0.0f) {
      // The view state is static and is also read by slab, so it is reset on both exits.
      view(Vec3.f_82478_, -1f, 1f);
      return;
    }

    // The glow buffer is fetched only after the glow check, so a glow of zero never requests it.
    VertexConsumer add = lightSource.get();
    double toAxis = distanceToSegment(eye, base, tip);
    // How close the camera is to the shaft, relative to its length.
    double nearness = toAxis / length;
    // Glow strength grows as the camera backs away from the shaft. A nearness of 0.68 gives 0.5,
    // and anything closer than 0.26 lengths is held at 0.15.
    float bloom = (float) Mth.m_14008_((nearness - 0.08D) / 1.2D, 0.15D, 1.0D);
    // Full strength while the camera is within 0.6 lengths, falling to a floor of 0.45 from 1.15
    // lengths out.
    float near = (float) Mth.m_14008_(1.6D - nearness, 0.45D, 1.0D);

    // Two of the main camera's axes; flares and discs are laid out in their plane.
    Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
    Vec3 screenR = new Vec3(cam.m_252775_());
    Vec3 screenU = new Vec3(cam.m_253028_());

    float thin = far ? 1f : 0.7f;

    Vec3 channelStart = base.m_82549_(axis.m_82490_(length * Math.max(reveal, 0.0f)));
    ribbon(add, pose, channelStart, tip, length * 0.014f, mat.bloom, 0.16f * glow * bloom * thin, eye);

    // The wider channel covers only the blade, from 0.62 up, or from the forming front once that
    // lies higher.
    ribbon(add, pose, base.m_82549_(axis.m_82490_(length * Math.max(reveal, 0.62f))), tip,
        length * 0.030f, mat.bloom2, 0.10f * glow * bloom * thin, eye);

    inlay(add, pose, base, axis, right, up, length, reveal, glow * near, clock, eye);

    // Collar glow, once the collar has formed.
    if (reveal < 0.6f) {
      Vec3 at = base.m_82549_(axis.m_82490_(length * 0.613f));
      float feel = 0.75f + 0.25f * Mth.m_14031_(clock * 0.35f);
      soft(add, pose, at, screenR, screenU, length * 0.03f, mat.collar, 0.5f * glow * feel);
      matStar(add, pose, at, screenR, screenU, length * 0.05f * (0.5f + 0.5f * bloom), 0.5f * glow * feel);

      if (matFamily == 1) eye(add, pose, base, axis, right, length, glow, clock);
    }

    if (far && reveal < 0.45f) {
      orbit(add, pose, base, axis, right, up, length, 0.300f, 0.060f, clock * 0.0200f, glow * near);
      orbit(add, pose, base, axis, right, up, length, 0.505f, 0.048f, -clock * 0.0280f + 1.7f, glow * near);
    }

    // Star at the tip, growing with distance but capped at a fifth of the length.
    double dTip = eye.m_82554_(tip);
    // Example: at a length of 10 and 20 blocks from the tip, min(2.0, 3.3) gives a size of 2.0.
    float starSize = (float) Math.min(length * 0.20f, dTip * 0.16D + length * 0.010f);
    matStar(add, pose, tip.m_82546_(axis.m_82490_(length * 0.01f)), screenR, screenU, starSize, glow);

    // While forming, a star marks the forming front.
    if (bloomFade < 1.0f) {
      Vec3 at = base.m_82549_(axis.m_82490_(length * Mth.m_14036_(reveal, 0f, 1f)));
      matStar(add, pose, at, screenR, screenU, length * 0.12f, 0.80f * glow);
    }
    view(Vec3.f_82478_, -1f, 1f);
  }

  // ---- public primitives ---------------------------------------------------

  /**
   * A flat, shaded slab: the outline is inset toward its centre and pushed out
   * both ways along the normal, then each face is joined back to the outline.
   */
  public static void slab(VertexConsumer vc, Matrix4f pose, net.minecraft.world.phys.Vec3[] pts,
      net.minecraft.world.phys.Vec3 normal, float thickness, float alpha, float ySeed,
      net.minecraft.world.phys.Vec3 eye) {
    // A non-null eye applies only to this slab; the previous eye is restored at the end.
    net.minecraft.world.phys.Vec3 saved = viewEye;
    if (eye != null) viewEye = eye;
    net.minecraft.world.phys.Vec3 center = Vec3.f_82478_;
    for (net.minecraft.world.phys.Vec3 p : pts) center = center.m_82549_(p);
    // An empty outline draws nothing, because both loops then run zero times.
    center = center.m_82490_(1D / pts.length);
    int n = pts.length;
    net.minecraft.world.phys.Vec3[] front = new net.minecraft.world.phys.Vec3[n];
    net.minecraft.world.phys.Vec3[] back = new net.minecraft.world.phys.Vec3[n];
    for (int i = 0; i < n; i++) {
      // The face is inset to 62% toward the centroid. The side facets join the original outline to
      // each inset face, which bevels the edge.
      net.minecraft.world.phys.Vec3 in = center.m_82549_(pts[i].m_82546_(center).m_82490_(0.62D));
      front[i] = in.m_82549_(normal.m_82490_(thickness));
      back[i] = in.m_82546_(normal.m_82490_(thickness));
    }
    for (net.minecraft.world.phys.Vec3[] ring : new net.minecraft.world.phys.Vec3[][] {front, back}) {
      // A fan from the first point, which covers the face correctly when the outline is convex.
      for (int i = 1; i + 1 < n; i++) {
        facet(vc, pose, ring[0], ring[i], ring[i + 1], ring[i + 1], alpha, ySeed, 0f);
      }
      for (int i = 0; i < n; i++) {
        int j = (i + 1) % n;
        facet(vc, pose, pts[i], pts[j], ring[j], ring[i], alpha, ySeed, 0f);
      }
    }
    viewEye = saved;
  }

  /** The current material's star; family 0 uses the full {@link #star}. */
  private static void matStar(VertexConsumer vc, Matrix4f pose, Vec3 at, Vec3 right, Vec3 up, float size, float alpha) {
    // Family 0 keeps the full star, whose fixed colours match that family's palette. The other
    // families draw it without the diagonal spikes.
    if (matFamily == 0) {
      star(vc, pose, at, right, up, size, alpha);
      return;
    }
    if (alpha <= 0.01f) return;
    Material m = mat;
    soft(vc, pose, at, right, up, size * 0.50f, m.starCore, 0.90f * alpha);
    soft(vc, pose, at, right, up, size * 1.30f, m.starOuter, 0.35f * alpha);
    spike(vc, pose, at, up, right, size * 1.60f, size * 0.045f, m.starCore, 0.95f * alpha);
    spike(vc, pose, at, right, up, size * 3.60f, size * 0.030f, m.starSpike, 0.85f * alpha);
  }

  /** A pair of lidded eyes on the flats at the collar, the iris glancing to and fro. */
  private static void eye(VertexConsumer vc, Matrix4f pose, Vec3 base, Vec3 axis, Vec3 right, float length, float alpha, float clock) {
    Vec3 side = axis.m_82537_(right).m_82541_();
    for (int s = -1; s <= 1; s += 2) {
      Vec3 at = base.m_82549_(axis.m_82490_(length * 0.613f)).m_82549_(side.m_82490_(s * length * 0.031f));
      float half = length * 0.022f;
      float open = length * 0.011f;
      Vec3 upperPrev = null;
      Vec3 lowerPrev = null;
      for (int i = 0; i <= 12; i++) {
        double t = -1.0D + 2.0D * i / 12.0D;
        // The lid curve is zero at both corners (t = ±1) and reaches the full opening at the
        // centre.
        double sag = Math.pow(Math.max(0D, 1D - t * t), 0.85D) * open;
        Vec3 upper = at.m_82549_(axis.m_82490_(t * half)).m_82549_(right.m_82490_(sag));
        Vec3 lower = at.m_82549_(axis.m_82490_(t * half)).m_82546_(right.m_82490_(sag));
        if (upperPrev != null) {
          // Draws with viewEye, which paint has set to the camera before calling this.
          ribbon(vc, pose, upperPrev, upper, length * 0.0016f, 0xFF4040, 0.9f * alpha, viewEye);
          ribbon(vc, pose, lowerPrev, lower, length * 0.0016f, 0xFF4040, 0.9f * alpha, viewEye);
        }
        upperPrev = upper;
        lowerPrev = lower;
      }
      float gaze = Mth.m_14031_(clock * 0.07f) * 0.35f;
      Vec3 iris = at.m_82549_(axis.m_82490_(gaze * half));
      soft(vc, pose, iris, axis, right, open * 0.9f, 0xFF2020, 0.9f * alpha);
      spike(vc, pose, iris, right, axis, open * 0.95f, length * 0.0012f, 0xFFE0D8, 0.9f * alpha);
    }
  }

  /**
   * A cross flare in the given screen plane: two soft discs, a vertical and a
   * long horizontal spike, and two short diagonal ones.
   */
  public static void star(VertexConsumer vc, Matrix4f p, Vec3 at, Vec3 right, Vec3 up, float size, float strength) {
    if (strength <= 0.01f) return;
    soft(vc, p, at, right, up, size * 0.50f, 0xFFF4D6, 0.9f * strength);
    soft(vc, p, at, right, up, size * 1.30f, 0xFFB850, 0.35f * strength);
    spike(vc, p, at, up, right, size * 1.60f, size * 0.045f, 0xFFF4D6, 0.95f * strength);
    spike(vc, p, at, right, up, size * 3.60f, size * 0.030f, 0xFFE6B0, 0.85f * strength);
    Vec3 d1 = right.m_82549_(up).m_82541_(), d2 = right.m_82546_(up).m_82541_();
    spike(vc, p, at, d1, d2, size * 0.70f, size * 0.020f, 0xFFE6B0, 0.45f * strength);
    spike(vc, p, at, d2, d1, size * 0.70f, size * 0.020f, 0xFFE6B0, 0.45f * strength);
  }

  /** Five faint concentric coloured rings just outside {@code radius}. */
  public static void halo(VertexConsumer vc, Matrix4f p, Vec3 at, Vec3 right, Vec3 up, float radius, float strength) {
    if (strength <= 0.01f) return;
    int[] rings = {0xFF6A5A, 0xFFC860, 0x9BE07A, 0x6FB6FF, 0xB48CFF};
    for (int i = 0; i < rings.length; i++) {
      // Each ring is 3.5% wider than the last, so the fifth lies at 1.14 times the radius.
      float rad = radius * (1f + i * 0.035f);
      ring(vc, p, at, right, up, rad, radius * 0.030f, rings[i], 0.10f * strength);
    }
  }

  /**
   * Maps weapon-space fractions (height y, across x, thickness z) to world space by scaling each
   * by the blade length.
   */
  private static Vec3 point(Vec3 origin, Vec3 axis, Vec3 right, Vec3 up,
      float blade, float y, float x, float z) {
    return origin.m_82549_(axis.m_82490_(y * blade)).m_82549_(right.m_82490_(x * blade)).m_82549_(up.m_82490_(z * blade));
  }

  /**
   * A section reached across the 0.630 boundary morphs from round to blade. The 0.620 to 0.632
   * loft is the one that does this.
   */
  private static float[][] profile(float height) {
    return height >= BLADE_FROM ? BLADE : ROUND;
  }

  /** Lofts one ring of eight facets from a measured section to the next. */
  private static void loft(VertexConsumer vc, Matrix4f p, Vec3 base, Vec3 axis,
      Vec3 right, Vec3 up, float blade,
      float[] low, float[] high, float alpha, float entry) {
    float[][] ringLow = profile(low[0]);
    float[][] ringHigh = profile(high[0]);

    for (int i = 0; i < 8; i++) {
      int j = (i + 1) % 8;
      // Coordinates are fractions of the length: x runs along right, scaled by half width, and z
      // runs along up, scaled by half depth.
      Vec3 a0 = point(base, axis, right, up, blade, low[0], ringLow[i][0] * low[1], ringLow[i][1] * low[2]);
      Vec3 a1 = point(base, axis, right, up, blade, low[0], ringLow[j][0] * low[1], ringLow[j][1] * low[2]);
      Vec3 b1 = point(base, axis, right, up, blade, high[0], ringHigh[j][0] * high[1], ringHigh[j][1] * high[2]);
      Vec3 b0 = point(base, axis, right, up, blade, high[0], ringHigh[i][0] * high[1], ringHigh[i][1] * high[2]);
      facet(vc, p, a0, a1, b1, b0, alpha, low[0], entry);
    }
  }

  /** A pair of curved hooks at the collar, each a diamond cross section swept along {@link #HOOK}. */
  private static void fins(VertexConsumer vc, Matrix4f p, Vec3 base, Vec3 axis,
      Vec3 right, Vec3 up, float blade, float alpha, float reveal) {
    // The hooks appear only once the front has passed below their highest point.
    if (reveal > 0.66f) return;

    for (int side = -1; side <= 1; side += 2) {
      Vec3[][] ring = new Vec3[HOOK.length][];
      for (int i = 0; i < HOOK.length; i++) {
        float[] at = HOOK[i];
        // The tangent comes from central differences, and at the two ends from the one neighbour
        // there is.
        float[] before = HOOK[Math.max(i - 1, 0)];
        float[] after = HOOK[Math.min(i + 1, HOOK.length - 1)];
        Vec3 centre = point(base, axis, right, up, blade, at[0], side * at[1], 0f);
        Vec3 along = point(base, axis, right, up, blade, after[0], side * after[1], 0f)
            .m_82546_(point(base, axis, right, up, blade, before[0], side * before[1], 0f)).m_82541_();
        Vec3 edge = along.m_82537_(up).m_82541_();
        // Width lies in the blade plane across the centreline, thickness off it.
        Vec3 width = edge.m_82490_(blade * at[2]);
        Vec3 thick = up.m_82490_(blade * at[3]);
        // A diamond cross section: width in the blade plane, thickness along up. The last HOOK
        // point has zero size, so the hook closes to a point.
        ring[i] = new Vec3[] {centre.m_82549_(width), centre.m_82549_(thick), centre.m_82546_(width), centre.m_82546_(thick)};
      }

      for (int i = 0; i + 1 < HOOK.length; i++) {
        for (int s = 0; s < 4; s++) {
          int ns = (s + 1) % 4;
          // A ySeed of 0.66 sits below the 0.80 tip-whitening ramp, so the hooks never whiten.
          facet(vc, p, ring[i][s], ring[i][ns], ring[i + 1][ns], ring[i + 1][s], alpha, 0.66f, 0f);
        }
      }
    }
  }

  /** A small four-sided point on each flat at the collar, tinted toward the core colour. */
  private static void core(VertexConsumer vc, Matrix4f p, Vec3 base, Vec3 axis,
      Vec3 right, Vec3 up, float blade, float alpha) {
    for (int side = -1; side <= 1; side += 2) {
      Vec3 apex = point(base, axis, right, up, blade, 0.613f, 0f, side * 0.03f);
      Vec3[] rim = {
        point(base, axis, right, up, blade, 0.625f, 0f, side * 0.02f),
        point(base, axis, right, up, blade, 0.613f, 0.01f, side * 0.02f),
        point(base, axis, right, up, blade, 0.601f, 0f, side * 0.02f),
        point(base, axis, right, up, blade, 0.613f, -0.01f, side * 0.02f)
      };
      for (int i = 0; i < 4; i++) {
        Vec3 from = rim[i];
        Vec3 to = rim[(i + 1) % 4];
        // A prominence of 0.9 puts the point halfway up the tip-whitening ramp before it is tinted
        // 55% toward the core colour.
        int lit = mix(shadeAt(from.m_82546_(apex).m_82537_(to.m_82546_(apex)), apex, 0.9f, 0f), mat.core, 0.55f);
        // Repeating the last vertex makes each side a triangle from the apex.
        quad(vc, p, apex, from, to, to, lit, alpha);
      }
    }
  }

  /**
   * Glowing lines on the weapon: a ridge down each blade flat, a bevel pair
   * beside it and a glint along each edge, plus short chevrons up the shaft,
   * all brightened by a wave that travels along the weapon.
   */
  private static void inlay(VertexConsumer vc, Matrix4f p, Vec3 base, Vec3 axis,
      Vec3 right, Vec3 up, float blade, float reveal, float strength, float clock, Vec3 eye) {
    if (strength <= 0.01f) return;

    // Blade lines, section by section.
    float w0 = blade * 0.0032f;
    for (int s = 0; s < SECTIONS.length - 1; s++) {
      float[] a0 = SECTIONS[s];
      float[] a1 = SECTIONS[s + 1];
      if (a0[0] < BLADE_FROM || a1[0] < reveal) continue;
      float fire = pulse(a0[0], clock);
      for (int e = -1; e <= 1; e += 2) {
        Vec3 ra = point(base, axis, right, up, blade, a0[0], 0f, e * a0[2] * 1.03f);
        Vec3 rb = point(base, axis, right, up, blade, a1[0], 0f, e * a1[2] * 1.03f);
        ribbon(vc, p, ra, rb, w0, mat.ridge, strength * (0.45f + 0.55f * fire), eye);
        for (int f = -1; f <= 1; f += 2) {
          Vec3 fa = point(base, axis, right, up, blade, a0[0], f * 0.6f * a0[1], e * 0.55f * a0[2] * 1.03f);
          Vec3 fb = point(base, axis, right, up, blade, a1[0], f * 0.6f * a1[1], e * 0.55f * a1[2] * 1.03f);
          ribbon(vc, p, fa, fb, w0 * 0.6f, mat.bevel, strength * (0.25f + 0.45f * fire), eye);
        }
        Vec3 ga = point(base, axis, right, up, blade, a0[0], e * a0[1] * 1.01f, 0f);
        Vec3 gb = point(base, axis, right, up, blade, a1[0], e * a1[1] * 1.01f, 0f);
        // A Gaussian glint sweeps over the blade from 0.63 to the tip once every 2.5 seconds,
        // since the clock times 0.02 advances 0.4 per second.
        float g0 = (float) Math.exp(-Math.pow(((a0[0] - BLADE_FROM) / (1f - BLADE_FROM) - clock * 0.020f % 1f) * 6D, 2));
        ribbon(vc, p, ga, gb, w0 * 0.8f, mat.edge, strength * (0.22f + 0.60f * g0), eye);
      }
    }

    // Chevrons up the shaft on four sides, skipping the two grip rings.
    for (int t = 0; t < 14; t++) {
      // Chevron heights run from 0.07 to 0.551 in steps of 0.037.
      float off = 0.07f + t * 0.037f;
      if (off > 0.58f || off < reveal) continue;
      // Skips t=4 at 0.218 and t=9 at 0.403, which fall on the grip rings at 0.186 to 0.210 and
      // 0.394 to 0.418.
      if (Math.abs(off - 0.200f) < 0.0185f || Math.abs(off - 0.405f) < 0.020f) continue;
      float fire = pulse(off, clock);
      for (int face = 0; face < 4; face++) {
        // The even ROUND entries are the four axis directions, and f1 is the next one 90 degrees
        // round.
        float[] f0 = ROUND[face * 2];
        float[] f1 = ROUND[(face * 2 + 2) % 8];
        float w = 0.0124f;
        Vec3 c = point(base, axis, right, up, blade, off, f0[0] * w, f0[1] * w);
        Vec3 shift = right.m_82490_(f1[0] * blade * 0.006f).m_82549_(up.m_82490_(f1[1] * blade * 0.006f));
        Vec3 drift = axis.m_82490_(-blade * 0.008f);
        // Two strokes trailing down and to either side meet at c, forming a V that points up the
        // shaft.
        ribbon(vc, p, c.m_82549_(drift).m_82549_(shift), c, w0, mat.bevel, strength * (0.20f + 0.80f * fire), eye);
        ribbon(vc, p, c.m_82549_(drift).m_82546_(shift), c, w0, mat.bevel, strength * (0.20f + 0.80f * fire), eye);
      }
    }
  }

  /** A bright wave travelling up the weapon - where the lines flare. */
  private static float pulse(float height, float clock) {
    // Five crests along the length, each moving up 0.5 lengths per second. A phase fraction of 0.5
    // gives 1, and 0.25 gives 0.125.
    float phase = (height - clock * 0.025f) * 5f;
    phase -= (float) Math.floor(phase);
    return (float) Math.pow(Math.max(0f, 1f - Math.abs(phase - 0.5f) * 2f), 3D);
  }

  /** A tilted ring around the shaft with twelve short spikes, turning with {@code spin}. */
  private static void orbit(VertexConsumer add, Matrix4f p, Vec3 base, Vec3 axis,
      Vec3 right, Vec3 up, float blade, float height, float radius, float spin, float bloom) {
    if (bloom <= 0.01f) return;
    Vec3 centre = base.m_82549_(axis.m_82490_(blade * height));
    double tiltAngle = 0.32D;
    Vec3 d = right.m_82490_(Math.cos(spin)).m_82549_(up.m_82490_(Math.sin(spin)));
    // The ring's normal leans 0.32 rad off the axis toward d, which turns with spin, so the tilt
    // rotates.
    Vec3 n = axis.m_82490_(Math.cos(tiltAngle)).m_82549_(d.m_82490_(Math.sin(tiltAngle))).m_82541_();
    Vec3 u = n.m_82537_(d).m_82541_();
    Vec3 v = n.m_82537_(u).m_82541_();
    float r = blade * radius;

    ring(add, p, centre, u, v, r, blade * 0.0025f, 0xFFC860, 0.55f * bloom);
    ring(add, p, centre, u, v, r * 1.080f, blade * 0.0012f, 0xFFE6B0, 0.35f * bloom);

    for (int k = 0; k < 12; k++) {
      // The spikes turn at twice the rate of the tilt.
      double angle = k * Math.PI / 6.0D + spin * 2.0D;
      Vec3 dir = u.m_82490_(Math.cos(angle)).m_82549_(v.m_82490_(Math.sin(angle)));
      spike(add, p, centre.m_82549_(dir.m_82490_(r * 1.04f)),
          dir, n, blade * 0.006f, blade * 0.0020f, 0xFFF4D6, 0.80f * bloom);
    }
  }

  // ---- view state ----------------------------------------------------------

  private static Vec3 viewEye = Vec3.f_82478_;
  /** Shaded geometry closer than this to the eye fades out over fadeSpan;
   *  negative means no fading. */
  private static float fadeNear = -1f, fadeSpan = 1f;

  private static void view(Vec3 eye, float fadeNear, float fadeSpan) {
    viewEye = eye;
    JudgmentSpear.fadeNear = fadeNear;
    JudgmentSpear.fadeSpan = fadeSpan;
  }

  /**
   * Emits one four-vertex facet, each corner shaded on its own. Passing c and d as the same point
   * draws a triangle. At the zero-width pommel and tip sections a and b coincide, so the first
   * cross product vanishes and the normal is taken from the diagonals instead.
   */
  private static void facet(VertexConsumer vc, Matrix4f p, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha, float ySeed, float entry) {
    Vec3 n = b.m_82546_(a).m_82537_(d.m_82546_(a));
    if (n.m_82556_() < 1.0e-14) n = c.m_82546_(a).m_82537_(d.m_82546_(b));
    for (Vec3 v : new Vec3[] {a, b, c, d}) {
      int color = shadeAt(n, v, ySeed, entry);
      int al = Mth.m_14045_(Math.round(alpha * fade(v) * 255f), 0, 255);
      vc.m_252986_(p, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
          .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, al)
          .m_5752_();
    }
  }

  /**
   * Shades one vertex. The normal is flipped to face the eye, so a facet shades the same from
   * either side and winding order does not matter. A degenerate normal falls back to straight up,
   * and an eye sitting on the vertex falls back to +Z.
   */
  private static int shadeAt(Vec3 n, Vec3 at, float prominence, float entry) {
    n = n.m_82556_() > 1.0e-14 ? n.m_82541_() : new Vec3(0, 1, 0);
    Vec3 view = viewEye.m_82546_(at);
    view = view.m_82556_() > 1.0e-10 ? view.m_82541_() : new Vec3(0, 0, 1);
    double facing = n.m_82526_(view);
    if (facing < 0D) {
      n = n.m_82490_(-1D);
      facing = -facing;
    }

    // Key light plus a share of the view-facing term.
    float diffuse = (float) Math.max(0D, n.m_82526_(LIGHT)) * 0.75f + (float) facing * 0.25f;
    float light = 0.12f + 0.88f * diffuse;

    Material m = mat;
    int dark = m.dark, mid = m.mid, bright = m.bright;
    // Light runs from 0.12 to 1.0. Below 0.6 it ramps dark to mid, and above that mid to bright.
    int c = light < 0.6f ? mix(dark, mid, light / 0.6f) : mix(mid, bright, (light - 0.6f) / 0.4f);

    // Mirror a simple sky: bright above the horizon, dark earth below.
    Vec3 refl = n.m_82490_(2D * facing).m_82546_(view);
    float zenith = (float) refl.f_82480_;
    // The horizon tone peaks at a zenith of 0.04 and returns to envMid at both 0.12 and -0.04. A
    // zenith of 0.08 mixes them half and half.
    int env = zenith > 0.12f ? mix(m.envMid, m.envTop, (zenith - 0.12f) / 0.88f)
        : zenith > -0.04f ? mix(m.horizon, m.envMid, Math.abs(zenith - 0.04f) / 0.08f)
        : mix(m.earth, m.earthDeep, Math.min(1f, -zenith * 1.6f));
    c = mix(c, env, 0.55f);

    Vec3 lightRefl = n.m_82490_(2D * n.m_82526_(LIGHT)).m_82546_(LIGHT);
    float sharp = (float) Math.pow(Math.max(0D, lightRefl.m_82526_(view)), 18D);
    float faceGrazing = (float) Math.pow(1D - facing, 3D);
    c = mix(c, m.rim, faceGrazing * (matFamily == 1 ? 0.60f : 0.35f));
    c = mix(c, m.spec, sharp * 0.85f);
    // Whiten toward the tip.
    c = mix(c, m.tipWhite, Mth.m_14036_((prominence - 0.80f) / 0.20f, 0f, 1f) * (matFamily == 2 ? 0.80f : 0.30f));

    // Up to 80% white while the section is forming.
    return mix(c, 0xFFFFFF, entry * 0.80f);
  }

  private static float fade(Vec3 p) {
    // A negative fadeNear disables fading.
    if (fadeNear < 0D) return 1f;
    return Mth.m_14036_(((float) p.m_82554_(viewEye) - fadeNear) / fadeSpan, 0f, 1f);
  }

  private static double distanceToSegment(Vec3 point, Vec3 a, Vec3 b) {
    Vec3 ab = b.m_82546_(a);
    // The projection is clamped to the segment. A zero-length segment is guarded and returns the
    // distance to a.
    double t = Mth.m_14008_(point.m_82546_(a).m_82526_(ab) / Math.max(ab.m_82556_(), 1.0e-9D), 0D, 1D);
    return point.m_82554_(a.m_82549_(ab.m_82490_(t)));
  }

  private static void quad(VertexConsumer vc, Matrix4f p, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
    int r = (color >> 16) & 0xFF;
    int g = (color >> 8) & 0xFF;
    int bl = color & 0xFF;
    for (Vec3 v : new Vec3[] {a, b, c, d}) {
      int al = Mth.m_14045_(Math.round(alpha * fade(v) * 255f), 0, 255);
      vc.m_252986_(p, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_).m_6122_(r, g, bl, al).m_5752_();
    }
  }

  /** Additive ribbon stretched from {@code a} to {@code b}, kept facing {@code eye}. */
  public static void ribbon(VertexConsumer vc, Matrix4f p, Vec3 a, Vec3 b, float width, int color, float alpha, Vec3 eye) {
    if (alpha <= 0.004f) return;
    Vec3 dir = b.m_82546_(a);
    if (dir.m_82556_() < 1.0e-10) return;

    Vec3 toEye = eye.m_82546_(a.m_82549_(b).m_82490_(0.5D));
    Vec3 side = dir.m_82537_(toEye);
    // When the eye lies on the line, the side direction falls back to world up.
    if (side.m_82556_() < 1.0e-10) side = dir.m_82537_(new Vec3(0, 1, 0));
    side = side.m_82541_().m_82490_(width);

    int al = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
    int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, bl = color & 0xFF;
    Vec3 aUp = a.m_82549_(side), bUp = b.m_82549_(side), bDn = b.m_82546_(side), aDn = a.m_82546_(side);

    // Two quads share the centre line at full alpha and feather to zero at each side.
    vc.m_252986_(p, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_6122_(r, g, bl, al).m_5752_();
    vc.m_252986_(p, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_6122_(r, g, bl, al).m_5752_();
    vc.m_252986_(p, (float) bUp.f_82479_, (float) bUp.f_82480_, (float) bUp.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
    vc.m_252986_(p, (float) aUp.f_82479_, (float) aUp.f_82480_, (float) aUp.f_82481_).m_6122_(r, g, bl, 0).m_5752_();

    vc.m_252986_(p, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_6122_(r, g, bl, al).m_5752_();
    vc.m_252986_(p, (float) aDn.f_82479_, (float) aDn.f_82480_, (float) aDn.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
    vc.m_252986_(p, (float) bDn.f_82479_, (float) bDn.f_82480_, (float) bDn.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
    vc.m_252986_(p, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_6122_(r, g, bl, al).m_5752_();
  }

  /** A tapered additive ribbon with its own width and opacity at each end,
   *  kept facing the eye. */
  public static void taper(VertexConsumer vc, Matrix4f p, Vec3 a, Vec3 b,
      float widthA, float widthB, int color, float alphaA, float alphaB, Vec3 eye) {
    if (Math.max(alphaA, alphaB) <= 0.004f) return;
    Vec3 dir = b.m_82546_(a);
    if (dir.m_82556_() < 1.0e-10) return;
    Vec3 toEye = eye.m_82546_(a.m_82549_(b).m_82490_(0.5D));
    Vec3 side = dir.m_82537_(toEye);
    if (side.m_82556_() < 1.0e-10) side = dir.m_82537_(new Vec3(0, 1, 0));
    side = side.m_82541_();
    int aa = Mth.m_14045_(Math.round(alphaA * 255f), 0, 255);
    int ba = Mth.m_14045_(Math.round(alphaB * 255f), 0, 255);
    int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, bl = color & 0xFF;

    // Each side feathers from the centre line out to zero alpha.
    for (int sign = -1; sign <= 1; sign += 2) {
      Vec3 aw = a.m_82549_(side.m_82490_(sign * widthA));
      Vec3 bw = b.m_82549_(side.m_82490_(sign * widthB));
      vc.m_252986_(p, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_6122_(r, g, bl, aa).m_5752_();
      vc.m_252986_(p, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_6122_(r, g, bl, ba).m_5752_();
      vc.m_252986_(p, (float) bw.f_82479_, (float) bw.f_82480_, (float) bw.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
      vc.m_252986_(p, (float) aw.f_82479_, (float) aw.f_82480_, (float) aw.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
    }
  }

  /** A thin additive spike reaching both ways from {@code at}, fading to its ends. */
  private static void spike(VertexConsumer vc, Matrix4f p, Vec3 at, Vec3 dir, Vec3 strand, float length, float width, int color, float alpha) {
    int al = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
    int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, bl = color & 0xFF;
    Vec3 a = at.m_82549_(dir.m_82490_(length));
    Vec3 b = at.m_82546_(dir.m_82490_(length));
    Vec3 wide = strand.m_82490_(width);
    Vec3 atUp = at.m_82549_(wide), atDn = at.m_82546_(wide);

    for (Vec3 end : new Vec3[] {a, b}) {
      // Each quad repeats the end vertex, making a triangle from the centre strip to one tip.
      vc.m_252986_(p, (float) atUp.f_82479_, (float) atUp.f_82480_, (float) atUp.f_82481_).m_6122_(r, g, bl, al).m_5752_();
      vc.m_252986_(p, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
      vc.m_252986_(p, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
      vc.m_252986_(p, (float) atDn.f_82479_, (float) atDn.f_82480_, (float) atDn.f_82481_).m_6122_(r, g, bl, al).m_5752_();
    }
  }

  /** A filled soft disc at {@code at}. */
  public static void soft(VertexConsumer vc, Matrix4f p, Vec3 at, Vec3 right, Vec3 up, float radius, int color, float alpha) {
    if (alpha <= 0.004f) return;
    int al = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
    int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, bl = color & 0xFF;
    int segments = 16;
    for (int s = 0; s < segments; s++) {
      double t0 = s * Math.PI * 2.0D / segments;
      double t1 = (s + 1) * Math.PI * 2.0D / segments;
      Vec3 p0 = at.m_82549_(right.m_82490_(Math.cos(t0) * radius)).m_82549_(up.m_82490_(Math.sin(t0) * radius));
      Vec3 p1 = at.m_82549_(right.m_82490_(Math.cos(t1) * radius)).m_82549_(up.m_82490_(Math.sin(t1) * radius));
      // A triangle fan: full alpha at the centre, zero at the rim.
      vc.m_252986_(p, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_).m_6122_(r, g, bl, al).m_5752_();
      vc.m_252986_(p, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
      vc.m_252986_(p, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
      vc.m_252986_(p, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_).m_6122_(r, g, bl, al).m_5752_();
    }
  }

  /**
   * A ring whose band is brightest on the radius and feathers out to both
   * rims, assembled from quads so it batches with everything else.
   */
  public static void ring(VertexConsumer vc, Matrix4f p, Vec3 c, Vec3 right, Vec3 up, float radius, float thickness, int color, float alpha) {
    if (alpha <= 0.004f) return;
    int al = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
    int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, bl = color & 0xFF;
    // 48 segments, each two quads that meet at the radius.
    int segments = 48;

    for (int s = 0; s < segments; s++) {
      double t0 = s * Math.PI * 2.0D / segments;
      double t1 = (s + 1) * Math.PI * 2.0D / segments;
      Vec3 d0 = right.m_82490_(Math.cos(t0)).m_82549_(up.m_82490_(Math.sin(t0)));
      Vec3 d1 = right.m_82490_(Math.cos(t1)).m_82549_(up.m_82490_(Math.sin(t1)));

      Vec3 outer0 = c.m_82549_(d0.m_82490_(radius + thickness));
      Vec3 outer1 = c.m_82549_(d1.m_82490_(radius + thickness));
      Vec3 inner0 = c.m_82549_(d0.m_82490_(radius - thickness));
      Vec3 inner1 = c.m_82549_(d1.m_82490_(radius - thickness));
      Vec3 mid0 = c.m_82549_(d0.m_82490_(radius));
      Vec3 mid1 = c.m_82549_(d1.m_82490_(radius));

      vc.m_252986_(p, (float) outer0.f_82479_, (float) outer0.f_82480_, (float) outer0.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
      vc.m_252986_(p, (float) outer1.f_82479_, (float) outer1.f_82480_, (float) outer1.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
      vc.m_252986_(p, (float) mid1.f_82479_, (float) mid1.f_82480_, (float) mid1.f_82481_).m_6122_(r, g, bl, al).m_5752_();
      vc.m_252986_(p, (float) mid0.f_82479_, (float) mid0.f_82480_, (float) mid0.f_82481_).m_6122_(r, g, bl, al).m_5752_();

      vc.m_252986_(p, (float) mid0.f_82479_, (float) mid0.f_82480_, (float) mid0.f_82481_).m_6122_(r, g, bl, al).m_5752_();
      vc.m_252986_(p, (float) mid1.f_82479_, (float) mid1.f_82480_, (float) mid1.f_82481_).m_6122_(r, g, bl, al).m_5752_();
      vc.m_252986_(p, (float) inner1.f_82479_, (float) inner1.f_82480_, (float) inner1.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
      vc.m_252986_(p, (float) inner0.f_82479_, (float) inner0.f_82480_, (float) inner0.f_82481_).m_6122_(r, g, bl, 0).m_5752_();
    }
  }

  static int mix(int a, int b, float t) {
    // Only the colour channels are blended; the top byte is dropped. For example, mix(0x000000,
    // 0xFFFFFF, 0.5) gives 0x808080.
    t = Mth.m_14036_(t, 0f, 1f);
    int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
    int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
    int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
    return (r << 16) | (g << 8) | bl;
  }

  /**
   * Subclassing gives access to the protected shared state constants used below.
   */
  private static final class Types extends RenderType {
    private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean cold, boolean sort, Runnable start, Runnable end) {
      super(name, format, mode, buffer, cold, sort, start, end);
    }

    static RenderType cutGold() {
      return RenderType.m_173215_("judgment_spear_solid", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768, false, true,
          RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_)
              .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false));
    }

    static RenderType addedLight() {
      return RenderType.m_173215_("judgment_spear_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, false,
          RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_)
              .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
    }
  }
}
