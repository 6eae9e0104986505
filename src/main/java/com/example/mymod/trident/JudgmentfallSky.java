/*
 * Draws a sky spectacle behind a spear: a sun, six rotating cloud tiers stacked behind it along
 * its axis that open one after another, and the spear's charge, release and dive, followed after a
 * strike by its planted impact. render times and wraps paint, which builds a Frame from the spear
 * axis and camera, then draws the sun, the tiers sorted far to near, rays, crown blades, spear,
 * shards, charge effects and dive trail, then calls planted once struck. All timing comes from the
 * phase t measured against the duration w through release, charge, breath, lag and related curves.
 * Geometry goes through the shared BUFFERS source, and the static drawing field picks which Far
 * wrapper clamps or cuts vertices, so it must be set before a consumer is fetched.
 */
package com.example.mymod.trident;

import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Never instantiated; every piece of state is static, so each call reuses the same buffers, Far
 * wrappers and drawing flag and overwrites whatever the previous call left in them.
 */
public final class JudgmentfallSky {
   static final int TIERS = 6;
   /**
    * Global scale multiplied into most sizes and offsets; for example depth(0) is 175 * 1.7 =
    * 297.5 and holeFull(0) is 55 * 1.7 = 93.5.
    */
   public static final float S = 1.7F;
   /**
    * Length of the spear shaft; base = tip - axis * SPEAR, and shard, mote and landing-ray
    * positions are measured as fractions of it.
    */
   private static final float SPEAR = 408.0F;
   /**
    * Together with PULL sets the pre-release lag BACK + PULL * charge^2.2: 130 at zero charge and
    * 232 at full charge, the same 232 that lag returns right after release.
    */
   public static final float BACK = 130.0F;
   public static final float PULL = 102.0F;
   /**
    * Release falls LEAD ticks before the duration ends, so release(80) = 72.
    */
   public static final float LEAD = 8.0F;
   /**
    * The tip catches its target MERGE ticks after the duration: with w = 80, lag is 0 from t = 86
    * on.
    */
   private static final float MERGE = 6.0F;
   /**
    * Initialised before the static block at the end of the class runs, which matters because that
    * block uses CLOUD as a map key.
    */
   private static final RenderType CLOUD = Types.cloud();
   /**
    * One shared source with a builder per render type used here; each drawing step fetches its
    * consumer from it and ends that render type's batch before the next group is layered on top.
    */
   private static final MultiBufferSource.BufferSource BUFFERS;
   /**
    * The FAR_ wrappers are pulled inside the view limit every frame; the PLANTED_ and GROUND_
    * wrappers get an infinite limit, and only the PLANTED_ ones receive the landing cut.
    */
   private static final Far FAR_CLOUD;
   private static final Far FAR_SOLID;
   private static final Far FAR_GLOW;
   private static final Far PLANTED_SOLID;
   private static final Far PLANTED_GLOW;
   private static final Far GROUND_CLOUD;
   private static final Far GROUND_GLOW;
   /**
    * Values of drawing; cloud(), solid() and glow() read it to choose the Far wrapper that
    * receives vertices.
    */
   private static final int SKY = 0;
   private static final int PLANTED = 1;
   private static final int GROUND = 2;
   /**
    * Current drawing mode: paint moves it from SKY to PLANTED once struck and to GROUND before
    * planted, and render sets it back to SKY afterwards.
    */
   private static int drawing;
   /**
    * Packed RGB colours, unpacked as rgb >> 16, rgb >> 8 and the low byte; shade blends DARK, MID,
    * LIT and HOT in that order as brightness rises.
    */
   private static final int DARK = 3809808;
   private static final int MID = 9329196;
   private static final int LIT = 15908468;
   private static final int HOT = 16773320;
   /**
    * Sets the minimum lean in shownDirection: atan2(36, max(dist, 36)) gives 45 degrees at a
    * distance of 36 or less and about 5.7 degrees at 360.
    */
   private static final double CLEAR = 36.0D;
   /**
    * Read clamped to [0, 1]; at 1 both eaten and rays become 0, so the sun layers and light rays
    * vanish while the cloud tiers still draw.
    */
   public static float eclipse;
   /**
    * Nanoseconds the last render call took, written in the finally so it is set even when paint
    * throws.
    */
   static long lastNanos;
   /**
    * Ticks after the strike when the planted spear starts to crumble; over the next CRUMBLE ticks
    * plantedFade falls from 1 to 0, so it is gone by 78.
    */
   static final float CRUMBLE_FROM = 50.0F;
   private static final float CRUMBLE = 28.0F;
   /**
    * Segments per billow disc; COS and SIN get SIDES + 1 entries so the last sample repeats angle
    * 2π and closes the loop.
    */
   private static final int SIDES = 16;

   private JudgmentfallSky() {
   }

   /**
    * Tick at which tier rank begins to appear: with w = 80, rank 0 starts at 5.6 and rank 5 at 80
    * * 0.445 = 35.6.
    */
   static float tierStart(int rank, float w) {
      return w * (0.07F + 0.075F * rank);
   }

