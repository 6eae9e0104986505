package com.example.mymod.sword.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.sword.CustomSword;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// The rift energy gauge around the crosshair, plus the stance and cast views while the sword
// is aimed or a cast is running. Displayed segment values ease toward the stored energy.
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CelestialRiftHud {
    private CelestialRiftHud() {}

    private static final int SLOTS = 8;

    /**
     * Per-slot fill as drawn, from 0 to 1.
     */
    private static final float[] SHOWN = new float[SLOTS];
    // When each slot last started filling from empty.
    private static final double[] GAINED = new double[SLOTS];
    /**
     * NaN until the first render with the sword held, which makes the next advance snap.
     */
    private static double lastNow = Double.NaN;
    // When the gauge became full; NaN while it is not full.
    private static double fullSince = Double.NaN;
    // The instant the energy last changed, for the idle fade.
    private static double changedAt = -1000.0;
    private static int lastEnergy = -1;

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "celestial_rift_instrument", CelestialRiftHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // Hidden with the GUI and outside first person.
        if (player == null || mc.f_91066_.f_92062_ || !mc.f_91066_.m_92176_().m_90612_()) return;

        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof CustomSword)) {
            // Forgetting the time makes the gauge snap to the stored energy when the sword
            // returns, instead of easing from stale values.
            lastNow = Double.NaN;
            return;
        }

        double now = CelestialRiftIai.now(partial);
        int style = CelestialRiftAppearanceResolver.hudStyle(stack);
        // Capped at SLOTS because the arrays hold only eight slots.
        int energy = Math.min(SLOTS, CustomSword.getMaxRiftEnergy(player));
        int stored = CustomSword.getRiftEnergy(stack);
        boolean guard = player.m_6117_() && player.m_21211_().m_41720_() instanceof CustomSword;
        CelestialRiftIai.Cast live = CelestialRiftIai.active(player.m_19879_(), now);
        if (live != null) stored = 0; // a running cast has spent the energy

        advance(now, stored, energy);

        boolean full = stored >= energy && energy > 0;
        // Idle fade: after 60 quiet ticks the gauge loses up to 45% of its alpha, except while
        // aiming or casting.
        float idle = (float) Mth.m_14008_((now - changedAt - 60.0) / 20.0, 0.0, 1.0);
        // Example: 70 ticks after the last change, idle is 0.5 and alpha is 0.775. From 80 ticks
        // on, alpha stays at 0.55.
        float alpha = guard || live != null ? 1.0f : 1.0f - 0.45f * idle;
        // The arrays are cloned so the state is a snapshot that later advances do not change.
        RiftHud.State st = new RiftHud.State(w / 2.0f, h / 2.0f, now, energy, SHOWN.clone(),
            GAINED.clone(), full, Double.isNaN(fullSince) ? now : fullSince, alpha,
            guard ? player.m_21252_() + partial : -1.0, live == null ? null : view(live, now));

        draw(g, RiftHudLooks.of(style), st);
    }

    // Shared by the live HUD and the preview sheet.
    static void draw(GuiGraphics g, RiftHud.Look look, RiftHud.State st) {
        HudPainter p = HudPainter.begin(g, look.additive());
        // end() runs even if a look throws, so the painter is never left open.
        try {
            look.gauge(p, st);
            if (st.stance()) look.stance(p, st, RiftHud.Stance.of(st.hold()));
            if (st.cast() != null) look.cast(p, st, st.cast());
        } finally {
            p.end();
        }
    }

    // Eases SHOWN toward the stored energy, stamps gains and tracks the full state.
    private static void advance(double now, int stored, int energy) {
        // The first frame uses dt = 100, and min(1, 100 * rate) = 1 snaps every slot. A backward
        // time step clamps to 0 and changes nothing.
        double dt = Double.isNaN(lastNow) ? 100.0 : Mth.m_14008_(now - lastNow, 0.0, 100.0);
        lastNow = now;
        if (stored != lastEnergy) {
            changedAt = now;
            lastEnergy = stored;
        }
        for (int i = 0; i < SLOTS; i++) {
            float target = i < Math.min(stored, energy) ? 1.0f : 0.0f;
            if (target > SHOWN[i] && SHOWN[i] < 0.05f) GAINED[i] = now;
            // Filling eases in more slowly than draining.
            float rate = target > SHOWN[i] ? 0.30f : 0.45f;
            // At dt = 1 tick, a filling slot closes 30% of its gap and a draining slot 45%.
            SHOWN[i] += (target - SHOWN[i]) * (float) Math.min(1.0, dt * rate);
            if (Math.abs(target - SHOWN[i]) < 0.01f) SHOWN[i] = target;
        }
        boolean full = stored >= energy && energy > 0;
        if (full && Double.isNaN(fullSince)) fullSince = now;
        else if (!full) fullSince = Double.NaN;
    }

    // The cast as the HUD sees it: landing times of the cuts converted to ages at `now`.
    private static RiftHud.Cast view(CelestialRiftIai.Cast cast, double now) {
        List<CelestialRiftIai.Cut> marks = cast.cutList;
        float[] at = new float[marks.size()];
        for (int i = 0; i < at.length; i++) at[i] = (float) (now - marks.get(i).landed());
        // The total cut count is kept at 1 or more, even when cast.cuts is 0.
        return new RiftHud.Cast(cast.age(now), marks.size(), Math.max(1, cast.cuts),
            cast.resolveAt(), cast.perfect, cast.energy, cast.seed, at);
    }
}
