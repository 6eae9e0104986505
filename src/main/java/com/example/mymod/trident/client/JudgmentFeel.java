package com.example.mymod.trident.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The weapon's weight on the camera: FOV pulses for strikes, landed hits,
 * charging, planted storms and closing storms.
 *
 * <p>Everything here is pure time arithmetic over a few anchors, and the
 * multiplier is exactly 1 when nothing is animating.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentFeel {

    private JudgmentFeel() {
    }

    /**
     * A NaN anchor means that effect has never fired and contributes nothing.
     */
    private static double strikeAt = Double.NaN;
    private static double landedAt = Double.NaN;
    private static double stormAt = Double.NaN;
    private static double closeAt = Double.NaN;
    private static int strikeStep;
    private static int landedStep;

    /**
     * This uses the same timeline as JudgmentClient, so these anchors compare with the now passed
     * to scale.
     */
    private static double now() {
        return JudgmentClient.now(Minecraft.m_91087_().m_91296_());
    }

    /** A strike leaves the rest pose. */
    static void strike(final int step) {
        strikeAt = now();
        strikeStep = step;
    }

    /** A strike connects: the camera answers the impact. */
    static void landed(final int step) {
        landedAt = now();
        landedStep = step;
    }

    /** A storm plants: the view widens, then eases back. */
    static void storm() {
        stormAt = now();
    }

    /** The storm closes: a short narrowing. */
    static void close() {
        closeAt = now();
    }

    /** Current FOV multiplier; exactly 1 when nothing is animating. */
    private static float scale(final double now) {
        final Minecraft mc = Minecraft.m_91087_();
        float s = 1f;

        if (!Double.isNaN(strikeAt)) {
            final double age = now - strikeAt;
            // strikeStep indexes four-entry tables here, so it must be 0 to 3.
            final float hit = JudgmentChoreo.CROSS[strikeStep];
            // Narrowing depth per step.
            final float depth = (new float[] {0.016f, 0.012f, 0.024f, 0.030f})[strikeStep];
            if (strikeStep == 3) {
                // The final step widens slightly up to the hit, then narrows
                // and rolls back exponentially.
                if (age >= 0 && age < hit) {
                    s += 0.012f * (float) Math.sin(Math.min(1.0, age / 4.5) * Math.PI / 2);
                }
                // Step 3 narrows by the full 0.030 at the hit and about 0.005 four ticks later,
                // stopping 12 ticks after it.
                if (age >= hit && age < hit + 12) {
                    s -= depth * (float) Math.exp(-(age - hit) * 0.45);
                }
            } else if (age >= 0 && age < 10) {
                // Narrow in quadratically up to the hit, then ease back out exponentially.
                s -= depth * (float) (age < hit ? Math.pow(age / hit, 2) : Math.exp(-(age - hit) * 0.6));
            }
        }
        if (!Double.isNaN(landedAt)) {
            final double age = now - landedAt;
            if (age >= 0 && age < 6) {
                // Step 3 gives 0.016 at impact and roughly 0.003 two ticks later.
                s -= 0.008f * (landedStep + 1) * 0.5f * (float) Math.exp(-age * 0.8);
            }
        }

        // The gather itself: the scene tightens around the spear while it loads.
        if (mc.f_91074_ != null) {
            final float charge = JudgmentPresentation.chargeProgress(mc.f_91074_.m_19879_(), now);
            if (charge > 0) {
                // At full charge the view is 3% narrower.
                s -= 0.030f * charge;
            }
        }

        // A planted storm widens the view, easing in over 2.5 ticks and
        // decaying afterwards.
        if (!Double.isNaN(stormAt)) {
            final double age = now - stormAt;
            if (age >= 0 && age < 16) {
                // The peak is +0.05 at 2.5 ticks, and about 0.0017 remains at the 16-tick cutoff.
                s += 0.050f * (float) Math.sin(Math.min(1.0, age / 2.5) * Math.PI / 2)
                        * (float) Math.exp(-Math.max(0.0, age - 2.5) * 0.25);
            }
        }
        if (!Double.isNaN(closeAt)) {
            final double age = now - closeAt;
            if (age >= 0 && age < 14) {
                s -= 0.035f * (float) Math.exp(-age * 0.35);
            }
        }
        // The effects sum, so overlapping pulses stack.
        return s;
    }

    /**
     * LOW priority runs after normal handlers, so this scales their result.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void fov(final ViewportEvent.ComputeFov event) {
        final Minecraft mc = Minecraft.m_91087_();
        // Only the configured FOV is scaled, and only when viewing as the local player.
        if (mc.f_91074_ == null || !event.usedConfiguredFov() || mc.m_91288_() != mc.f_91074_) {
            return;
        }
        final float s = scale(JudgmentClient.now((float) event.getPartialTick()));
        // At rest the FOV is left untouched.
        if (s != 1f) {
            event.setFOV(event.getFOV() * s);
        }
    }
}
