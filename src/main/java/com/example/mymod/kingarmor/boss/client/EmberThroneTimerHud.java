/*
 * Client-side HUD for a timed encounter. Packets passed to accept start, stop or cancel a run, and
 * the Forge overlay event calls render each frame to draw one of two things: a running clock at
 * the top left, or a centered finish panel. All state is held in static fields shared by accept,
 * render, preview and runningWidth. That state is wiped whenever the client's level object
 * changes, so a run never carries over into another world. A finished run stays visible for
 * FINISH_TICKS game ticks after its finish packet, then encounterId is cleared and drawing stops.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.kingarmor.boss.EmberThroneTimeText;
import com.example.mymod.networking.EmberThroneTimerPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class EmberThroneTimerHud {
    /**
     * Lifetime of the finish panel in game ticks, counted from finishedAt; 100 ticks is five
     * seconds at the standard 20 ticks per second.
     */
    private static final int FINISH_TICKS = 100;

    /**
     * Compared by identity, so any new ClientLevel instance triggers reset in both accept and
     * render.
     */
    private static ClientLevel world;
    /**
     * Null means nothing is shown. Non-START packets are then ignored, because equals(null) is
     * false.
     */
    private static UUID encounterId;
    private static EmberThroneRunRecords.Conditions conditions;
    private static long startTick;
    private static long elapsedTicks;
    private static long bestTicks;
    /**
     * Client game time when the finish packet arrived; -1 means no finish yet, and render then
     * drops a stopped run immediately.
     */
    private static long finishedAt;
    private static boolean running;
    private static boolean newRecord;

    private EmberThroneTimerHud() {
    }

    public static void accept(EmberThroneTimerPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Resetting first keeps a packet that arrives after a level change from mixing with the
        // previous world's run.
        if (world != mc.f_91073_) reset(mc.f_91073_);
        if (packet.action() == EmberThroneTimerPacket.Action.START) {
            encounterId = packet.encounterId();
            conditions = packet.conditions();
            startTick = packet.startTick();
            running = true;
            // Clears an earlier finish stamp so the new run is not treated as already finished.
            finishedAt = -1L;
        } else if (packet.encounterId().equals(encounterId)) {
            running = false;
            if (packet.action() == EmberThroneTimerPacket.Action.CANCEL) {
                // Cancelling drops the run outright, so no finish panel is shown.
                encounterId = null;
                return;
            }
            elapsedTicks = packet.elapsedTicks();
            bestTicks = packet.bestTicks();
            newRecord = packet.newRecord();
            // Stamped with local game time, which render subtracts to get the panel's age.
            finishedAt = mc.f_91073_.m_46467_();
        }
    }

    /**
     * elapsedTicks, bestTicks, newRecord and startTick are left as they are, since they are only
     * read after a later packet sets them again.
     */
    private static void reset(ClientLevel level) {
        world = level;
        encounterId = null;
        conditions = null;
        running = false;
        finishedAt = -1L;
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        // Restricts drawing to one pass per frame, after the hotbar overlay.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        if (world != mc.f_91073_) reset(mc.f_91073_);
        if (encounterId == null || conditions == null) return;
        long now = mc.f_91073_.m_46467_();
        // Example: finishedAt 1000 and now 1101 give an age of 101, which is over 100, so the run
        // is forgotten and nothing is drawn.
        if (!running && (finishedAt < 0L || now - finishedAt > FINISH_TICKS)) {
            encounterId = null;
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // Clamped at zero in case local time is still behind the packet's startTick.
        if (running) drawRunning(g, mc, Math.max(0L, now - startTick));
        else drawFinish(g, mc, now - finishedAt);
    }

    /**
     * Overwrites the shared conditions and running flag, so later render and runningWidth calls
     * see these values until a packet or reset changes them.
     */
    static void preview(GuiGraphics g, Minecraft mc, long ticks,
                        EmberThroneRunRecords.Conditions shown) {
        conditions = shown;
        running = true;
        drawRunning(g, mc, ticks);
    }

    /**
     * Uses the same width rule as drawRunning, measuring the fixed sample "00:00.00" in place of
     * the live clock. Returns 0 when no run is active.
     */
    static int runningWidth(Font font) {
        if (!running || conditions == null) return 0;
        return Math.max(font.m_92852_(Component.m_237115_(
                        "hud.fantasyweapons.ember_time.running")) + 8 + font.m_92895_("00:00.00"),
                font.m_92852_(conditionsText()));
    }

    private static void drawRunning(GuiGraphics g, Minecraft mc, long ticks) {
        int left = 7;
        int below = NewKingBossHud.timerTop();
        // A negative timerTop means there is no position to stack under, so the row falls back to
        // y 6.
        int top = below < 0 ? 6 : below;
        Font font = mc.f_91062_;
        Component label = Component.m_237115_("hud.fantasyweapons.ember_time.running");
        String clock = EmberThroneTimeText.format(ticks);
        Component category = conditionsText();
        int labelWidth = font.m_92852_(label);
        int width = Math.max(labelWidth + 8 + font.m_92895_(clock), font.m_92852_(category));
        // The first ribbon stays solid to 4 px past the text. The second ribbon then fades alpha
        // from 0.58 to 0 over 34 px.
        float solid = left + width + 4;
        HudPainter paint = HudPainter.begin(g, false);
        // Dark ribbon behind the timer, fading out past the text on the right.
        paint.ribbon(0.0F, top - 3, solid, top + 21, 5.0F, 0x0C0909, 0.58F, 0.58F);
        paint.ribbon(solid, top - 3, solid + 34.0F, top + 21, 5.0F, 0x0C0909, 0.58F, 0.0F);
        paint.end();
        // Text is drawn after paint.end so it sits on top of the ribbons.
        g.m_280614_(font, label, left, top, 0xFFA89A86, true);
        g.m_280056_(font, clock, left + labelWidth + 8, top, 0xFFFFD991, true);
        g.m_280614_(font, category, left, top + 12, 0xFF8E9DA3, true);
    }

    private static void drawFinish(GuiGraphics g, Minecraft mc, long age) {
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        // Fades in over the first 8 ticks and out over the last 18. Age 0 gives 220 × 0.125 = 27,
        // age 90 gives 220 × 10/18 = 122, and age 100 gives 0, which returns early.
        double in = Math.min(1.0, (age + 1.0) / 8.0);
        double out = Math.min(1.0, (FINISH_TICKS - age) / 18.0);
        int alpha = (int) (220.0 * Math.min(in, out));
        if (alpha <= 0) return;
        int left = width / 2 - 116;
        int top = height / 2 - 49;
        // The fade alpha is shifted into the top byte of each ARGB color.
        g.m_280509_(left, top, left + 232, top + 91, (alpha << 24) | 0x151A1E);
        int accent = newRecord ? 0xEBD18F : 0xC3A569;
        // The top accent line grows to 216 px over 14 ticks; age 6 gives 7/14, so it is 108 px
        // long.
        int reveal = (int) (216 * Math.min(1.0, (age + 1.0) / 14.0));
        g.m_280509_(left + 8, top + 12, left + 8 + reveal, top + 13, (alpha << 24) | accent);
        g.m_280509_(left + 8, top + 13, left + 9, top + 79, (alpha << 24) | accent);
        g.m_280509_(left + 223, top + 13, left + 224, top + 79, (alpha << 24) | accent);
        g.m_280509_(left + 8, top + 78, left + 224, top + 79, (alpha << 24) | 0x665B47);
        int titleColor = (alpha << 24) | 0xF9E4BA;
        int textColor = (alpha << 24) | 0xF3EEE3;
        g.m_280653_(mc.f_91062_, Component.m_237115_(
                "hud.fantasyweapons.ember_time.complete"), width / 2, top + 19, titleColor);
        g.m_280653_(mc.f_91062_, conditionsText(), width / 2, top + 34,
                (alpha << 24) | 0xAAB9BE);
        g.m_280614_(mc.f_91062_, Component.m_237110_(
                "hud.fantasyweapons.ember_time.current",
                EmberThroneTimeText.format(elapsedTicks)), left + 19, top + 51, textColor, false);
        g.m_280614_(mc.f_91062_, Component.m_237110_(
                "hud.fantasyweapons.ember_time.best",
                EmberThroneTimeText.format(bestTicks)), left + 19, top + 64, textColor, false);
        // Without a new record, the line shows how far the run was behind the best time, prefixed
        // with "+".
        Component result = newRecord ? Component.m_237115_(
                "hud.fantasyweapons.ember_time.record")
                : Component.m_237113_("+" + EmberThroneTimeText.format(elapsedTicks - bestTicks));
        // Right-aligned so the text ends at the panel's inner right edge, left + 224.
        g.m_280614_(mc.f_91062_, result, left + 224 - mc.f_91062_.m_92852_(result), top + 64,
                titleColor, false);
    }

    private static Component conditionsText() {
        // Hardcore takes precedence over difficulty. Difficulty values 0 to 2 are named, and any
        // other value reads as hard.
        String key = conditions.hardcore() ? "hardcore" : switch (conditions.difficulty()) {
            case 0 -> "peaceful";
            case 1 -> "easy";
            case 2 -> "normal";
            default -> "hard";
        };
        Component result = Component.m_237115_("hud.fantasyweapons.ember_time." + key);
        // Banner and malice tags are each appended after a " · " separator.
        if (conditions.banner()) result = result.m_6881_().m_130946_(" \u00b7 ")
                .m_7220_(Component.m_237115_("hud.fantasyweapons.ember_time.banner"));
        if (conditions.malice() > 0) result = result.m_6881_().m_130946_(" \u00b7 ")
                .m_7220_(Component.m_237110_(
                        "hud.fantasyweapons.ember_time.malice", roman(conditions.malice())));
        return result;
    }

    private static String roman(int value) {
        // Every value above 2 renders as III; the only caller passes positive malice values.
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            default -> "III";
        };
    }
}
