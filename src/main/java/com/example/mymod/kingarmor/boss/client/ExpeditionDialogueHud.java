/*
 * Keeps the latest dialogue packet and the world game time it arrived at. Each post event for the
 * health overlay takes the line's age from that time plus the partial tick, turns the age into
 * opacity through alpha, and draws the line. The line is dropped once it has faded. show and the
 * render handler share the two static fields, so calling show restarts the timing for the new
 * line.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.ExpeditionDialoguePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The expedition's spoken lines: a narration line centred on the screen, or a dialogue line above
 * the hotbar with its speaker's name, each fading in, holding and fading out on the server's
 * timing. A new line replaces the one showing.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ExpeditionDialogueHud {

    private ExpeditionDialogueHud() {}

    /**
     * Null when nothing is showing; set by show and cleared once its opacity runs out.
     */
    private static ExpeditionDialoguePacket line;
    private static long shownAt;

    public static void show(ExpeditionDialoguePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        line = packet;
        // Falls back to 0 if no level is loaded yet.
        shownAt = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
    }

    /** Opacity at a tick of the line's life: ramps in, holds, ramps out, then 0. */
    static float alpha(ExpeditionDialoguePacket packet, float age) {
        // Negative durations count as zero.
        int in = Math.max(0, packet.fadeIn());
        int stay = Math.max(0, packet.stay());
        int out = Math.max(0, packet.fadeOut());
        if (age < 0F || age >= in + stay + out) return 0F;
        // This branch needs age below in while age is at least 0, so in is above 0 here. For
        // example, in 10 at age 5 gives 0.5.
        if (age < in) return age / in;
        if (age < in + stay) return 1F;
        // For example, in 10, stay 40 and out 20 at age 60 give 1 − 10/20 = 0.5.
        return out == 0 ? 0F : 1F - (age - in - stay) / out;
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Drawing only after the health overlay draws the line once per frame, not once per
        // overlay.
        if (event.getOverlay() != VanillaGuiOverlay.PLAYER_HEALTH.type() || line == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        float age = mc.f_91073_.m_46467_() - shownAt + event.getPartialTick();
        float a = alpha(line, age);
        if (a <= 0F) {
            // A negative age, when the clock reads earlier than shownAt, keeps the line waiting
            // instead of dropping it.
            if (age > 0F) line = null;
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        // The floor of 4 keeps the alpha byte out of the range below 4, which the font renderer
        // treats as fully opaque.
        int alpha = Mth.m_14045_((int) (a * 255F), 4, 255) << 24;
        Component text = line.message();
        if (line.channel() == ExpeditionDialoguePacket.Channel.NARRATION) {
            // Narration is centred a third of the way down, with no backdrop or speaker.
            g.m_280430_(font, text, (width - font.m_92852_(text)) / 2, height / 3, 0xE8DCC0 | alpha);
            return;
        }
        int y = height - 72;
        int textWidth = font.m_92852_(text);
        // The backdrop reaches 6 pixels past the text on each side and is at most 55% opaque,
        // fading with the text.
        g.m_280509_(width / 2 - textWidth / 2 - 6, y - 4, width / 2 + textWidth / 2 + 6, y + 12,
                (int) (a * 0.55F * 255F) << 24);
        if (line.speaker() != ExpeditionDialoguePacket.Speaker.NONE) {
            // The name comes from a translation key ending in the lowercase speaker constant, and
            // is drawn 14 pixels above the line.
            Component name = Component.m_237115_("speaker.fantasyweapons."
                    + line.speaker().name().toLowerCase(java.util.Locale.ROOT));
            g.m_280430_(font, name, (width - font.m_92852_(name)) / 2, y - 14, 0xF0B050 | alpha);
        }
        g.m_280430_(font, text, (width - textWidth) / 2, y, 0xFFFFFF | alpha);
    }
}
