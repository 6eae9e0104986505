package com.example.mymod.sword.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.sword.CelestialRiftSounds;
import com.example.mymod.sword.CustomSword;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Client-side feel for Celestial Rift: the ready cue, the FOV change and the breath shadow at
// the view's edge, all driven by the local cast timeline and the player's item use.
public final class CelestialRiftFeel {
    private CelestialRiftFeel() {}

    // {breath, fov factor} for a player that is aiming or casting Celestial Rift with the sword
    // in the main hand, else null. Shared by every feel listener below.
    private static float[] state(Player player, double now) {
        if (!(player.m_21205_().m_41720_() instanceof CustomSword)) return null;
        CelestialRiftIai.Cast cast = CelestialRiftIai.active(player.m_19879_(), now);
        if (cast != null) {
            double age = cast.age(now);
            int resolve = cast.resolveAt();
            // Before the resolve tick the view narrows; afterwards it opens up again.
            float out = RiftLook.envelope(age, 7.0, 0.8, 5.0);
            if (age < resolve) {
                // At full narrowing (out = 1) the factor is 1 - 0.045 - 0.012 = 0.943, and breath
                // holds at 0.8 until the resolve tick.
                return new float[] {0.8f, 1.0f - 0.045f * out - 0.012f};
            }
            float held = 1.0f - RiftLook.span(age, resolve, 6.0);
            float win = RiftLook.envelope(age - resolve, 9.0, 0.6, 7.0);
            // While held is 1 the breath stays at 0.8 and the -0.012 offset carries over from the
            // narrowing phase. Both fade as held falls toward 0, leaving only the widening term.
            return new float[] {0.8f * held, 1.0f + 0.03f * win - 0.012f * held};
        }
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof CustomSword) {
            // Smoothstep over the first 17 ticks of use.
            float aim = Mth.m_14036_((player.m_21252_() + Minecraft.m_91087_().m_91296_()) / 17.0f, 0.0f, 1.0f);
            aim = aim * aim * (3.0f - 2.0f * aim);
            // From 17 ticks of use onward aim is 1, so breath is full and the FOV factor is 0.975.
            // At 8.5 ticks aim is exactly 0.5.
            return new float[] {aim, 1.0f - 0.025f * aim};
        }
        return null;
    }

    // The ready cue and the FOV change.
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class View {
        private View() {}

        /**
         * -1 means no cue has played for the current use. It is cleared whenever use stops, so the
         * next draw cues again.
         */
        private static int cuedAt = -1;

        // One soft tick when the sword has been held for 14 ticks.
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || !mc.f_91074_.m_6117_() || !(mc.f_91074_.m_21211_().m_41720_() instanceof CustomSword)) {
                cuedAt = -1;
                return;
            }
            int ready = mc.f_91074_.m_21252_();
            // The cuedAt check keeps the cue from repeating if the use counter reads 14 on more
            // than one tick.
            if (ready == 14 && cuedAt != ready) {
                cuedAt = ready;
                mc.f_91074_.m_5496_(CelestialRiftSounds.READY.get(), 0.35f, 1.0f);
            }
        }

        /**
         * LOW priority runs after normal-priority listeners, so the factor scales their result.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void fov(ViewportEvent.ComputeFov event) {
            Minecraft mc = Minecraft.m_91087_();
            // Only calls that used the configured FOV are scaled, and only while mc.m_91288_() is
            // the local player.
            if (mc.f_91074_ == null || !event.usedConfiguredFov() || mc.m_91288_() != mc.f_91074_) return;
            float[] s = state(mc.f_91074_, CelestialRiftIai.now((float) event.getPartialTick()));
            if (s != null) event.setFOV(event.getFOV() * s[1]);
        }
    }

    // A breath of dark at the view's edge while the sword is aimed or cast, drawn below the
    // crosshair in first person only.
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shade {
        private Shade() {}

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerBelow(VanillaGuiOverlay.CROSSHAIR.id(), "celestial_rift_breath", Shade::render);
        }

        private static void render(ForgeGui gui, GuiGraphics g, float partial, int w, int h) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.m_91288_() != mc.f_91074_ || !mc.f_91066_.m_92176_().m_90612_()) return;
            float[] s = state(mc.f_91074_, CelestialRiftIai.now(partial));
            // Breath at or below 0.01 draws nothing.
            if (s == null || s[0] <= 0.01f) return;
            // Edge alpha tops out at 0.30.
            float a = 0.30f * s[0];
            // At full breath a = 0.30 gives an alpha byte of 76. clear keeps the same RGB with
            // alpha 0, so the gradients fade only alpha.
            int shade = (int) (a * 255.0f) << 24 | 0x5040A;
            int clear = 0x5040A;
            // Gradient bands at the top and bottom, fading toward the center.
            int topH = h / 5, sideW = w / 6;
            g.m_280024_(0, 0, w, topH, shade, clear);
            g.m_280024_(0, h - topH, w, h, clear, shade);
            // Horizontal gradient bands at the left and right edges.
            HudPainter p = HudPainter.begin(g, false);
            p.rectH(0, 0, sideW, h, clear, a, clear, 0);
            p.rectH(w - sideW, 0, w, h, clear, 0, clear, a);
            p.end();
        }
    }
}
