/*
 * Renders a crosshair overlay: the mirror-shield parry ring, and, while the main-hand stack is the
 * Rebirth sword, a gauge for its grief, overflow, hold and casts. render reads grief, overflow,
 * the player's current cast and hold progress each frame, then advance updates the static spring
 * and timestamp fields shared with the drawing code. A State snapshot is then painted in two
 * HudPainter passes, draw for the body and glints for highlights. advance must run before both
 * passes, because they read gainedAt, fullSince, changedAt and overflowAt as it leaves them.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthSword;
import com.example.mymod.client.hud.HudPainter;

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

/**
 * HUD gauge for the Rebirth sword below the crosshair: the sheath, the blade drawn out
 * by grief, the grief ticks and the overflow charges, plus the mirror-shield parry ring.
 * Drawn in a 1.25x pose.
 *
 * <p>On screen the guard is to the RIGHT and the blade runs off to the LEFT.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RebirthHud {
    private RebirthHud() {}

    // ---- palette (RGB) ----
    static final int SHEATH = 921105;      // sheath body
    static final int SHEATH_HI = 3881796;  // sheath lit face
    static final int FITTING = 15592938;   // guard / fittings
    static final int STEEL = 13225170;     // blade body
    static final int BACK = 3816772;       // blade shade
    static final int WHITE = 16185076;     // glint
    static final int RED = 13833005;
    static final int SHADOW = 0;
    static final int GREY = 9079954;

    /**
     * Each grief point exposes 4 px of blade, so the maximum grief of 9 exposes 36 px.
     */
    static final float INCH = 4.0F;  // px per grief step
    static final float LENGTH = 38.0F; // blade length in px
    static final float SCALE = 1.25F;

    /**
     * NaN means no earlier frame, which advance turns into a 100-unit gap and a snap of the spring
     * to its target.
     */
    private static double lastNow = Double.NaN;
    /**
     * A gain flash or glint only shows while now is within 8 (ticks) or 6 (glint) units after this
     * value.
     */
    private static double gainedAt = -100;   // time grief was last gained
    private static double fullSince = Double.NaN;
    private static double changedAt = -1_000;
    private static double overflowAt = -100;  // time an overflow charge last formed
    /**
     * -1 means no sample yet; the >= 0 guards then keep the first sample from counting as a gain.
     */
    private static int lastGrief = -1, lastOverflow = -1;

    /** Rendered exposed length, eased towards the grief target with a damped spring. */
    private static float shown, velocity;

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent e) {
        // Registered above the vanilla crosshair overlay under the id "rebirth_sheath".
        e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "rebirth_sheath", RebirthHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partial, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        if (p == null || mc.f_91066_.f_92062_ || !mc.f_91066_.m_92176_().m_90612_()
                || mc.m_91288_() != p) return;
        double now = RebirthClient.now(partial);
        float cx = screenWidth / 2.0F;
        float cy = screenHeight / 2.0F;
        // The ring is drawn before the held-item check, so it appears whatever the main hand
        // holds.
        MirrorRing.draw(g, p, cx, cy, now, partial);

        ItemStack stack = p.m_21205_();
        if (!stack.m_150930_(MyMod.REBIRTH_SWORD.get())) {
            // Clearing lastNow makes the next frame with the sword snap shown to the grief target
            // instead of easing.
            lastNow = Double.NaN;
            return;
        }

        int grief = RebirthSword.getGrief(stack);
        int overflow = RebirthSword.getOverflow(stack);
        // Only a rise stamps overflowAt; the lastOverflow >= 0 guard stops the first sample, e.g.
        // -1 to 2, from flashing.
        if (overflow > lastOverflow && lastOverflow >= 0) overflowAt = now;
        lastOverflow = overflow;
        RebirthClient.Cast cast = RebirthClient.cast(p.m_19879_(), now);
        float hold = RebirthInput.holdProgress(partial);
        advance(now, grief, hold);

        // 1.25x scale about the gauge's row.
        State st = new State(cx, cy + 20, now, grief, overflow, shown, hold, cast);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, st.y, 0.0F);
        g.m_280168_().m_85841_(SCALE, SCALE, 1.0F);
        g.m_280168_().m_252880_(-cx, -st.y, 0.0F);
        // The nested finally blocks end each painter and run the closing pose call even if drawing
        // throws, so the 1.25x scale never leaks into later overlays.
        try {
            // Pass 1 -- body.
            HudPainter p1 = HudPainter.begin(g, false, SCALE);
            try { draw(p1, st); } finally { p1.end(); }
            // Pass 2 -- glints.
            HudPainter p2 = HudPainter.begin(g, true, SCALE);
            try { glints(p2, st); } finally { p2.end(); }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    // =========================================================================
    // State advance
    // =========================================================================

    private static void advance(double now, int grief, float hold) {
        // dt is clamped to 0..5, so only a missing previous frame produces the 100 that triggers
        // the snap below; e.g. a 20-unit stall still integrates just 5.
        double dt = Double.isNaN(lastNow) ? 100.0 : Mth.m_14008_(now - lastNow, 0.0, 5.0);
        lastNow = now;
        if (grief != lastGrief) {
            // Only increases after the first sample stamp gainedAt; a decrease only moves
            // changedAt.
            if (grief > lastGrief && lastGrief >= 0) gainedAt = now;
            if (lastGrief < 0) shown = grief * INCH; // first sample: snap instead of easing in
            changedAt = now;
            lastGrief = grief;
        }
        // Target is 4 px per grief plus up to 6 px from a positive hold, e.g. grief 3 and hold 0.5
        // give 12 + 3 = 15; a negative hold adds nothing.
        float target = grief * INCH + Math.max(0.0F, hold) * 6.0F;
        if (dt > 50.0) {
            shown = target;
            velocity = 0.0F;
        }
        // Integrates the spring in substeps of at most 0.1 units (stiffness 0.9, damping 0.75); dt
        // 0.25 gives 3 steps of about 0.083, dt 0 gives none. After a snap the 1000 steps change
        // nothing because error and velocity are both zero.
        int steps = (int) Math.ceil(dt / 0.1);
        for (int i = 0; i < steps; i++) {
            float h = (float) (dt / steps);
            velocity += ((target - shown) * 0.9F - velocity * 0.75F) * h;
            shown += velocity * h;
        }
        // fullSince holds the time grief first reached 9 and goes back to NaN below it; the streak
        // fade and the glint cycle count from it.
        boolean full = grief >= 9;
        if (full && Double.isNaN(fullSince)) fullSince = now;
        else if (!full) fullSince = Double.NaN;
    }

    // =========================================================================
    // Drawing
    // =========================================================================

    record State(float cx, float y, double now, int grief, int overflow,
                 float exposed, float hold, RebirthClient.Cast cast) {}

    /** Body pass of the gauge. */
    static void draw(HudPainter p, State st) {
        double now = st.now;
        // Fades the gauge after a quiet spell: no cast, grief not full and no hold.
        float idle = (st.cast == null && st.grief < 9 && st.hold < 0.0F)
                ? (float) Mth.m_14008_((now - changedAt - 60.0) / 20.0, 0.0, 1.0) : 0.0F;
        // idle ramps 0 to 1 between 60 and 80 units after the last grief change, so a bottoms out
        // at 0.55; e.g. 70 units gives idle 0.5 and a 0.775. A hold of exactly 0 does not count as
        // released, so it keeps a at 1.
        float a = 1.0F - 0.45F * idle;

        float gx = st.cx - 8; // sheath mouth, 8px left of centre
        float y = st.y;
        // The clamp keeps the guard from sitting left of the mouth if the spring value dips below
        // zero.
        float exposed = Math.max(0.0F, st.exposed);
        // Tremble while holding.
        float tremble = st.hold > 0 ? (float) Math.sin(now * 9.0) * 0.35F * st.hold : 0.0F;
        float lift = 0.0F;
        float swordAlpha = a;
        boolean full = st.grief >= 9;
        double age = st.cast == null ? Double.NaN : st.cast.age(now);

        if (st.cast != null) {
            // During a cast, exposed ignores grief: it eases from 36 to 88 px over age 0 to 12,
            // holds 88 until 52, eases back to 0 by 58 and stays 0 after.
            exposed = age < 12.0 ? (float) (36.0 + 52.0 * RebirthChoreo.smooth(age / 12.0))
                    : age < 52.0 ? 88.0F
                    : age < 58.0 ? (float) (88.0 * (1.0 - RebirthChoreo.smooth((age - 52.0) / 6.0)))
                    : 0.0F;
            if (age > 8.0 && age < 58.0) {
                // k ramps up over the 4 units after age 8 and down over the 4 before 58, lifting
                // the blade up to 3.5 px and dimming it to 55% of a; e.g. age 10 gives k 0.5 and
                // lift -1.75.
                float k = (float) Mth.m_14008_(Math.min(age - 8.0, 58.0 - age) / 4.0, 0.0, 1.0);
                lift = -3.5F * k;
                swordAlpha = a * (1.0F - 0.45F * k);
            }
        }

        // ---- soft shadow under the gauge ----
        p.glow(st.cx, y + 1.5F, 64, 9, SHADOW, 0.20F * a, 0);

        // ---- backing shadow and the rail with its end stops ----
        float pommel = -38, far = INCH * 8 + 4;
        // pommel -38 and far 36 fix the rail and its end stops independent of grief, spanning from
        // 42 px left to 40 px right of the mouth.
        p.rect(gx + pommel - 1.5F, y - 2.7F, gx + 0.8F, y + 2.7F, 0, 0.22F * a);
        p.rect(gx + pommel - 4, y + 3.0F, gx + far + 4, y + 3.35F, WHITE, 0.22F * a);
        p.rect(gx + pommel - 4, y + 2.0F, gx + pommel - 3.6F, y + 4.4F, WHITE, 0.35F * a);
        p.rect(gx + far + 3.6F, y + 2.0F, gx + far + 4, y + 4.4F, WHITE, 0.35F * a);

        // ---- BLADE ----
        float guard = gx + exposed;
        float by = y + lift + tremble;
        // The blade runs left from the guard for LENGTH + 9 = 47 px but never past the mouth, e.g.
        // exposed 20 starts it at gx and exposed 60 at gx + 13.
        float bladeFrom = Math.max(gx, guard - LENGTH - 9);
        // Nothing of the blade is drawn until more than 0.2 px is out.
        if (guard > gx + 0.2F) {
            p.rect(bladeFrom, by - 1.0F, guard, by + 1.0F, STEEL, 0.95F * swordAlpha);
            p.rect(bladeFrom, by - 1.0F, guard, by - 0.45F, BACK, 0.90F * swordAlpha);
            // Edge turns red at full grief or during a cast, and pulses while full.
            int edge = !full && st.cast == null ? WHITE : RED;
            // While full the edge alpha pulses between 0.56 and 1.0 with a period of about 52
            // units.
            float wave = full ? 0.78F + 0.22F * (float) Math.sin(now * 0.12) : 0.90F;
            p.rect(bladeFrom, by + 0.35F, guard, by + 1.0F, edge, wave * swordAlpha);
            // The point only shows once the whole 47 px blade has cleared the mouth, that is
            // exposed above 47.5.
            if (bladeFrom > gx + 0.5F) { // point
                p.tri(bladeFrom, by - 1.0F, STEEL, 0.95F * swordAlpha,
                        bladeFrom, by + 1.0F, STEEL, 0.95F * swordAlpha,
                        bladeFrom - 3.2F, by + 1.0F, STEEL, 0.95F * swordAlpha);
                p.line(bladeFrom - 3.2F, by + 1.0F, bladeFrom, by - 1.0F, 0.6F, WHITE, 0.8F * swordAlpha);
            }
        }
        // Guard, crossguard and grip.
        p.rect(guard, by - 1.2F, guard + 1.3F, by + 1.2F, FITTING, 0.95F * swordAlpha);
        p.rect(guard + 1.3F, by - 3.6F, guard + 2.9F, by + 3.6F, SHEATH, 0.95F * swordAlpha);
        p.rect(guard + 1.3F, by - 3.6F, guard + 2.9F, by - 3.0F, WHITE, 0.60F * swordAlpha);
        p.rect(guard + 1.3F, by + 3.0F, guard + 2.9F, by + 3.6F, WHITE, 0.60F * swordAlpha);
        // Everything from the guard rightwards follows exposed, lift and tremble, while the sheath
        // below stays at y with alpha a.
        float pomL = guard + 2.9F;
        p.rect(pomL - 0.3F, by - 2.3F, pomL + 14.5F, by + 2.3F, SHADOW, 0.22F * swordAlpha); // soft edge
        p.rect(pomL, by - 1.5F, pomL + 13.5F, by + 1.5F, SHEATH, 0.96F * swordAlpha);
        for (int i = 0; i < 4; i++) {
            float dx = pomL + 2.0F + i * 3.1F;
            p.diamond(dx, by, 0.95F, 0.95F, 0, WHITE, 0.85F * swordAlpha);
        }
        // pommel cap
        p.rect(pomL + 13.5F, by - 1.7F, pomL + 14.9F, by + 1.7F, GREY, 0.95F * swordAlpha);

        // ---- SHEATH ----
        float s0 = gx - 38;
        // The sheath reaches 38 px left of the mouth and uses a alone, so cast dimming and lift
        // never touch it.
        p.rect(s0, y - 1.7F, gx, y + 1.7F, SHEATH, 0.96F * a);
        p.rect(s0 + 1.5F, y - 1.7F, gx - 2, y - 1.15F, SHEATH_HI, 0.90F * a);
        p.rect(s0, y - 1.8F, s0 + 1.6F, y + 1.8F, FITTING, 0.92F * a); // rear cap
        p.rect(gx - 2, y - 2, gx, y + 2, FITTING, 0.95F * a);          // mouth collar
        // two red bands on the sheath
        p.rect(gx - 7.2F, y - 2.1F, gx - 6.0F, y + 2.1F, RED, 0.95F * a);
        p.rect(gx - 9.6F, y - 2.1F, gx - 8.8F, y + 2.1F, RED, 0.95F * a);
        if (st.hold > 0) { // hold progress
            // The hold bar grows leftwards from the collar up to 34.4 px, e.g. hold 0.5 gives 17.2
            // px, at a fixed alpha.
            p.rect(gx - 2 - 34.4F * st.hold, y - 2.6F, gx - 2, y - 2.1F, RED, 0.95F);
        }

        // ---- grief ticks ----
        for (int i = 1; i <= 9; i++) {
            // Tick i sits 2 px inside the blade length exposed at grief i; ticks 5 and 9 are
            // taller, and every tick reads unlit during a cast.
            float tx = gx + i * INCH - 2;
            boolean lit = i <= st.grief && st.cast == null;
            // Only the newest lit tick flashes, its weight falling from 1 to 0 over 8 units after
            // gainedAt, e.g. 0.75 two units after a gain.
            float flash = lit && i == st.grief ? (float) Math.max(0, 1 - (now - gainedAt) / 8.0) : 0;
            int col = flash > 0 ? HudPainter.blend(WHITE, RED, flash) : (full ? RED : WHITE);
            float tall = i == 5 || i == 9 ? 2.6F : 1.8F;
            p.line(tx, y + 3.4F, tx, y + 3.4F + tall, 0.7F, lit ? col : GREY, (lit ? 0.92F : 0.32F) * a);
        }

        // ---- overflow charges 1-3 ----
        if (st.overflow > 0 || full) {
            for (int i = 0; i < 3; i++) {
                float dx = gx + 36 + 6.5F + i * 4.4F;
                float dy = y + 4.6F;
                boolean lit = i < st.overflow;
                // The newest lit charge gets the same 8-unit flash, timed from overflowAt.
                float flash = lit && i == st.overflow - 1 ? (float) Math.max(0, 1 - (now - overflowAt) / 8.0) : 0;
                if (lit) {
                    p.diamond(dx, dy, 1.75F, 1.75F, 0, SHADOW, 0.35F * a); // soft seat
                    p.diamond(dx, dy, 1.35F, 1.35F, 0, HudPainter.blend(RED, WHITE, flash), 0.95F * a);
                } else {
                    p.diamondOutline(dx, dy, 1.35F, 0, 0.45F, GREY, 0.45F * a);
                }
            }
        }

        // ---- cast choreography ----
        if (st.cast != null) {
            for (RebirthClient.Rain r : st.cast.rains) {
                // broke stays -1 until returnAt is set, keeping marks solid and still; afterwards
                // each mark fades over 8 units while falling broke squared times 0.12 px, e.g. 5
                // units gives a 3 px drop at alpha 0.375. Marks sit 12 px apart by index and grow
                // their diagonal over 1.2 units.
                double since = now - r.at(), broke = Double.isNaN(st.cast.returnAt) ? -1 : now - st.cast.returnAt;
                if (since < 0 || broke > 8) continue;
                float x = s0 + 8 + r.index() * 12;
                float grow = (float) Mth.m_14008_(since / 1.2, 0, 1);
                float alpha = broke < 0 ? 1.0F : (float) (1.0 - broke / 8.0);
                float drop = broke < 0 ? 0.0F : (float) (broke * broke * 0.12); // falls after the return
                p.line(x + 5 * grow, y - 7 + drop, x - 5 * grow, y + 7 + drop, 1.1F, RED, alpha);
            }
            if (!Double.isNaN(st.cast.returnAt)) {
                double r = now - st.cast.returnAt;
                // A red underline from the sheath's rear to the rail's right end fades out over 12
                // units after the return.
                if (r >= 0 && r < 12) p.rect(s0, y + 2.3F, gx + 40, y + 2.9F, RED, (float) (1 - r / 12.0));
            }
        }

        // ---- faint drifting streaks while full ----
        if (full && st.cast == null) {
            // Streaks fade in over 10 units to alpha 0.22; each has its own x from (i * 17.3) %
            // 88, scrolls 22 px every 44 units and fades within 4 px of either end.
            float fa = (float) Mth.m_14008_((now - fullSince) / 10.0, 0, 1) * 0.22F;
            for (int i = 0; i < 7; i++) {
                double phase = ((now * 0.5) + i * 13.7) % 22.0;
                float rx = s0 + (float) ((i * 17.3) % 88), ry = y - 10 + (float) phase;
                float edgeFade = (float) Math.min(1, Math.min(phase, 22 - phase) / 4);
                p.line(rx + 2.4F, ry - 4, rx, ry + 2, 0.6F, GREY, fa * edgeFade);
            }
        }
    }

    /** Glint pass. */
    static void glints(HudPainter p, State st) {
        double now = st.now;
        float gx = st.cx - 8, y = st.y;
        // glint running back along the blade after grief is gained
        double since = now - gainedAt;
        // Uses the spring value, not the cast length, and runs from the guard back to the mouth
        // over 6 units; e.g. since 3 puts it halfway at glow alpha 0.375.
        if (st.cast == null && since >= 0 && since < 6 && st.exposed > 1) {
            float k = (float) (since / 6.0), x = gx + st.exposed * (1 - k);
            p.glow(x, y, 4.5F, 1.4F, WHITE, 0.75F * (1 - k), 0);
            p.line(x - 2.5F, y + 0.7F, x + 2.5F, y + 0.7F, 0.8F, WHITE, 0.9F * (1 - k));
        }
        // While full: one glint sweeps the blade at the start of every 60-unit cycle.
        if (st.cast == null && st.grief >= 9 && !Double.isNaN(fullSince)) {
            // run restarts every 60 units from fullSince; the sweep goes mouth to guard over the
            // first 8 with a sine alpha, peaking at 0.8 when run is 4.
            double run = (now - fullSince) % 60.0;
            if (run < 8) {
                float k = (float) (run / 8.0), x = gx + st.exposed * k;
                p.line(x - 3, y + 0.7F, x + 3, y + 0.7F, 0.7F, WHITE, 0.8F * (float) Math.sin(k * Math.PI));
            }
        }
        // Flash at the sheath mouth when the cast returns.
        if (st.cast != null && !Double.isNaN(st.cast.returnAt)) {
            // Over 6 units the flash widens from 9 to 15 and its vertical line grows from 12 to 20
            // px while fading.
            double r = now - st.cast.returnAt;
            if (r >= 0 && r < 6) {
                float k = (float) (r / 6.0);
                p.glow(gx, y, 9 + 6 * k, 5, WHITE, 0.8F * (1 - k), 0);
                p.line(gx, y - 6 - 4 * k, gx, y + 6 + 4 * k, 0.8F, WHITE, 0.9F * (1 - k));
            }
        }
    }

    // =========================================================================
    // MirrorRing
    // =========================================================================

    /** Mirror-shield parry ring around the crosshair. */
    static final class MirrorRing {
        private MirrorRing() {}

        static void draw(GuiGraphics g, Player p, float cx, float cy, double now, float partial) {
            boolean raised = p.m_6117_() && p.m_21211_().m_150930_(MyMod.MIRROR_SHIELD.get());
            RebirthClient.Parry last = null;
            // Keeps the latest parry whose defender id matches this player; with none, burst stays
            // -1.
            for (RebirthClient.Parry x : RebirthClient.PARRIES) {
                if (x.defender() == p.m_19879_() && (last == null || x.at() > last.at())) last = x;
            }
            double burst = last == null ? -1 : now - last.at();
            // Returns before any painter begins unless the shield is raised or the latest parry is
            // at most 10 units old.
            if (!raised && (burst < 0 || burst > 10)) return;
            HudPainter m = HudPainter.begin(g, false);
            try {
                if (raised) {
                    // Ring closes in while the shield is raised; the parry window spans ticks 5 to 11.
                    float t = p.m_21252_() + partial;
                    int arrive = 5, breaker = 10;
                    float conv = Mth.m_14036_(t / (breaker + 1), 0, 1);
                    // conv is smoothstepped from t / 11, so t 5.5 gives 0.5 and the ring finishes
                    // closing at t 11.
                    conv = conv * conv * (3 - 2 * conv);
                    float r = Mth.m_14179_(conv, 15.0F, 6.5F);
                    boolean inBreaker = t >= arrive && t <= breaker + 1;
                    float over = Mth.m_14036_((t - breaker - 1.0F) / 4.0F, 0, 1);
                    // Alpha is 0.35 before tick 5, 0.9 in the window with a thicker white ring,
                    // then falls toward 0.18 as over reaches 1 four ticks later.
                    float alpha = inBreaker ? 0.9F : t < arrive ? 0.35F : 0.9F - 0.72F * over;
                    m.circle(cx, cy, r, inBreaker ? 0.9F : 0.6F, inBreaker ? WHITE : GREY, alpha);
                    if (inBreaker) {
                        for (int i = 0; i < 4; i++) { // corner brackets during the window
                            // The brackets sit on the diagonals at 45, 135, 225 and 315 degrees,
                            // from 1.5 to 3.6 px outside the ring.
                            double ang = i * Math.PI / 2 + Math.PI / 4;
                            float bx = (float) Math.cos(ang), by = (float) Math.sin(ang);
                            m.line(cx + bx * (r + 1.5F), cy + by * (r + 1.5F), cx + bx * (r + 3.6F),
                                    cy + by * (r + 3.6F), 0.7F, WHITE, 0.85F);
                        }
                    }
                }
                if (burst >= 0 && burst < 10) { // burst after a parry
                    float k = (float) (burst / 10.0);
                    // The burst ring eases out from 6.5 to 24.5 px over 10 units while thinning
                    // from 1.4 to 0.3 and fading; e.g. burst 5 gives radius 6.5 + 18 * 0.75 = 20.
                    m.circle(cx, cy, 6.5F + 18.0F * (1 - (1 - k) * (1 - k)), 1.1F * (1 - k) + 0.3F, WHITE, 1 - k);
                    m.disc(cx, cy, 1.4F * (1 - k), RED, 1 - k);
                }
            } finally {
                m.end();
            }
        }
    }
}
