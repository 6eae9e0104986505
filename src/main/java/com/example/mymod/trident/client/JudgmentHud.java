package com.example.mymod.trident.client;

import com.example.mymod.client.hud.HudPainter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The seal drawn above the crosshair while the spear is held: the cooldown
 * fill, the remaining time of the player's running storm, the combo pips and
 * the charge ring.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class JudgmentHud {

    private JudgmentHud() {
    }

    private static final int GOLD = 0xFFC860;
    private static final int PALE = 0xFFF4D6;
    private static final int DIM = 0x8A6A36;
    private static final int SHADOW = 0x000000;

    /** When the seal first became ready; NaN = not currently ready. Drives the halo. */
    private static double readySince = Double.NaN;

    /** Last strike, for the combo pips. */
    private static double lastStrike = Double.NEGATIVE_INFINITY;

    private static int lastStep = -1;

    @SubscribeEvent
    public static void register(final RegisterGuiOverlaysEvent event) {
        // This is registered on the mod bus and drawn just above the crosshair layer.
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "judgment_seal", JudgmentHud::render);
    }

    /** Records a strike for the combo pips. */
    static void strike(final int step, final double when) {
        lastStep = step;
        lastStrike = when;
    }

    private static void render(final ForgeGui gui, final GuiGraphics graphics, final float partialTick,
            final int width, final int height) {
        final Minecraft mc = Minecraft.m_91087_();
        final Player player = mc.f_91074_;

        // The seal is drawn only from the player's own view while the spear is held.
        if (player == null || mc.f_91066_.f_92062_ || !mc.f_91066_.m_92176_().m_90612_()
                || mc.m_91288_() != player
                || !JudgmentPresentation.holds(player)) {
            return;
        }

        final double now = JudgmentClient.now(partialTick);
        final float cx = width / 2f;
        final float cy = height / 2f;

        // Vector pass first, then the bloom pass on its own painter.
        final HudPainter p = HudPainter.begin(graphics, false);
        // finally ends each painter even if drawing throws, so a failed vector pass is closed
        // before the exception leaves.
        try {
            draw(p, player, cx, cy, now);
        } finally {
            p.end();
        }
        final HudPainter glow = HudPainter.begin(graphics, true);
        try {
            light(glow, player, cx, cy, now);
        } finally {
            glow.end();
        }
    }

    private static void draw(final HudPainter p, final Player player, final float cx, final float cy,
            final double now) {
        final float ready = JudgmentClient.readiness(now);
        // shake is 1 at a refusal and 0 eight ticks later, so 4 ticks after it is 0.5.
        final float shake = (float) Math.max(0.0, 1.0 - (now - JudgmentClient.refusedAt) / 8.0);

        // The wobble reaches up to 1.2 pixels, scaled by shake.
        final float sx = cx + Mth.m_14031_((float) now * 2.6f) * 1.2f * shake;
        final float sy = cy + 15f;
        final float r = 3.6f;

        // The shard: dark backing, a dim fill rising with the cooldown, a gold
        // edge; solid gold with a pale core once ready.
        p.diamond(sx, sy + 0.6f, r + 1f, SHADOW, 0.35f);

        if (ready < 1f) {
            // Dim shard rising from the bottom as the cooldown drains, drawn as
            // horizontal slices because a diamond cannot be scissored.
            final int rows = 14;
            for (int i = 0; i < rows; i++) {
                final float f0 = (float) i / rows;
                final float f1 = (float) (i + 1) / rows;
                // Slices stop at the fill level. With ready at 0.3, slices 0 to 4 draw and the
                // last one is cut at 0.3.
                if (f0 >= ready) {
                    break;
                }
                final float top = Math.min(f1, ready);
                // Half-width of a diamond at height fraction f (0 bottom, 1 top).
                final float y0 = sy + r - 2f * r * f0;
                final float y1 = sy + r - 2f * r * top;
                // The half-width is 0 at the tips and r at mid-height, so a fraction of 0.25 gives
                // 1.8.
                final float w0 = r * (1f - Math.abs(1f - 2f * f0));
                final float w1 = r * (1f - Math.abs(1f - 2f * top));
                p.quad(sx - w0, y0, DIM, 0.85f,
                        sx + w0, y0, DIM, 0.85f,
                        sx + w1, y1, DIM, 0.85f,
                        sx - w1, y1, DIM, 0.85f);
            }
            // The edge is red while the refusal shake lasts.
            p.diamondOutline(sx, sy, r, 0.0, 0.8f, shake > 0f ? 0xE0523A : GOLD, 0.75f);
        } else {
            // Ready: solid gold shard with a pale core.
            p.diamond(sx, sy, r, GOLD, 0.95f);
            p.diamond(sx, sy, r * 0.42f, PALE, 0.9f);
        }

        // The player's running storm: its remaining time arcs round the shard.
        final JudgmentClient.Storm tended = JudgmentClient.storm(player.m_19879_(), now);
        // Closed or aborted storms get no timer ring.
        if (tended != null && Double.isNaN(tended.closeAt) && Double.isNaN(tended.abortedAt)) {
            // left runs from 1 at planting to 0 at the end of the duration, clamped.
            final float left = (float) Mth.m_14008_(1.0 - tended.age(now) / tended.duration, 0.0, 1.0);
            p.ring(sx, sy, r + 3.4f, 0.9f,
                    -Math.PI / 2, -Math.PI / 2 + 2 * Math.PI * left, GOLD, 0.85f);
        }

        // Combo pips after a strike: two left of the shard, two right, lit
        // from left to right up to the last step, fading out afterwards.
        final float lit = (float) Mth.m_14008_(1.0 - (now - lastStrike - 22.0) / 10.0, 0.0, 1.0);
        // lit stays 1 for 22 ticks after a strike, then fades to 0 by 32, giving 0.5 at 27. A
        // lastStep of -1 means no strike yet.
        if (lit > 0.01f && lastStep >= 0) {
            for (int i = 0; i < 4; i++) {
                // Inner pips sit r + 4.5 from the centre, and outer ones 3.4 further out.
                final float px = sx + (i < 2 ? -r - 4.5f - (1 - i) * 3.4f : r + 4.5f + (i - 2) * 3.4f);
                final boolean on = i <= lastStep;
                p.diamond(px, sy, 1.15f, on ? GOLD : DIM, (on ? 0.95f : 0.5f) * lit);
            }
        }

        // Charge ring filling clockwise from the top, pale once full.
        final float c = JudgmentInput.chargeProgress(Minecraft.m_91087_().m_91296_());
        // A negative charge progress means no charge and hides the ring.
        if (c >= 0f) {
            final float R = 11f;
            p.circle(cx, cy, R, 0.8f, SHADOW, 0.3f);
            p.ring(cx, cy, R, 1.3f, -Math.PI / 2, -Math.PI / 2 + 2 * Math.PI * c,
                    c >= 1f ? PALE : GOLD, 0.95f);
            // Four dashes slide in from outside towards the ring as the charge fills.
            final float slide = Mth.m_14179_(c, 18f, R + 2.2f);
            // slide runs from 18 with no charge to 13.2 at full.
            for (int k = 0; k < 4; k++) {
                // The dashes sit at top, right, bottom and left, each tail 4.5 beyond its tip.
                final double a = -Math.PI / 2 + k * Math.PI / 2;
                final float ux = (float) Math.cos(a);
                final float uy = (float) Math.sin(a);
                final float tipX = cx + ux * slide;
                final float tipY = cy + uy * slide;
                final float tailX = cx + ux * (slide + 4.5f);
                final float tailY = cy + uy * (slide + 4.5f);
                p.line(tailX, tailY, tipX, tipY, 1.4f, GOLD, 0.25f + 0.65f * c);
            }
        }
    }

    /** The bloom layer: everything that reads as light. */
    private static void light(final HudPainter p, final Player player, final float cx, final float cy,
            final double now) {
        final float ready = JudgmentClient.readiness(now);
        final float sy = cy + 15f;
        if (ready >= 1f) {
            // readySince is stamped on the first ready frame and cleared whenever not ready, so
            // the expanding ring replays on each return to ready.
            if (Double.isNaN(readySince)) {
                readySince = now;
            }
            final double t = now - readySince;
            // Ready: a small breathing gold glow under the seal, plus one
            // expanding ring when it first becomes ready.
            p.glow(cx, sy, 7f, GOLD, 0.18f + 0.06f * Mth.m_14031_((float) now * 0.12f));
            if (t < 14) {
                final float u = (float) (t / 14);
                // The ring grows from radius 4 to 14 over 14 ticks while fading from 0.8 to 0.
                p.circle(cx, sy, 4f + 10f * u, 1f, PALE, 0.8f * (1f - u));
            }
        } else {
            readySince = Double.NaN;
        }

        // Full charge: a pulsing pale ring and glow.
        final float c = JudgmentInput.chargeProgress(Minecraft.m_91087_().m_91296_());
        if (c >= 1f) {
            final float pulse = 0.6f + 0.4f * Mth.m_14031_((float) now * 0.6f);
            p.circle(cx, cy, 11f, 2f, PALE, 0.4f * pulse);
            p.glow(cx, cy, 16f, GOLD, 0.12f * pulse);
        }
    }
}
