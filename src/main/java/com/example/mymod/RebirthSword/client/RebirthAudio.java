package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthSounds;
import com.example.mymod.RebirthSword.RebirthSword;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Client-side sounds for Rebirth: the rain under a cast and the cues when
// grief or overflow rise on the held blade.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthAudio {
    private static int last_grief = -1;
    private static int last_overflow = -1;
    /**
     * The last client level seen, compared by identity, so any world change resets the grief
     * and overflow baselines.
     */
    private static Object level;

    private RebirthAudio() {
    }

    // Starts the cast rain for a local player within 32 blocks of the cast.
    static void castStarted(RebirthClient.Cast cast) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null
                || cast.origin.m_82554_(mc.f_91074_.m_20182_()) > 32.0) {
            return;
        }
        mc.m_91106_().m_120367_(new Rain(cast));
    }

    // Plays a cue whenever grief or overflow on the held blade goes up. The
    // first reading after switching level or item only sets the baseline.
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != level) {
            level = mc.f_91073_;
            last_grief = -1;
            last_overflow = -1;
        }
        if (mc.f_91074_ == null) {
            return;
        }
        ItemStack stack = mc.f_91074_.m_21205_();
        if (!stack.m_150930_(MyMod.REBIRTH_SWORD.get())) {
            last_grief = -1;
            last_overflow = -1;
            return;
        }
        int grief = RebirthSword.getGrief(stack);
        int overflow = RebirthSword.getOverflow(stack);
        // Only a rise plays a cue. A drop just moves the baseline down.
        if (last_overflow >= 0 && overflow > last_overflow) {
            // Pitch climbs with overflow: 1 gives 1.33 and 3 gives 1.49.
            mc.f_91074_.m_5496_(RebirthSounds.FULL.get(), 0.25f, 1.25f + overflow * 0.08f);
        }
        last_overflow = overflow;
        if (last_grief >= 0 && grief > last_grief) {
            // Reaching the grief cap of 9 plays the louder full cue instead. The gain pitch at
            // grief 5 is 1.1.
            if (grief >= 9) {
                mc.f_91074_.m_5496_(RebirthSounds.FULL.get(), 0.45f, 1.0f);
            } else {
                mc.f_91074_.m_5496_(RebirthSounds.GAIN.get(), 0.3f, 0.9f + grief * 0.04f);
            }
        }
        last_grief = grief;
    }

    // Looping hushed rain whose volume follows the cast's void amount; it is
    // only audible within 24 blocks of the cast and stops once the cast ends.
    private static final class Rain extends AbstractTickableSoundInstance {
        private final RebirthClient.Cast cast;

        Rain(RebirthClient.Cast cast) {
            super(SoundEvents.f_12541_, SoundSource.WEATHER, SoundInstance.m_235150_());
            this.cast = cast;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // Starts almost silent. Volume is set every tick from the cast rather than by distance
            // falloff.
            this.f_119573_ = 0.01f;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            Minecraft mc = Minecraft.m_91087_();
            double now = RebirthClient.now(0.0f);
            if (mc.f_91074_ == null || !cast.showing(now)) {
                m_119609_();
                return;
            }
            // The 24-block radius is all or nothing, with no gradual falloff.
            float inside = mc.f_91074_.m_20182_().m_82554_(cast.origin) <= 24.0 ? 1.0f : 0.0f;
            double age = cast.age(now);
            float hush = 1.0f - RebirthShow.stillness(age);
            if (age >= 58.0) {
                hush = 0.0f; // silent from the return onward
            }
            // The 0.001 floor keeps the loop running while it is muted. It stops only when the
            // cast stops showing or the player is gone.
            this.f_119573_ = Math.max(0.001f, 0.55f * cast.voidAmount(now) * inside * hush);
            this.f_119574_ = 0.82f;
        }
    }
}
