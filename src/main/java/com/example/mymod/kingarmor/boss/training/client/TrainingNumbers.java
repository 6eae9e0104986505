/*
 * Keeps a client-side list of floating damage numbers. The add method fills the list from batches
 * of training hits, and the render handler draws them each frame after particles. A hit either
 * joins a recent matching non-crit number for the same entity or becomes a new entry with its own
 * side offset, stacking lift and size weight. Rendering drops entries that are too old or whose
 * entity is gone, then draws each survivor beside its entity, facing the camera and rising. Both
 * paths take timestamps from now(), so all ages are seconds of level time.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.kingarmor.boss.training.TrainingHit;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Short-lived in-world damage numbers. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TrainingNumbers {

    /**
     * Lifetime in seconds; MERGE is the window after a number's birth in which matching hits join
     * it, and MAX caps the list size.
     */
    private static final double LIFE = 1.15;
    private static final double MERGE = 0.30;
    private static final int MAX = 48;

    /**
     * Indexed by hit kind; crits use CRIT instead, and crits and kind 2 also get an outline colour
     * from the edge constants.
     */
    private static final int[] COLOURS = {0xF4E6C6, 0x9CC2FF, 0xFFFFFF, 0xFF9C57, 0xF1EE86};
    private static final int CRIT = 0xFFCB5C;
    private static final int CRIT_EDGE = 0x5A1A08;
    private static final int TRUE_EDGE = 0x6E0F1E;

    private static final class Number {
        final int entityId;
        final int kind;
        final boolean crit;
        final double born;
        final float side;
        final float lift;
        /**
         * A merge resets popAt but not born, so it restarts the pop animation without extending
         * the number's life.
         */
        float amount; int count; float weight; double popAt;

        Number(int entityId, float amount, int kind, boolean crit, int count,
               double born, float side, float lift, float weight) {
            this.entityId = entityId; this.amount = amount; this.kind = kind; this.crit = crit;
            this.count = count; this.born = born; this.popAt = born; this.side = side; this.lift = lift; this.weight = weight;
        }
    }

    private static final List<Number> NUMBERS = new ArrayList<>();
    /**
     * Running baseline of hit size, seeded by the first positive hit after clear; each hit's
     * weight compares it against this value.
     */
    private static float typical;
    private static int lane;

    private TrainingNumbers() {}

    public static void add(int entityId, List<TrainingHit> hits) {
        if (!TrainingDummyHud.showNumbers()) return;
        double now = now();
        hit:
        for (TrainingHit hit : hits) {
            // Zero or negative hits are skipped and never shift typical.
            if (hit.amount() <= 0f) continue;
            typical = typical <= 0f ? hit.amount() : Mth.m_14179_(0.10f, typical, hit.amount());
            float weight = Mth.m_14036_((float) Math.sqrt(hit.amount() / Math.max(0.5f, typical)), 0.85f, 1.40f);
            // Non-crit hits of the same kind landing close together merge into one number
            if (!hit.crit()) for (Number number : NUMBERS) {
                // The check uses born, not popAt, so a stream of hits merges only for 0.30 s after
                // its first hit.
                if (number.entityId == entityId && number.kind == hit.kind() && !number.crit
                        && now - number.born < MERGE) {
                    number.amount += hit.amount(); number.count += hit.count();
                    number.weight = Math.max(number.weight, weight); number.popAt = now;
                    continue hit;
                }
            }
            // Lanes cycle 1,2,3,4,0, giving base offsets -0.15, 0, 0.15, 0.30 and -0.30, plus up
            // to ±0.04 jitter.
            lane = (lane + 1) % 5;
            float side = (lane - 2) * 0.15f + (float) (Math.random() - 0.5) * 0.08f;
            int recent = 0;
            for (Number number : NUMBERS) if (number.entityId == entityId && now - number.born < 0.35) recent++;
            // Each number born for this entity within the last 0.35 s raises the new one by 0.13,
            // counting at most four, so at most 0.52.
            float lift = Math.min(recent, 4) * 0.13f;
            // Crits get 1.15 times the weight. After the loop, the oldest entries at the front are
            // removed until no more than MAX remain.
            NUMBERS.add(new Number(entityId, hit.amount(), hit.kind(), hit.crit(), hit.count(),
                    now, side, lift, hit.crit() ? weight * 1.15f : weight));
        }
        while (NUMBERS.size() > MAX) NUMBERS.remove(0);
    }

    public static void clear() { NUMBERS.clear(); typical = 0f; }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || NUMBERS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level, entity lookups fail and now() returns 0, so every number is discarded.
        if (minecraft.f_91073_ == null) { NUMBERS.clear(); return; }
        double now = now();
        Camera camera = event.getCamera();
        Vec3 eye = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        Font font = minecraft.f_91062_;

        for (Iterator<Number> iterator = NUMBERS.iterator(); iterator.hasNext();) {
            Number number = iterator.next();
            double age = now - number.born;
            Entity entity = minecraft.f_91073_.m_6815_(number.entityId);
            // An age below -1 means level time went back by more than a second.
            if (age > LIFE || age < -1.0 || entity == null) { iterator.remove(); continue; }

            float t = (float) (age / LIFE);
            double popAge = now - number.popAt;
            // Runs in two 0.1 s phases: from a start value (0.4 for a fresh number, 1 for a merged
            // one) to 1.3, then back to 1.
            float pop = popAge < 0.10 ? Mth.m_14179_((float) (popAge / 0.10), number.popAt == number.born ? 0.4f : 1f, 1.3f)
                    : popAge < 0.20 ? Mth.m_14179_((float) ((popAge - 0.10) / 0.10), 1.3f, 1f) : 1f;
            // Ease-out rise: at t = 0.5 it is 0.75, putting the number 0.45 blocks above its
            // start.
            float rise = 1f - (1f - t) * (1f - t);
            // Full opacity until 66% of life, then a linear fade; at t = 0.83 alpha is 0.5.
            float alpha = t < 0.66f ? 1f : 1f - (t - 0.66f) / 0.34f;
            Vec3 centre = entity.m_20318_(event.getPartialTick()).m_82520_(0, entity.m_20206_() * 0.55, 0);
            Vec3 toEye = eye.m_82546_(centre).m_82542_(1, 0, 1);
            // With the camera straight above or below, the horizontal direction vanishes, so a
            // fixed +Z keeps normalising defined.
            if (toEye.m_82556_() < 1.0E-4) toEye = new Vec3(0, 0, 1);
            toEye = toEye.m_82541_();
            // Horizontal perpendicular to toEye; each lane's offset along it widens by up to 60%
            // over the life.
            Vec3 right = new Vec3(-toEye.f_82481_, 0, toEye.f_82479_);
            Vec3 at = centre.m_82549_(toEye.m_82490_(0.55))
                    .m_82549_(right.m_82490_(number.side * (1 + t * 0.6)))
                    .m_82520_(0, number.lift + rise * 0.60, 0);
            double distance = eye.m_82554_(at);
            // Beyond 4 blocks, size grows with the square root of distance; at 16 blocks it
            // doubles.
            float scale = 0.0105f * number.weight * pop * (float) Math.max(1.0, Math.sqrt(distance / 4.0));
            String text = format(number.amount) + (number.count > 1 ? " \u00d7" + number.count : "");
            FormattedCharSequence line = Component.m_237113_(text).m_7532_();

            pose.m_85836_();
            pose.m_85837_(at.f_82479_ - eye.f_82479_, at.f_82480_ - eye.f_82480_, at.f_82481_ - eye.f_82481_);
            pose.m_252781_(camera.m_253121_());
            // The wobble's amplitude shrinks to nothing by a quarter of the life.
            if (number.crit) pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.sin(age * 40.0) * 3f * Math.max(0f, 1f - t * 4f)));
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            float x = -font.m_92724_(line) / 2f;
            int colour = number.crit ? CRIT : COLOURS[Mth.m_14045_(number.kind, 0, COLOURS.length - 1)];
            int alphaBits = Mth.m_14045_((int) (alpha * 255f), 4, 255);
            if (number.crit || number.kind == 2) {
                int edge = number.crit ? CRIT_EDGE : TRUE_EDGE;
                font.m_168645_(line, x, 0, (alphaBits << 24) | colour,
                        (alphaBits << 24) | edge, matrix, buffers, 0xF000F0);
            } else {
                // The faint see-through pass at a third of the alpha is drawn only when alphaBits
                // is 12 or more.
                if (alphaBits / 3 >= 4) font.m_272191_(line, x, 0, ((alphaBits / 3) << 24) | colour, false, matrix,
                        buffers, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
                font.m_272191_(line, x, 0, (alphaBits << 24) | colour, true, matrix,
                        buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            }
            pose.m_85849_();
        }
        buffers.m_109911_();
    }

    static String format(float amount) {
        // Examples: 150000 gives "150k", 12345 gives "12.3k", 250 gives "250", and 42.5 gives
        // "42.5".
        if (amount >= 100_000) return String.format(Locale.ROOT, "%.0fk", amount / 1000f);
        if (amount >= 10_000) return String.format(Locale.ROOT, "%.1fk", amount / 1000f);
        if (amount >= 100) return String.format(Locale.ROOT, "%.0f", amount);
        return String.format(Locale.ROOT, "%.1f", amount);
    }

    private static double now() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Ticks plus the partial tick, divided by 20, give fractional seconds; with no level it
        // returns 0.
        return minecraft.f_91073_ == null ? 0 : ((double) minecraft.f_91073_.m_46467_() + minecraft.m_91296_()) / 20.0;
    }
}
