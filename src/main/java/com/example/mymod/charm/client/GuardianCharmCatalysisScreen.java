/*
 * Draws the guardian charm's catalysis panel centred on the window, with the screen title above,
 * the charm stack from the open packet, and the charm's name below it. Each frame lays the canvas
 * out for the current window and shifts drawing so the canvas's core area sits in the middle. It
 * then paints the panel body and outline in one painter batch and finishes with text and the item
 * before popping the canvas.
 */
package com.example.mymod.charm.client;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.GuardianCharmCatalysisOpenPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The guardian charm's catalysis screen: the charm the server named, on a
 * panel; escape closes it.
 */
public class GuardianCharmCatalysisScreen extends Screen {
    private final GuardianCharmCatalysisOpenPacket packet;
    private final WarpCanvas canvas = new WarpCanvas();

    public GuardianCharmCatalysisScreen(GuardianCharmCatalysisOpenPacket packet) {
        super(Component.m_237115_("gui.fantasyweapons.guardian_charm.catalysis"));
        this.packet = packet;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        canvas.layout(f_96541_.m_91268_(), f_96543_, f_96544_);
        // Half the space left around the core area on each axis, so the translation below centres
        // that area in the canvas.
        float ox = (canvas.width - WarpCanvas.CORE_W) * 0.5f, oy = (canvas.height - WarpCanvas.CORE_H) * 0.5f;
        canvas.push(graphics);
        graphics.m_280168_().m_252880_(ox, oy, 0);
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(p, 200, 90, 440, 270, 8, 0x15131A, 0.95f);
        WarpDraw.roundedOutline(p, 200, 90, 440, 270, 8, 0.8f, 0x8FD6A6, 0.9f);
        // Ending the batch draws the panel at this point, so the title, item and name drawn after
        // it land on top of it.
        WarpDraw.end(p);
        WarpDraw.centered(graphics, f_96547_, f_96539_, 320, 104, 1.2f, HudPainter.argb(0xECE5D4, 1), false, 0);
        WarpDraw.item(graphics, packet.charm(), 320, 170, 48, 0);
        WarpDraw.centered(graphics, f_96547_, WarpDraw.plain(packet.charm().m_41786_()), 320, 210, 1, HudPainter.argb(0x8FD6A6, 1), false, 0);
        canvas.pop(graphics);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
