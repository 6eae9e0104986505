package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// FOV feedback for Rebirth: short zoom pulses on the local player's own strikes
// and during their casts. Applied only while the camera is the local player.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthFeel {
    /**
     * NaN means no strike has happened yet, so there is no strike pulse.
     */
    private static double strike_at = Double.NaN;
    private static int strike_step;

    private RebirthFeel() {
    }

    static void strike(int step) {
        strike_at = RebirthClient.now(Minecraft.m_91087_().m_91296_());
        strike_step = step;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void fov(ViewportEvent.ComputeFov e) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the configured FOV is adjusted, and only while viewing from the local player.
        if (mc.f_91074_ == null || !e.usedConfiguredFov() || mc.m_91288_() != mc.f_91074_) {
            return;
        }
        float s = scale(RebirthClient.now((float) e.getPartialTick()));
        // When nothing changes, the FOV set by earlier handlers is left untouched.
        if (s != 1.0f) {
            e.setFOV(e.getFOV() * s);
        }
    }

    // FOV multiplier at the given client time; 1.0 means unchanged.
    private static float scale(double now) {
        Minecraft mc = Minecraft.m_91087_();
        float s = 1.0f;
        // Your own strike: the view narrows until the hit lands, then eases back.
        if (!Double.isNaN(strike_at)) {
            double age = now - strike_at;
            // strike_step must be 0 to 3 to index both tables. The peak lands 0.3 ticks after the
            // hit delay.
            float hit = RebirthRules.HIT_DELAY[strike_step] + 0.3f;
            float depth = new float[] { 0.018f, 0.015f, 0.022f, 0.034f }[strike_step];
            if (age >= 0.0 && age < 9.0) {
                // Eases in as the square of progress, then decays at rate 0.7. At step 3 the peak
                // gives a scale of 0.966.
                s -= depth * (float) (age < hit ? Math.pow(age / hit, 2.0) : Math.exp(-(age - hit) * 0.7));
            }
            // The last step adds a small widening pulse 18 to 26 ticks after the strike.
            if (strike_step == 3) {
                double click = 18.0;
                if (age > click && age < click + 8.0) {
                    s += 0.008f * (float) Math.sin((age - click) / 8.0 * Math.PI);
                }
            }
        }
        RebirthClient.Cast c = mc.f_91074_ == null ? null
                : RebirthClient.cast(mc.f_91074_.m_19879_(), now);
        if (c != null) {
            double age = c.age(now);
            // Narrow with the void, dip at each rain, then spring back at the return.
            s -= 0.035f * c.voidAmount(now);
            for (int r : RebirthRules.RAIN) {
                double d = age - r;
                if (d >= 0.0 && d < 6.0) {
                    s -= 0.02f * (float) Math.exp(-d * 0.7);
                }
            }
            // Return bump: a sine ramp over 3 ticks up to +0.045 at age 61, then a decay at rate
            // 0.25, cut off at 72.
            double back = age - 58.0;
            if (back >= 0.0 && back < 14.0) {
                s += 0.045f * (float) Math.sin(Math.min(1.0, back / 3.0) * Math.PI / 2.0)
                        * (float) Math.exp(-Math.max(0.0, back - 3.0) * 0.25);
            }
        }
        return s;
    }
}