   /**
    * Distance held back from the target, larger for steeper aims: a horizontal length of 1 gives
    * 64, 0.5 would give 128 and is capped at 96, and a vertical aim (length under 1e-6) also gets
    * 96.
    */
   public static double approach(Vec3 aim) {
      double flat = Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_);
      return flat > 1.0E-6D ? Math.min(96.0D, 64.0D / flat) : 96.0D;
   }

   /**
    * Returns a unit direction mixing d by cos(a) with a second unit vector built from straight
    * down by sin(a), so the shown spear always leans by at least the angle CLEAR sets.
    */
   public static Vec3 shownDirection(Vec3 d, double dist) {
      Vec3 down = new Vec3(0.0D, -1.0D, 0.0D);
      Vec3 horizontal = down.m_82546_(d.m_82490_(down.m_82526_(d)));
      // When d is nearly vertical the down-based vector collapses, so one built from the x axis is
      // used instead.
      if (horizontal.m_82556_() < 1.0E-4D) {
         horizontal = new Vec3(1.0D, 0.0D, 0.0D).m_82546_(d.m_82490_(d.f_82479_));
      }

      horizontal = horizontal.m_82541_();
      // The angle shrinks as dist grows: 36 gives π/4 and 72 about 0.46 rad; distances below CLEAR
      // are treated as CLEAR.
      double a = Math.atan2(CLEAR, Math.max(dist, CLEAR));
      return d.m_82490_(Math.cos(a)).m_82549_(horizontal.m_82490_(Math.sin(a))).m_82541_();
   }

   /**
    * Rotates point about centre by the rotation that carries from onto to, using Rodrigues'
    * rotation formula with the normalised cross product as axis; from and to are expected to be
    * unit vectors.
    */
   public static Vec3 turned(Vec3 point, Vec3 centre, Vec3 from, Vec3 to) {
      Vec3 axis = from.m_82537_(to);
      double sin = axis.m_82553_();
      double cos = from.m_82526_(to);
      // Parallel and exactly opposite directions both give a zero axis, and in both cases the
      // point comes back unrotated.
      if (sin < 1.0E-9D) {
         return point;
      } else {
         axis = axis.m_82490_(1.0D / sin);
         Vec3 v = point.m_82546_(centre);
         Vec3 rotated = v.m_82490_(cos).m_82549_(axis.m_82537_(v).m_82490_(sin)).m_82549_(axis.m_82490_(axis.m_82526_(v) * (1.0D - cos)));
         return centre.m_82549_(rotated);
      }
   }

   /**
    * Places the sun for a cast without a Frame: rotates the cast origin about the target into the
    * shown direction, then steps back along it by BACK, the aperture offset and depth(0) plus a
    * fixed margin.
    */
   public static Vec3 sunOf(GrandJudgmentClientState.VisualCast cast) {
      Vec3 d = cast.direction();
      Vec3 tgt = cast.target();
      double tip = tgt.m_82554_(cast.origin()) - approach(d);
      Vec3 shown = shownDirection(d, tip);
      // A zero-length shown direction falls back to straight down, so fwd is always a unit vector.
      Vec3 fwd = shown.m_82556_() < 1.0E-8D ? new Vec3(0.0D, -1.0D, 0.0D) : shown.m_82541_();
      Vec3 backPoint = turned(cast.origin(), tgt, d, shown);
      Vec3 spearBack = backPoint.m_82546_(fwd.m_82490_(BACK));
      Vec3 aperture = spearBack.m_82546_(fwd.m_82490_(122.40000343322754D));
      return aperture.m_82546_(fwd.m_82490_(depth(0) + 119.00000333786011D));
   }

   /**
    * Spear placement for a cast at partial tick pt, computed with a fixed duration of 80 for the
    * lag curve.
    */
   public static Vec3[] shownSpear(GrandJudgmentClientState.VisualCast cast, float pt) {
      Vec3 d = cast.direction();
      Vec3 tgt = cast.target();
      double tip = tgt.m_82554_(cast.origin()) - approach(d);
      Vec3 shown = shownDirection(d, tip);
      Vec3 shownTip = turned(cast.visualPosition(pt), tgt, d, shown);
      Vec3 fwd = shown.m_82556_() < 1.0E-8D ? new Vec3(0.0D, -1.0D, 0.0D) : shown.m_82541_();
      float ph = cast.phase(pt);
      float w = 80.0F;
      float lag = lag(ph, w, charge(ph, w));
      Vec3 placed = shownTip.m_82546_(fwd.m_82490_(lag));
      // Returns the placed tip, the unit forward vector and a vector carrying SPEAR in x as the
      // shaft length.
      return new Vec3[]{placed, fwd, new Vec3(SPEAR, 0.0D, 0.0D)};
   }

   public static float release(float w) {
      return w - LEAD;
   }

   /**
    * Ramps from 0 to 1 over the 16 ticks starting 20 before release: with w = 80 release is 72, so
    * t = 52 gives 0, t = 60 gives 0.5 and t = 68 onward gives 1.
    */
   public static float charge(float t, float w) {
      return Mth.m_14036_((t - (release(w) - 20.0F)) / 16.0F, 0.0F, 1.0F);
   }

   /**
    * A pause before the throw: rises smoothly from 0 at release - 12 to 1 at release - 5, holds,
    * and drops to 0 at release; with w = 80 it is full over t = 67 to 72.
    */
   public static float breath(float t, float w) {
      float r = release(w);
      return t >= r ? 0.0F : smooth(Mth.m_14036_((t - (r - 12.0F)) / 7.0F, 0.0F, 1.0F));
   }

   /**
    * Tick at which the release wave reaches tier rank, highest rank first: rank 5 at release + 3,
    * rank 0 at release + 23.
    */
   private static float waveAt(int rank, float w) {
      return release(w) + 3.0F + 4.0F * (5 - rank);
   }

   /**
    * Extra hole widening from that wave, eased with smootherstep over 34 ticks.
    */
   private static float pushed(int rank, float t, float w) {
      float u = Mth.m_14036_((t - waveAt(rank, w)) / 34.0F, 0.0F, 1.0F);
      return smootherstep(u);
   }

   /**
    * Call for a spear that has not struck: a struckAt of -1 keeps paint on the sky path, and no
    * landing is cut.
    */
   static void render(PoseStack levelPose, Camera camera, Vec3 origin, Vec3 direction, Vec3 tip, float phase, float strength, float time) {
      render(levelPose, camera, origin, direction, tip, phase, strength, time, -1.0F, 0.0F, (Landing)null);
   }

   /**
    * Runs paint, then sets drawing back to SKY and stores the elapsed time even if paint throws;
    * time is the duration w that every phase curve uses.
    */
   static void render(PoseStack levelPose, Camera camera, Vec3 origin, Vec3 direction, Vec3 tip, float phase, float strength, float time, float struckAt, float endedAt, Landing landing) {
      long started = System.nanoTime();

      try {
         paint(levelPose, camera, origin, direction, tip, phase, strength, time, struckAt, endedAt, landing);
         drawing = SKY;
      } finally {
         drawing = SKY;
         lastNanos = System.nanoTime() - started;
      }
   }

   private static void paint(PoseStack levelPose, Camera camera, Vec3 origin, Vec3 direction, Vec3 tip, float phase, float strength, float time, float struckAt, float endedAt, Landing landing) {
      // m is the stage matrix shifted by minus the eye, so callers give vertices in world
      // coordinates and Far clamps and cuts them in world space before applying m.
      Vec3 eye = camera.m_90583_();
      Matrix4f m = LevelStageMatrix.forStage(levelPose).translate((float)(-eye.f_82479_), (float)(-eye.f_82480_), (float)(-eye.f_82481_));
      Minecraft mc = Minecraft.m_91087_();
      // limit is the smaller of 0.88 times a value read from mc.f_91063_ and 0.85 times 16 times
      // an option value from mc.f_91066_, the latter never under 96; an option value of 12 gives
      // 163.2.
      double view = mc.f_91063_.m_172790_() * 0.88D;
      double renders = Math.max(96.0D, mc.f_91066_.m_193772_() * 16.0D * 0.85D);
      double limit = Math.min(view, renders);
      // at() must run every frame before drawing: it stores the eye and limit and clears any cut
      // left from an earlier frame.
      FAR_CLOUD.at(eye, limit);
      FAR_SOLID.at(eye, limit);
      FAR_GLOW.at(eye, limit);
      PLANTED_SOLID.at(eye, Double.POSITIVE_INFINITY);
      PLANTED_GLOW.at(eye, Double.POSITIVE_INFINITY);
      GROUND_CLOUD.at(eye, Double.POSITIVE_INFINITY);
      GROUND_GLOW.at(eye, Double.POSITIVE_INFINITY);
      // Only the planted wrappers are cut, so sky geometry is never flattened against the surface
      // while the planted spear is.
      if(landing != null) {
         Vec3 into = direction.m_82556_() < 1.0E-8D?new Vec3(0.0D, -1.0D, 0.0D):direction.m_82541_();
         PLANTED_SOLID.cut(landing.at(), landing.normal(), into);
         PLANTED_GLOW.cut(landing.at(), landing.normal(), into);
      }

      Vec3 left = new Vec3(camera.m_252775_());
      Vec3 up = new Vec3(camera.m_253028_());
      // right is built from the axis and world up, or from world x when that result is nearly
      // zero-length because the axis is vertical.
      Vec3 axis = direction.m_82556_() < 1.0E-8D?new Vec3(0.0D, -1.0D, 0.0D):direction.m_82541_();
      Vec3 right = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
      if(right.m_82556_() < 1.0E-7D) {
         right = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
      }

      right = right.m_82541_();
      Vec3 ortho = axis.m_82537_(right).m_82541_();
      // centre sits 58 units (BACK - 72) behind origin along the axis; the Frame's centre is
      // spearBase, which tierCentre and shards measure from.
      Vec3 centre = origin.m_82549_(axis.m_82490_(72.0D)).m_82546_(axis.m_82490_(BACK));
      Vec3 spearBase = centre.m_82546_(axis.m_82490_(122.40000343322754D));
      Frame f = new Frame(spearBase, axis, right, ortho, eye, left, up);
      Vec3 ritualAt = centre.m_82546_(axis.m_82490_(PULL));
      float w = time;
      float r0 = release(time);
      float charge = charge(phase, time);
      float breath = breath(phase, time);
      // Rises over the 3 ticks from release - 4 to release - 1 and is 0 from release on; it damps
      // the tremble.
      float gather = phase < r0?Mth.m_14036_((phase - (r0 - 4.0F)) / 3.0F, 0.0F, 1.0F):0.0F;
      // Reaches 1 two ticks after release and gates the dive trail.
      float release = Mth.m_14036_((phase - r0 + 1.0F) / 3.0F, 0.0F, 1.0F);
      // Gaussian pulse peaking at 1 exactly at release; 4 ticks either side it is e^-1, about
      // 0.37.
      float flash = (float)Math.exp(-Math.pow((phase - r0) / 4.0D, 2.0D));
      // Grows smoothly from 0 to 1 over the 24 ticks after release, brightening and enlarging the
      // sun.
      float hunger = phase < r0?0.0F:smooth(Mth.m_14036_((phase - r0) / 24.0F, 0.0F, 1.0F));
      // sunUp fades the sun in over 0.3w after tier 0 starts; formation builds the spear between
      // 0.3w and 0.8w.
      float sunUp = smooth(Mth.m_14036_((phase - tierStart(0, time)) / (0.3F * time), 0.0F, 1.0F));
      float formation = smooth(Mth.m_14036_((phase - 0.3F * time) / (0.5F * time), 0.0F, 1.0F));
      Vec3 sun = spearBase.m_82546_(axis.m_82490_(depth(0) + 119.00000333786011D));
      VertexConsumer lines = glow();
      float eaten = 1.0F - Mth.m_14036_(eclipse, 0.0F, 1.0F);
      float sunLit = sunUp * (1.0F - 0.45F * breath) * (1.0F + 0.35F * hunger) * eaten;
      // The sun layers are drawn and their batch ended before any tier, so the clouds drawn
      // afterwards blend over them.
      JudgmentSpear.soft(lines, m, sun, left, up, 442.0F * (0.4F + 0.6F * sunUp + 0.25F * hunger), 16751162, 0.28F * strength * (1.0F + 0.4F * hunger) * eaten);
      JudgmentSpear.soft(lines, m, sun, left, up, 204.0F * (0.3F + 0.7F * sunUp), 16762992, 0.6F * strength * sunLit);
      JudgmentSpear.soft(lines, m, sun, left, up, 81.600006F, 16774360, 0.95F * strength * sunLit);
      JudgmentSpear.star(lines, m, sun, left, up, 102.0F * sunUp, 0.45F * strength * sunLit);
      BUFFERS.m_109912_(JudgmentSpear.GLOW);
      ArrayList<Integer> order = new ArrayList<>();

      int tier;
      for(tier = 0; tier < TIERS; ++tier) {
         order.add(tier);
      }

      // far tiers first so nearer ones blend over them
      order.sort(Comparator.comparingDouble((b) -> {
         return -tierCentre(f, b, phase, time).m_82557_(eye);
      }));

      // Each tier ends its own cloud and glow batches, so this order is the order they composite
      // in.
      for(Integer i : order) {
         tier = i;
         tier(f, m, tier, phase, time, strength, sunUp, sun);
      }

      lines = glow();
      // Rays fade in from 0.22w over 0.3w, dim during breath, flare with flash and hunger, and are
      // removed by eclipse.
      float rays = (1.0F - Mth.m_14036_(eclipse, 0.0F, 1.0F)) * smooth(Mth.m_14036_((phase - 0.22F * time) / (0.3F * time), 0.0F, 1.0F)) * (1.0F - 0.75F * breath) * (1.0F + 0.6F * flash + 0.9F * hunger);

      int r;
      for(r = 0; r < 18; ++r) {
         // Eighteen evenly spaced rays turning slowly with phase; the hash jitter is fixed per
         // ray, so rays hold still between frames.
         double a = r * Math.PI * 2.0D / 18.0D + phase * 0.003D + hash(r * 5) * 0.3D;
         Vec3 out = radial(f, a);
         float flick = 0.55F + 0.45F * Mth.m_14031_(r * 1.7F + phase * 0.09F);
         Vec3 a0 = sun.m_82549_(out.m_82490_(42.500001192092896D));
         Vec3 a1 = spearBase.m_82549_(axis.m_82490_((260.0D + 80.0D * hash(r * 11)) * S)).m_82549_(out.m_82490_((140.0D + 140.0D * hash(r)) * S));
         JudgmentSpear.taper(lines, m, a0, a1, 10.200001F, (46.0F + 30.0F * hash(r * 3)) * S, r % 3 == 0?16770736:16762992, 0.1F * strength * rays * flick, 0.0F, eye);
      }

      BUFFERS.m_109912_(JudgmentSpear.GLOW);
      // A non-negative struckAt means the spear has hit; from here glow() and solid() feed the
      // planted wrappers.
      boolean struck = struckAt >= 0.0F;
      if(struck) {
         drawing = PLANTED;
      }

      // Once struck the spear no longer follows strength; plantedFade is 1 until CRUMBLE_FROM and
      // falls smoothly to 0 at CRUMBLE_FROM + CRUMBLE.
      float spearFade = struck?1.0F:strength;
      float plantedFade = struck?1.0F - smooth(Mth.m_14036_((struckAt - CRUMBLE_FROM) / CRUMBLE, 0.0F, 1.0F)):1.0F;
      Vec3 serverOrigin = centre.m_82549_(axis.m_82490_(BACK));
      // A struck tip is pushed forward along the axis by driven; otherwise it is held back by lag,
      // 232 units at full charge.
      Vec3 tipNow = struck ? tip.m_82549_(axis.m_82490_(driven(struckAt, endedAt, w, tip, axis, serverOrigin, landing))) : tip.m_82546_(axis.m_82490_(lag(phase, w, charge)));
      // Tremble grows with charge squared and dies as gather rises, so the tip shakes while
      // charging but steadies just before release.
      if(!struck && phase < r0) {
         float tremble = charge * charge * 1.6F * S * (1.0F - gather);
         tipNow = tipNow.m_82549_(right.m_82490_(tremble * Mth.m_14031_(phase * 2.9F))).m_82549_(ortho.m_82490_(tremble * Mth.m_14089_(phase * 3.7F)));
      }

      Vec3 base = tipNow.m_82546_(axis.m_82490_(SPEAR));
      // Blade kites are built once and used twice: blades draws them solid now, bladeEdges draws
      // their glowing edges after the spear.
      List<Vec3[]> ritual = crown(f, tipNow, phase, time);
      // The crown holds full until plantedFade falls below 0.35, then fades with it.
      float crown = Mth.m_14036_(plantedFade / 0.35F, 0.0F, 1.0F);
      blades(f, m, ritual, spearFade * crown, formation);
      BUFFERS.m_109912_(JudgmentSpear.SOLID);
      // Struck core brightness is 0.8 + 1.6 * e^(-struckAt/6), 2.4 at impact and about 1.39 six
      // ticks later; unstruck it grows with flash and charge.
      float core = struck?0.8F + 1.6F * (float)Math.exp(-struckAt / 6.0F):1.0F + flash * 1.5F + charge * 0.6F;
      JudgmentSpear.draw(solid(), glow(), m, base, axis, right, SPEAR, spearFade * (0.4F + 0.6F * formation), spearFade * core, struck?plantedFade:formation, eye);
      BUFFERS.m_109912_(JudgmentSpear.SOLID);
      lines = glow();
      bladeEdges(f, lines, m, ritual, spearFade * crown * (0.55F + 0.45F * formation));
      shards(f, lines, m, base, phase, time, strength);
      // Charge effects run from the first non-zero charge until one tick after release.
      if(charge > 0.0F && phase < r0 + 1.0F) {
         for(r = 0; r < 3; ++r) {
            // Three converging rings offset by a third of a cycle; u wraps back to 0 after 1,
            // restarting a ring at full radius.
            float u = (charge * 1.6F + r / 3.0F) % 1.0F;
            float radius = (150.0F * (float)Math.pow(1.0F - u, 1.5D) + 6.0F) * S;
            JudgmentSpear.ring(lines, m, tipNow, left, up, radius, (2.0F + 4.0F * (1.0F - u)) * S, 16770736, 0.55F * u * charge * strength);
         }

         for(r = 0; r < 20; ++r) {
            float u = (charge * 1.7F + hash(r * 13)) % 1.0F;
            double a = r * Math.PI * 2.0D / 20.0D + hash(r) * 0.4D;
            Vec3 d = left.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            float fall = 391.0F * (1.0F - u);
            JudgmentSpear.taper(lines, m, tipNow.m_82549_(d.m_82490_(fall + 68.0F)), tipNow.m_82549_(d.m_82490_(fall)), 0.85F, 3.4F, HOT, 0.0F, 0.6F * charge * strength * (1.0F - u * 0.3F), eye);
         }
      }

      // Sprites scale with eye distance over 442, clamped to [0.08, 1], so they shrink as the
      // camera nears the tip instead of filling the view.
      float nearness = (float)Mth.m_14008_(eye.m_82554_(tipNow) / 442.0000123977661D, 0.08D, 1.0D);
      float glow = strength * (0.5F + 0.5F * formation) * (1.0F + flash * 1.6F + charge * 0.5F + breath * 0.7F) * (0.4F + 0.6F * nearness) * (struck?(float)Math.exp(-struckAt / 3.0F):1.0F);
      JudgmentSpear.star(lines, m, tipNow, left, up, 78.200005F * nearness * (0.6F + 0.4F * formation + flash * 0.8F), glow);
      JudgmentSpear.halo(lines, m, tipNow, left, up, 187.0F * nearness, glow);
      JudgmentSpear.soft(lines, m, tipNow, left, up, 476.0F * nearness, 16773328, 0.5F * flash * strength * nearness);
      float a;
      // Two rings expand from the ritual point after release, the second 5 ticks behind, each over
      // 46 ticks.
      if(phase >= r0) {
         for(r = 0; r < 2; ++r) {
            a = (phase - r0 - r * 5.0F) / 46.0F;
            if(a >= 0.0F && a <= 1.0F) {
               float radius = (24.0F + 380.0F * easeOutQuart(a)) * S;
               JudgmentSpear.ring(lines, m, ritualAt, right, ortho, radius, (14.0F + 40.0F * a) * S, r == 0?16770736:16758864, 0.42F * (float)Math.pow(1.0F - a, 1.8D) * Mth.m_14036_(a * 12.0F, 0.0F, 1.0F) * strength);
            }
         }
      }

      // The dive trail fades out over the first 10 ticks after a strike.
      float plume = struck?1.0F - smooth(Mth.m_14036_(struckAt / 10.0F, 0.0F, 1.0F)):1.0F;
      if(release > 0.0F && plume > 0.0F) {
         dive(f, lines, m, ritualAt, tipNow, phase, time, release, spearFade * plume);
      }

      BUFFERS.m_109912_(JudgmentSpear.GLOW);
      // GROUND must be set before planted so cloud() picks the ground cloud wrapper and glow() the
      // ground glow wrapper.
      if(struck) {
         drawing = GROUND;
         planted(f, m, landing, axis, base, tipNow, struckAt, plantedFade, sun);
      }

   }

   /**
    * Casts a ray from 3 units behind the tip to SPEAR units ahead along the direction, against
    * block colliders and ignoring fluids. Returns null when mc.f_91074_ is null or on a miss,
    * otherwise the hit point and the hit face as an axis-aligned unit normal.
    */
   public static Landing findLanding(Level level, Vec3 tip, Vec3 direction) {
      Vec3 axis = direction.m_82541_();
      Minecraft mc = Minecraft.m_91087_();
      if(mc.f_91074_ == null) {
         return null;
      } else {
         BlockHitResult hit = level.m_45547_(new ClipContext(tip.m_82546_(axis.m_82490_(3.0D)), tip.m_82549_(axis.m_82490_(SPEAR)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
         if(hit.m_6662_() == HitResult.Type.MISS) {
            return null;
         } else {
            Direction face = hit.m_82434_();
            return new Landing(hit.m_82450_(), new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_()));
         }
      }
   }

   /**
    * Distance the struck tip has moved along the axis at age ticks after the strike, easing from
    * minus the flight lag toward end.
    */
   private static double driven(float age, float endedAt, float w, Vec3 tip, Vec3 axis, Vec3 base, Landing landing) {
      // Starts where the flight left off: lag at endedAt with full charge, negated because the tip
      // was that far behind its target.
      double start = -((double)lag(endedAt, w, 1.0F));
      double end;
      if(landing == null) {
         // Without a landing the spear drives a fixed distance.
         end = 142.79999999999998D;
      } else {
         // With a landing, end is how far ahead of the tip the hit lies (never negative) plus the
         // shaft, minus a buried depth that grows with the hit's distance from base and is clamped
         // between fixed bounds.
         double ahead = Math.max(0.0D, landing.at().m_82546_(tip).m_82526_(axis));
         double depth = Mth.m_14008_(landing.at().m_82554_(base) - BACK, 40.800000000000004D, 183.6D);
         end = ahead + SPEAR - depth;
      }

      double total = Math.max(0.0D, end - start);
      // When end is not beyond start the tip stays at start.
      if(total <= 0.0D) {
         return start;
      } else {
         double window = 40.0D;
         // tau scales with the distance, so longer drives take longer; progress is divided by its
         // value at the 40-tick window, so it reaches exactly 1 at age 40 and stays there. For
         // total 180, tau is 9.2 and after 9.2 ticks progress is about 0.64.
         double tau = Math.max(3.0D, total / 18.0D * 0.92D);
         double progress = (1.0D - Math.exp(-Math.min(age, window) / tau)) / (1.0D - Math.exp(-window / tau));
         return start + total * progress;
      }
   }

   /**
    * Impact effects; with no landing only the crumble motes draw. Otherwise it builds a (u, v)
    * basis in the hit surface and draws the dust cloud, a flash, two surface rings, glowing
    * cracks, a glow climbing the shaft with rising embers, and finally the crumble motes.
    */
   private static void planted(Frame f, Matrix4f m, Landing landing, Vec3 axis, Vec3 base, Vec3 tip, float t, float intact, Vec3 sun) {
      if(landing == null) {
         crumbleMotes(f, m, axis, base, t, intact);
         BUFFERS.m_109912_(JudgmentSpear.GLOW);
      } else {
         Vec3 n = landing.normal();
         // u must be perpendicular to the normal; world z is used first and world x when the
         // normal lies along z.
         Vec3 u = n.m_82537_(new Vec3(0.0D, 0.0D, 1.0D));
         if(u.m_82556_() < 1.0E-6D) {
            u = n.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
         }

         u = u.m_82541_();
         Vec3 v = n.m_82537_(u).m_82541_();
         // Lifted 0.3 off the surface so effects do not sink into it.
         Vec3 at = landing.at().m_82549_(n.m_82490_(0.3D));
         // Upward-facing hits count as ground, and only then do cracks follow the terrain
         // heightmap.
         boolean ground = n.f_82480_ > 0.5D;
         // kick ramps up over 3 ticks and thins to 0 at 78 ticks; at 0.01 or below the dust is
         // skipped entirely.
         float settle = Mth.m_14036_(t / 3.0F, 0.0F, 1.0F);
         float thin = (float)Math.pow(1.0F - Mth.m_14036_(t / 78.0F, 0.0F, 1.0F), 1.2D);
         float kick = settle * thin;
         float spread;
         List<Billow> clouds;
         if(kick > 0.01F) {
            spread = 10.0F + 150.0F * easeOutCubic(Mth.m_14036_(t / 60.0F, 0.0F, 1.0F));
            float filled = easeOutCubic(Mth.m_14036_(t / 40.0F, 0.0F, 1.0F));
            clouds = new ArrayList<>();

            int i;
            Vec3 d;
            double a;
            float rr;
            // An outer ring of 36 puffs that spreads to about 160 units and rises with t, followed
            // by 10 inner puffs that fill in over 40 ticks.
            for(i = 0; i < 36; ++i) {
               a = i * Math.PI * 2.0D / 36.0D + hash(i * 31) * 0.15D;
               d = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
               rr = (9.0F + 24.0F * filled) * (0.7F + 0.6F * hash(i * 11));
               float lift = rr * 0.45F + t * 0.22F * hash(i * 5);
               clouds.add(new Billow(at.m_82549_(d.m_82490_(spread * (0.8F + 0.35F * hash(i * 7)))).m_82549_(n.m_82490_(lift)), rr, 0.4F + 0.3F * hash(i), false));
            }

            for(i = 0; i < 10; ++i) {
               a = i * Math.PI * 2.0D / 10.0D + hash(i * 41);
               d = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
               rr = (8.0F + 14.0F * filled) * (0.7F + 0.6F * hash(i * 13));
               clouds.add(new Billow(at.m_82549_(d.m_82490_(6.0F + 10.0F * filled)).m_82549_(n.m_82490_(rr * 0.4F + 30.0F * filled * hash(i * 3))), rr, 0.5F, false));
            }

            // Back to front by distance to the eye, so nearer puffs blend over farther ones.
            clouds.sort(Comparator.comparingDouble((b) -> {
               return -b.at.m_82557_(f.eye);
            }));
            VertexConsumer vc = cloud();

            for(Billow b1 : clouds) {
               billow(vc, m, f, b1, sun, kick * 0.85F);
            }

            BUFFERS.m_109912_(CLOUD);
         }

         VertexConsumer light = glow();
         // spread is reused here as the flash falloff, e^(-t/4).
         spread = (float)Math.exp(-t / 4.0F);
         JudgmentSpear.soft(light, m, at, f.left, f.up, 110.0F, 16773328, 0.9F * spread);
         JudgmentSpear.star(light, m, at, f.left, f.up, 70.0F * (float)Math.exp(-t / 6.0F), 0.8F * (float)Math.exp(-t / 6.0F));

         for(int j = 0; j < 2; ++j) {
            float a2 = (t - j * 6.0F) / 60.0F;
            if(a2 >= 0.0F && a2 <= 1.0F) {
               float radius = 8.0F + 230.0F * easeOutQuart(a2);
               JudgmentSpear.ring(light, m, at, u, v, radius, 3.0F + 18.0F * a2, j == 0?16770736:16758864, 0.6F * (float)Math.pow(1.0F - a2, 1.6D) * Mth.m_14036_(a2 * 10.0F, 0.0F, 1.0F));
            }
         }

         // spread now means crack growth, complete after 8 ticks.
         spread = easeOutCubic(Mth.m_14036_(t / 8.0F, 0.0F, 1.0F));
         float heat = (float)Math.exp(-t / 42.0F);
         // Cracks glow while heat, e^(-t/42), stays above 0.02, which lasts about 164 ticks.
         if(heat > 0.02F) {
            Level level = Minecraft.m_91087_().f_91073_;

            for(int i = 0; i < 14; ++i) {
               double a = i * Math.PI * 2.0D / 14.0D + hash(i * 3) * 0.4D;
               float length = (45.0F + 75.0F * hash(i * 9)) * spread;
               float flicker = 0.8F + 0.2F * Mth.m_14031_(i * 2.3F + t * 0.5F);
               Vec3 prev = at;
               int segs = 7;

               for(int k = 1; k <= segs; ++k) {
                  float u2 = (float)k / segs;
                  // Each joint wanders up to 0.225 rad either side of the crack's angle, hashed
                  // per crack and joint, so the path is the same every frame.
                  double wander = a + (hash(i * 17 + k) - 0.5D) * 0.45D;
                  Vec3 next = at.m_82549_(u.m_82490_(Math.cos(wander) * (4.0D + length * u2))).m_82549_(v.m_82490_(Math.sin(wander) * (4.0D + length * u2)));
                  // Only on upward surfaces and with a level loaded is each joint moved onto the
                  // MOTION_BLOCKING heightmap surface.
                  if(ground && level != null) {
                     // cracks follow the terrain surface
                     int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(next.f_82479_), Mth.m_14107_(next.f_82481_));
                     next = new Vec3(next.f_82479_, surface + 0.15D, next.f_82481_);
                  }

                  // Width tapers from 1.6 at the crack's start to 0.32 at its end; each segment is
                  // drawn as a wide dim halo and then a narrow bright core.
                  float w0 = 1.6F * (1.0F - (u2 - 1.0F / segs) * 0.8F);
                  float w1 = 1.6F * (1.0F - u2 * 0.8F);
                  float alpha = heat * flicker;
                  JudgmentSpear.taper(light, m, prev, next, w0 * 2.4F, w1 * 2.4F, 16751162, 0.35F * alpha, 0.25F * alpha, f.eye);
                  JudgmentSpear.taper(light, m, prev, next, w0, w1, 16770736, 0.9F * alpha, 0.7F * alpha, f.eye);
                  prev = next;
               }
            }
         }

         // standing runs from the spear base to the hit point; a length of 1 or less skips the
         // climb and the embers.
         Vec3 standing = at.m_82546_(base);
         double length = standing.m_82553_();
         if(length > 1.0D) {
            float climb = smooth(Mth.m_14036_((t - 2.0F) / 20.0F, 0.0F, 1.0F));
            float holdBack = 1.0F - smooth(Mth.m_14036_((t - 24.0F) / 20.0F, 0.0F, 1.0F));
            // head slides from the hit point toward the base as climb goes from 0 to 1 between
            // ticks 2 and 22; the glow then fades between ticks 24 and 44.
            Vec3 head = at.m_82546_(standing.m_82490_(climb));
            if(climb > 0.0F && holdBack > 0.0F) {
               JudgmentSpear.taper(light, m, at, head, 6.0F, 2.0F, 16762976, 0.0F, 0.5F * holdBack, f.eye);
               JudgmentSpear.soft(light, m, head, f.left, f.up, 22.0F, 16773328, 0.8F * holdBack);
            }

            Vec3 upward = new Vec3(0.0D, 1.0D, 0.0D);

            // Forty embers, each born at a hashed tick between 4 and 44 and living 30 ticks,
            // placed along the climbed part of the shaft and pulled back toward the hit point as
            // intact falls.
            for(int j = 0; j < 40; ++j) {
               float born = 4.0F + hash(j * 19) * 40.0F;
               float age = t - born;
               if(age >= 0.0F && age <= 30.0F) {
                  float span = hash(j * 23) * Math.min(1.0F, climb) * intact;
                  double ang = hash(j * 29) * Math.PI * 2.0D;
                  Vec3 anchor = at.m_82546_(standing.m_82490_(span));
                  Vec3 placed = anchor.m_82549_(u.m_82490_(Math.cos(ang) * 3.0D)).m_82549_(v.m_82490_(Math.sin(ang) * 3.0D));
                  Vec3 drift = placed.m_82549_(upward.m_82490_(age * 0.9D)).m_82549_(radialOf(u, v, ang).m_82490_(age * 0.25D));
                  float life = 1.0F - age / 30.0F;
                  JudgmentSpear.taper(light, m, drift.m_82546_(upward.m_82490_(3.0D)), drift, 0.15F, 0.6F, 16770736, 0.0F, 0.8F * life, f.eye);
               }
            }
         }

         crumbleMotes(f, m, axis, base, t, intact);
         BUFFERS.m_109912_(JudgmentSpear.GLOW);
      }
   }

   private static Vec3 radialOf(Vec3 u, Vec3 v, double a) {
      return u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
   }

   /**
    * Shed motes from CRUMBLE_FROM on, always drawn into PLANTED_GLOW whatever drawing holds.
    */
   private static void crumbleMotes(Frame f, Matrix4f m, Vec3 axis, Vec3 base, float t, float intact) {
      if(t >= CRUMBLE_FROM) {
         VertexConsumer light = PLANTED_GLOW.into(BUFFERS.m_6299_(JudgmentSpear.GLOW));
         // The bright point marks how far the spear has crumbled: shedAll stays 0 while intact is
         // at or above about 0.95 and reaches 1 when intact is 0, moving the point from base to
         // tip.
         float shedAll = Mth.m_14036_(1.0F - intact * 1.05F, 0.0F, 1.0F);
         Vec3 unfilled = base.m_82549_(axis.m_82490_(SPEAR * shedAll));
         if(intact > 0.02F) {
            JudgmentSpear.soft(light, m, unfilled, f.left, f.up, 23.800001F, 16770736, 0.7F * intact);
         }

         Vec3 upward = new Vec3(0.0D, 1.0D, 0.0D);

         // Ninety motes born at hashed times across the CRUMBLE window, each living 18 ticks.
         for(int i = 0; i < 90; ++i) {
            float born = CRUMBLE_FROM + hash(i * 37) * CRUMBLE;
            float age = t - born;
            if(age >= 0.0F && age <= 18.0F) {
               // bornShed repeats the shedAll curve at the mote's birth tick, so each mote starts
               // where the crumble point was when it was born.
               float bornShed = 1.0F - (1.0F - smooth(Mth.m_14036_((born - CRUMBLE_FROM) / CRUMBLE, 0.0F, 1.0F))) * 1.05F;
               bornShed = Mth.m_14036_(bornShed, 0.0F, 1.0F);
               Vec3 from = base.m_82549_(axis.m_82490_(SPEAR * bornShed));
               double ang = hash(i * 43) * Math.PI * 2.0D;
               Vec3 placed = from.m_82549_(radial(f, ang).m_82490_((2.0D + age * (0.8D + 1.4D * hash(i * 47))) * S)).m_82549_(upward.m_82490_(age * 1.6D * S));
               float life = 1.0F - age / 18.0F;
               JudgmentSpear.soft(light, m, placed, f.left, f.up, (1.2F + 1.4F * hash(i)) * S, i % 3 == 0?16774358:16762976, 0.9F * life);
            }
         }

      }
   }

   /**
    * Distance behind the frame centre for tier rank: 297.5 for rank 0 down to 17 for rank 5, so
    * higher ranks sit closer to the spear.
    */
   public static float depth(int rank) {
      return (175.0F - 33.0F * rank) * S;
   }

   /**
    * Fully opened hole radius: 93.5 for rank 0 up to 365.5 for rank 5.
    */
   private static float holeFull(int rank) {
      return (55.0F + 32.0F * rank) * S;
   }

   /**
    * Width of the cloud band outside the hole: 391 for rank 0 up to 646 for rank 5.
    */
   private static float spread(int rank) {
      return (230.0F + 30.0F * rank) * S;
   }

   /**
    * Hole opening from 0 to 1 over 0.24w after the tier starts, eased with smootherstep.
    */
   private static float opened(int rank, float t, float w) {
      float u = Mth.m_14036_((t - tierStart(rank, w)) / (0.24F * w), 0.0F, 1.0F);
      return smootherstep(u);
   }

   /**
    * Spin per tick, faster for lower ranks: 0.0085 for rank 0, 0.0025 for rank 5. Before release
    * it rises with charge and nearly stops during breath; after release it drops to 12 percent of
    * the base and recovers toward 62 percent with a 30-tick time constant.
    */
   private static float turnRate(int rank, float t, float w) {
      float base = 0.0025F + 0.0012F * (5 - rank);
      float r0 = release(w);
      return t < r0?base * (1.0F + 1.2F * charge(t, w)) * (1.0F - 0.92F * breath(t, w)):base * (0.12F + 0.5F * (1.0F - (float)Math.exp(-(t - r0) / 30.0F)));
   }

   // accumulated rotation, integrating the rate in whole-tick steps
   private static float turn(int rank, float t, float w) {
      // Negative t counts as 0, and each tier starts from a fixed offset of rank * 0.7 rad.
      float u = Math.max(t, 0.0F);
      float sum = rank * 0.7F;
      int whole = (int)Math.floor(u);

      int i;
      // Sums the rate at each whole tick's midpoint: for t = 2.5 that is rate(0.5) + rate(1.5) +
      // half of rate(2.5). The loop grows linearly with t.
      for(i = 0; i < whole; ++i) {
         sum += turnRate(rank, i + 0.5F, w);
      }

      sum += turnRate(rank, whole + 0.5F, w) * (u - whole);
      return sum;
   }

   /**
    * Fades a tier in over 0.12w, lower ranks first: rank 0 begins at t = -2 and rank 5 at t = 2.
    */
   private static float roll(int rank, float t, float w) {
      return smooth(Mth.m_14036_((t + 2.0F - rank * 0.8F) / (0.12F * w), 0.0F, 1.0F));
   }

   /**
    * Sits depth(rank) behind the frame centre, plus up to 68 more while the tier is still rolling
    * in, shifted sideways by a fixed per-rank amount.
    */
   private static Vec3 tierCentre(Frame f, int rank, float t, float w) {
      float lift = (1.0F - roll(rank, t, w)) * 40.0F * S;
      return f.centre.m_82546_(f.axis.m_82490_(depth(rank) + lift)).m_82549_(f.right.m_82490_(15.300000429153442D * Math.sin(rank * 1.7D))).m_82549_(f.ortho.m_82490_(15.300000429153442D * Math.cos(rank * 2.3D)));
   }

   /**
    * Draws one tier: a 96-segment gradient annulus, then three rows of sorted billows, rim
    * linings, an opening ring and the wave crest ring; nothing is drawn while fade is 0.01 or
    * less.
    */
   private static void tier(Frame f, Matrix4f m, int rank, float t, float w, float strength, float sunUp, Vec3 sun) {
      float roll = roll(rank, t, w);
      float fade = strength * roll;
      if(fade > 0.01F) {
         Vec3 c = tierCentre(f, rank, t, w);
         // The hole starts at 10 percent, reaches 100 percent once opened completes, and the wave
         // pushes it to 130 percent.
         float hole = holeFull(rank) * (0.1F + 0.9F * opened(rank, t, w) + 0.3F * pushed(rank, t, w));
         hole *= 1.0F + 0.015F * Mth.m_14031_(t * 0.2F + rank);
         float width = spread(rank);
         float turn = turn(rank, t, w);
         float reach = sunUp * (1.0F - 0.08F * rank);
         float since = t - waveAt(rank, w);
         // crest ramps up over 3 ticks after the wave reaches this tier and decays to 0 over 44;
         // front is the wave radius, moving out from the hole by up to 1.1 band widths.
         float crest = since < 0.0F?0.0F:(float)Math.pow(1.0F - Mth.m_14036_(since / 44.0F, 0.0F, 1.0F), 1.3D) * Mth.m_14036_(since / 3.0F, 0.0F, 1.0F);
         float front = hole + width * 1.1F * easeOutCubic(Mth.m_14036_(since / 44.0F, 0.0F, 1.0F));
         VertexConsumer vc = cloud();
         int segs = 96;
         // Four radii split the band into three rings of quads; alpha goes 0, 0.88, 0.8, 0, so
         // both edges feather out.
         float[] radii = new float[]{hole, hole + 0.15F * width, hole + 0.6F * width, hole + width};

         for(int s = 0; s < segs; ++s) {
            double a0 = s * Math.PI * 2.0D / segs + turn;
            double a1 = (s + 1) * Math.PI * 2.0D / segs + turn;
            Vec3 d0 = radial(f, a0);
            Vec3 d1 = radial(f, a1);
            float pulse0 = 0.8F + 0.2F * Mth.m_14031_((float)(a0 * 3.0D + rank));
            float pulse1 = 0.8F + 0.2F * Mth.m_14031_((float)(a1 * 3.0D + rank));
            int[] col = new int[]{JudgmentSpear.mix(MID, LIT, 0.4F * reach), JudgmentSpear.mix(MID, LIT, 0.25F * reach), JudgmentSpear.mix(DARK, MID, 0.5F), DARK};
            float[] al = new float[]{0.0F, 0.88F, 0.8F, 0.0F};

            for(int i = 0; i < 3; ++i) {
               vertex(vc, m, c.m_82549_(d0.m_82490_(radii[i])), col[i], al[i] * pulse0 * fade);
               vertex(vc, m, c.m_82549_(d1.m_82490_(radii[i])), col[i], al[i] * pulse1 * fade);
               vertex(vc, m, c.m_82549_(d1.m_82490_(radii[i + 1])), col[i + 1], al[i + 1] * pulse1 * fade);
               vertex(vc, m, c.m_82549_(d0.m_82490_(radii[i + 1])), col[i + 1], al[i + 1] * pulse0 * fade);
            }
         }

         List<Billow> billows = new ArrayList<>();
         // Rows run inner to outer with fewer, larger, dimmer puffs; salt gives each puff a
         // distinct hash per tier, row and index.
         int[] counts = new int[]{24, 19, 15};
         float[] exposure = new float[]{1.0F, 0.6F, 0.32F};

         for(int row = 0; row < 3; ++row) {
            for(int i = 0; i < counts[row]; ++i) {
               int salt = rank * 131 + row * 37 + i;
               double a = (i + hash(salt) * 0.6D) * Math.PI * 2.0D / counts[row] + turn * (1.0D + row * 0.15D);
               // Inner puffs are at least 27.2 and grow with the hole; outer rows start larger and
               // grow less.
               float size = row == 0?Math.max(27.2F, hole * 0.17F):(row == 1?44.2F + hole * 0.1F:68.0F + hole * 0.06F);
               size *= (0.65F + 0.8F * hash(salt * 7)) * (1.0F + 0.05F * Mth.m_14031_(t * 0.12F + salt));
               float out = row == 0?size * 0.35F:(row == 1?0.1F * width + size:0.24F * width + size);
               float r = hole + out + (hash(salt * 3) - 0.5F) * size * 0.5F;
               Vec3 at = c.m_82549_(radial(f, a).m_82490_(r)).m_82549_(f.axis.m_82490_((hash(salt * 5) - 0.3D) * size * 0.6D));
               // tipLight is a Gaussian around the wave front radius, lighting the puffs the crest
               // passes over.
               float tipLight = crest <= 0.0F?0.0F:crest * (float)Math.exp(-Math.pow((r - front) / (0.09F * width + size), 2.0D));
               billows.add(new Billow(at, size, exposure[row] * (0.3F + 0.7F * reach) + 0.75F * tipLight, row < 2));
               // Inner-row puffs also get a smaller lip puff slightly further round and toward the
               // hole; rows 0 and 1 and every lip are rims and receive a lining.
               if(row == 0) {
                  Vec3 lip = c.m_82549_(radial(f, a + 0.08D).m_82490_(r - size * 0.45F)).m_82549_(f.axis.m_82490_(size * 0.25F));
                  billows.add(new Billow(lip, size * 0.55F, Math.min(1.0F, 1.15F * (0.3F + 0.7F * reach)) + 0.75F * tipLight, true));
               }
            }
         }

         billows.sort(Comparator.comparingDouble((b) -> {
            return -b.at.m_82557_(f.eye);
         }));

         // The cloud batch is ended before the linings are emitted, so the glow draws over all of
         // this tier's puffs.
         for(Billow b : billows) {
            billow(vc, m, f, b, sun, fade);
         }

         BUFFERS.m_109912_(CLOUD);
         VertexConsumer light = glow();

         for(Billow b : billows) {
            if(b.rim) {
               lining(light, m, f, b, sun, fade * (0.25F + 0.75F * reach));
            }
         }

         // A ring sweeps out from the hole during the tier's first 20 ticks.
         float age = t - tierStart(rank, w);
         if(age >= 0.0F && age < 20.0F) {
            float u = age / 20.0F;
            float radius = holeFull(rank) * (0.15F + 1.15F * easeOutCubic(u));
            JudgmentSpear.ring(light, m, c, f.right, f.ortho, radius, (4.0F + 10.0F * u) * S, 16767120, 0.6F * (1.0F - u) * (1.0F - u) * strength);
         }

         if(crest > 0.01F) {
            JudgmentSpear.ring(light, m, c, f.right, f.ortho, front, 0.08F * width, 16767120, 0.32F * crest * fade);
         }

         BUFFERS.m_109912_(JudgmentSpear.GLOW);
      }
   }

   private static final double[] COS = new double[SIDES + 1];
   private static final double[] SIN = new double[SIDES + 1];

   static {
      // Fills the unit-circle samples once, when the class loads.
      for(int i = 0; i <= SIDES; ++i) {
         COS[i] = Math.cos(i * Math.PI * 2.0D / SIDES);
         SIN[i] = Math.sin(i * Math.PI * 2.0D / SIDES);
      }
   }

   // camera-facing puff in three rings, shaded brighter on the side toward the sun
   private static void billow(VertexConsumer vc, Matrix4f m, Frame f, Billow b, Vec3 sun, float fade) {
      // toSun and toEye give facing, which brightens the centre when the sun is on the same side
      // of the puff as the eye.
      Vec3 toSun = sun.m_82546_(b.at).m_82541_();
      Vec3 toEye = f.eye.m_82546_(b.at).m_82541_();
      // onScreen is the 2D direction to the sun in the camera's left/up plane, used to light the
      // sun-facing side of the disc.
      double[] onScreen = towardSun(f, b, sun);
      float facing = (float)toSun.m_82526_(toEye);
      float e = b.exposure;
      int centre = shade(0.2F + e * (0.32F + 0.2F * Math.max(facing, 0.0F)));
      float alpha = 0.93F * fade;
      // Alpha falls from the centre to the middle ring and reaches 0 at the outer edge, giving
      // each puff a soft border.
      int aCentre = alpha(alpha);
      int aInner = alpha(alpha * 0.9F);
      int aMid = alpha(alpha * 0.55F);
      double cx = b.at.f_82479_;
      double cy = b.at.f_82480_;
      double cz = b.at.f_82481_;
      double lx = f.left.f_82479_;
      double ly = f.left.f_82480_;
      double lz = f.left.f_82481_;
      double ux = f.up.f_82479_;
      double uy = f.up.f_82480_;
      double uz = f.up.f_82481_;
      // Inner ring at 0.55, middle ring at 0.8 and outer edge at 1.0 of size.
      double r1 = b.size * 0.55D;
      double r2 = b.size * 0.8D;
      double r3 = b.size;
      double pdx = 0.0D;
      double pdy = 0.0D;
      double pdz = 0.0D;
      int prevColour = 0;
      int prevEdge = 0;

      for(int s = 0; s <= SIDES; ++s) {
         double cos = COS[s];
         double sin = SIN[s];
         double dx = lx * cos + ux * sin;
         double dy = ly * cos + uy * sin;
         double dz = lz * cos + uz * sin;
         // lam is 1 on the sample facing the sun and 0 opposite; lit then spans 0.18 + 0.2e to
         // 0.18 + e, and shade clamps anything above 1.
         float lam = (float)(0.5D + 0.5D * (cos * onScreen[0] + sin * onScreen[1]));
         float lit = 0.18F + e * (0.2F + 0.8F * lam * (float)Math.sqrt(lam));
         int colour = shade(lit);
         int edge = shade(lit * 0.94F);
         // From the second sample on, each step emits three quads between the previous and current
         // sample; the first repeats the centre, so it draws as a triangle.
         if(s > 0) {
            put(vc, m, cx, cy, cz, centre, aCentre);
            put(vc, m, cx + pdx * r1, cy + pdy * r1, cz + pdz * r1, prevColour, aInner);
            put(vc, m, cx + dx * r1, cy + dy * r1, cz + dz * r1, colour, aInner);
            put(vc, m, cx, cy, cz, centre, aCentre);
            put(vc, m, cx + pdx * r1, cy + pdy * r1, cz + pdz * r1, prevColour, aInner);
            put(vc, m, cx + pdx * r2, cy + pdy * r2, cz + pdz * r2, prevEdge, aMid);
            put(vc, m, cx + dx * r2, cy + dy * r2, cz + dz * r2, edge, aMid);
            put(vc, m, cx + dx * r1, cy + dy * r1, cz + dz * r1, colour, aInner);
            put(vc, m, cx + pdx * r2, cy + pdy * r2, cz + pdz * r2, prevEdge, aMid);
            put(vc, m, cx + pdx * r3, cy + pdy * r3, cz + pdz * r3, prevEdge, 0);
            put(vc, m, cx + dx * r3, cy + dy * r3, cz + dz * r3, edge, 0);
            put(vc, m, cx + dx * r2, cy + dy * r2, cz + dz * r2, edge, aMid);
         }

         pdx = dx;
         pdy = dy;
         pdz = dz;
         prevColour = colour;
         prevEdge = edge;
      }
   }

   /**
    * Converts 0..1 to a byte, clamped so fades above 1 cannot wrap.
    */
   private static int alpha(float a) {
      return Mth.m_14045_(Math.round(a * 255.0F), 0, 255);
   }

   private static void put(VertexConsumer vc, Matrix4f m, double x, double y, double z, int rgb, int alpha) {
      vc.m_252986_(m, (float)x, (float)y, (float)z).m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).m_5752_();
   }

   /**
    * Unit 2D sun direction in the camera plane; {0, 0} when the sun lies almost exactly along the
    * line of sight.
    */
   private static double[] towardSun(Frame f, Billow b, Vec3 sun) {
      Vec3 d = sun.m_82546_(b.at);
      double lc = d.m_82526_(f.left);
      double uc = d.m_82526_(f.up);
      double len = Math.sqrt(lc * lc + uc * uc);
      return len < 0.001D?new double[]{0.0D, 0.0D}:new double[]{lc / len, uc / len};
   }

   /**
    * Bright crescent on the sun-facing edge of a rim puff, stronger when the sun sits behind the
    * puff as seen from the eye; skipped when there is no on-screen sun direction.
    */
   private static void lining(VertexConsumer vc, Matrix4f m, Frame f, Billow b, Vec3 sun, float strength) {
      Vec3 toSun = sun.m_82546_(b.at).m_82541_();
      Vec3 toEye = f.eye.m_82546_(b.at).m_82541_();
      double[] onScreen = towardSun(f, b, sun);
      if(onScreen[0] != 0.0D || onScreen[1] != 0.0D) {
         float backlit = (float)Math.max(-toSun.m_82526_(toEye), 0.0D);
         float power = strength * Math.min(b.exposure, 1.0F) * (0.45F + 0.8F * backlit);
         if(power > 0.01F) {
            int n = 12;

            for(int s = 0; s < n; ++s) {
               double a0 = s * Math.PI * 2.0D / n;
               double a1 = (s + 1) * Math.PI * 2.0D / n;
               // Segment weight is the positive part of the angle's alignment with the sun
               // direction raised to 1.6, so only the sun-facing half draws.
               float w0 = (float)Math.pow(Math.max(0.0D, Math.cos(a0) * onScreen[0] + Math.sin(a0) * onScreen[1]), 1.6D);
               float w1 = (float)Math.pow(Math.max(0.0D, Math.cos(a1) * onScreen[0] + Math.sin(a1) * onScreen[1]), 1.6D);
               if(w0 + w1 > 0.01F) {
                  Vec3 d0 = f.left.m_82490_(Math.cos(a0)).m_82549_(f.up.m_82490_(Math.sin(a0)));
                  Vec3 d1 = f.left.m_82490_(Math.cos(a1)).m_82549_(f.up.m_82490_(Math.sin(a1)));
                  // Two bands between 0.62, 0.88 and 1.06 of size with alpha peaking at 0.88,
                  // giving a thin line just inside the outer edge.
                  float[] rr = new float[]{0.62F, 0.88F, 1.06F};
                  float[] aa = new float[]{0.0F, 0.85F, 0.0F};

                  for(int i = 0; i < 2; ++i) {
                     vertex(vc, m, b.at.m_82549_(d0.m_82490_(b.size * rr[i])), HOT, aa[i] * w0 * power);
                     vertex(vc, m, b.at.m_82549_(d1.m_82490_(b.size * rr[i])), HOT, aa[i] * w1 * power);
                     vertex(vc, m, b.at.m_82549_(d1.m_82490_(b.size * rr[i + 1])), HOT, aa[i + 1] * w1 * power);
                     vertex(vc, m, b.at.m_82549_(d0.m_82490_(b.size * rr[i + 1])), HOT, aa[i + 1] * w0 * power);
                  }
               }
            }

         }
      }
   }

   /**
    * Brightness to colour: below 0.45 DARK to MID, below 0.85 MID to LIT, above that LIT to HOT;
    * 0.65, for example, lands halfway between MID and LIT.
    */
   private static int shade(float l) {
      l = Mth.m_14036_(l, 0.0F, 1.0F);
      return l < 0.45F?JudgmentSpear.mix(DARK, MID, l / 0.45F):(l < 0.85F?JudgmentSpear.mix(MID, LIT, (l - 0.45F) / 0.4F):JudgmentSpear.mix(LIT, HOT, (l - 0.85F) / 0.15F));
   }

   /**
    * Six kite-shaped blades around a hub behind the tip, unfolding from 0.55 time over 0.3 time
    * and absent before that; after release they fold from open to swept over 7 ticks. Each array
    * holds root, one side point, blade point, the other side point and the unit face normal.
    */
   private static List<Vec3[]> crown(Frame f, Vec3 tip, float t, float time) {
      List<Vec3[]> kites = new ArrayList<>();
      float unfold = smooth(Mth.m_14036_((t - 0.55F * time) / (0.3F * time), 0.0F, 1.0F));
      if(unfold <= 0.0F) {
         return kites;
      } else {
         float fold = t < release(time)?0.0F:smooth(Mth.m_14036_((t - release(time)) / 7.0F, 0.0F, 1.0F));
         Vec3 hub = tip.m_82546_(f.axis.m_82490_(146.8800048828125D));
         int count = 6;

         for(int i = 0; i < count; ++i) {
            double a = i * Math.PI * 2.0D / count + 0.5235987755982988D + t * 0.002D;
            // Reach runs from 0.2 to about 0.29 SPEAR depending on how closely a blade points
            // along right; the ortho part is squashed to 0.8 for an oval layout.
            float lateral = (float)Math.abs(Math.cos(a));
            Vec3 out = f.right.m_82490_(Math.cos(a)).m_82549_(f.ortho.m_82490_(Math.sin(a) * 0.8D)).m_82541_();
            Vec3 open = out.m_82490_(0.5D).m_82549_(f.axis.m_82490_(-1.0D)).m_82541_();
            Vec3 swept = out.m_82490_(0.12D).m_82549_(f.axis.m_82490_(-1.0D)).m_82541_();
            Vec3 bladeDir = open.m_82490_(1.0D - fold).m_82549_(swept.m_82490_(fold)).m_82541_();
            float reach = SPEAR * (0.2F + 0.1F * lateral) * unfold;
            Vec3 root = hub.m_82549_(out.m_82490_(6.528000354766846D));
            Vec3 point = root.m_82549_(bladeDir.m_82490_(reach));
            Vec3 across = bladeDir.m_82537_(f.axis.m_82537_(out));
            // Falls back to the frame's right vector when across has no length.
            if(across.m_82556_() < 1.0E-8D) {
               across = f.right;
            }

            across = across.m_82541_();
            Vec3 widthV = across.m_82490_(2.8560001850128174D);
            Vec3 mid = root.m_165921_(point, 0.22D);
            kites.add(new Vec3[]{root, mid.m_82549_(widthV), point, mid.m_82546_(widthV), bladeDir.m_82537_(across).m_82541_()});
         }

         return kites;
      }
   }

   /**
    * Draws the first four kite points as a slab with the fifth as its normal; alternate blades are
    * shaded 0.7 and 1.0.
    */
   private static void blades(Frame f, Matrix4f m, List<Vec3[]> kites, float strength, float formation) {
      VertexConsumer vc = solid();
      float alpha = strength * (0.55F + 0.45F * formation);

      for(int i = 0; i < kites.size(); ++i) {
         Vec3[] k = kites.get(i);
         JudgmentSpear.slab(vc, m, new Vec3[]{k[0], k[1], k[2], k[3]}, k[4], 1.224F, alpha, 0.7F + 0.3F * (i % 2), f.eye);
      }

   }

   /**
    * Two ridge lines offset either side of the face along the normal, then ribbons from the root
    * to each side point (indices 1 and 3) and on to the blade point.
    */
   private static void bladeEdges(Frame f, VertexConsumer light, Matrix4f m, List<Vec3[]> kites, float strength) {
      for(Vec3[] k : kites) {
         Vec3 ridge = k[4].m_82490_(1.3055999279022217D);
         JudgmentSpear.taper(light, m, k[0].m_82549_(ridge), k[2], 0.85F, 0.25500003F, 16773312, 0.5F * strength, 0.8F * strength, f.eye);
         JudgmentSpear.taper(light, m, k[0].m_82546_(ridge), k[2], 0.85F, 0.25500003F, 16773312, 0.5F * strength, 0.8F * strength, f.eye);

         for(int side = 1; side <= 3; side += 2) {
            JudgmentSpear.ribbon(light, m, k[0], k[side], 0.595F, 16762976, 0.35F * strength, f.eye);
            JudgmentSpear.ribbon(light, m, k[side], k[2], 0.595F, 16770736, 0.45F * strength, f.eye);
         }
      }

   }

   /**
    * Forty-four streaks fly from the tier holes into the spear as it forms, arriving at hashed
    * times between 0.32w and 0.78w. Each travels 9 ticks along a quadratic curve while u goes 0 to
    * 1, then leaves a glow that shrinks to nothing by u = 1.5.
    */
   private static void shards(Frame f, VertexConsumer light, Matrix4f m, Vec3 base, float t, float w, float strength) {
      float travel = 9.0F;

      for(int i = 0; i < 44; ++i) {
         float arrive = w * (0.32F + 0.46F * hash(i * 3 + 1));
         float u = (t - (arrive - travel)) / travel;
         if(u >= 0.0F && u <= 1.5F) {
            float formed = smooth(Mth.m_14036_((arrive - 0.3F * w) / (0.5F * w), 0.0F, 1.0F));
            // Later arrivals land lower: with w = 80, arriving at 40 gives formed about 0.35 and y
            // about 0.63, about 257 units up from the base.
            float y = 1.0F - formed * 1.05F;
            y = Mth.m_14036_(y, 0.0F, 1.0F);
            Vec3 dst = base.m_82549_(f.axis.m_82490_(SPEAR * y));
            if(u > 1.0F) {
               float k = 1.0F - (u - 1.0F) / 0.5F;
               JudgmentSpear.soft(light, m, dst, f.left, f.up, 27.2F * k, HOT, 0.7F * k * strength);
            } else {
               // Sources come only from tiers 2 to 5, at 90 percent of their full hole radius.
               int tier = 2 + i % 4;
               double a = hash(i * 7) * Math.PI * 2.0D;
               Vec3 src = f.centre.m_82546_(f.axis.m_82490_(depth(tier))).m_82549_(radial(f, a).m_82490_(holeFull(tier) * 0.9D));
               Vec3 ctrl = src.m_165921_(dst, 0.55D).m_82549_(radial(f, a + 1.2D).m_82490_(119.00000333786011D));
               float e = (float)Math.pow(u, 1.6D);
               // The tail trails the head by 0.2 in u and stays at the source until u passes 0.2.
               float e0 = (float)Math.pow(Math.max(u - 0.2F, 0.0F), 1.6D);
               JudgmentSpear.taper(light, m, bezier(src, ctrl, dst, e0), bezier(src, ctrl, dst, e), 1.0200001F, 4.42F, i % 3 == 0?16774358:16762976, 0.0F, 0.85F * strength, f.eye);
               JudgmentSpear.soft(light, m, bezier(src, ctrl, dst, e), f.left, f.up, 8.5F, 16770736, 0.6F * strength);
            }
         }
      }

   }

   /**
    * How far the visible tip sits behind its target: before release BACK + PULL * charge^2.2 (130
    * to 232); after release a cubic Hermite easing that also adds 18 per tick past w, reaching 0
    * at w + MERGE and staying 0.
    */
   public static float lag(float t, float w, float charge) {
      float r0 = release(w);
      if(t <= r0) {
         return BACK + PULL * (float)Math.pow(charge, 2.2D);
      } else {
         float end = w + MERGE;
         if(t >= end) {
            return 0.0F;
         } else {
            float throwSpeed = 18.0F;
            float span = end - r0;
            float u = (t - r0) / span;
            float distance = 232.0F + throwSpeed * MERGE;
            // At u = 0 lift is 0, so lag is 232; at u = 1 lift is 340 and lag is 232 + 18 * 6 -
            // 340 = 0 for w = 80, so the curve joins both neighbouring pieces.
            float lift = distance * (3.0F * u * u - 2.0F * u * u * u) + span * throwSpeed * (u * u * u - u * u);
            return 232.0F + throwSpeed * Math.max(0.0F, t - w) - lift;
         }
      }
   }

   /**
    * Distance covered from the release point: 0 up to release, the lift curve during the throw,
    * and 232 + 18 per tick past w once lag is 0.
    */
   private static double along(float t, float w) {
      return t <= release(w)?0.0D:232.0D + 18.0D * Math.max(0.0F, t - w) - lag(t, w, 1.0F);
   }

   /**
    * Draws the launch trail: rings stacked behind the tip, one expanding ring per tick since
    * release left along the path, two beams from release point to tip, streaks around the tip and
    * a spark stream.
    */
   private static void dive(Frame f, VertexConsumer light, Matrix4f m, Vec3 release, Vec3 tip, float t, float w, float dive, float strength) {
      double travelled = tip.m_82554_(release);
      float r0 = release(w);
      float launch = (float)Math.exp(-(t - r0) / 4.0D);

      int r;
      for(r = 0; r < 7; ++r) {
         Vec3 ring = tip.m_82546_(f.axis.m_82490_((8.0D + 14.0D * r) * S));
         float radius = ((6.0F + 6.0F * r) * (1.0F + 0.6F * launch) + 1.5F * Mth.m_14031_(t * 1.3F + r)) * S;
         JudgmentSpear.ring(light, m, ring, f.right, f.ortho, radius, (1.4F + 0.6F * r) * S, 16774366, 0.55F * (1.0F - r / 7.0F) * dive * strength);
      }

      // Ring r is spawned r ticks after release; a spawn still in the future ends the loop, each
      // ring lives 16 ticks, and at most 40 are considered.
      for(r = 0; r < 40; ++r) {
         float spawn = r0 + r;
         float k = t - spawn;
         if(k < 0.0F) {
            break;
         }

         if(k <= 16.0F) {
            // Positions are capped at the distance travelled so nothing appears ahead of the tip.
            double at = Math.min(along(spawn, w), travelled);
            Vec3 ring2 = release.m_82549_(f.axis.m_82490_(at));
            float u2 = k / 16.0F;
            float spread = (12.0F + 70.0F * easeOutCubic(u2)) * S;
            JudgmentSpear.ring(light, m, ring2, f.right, f.ortho, spread, (2.0F + 9.0F * u2) * S, r % 2 == 0?16773336:16765562, 0.5F * (1.0F - u2) * (1.0F - u2) * strength * (r < 3?1.4F:1.0F));
         }
      }

      JudgmentSpear.taper(light, m, release, tip, S, 7.65F, 16770736, 0.04F * strength, 0.7F * dive * strength, f.eye);
      JudgmentSpear.taper(light, m, release, tip, 13.6F, 47.600002F, 16758864, 0.0F, 0.2F * dive * strength, f.eye);

      for(r = 0; r < 18; ++r) {
         double a = r * Math.PI * 2.0D / 18.0D + t * 0.05D;
         float spread = (16.0F + (r % 3) * 10.0F) * S;
         Vec3 head = tip.m_82546_(f.axis.m_82490_((24.0D + (r % 4) * 14.0D) * S)).m_82549_(radial(f, a).m_82490_(spread));
         Vec3 tail = head.m_82546_(f.axis.m_82490_((160.0D + (r % 5) * 40.0D) * S * (1.0D + 1.2D * launch)));
         JudgmentSpear.taper(light, m, tail, head, 0.68F, 3.06F, r % 2 == 0?16765562:HOT, 0.0F, 0.6F * dive * strength, f.eye);
      }

      // sparks shed along the path, one every step ticks since release
      float step = 0.3F;
      float life = 14.0F;
      // first and last bound the spark indices to those spawned within the last life ticks; 20
      // ticks after release that is 20 to 66 rather than every index since release.
      int first = Math.max(0, Mth.m_14167_((t - r0 - life) / step));
      int last = Mth.m_14143_((t - r0) / step);

      for(int j = first; j <= last; ++j) {
         float spawn = r0 + j * step;
         float k = t - spawn;
         if(k >= 0.0F && k <= life) {
            double at = Math.min(along(spawn, w), travelled);
            double a = hash(j * 17) * Math.PI * 2.0D;
            Vec3 out = radial(f, a);
            // Sparks start between 0.3 and 0.42 of the spear length behind the path point and
            // drift outward over their 14-tick life.
            Vec3 base = release.m_82549_(f.axis.m_82490_(at - SPEAR * (0.3D + 0.12D * hash(j * 5))));
            Vec3 at2 = base.m_82549_(out.m_82490_(16.32D + k * S * (1.8D + 2.0D * hash(j * 23))));
            float k2 = 1.0F - k / life;
            Vec3 behind = at2.m_82546_(f.axis.m_82490_((5.0D + 4.0D * k2) * S));
            JudgmentSpear.taper(light, m, behind, at2, 0.34F, 1.53F, j % 4 == 0?16775398:16762976, 0.0F, 0.9F * k2 * dive * strength, f.eye);
         }
      }

   }

   /**
    * Unit offset at angle a in the plane across the spear axis.
    */
   private static Vec3 radial(Frame f, double a) {
      return f.right.m_82490_(Math.cos(a)).m_82549_(f.ortho.m_82490_(Math.sin(a)));
   }

   /**
    * Quadratic Bezier by repeated interpolation between a, control point b and c.
    */
   private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, float t) {
      return a.m_165921_(b, t).m_165921_(b.m_165921_(c, t), t);
   }

   /**
    * Sky clouds are pulled inside the view limit; in PLANTED and GROUND modes clouds go to the
    * unlimited ground wrapper.
    */
   private static VertexConsumer cloud() {
      return (drawing == SKY?FAR_CLOUD:GROUND_CLOUD).into(BUFFERS.m_6299_(CLOUD));
   }

   /**
    * Only SKY uses the limited solid wrapper; both later modes use the planted wrapper, which
    * carries the landing cut.
    */
   private static VertexConsumer solid() {
      return (drawing == SKY?FAR_SOLID:PLANTED_SOLID).into(BUFFERS.m_6299_(JudgmentSpear.SOLID));
   }

   /**
    * Each call re-points the chosen wrapper at a consumer fetched from BUFFERS, so an earlier
    * reference to the same wrapper now forwards to that latest target.
    */
   private static VertexConsumer glow() {
      Far f = drawing == SKY?FAR_GLOW:(drawing == PLANTED?PLANTED_GLOW:GROUND_GLOW);
      return f.into(BUFFERS.m_6299_(JudgmentSpear.GLOW));
   }

   // deterministic pseudo-random value in [0, 1)
   private static float hash(int n) {
      int h = n * 739982445 + 695872825;
      h ^= h >>> 13;
      h *= 1540483477;
      h ^= h >>> 15;
      // Keeps the low 24 bits and divides by 2^24, giving values from 0 up to 1 - 2^-24.
      return (float)(h & 16777215) / 1.6777216E7F;
   }

   /**
    * Emits one vertex through m with RGB unpacked from rgb and alpha turned into a byte clamped to
    * 0..255.
    */
   private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 at, int rgb, float alpha) {
      int a = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
      vc.m_252986_(m, (float)at.f_82479_, (float)at.f_82480_, (float)at.f_82481_).m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, a).m_5752_();
   }

   /**
    * Smoothstep: 0 at 0, 0.5 at 0.5, 1 at 1, flat at both ends; callers clamp the input first.
    */
   private static float smooth(float v) {
      return v * v * (3.0F - 2.0F * v);
   }

   /**
    * Fast start, slow finish: 0.5 gives 0.875.
    */
   private static float easeOutCubic(float v) {
      float a = 1.0F - v;
      return 1.0F - a * a * a;
   }

   /**
    * Steeper than easeOutCubic: 0.5 gives 0.9375.
    */
   private static float easeOutQuart(float v) {
      float a = 1.0F - v;
      return 1.0F - a * a * a * a;
   }

   /**
    * Smootherstep: like smooth but also flat in curvature at both ends; 0.5 gives 0.5.
    */
   private static float smootherstep(float v) {
      return v * v * v * (v * (v * 6.0F - 15.0F) + 10.0F);
   }

   static {
      // Dedicated builders with capacities 2097152 for clouds, 131072 for solids and 1048576 for
      // glow, plus a 256 fallback builder for any other render type.
      BUFFERS = MultiBufferSource.m_109900_(Map.of(CLOUD, new BufferBuilder(2097152), JudgmentSpear.SOLID, new BufferBuilder(131072), JudgmentSpear.GLOW, new BufferBuilder(1048576)), new BufferBuilder(256));
      FAR_CLOUD = new Far();
      FAR_SOLID = new Far();
      FAR_GLOW = new Far();
      PLANTED_SOLID = new Far();
      PLANTED_GLOW = new Far();
      GROUND_CLOUD = new Far();
      GROUND_GLOW = new Far();
      drawing = SKY;
   }

   /**
    * Subclass so the protected RenderType factory and state constants can be reached.
    */
   private static final class Types extends RenderType {
      private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean a, boolean b, Runnable su, Runnable cl) {
         super(n, f, m, s, a, b, su, cl);
      }

      /**
       * Quad render type named judgmentfall_cloud with a 262144 buffer size, assembled from
       * inherited state constants.
       */
      static RenderType cloud() {
         return RenderType.m_173215_("judgmentfall_cloud", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 262144, false, false, RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
      }
   }

   /**
    * Surface hit point and axis-aligned unit face normal from findLanding.
    */
   public record Landing(Vec3 at, Vec3 normal) {
   }

   /**
    * Per-frame geometry: centre is the spear base point in paint, axis, right and ortho frame the
    * spear, and eye, left and up come from the camera.
    */
   private record Frame(Vec3 centre, Vec3 axis, Vec3 right, Vec3 ortho, Vec3 eye, Vec3 left, Vec3 up) {
   }

   // forwards vertices, pulling them back inside a distance limit from the eye and out of the surface behind a landing
   private static final class Far implements VertexConsumer {
      /**
       * Target consumer, replaced on each into() call.
       */
      private VertexConsumer to;
      /**
       * Eye position and distance limit stored by at().
       */
      private double ex;
      private double ey;
      private double ez;
      private double limit;
      private boolean cut;
      /**
       * Cut plane point 0.12 behind the landing surface, its normal, the spear axis, and the
       * axis-normal dot product an.
       */
      private double px;
      private double py;
      private double pz;
      private double nx;
      private double ny;
      private double nz;
      private double ax;
      private double ay;
      private double az;
      private double an;

      Far() {
      }

      /**
       * Prepares the wrapper for a frame and clears the cut, so cut() has to follow at() each
       * frame.
       */
      void at(Vec3 eye, double limit) {
         this.ex = eye.f_82479_;
         this.ey = eye.f_82480_;
         this.ez = eye.f_82481_;
         this.limit = limit;
         this.cut = false;
      }

      void cut(Vec3 at, Vec3 normal, Vec3 axis) {
         this.an = axis.m_82526_(normal);
         // Only cuts when the axis points into the surface; above -0.05 it is skipped, which keeps
         // the push-back at most 20 times the depth behind the plane.
         if(this.an <= -0.05D) {
            this.cut = true;
            this.px = at.f_82479_ - normal.f_82479_ * 0.12D;
            this.py = at.f_82480_ - normal.f_82480_ * 0.12D;
            this.pz = at.f_82481_ - normal.f_82481_ * 0.12D;
            this.nx = normal.f_82479_;
            this.ny = normal.f_82480_;
            this.nz = normal.f_82481_;
            this.ax = axis.f_82479_;
            this.ay = axis.f_82480_;
            this.az = axis.f_82481_;
         }
      }

      VertexConsumer into(VertexConsumer to) {
         this.to = to;
         return this;
      }

      /**
       * Takes a world-space point, cuts and clamps it, then applies m itself and forwards the
       * result through m_5483_.
       */
      public VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) {
         if(this.cut) {
            // Signed distance from the cut plane; negative means behind the surface.
            double below = (x - this.px) * this.nx + (y - this.py) * this.ny + (z - this.pz) * this.nz;
            if(below < 0.0D) {
               // back is negative, so the point moves against the axis until it lies exactly on
               // the plane: moving by back along the axis changes the distance by back * an, which
               // equals -below.
               double back = -below / this.an;
               x = (float)(x + this.ax * back);
               y = (float)(y + this.ay * back);
               z = (float)(z + this.az * back);
            }
         }

         double dx = x - this.ex;
         double dy = y - this.ey;
         double dz = z - this.ez;
         double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
         // Points beyond limit are pulled toward the eye onto a sphere of that radius, keeping
         // their direction; an infinite limit never triggers this.
         if(d > this.limit) {
            double k = this.limit / d;
            x = (float)(this.ex + dx * k);
            y = (float)(this.ey + dy * k);
            z = (float)(this.ez + dz * k);
         }

         // Applies m as a column-major affine transform, written out element by element.
         this.to.m_5483_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(), m.m01() * x + m.m11() * y + m.m21() * z + m.m31(), m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
         return this;
      }

      /**
       * This and the remaining methods pass their arguments straight to the target.
       */
      public VertexConsumer m_5483_(double x, double y, double z) {
         this.to.m_5483_(x, y, z);
         return this;
      }

      public VertexConsumer m_6122_(int r, int g, int b, int a) {
         this.to.m_6122_(r, g, b, a);
         return this;
      }

      public VertexConsumer m_7421_(float u, float v) {
         this.to.m_7421_(u, v);
         return this;
      }

      public VertexConsumer m_7122_(int u, int v) {
         this.to.m_7122_(u, v);
         return this;
      }

      public VertexConsumer m_7120_(int u, int v) {
         this.to.m_7120_(u, v);
         return this;
      }

      public VertexConsumer m_5601_(float x, float y, float z) {
         this.to.m_5601_(x, y, z);
         return this;
      }

      public void m_5752_() {
         this.to.m_5752_();
      }

      public void m_7404_(int r, int g, int b, int a) {
         this.to.m_7404_(r, g, b, a);
      }

      public void m_141991_() {
         this.to.m_141991_();
      }
   }

   /**
    * A camera-facing cloud puff: centre, radius, brightness factor, and whether it receives a sun
    * lining.
    */
   private record Billow(Vec3 at, float size, float exposure, boolean rim) {
   }
}
