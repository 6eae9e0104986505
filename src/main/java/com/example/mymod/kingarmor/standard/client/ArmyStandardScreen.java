/*
 * Client screen built from the values the server sent when the standard was used. It draws the
 * title, the legion id, the raised or lowered state, and either the remaining cooldown or the next
 * mode. Enter sends the stored command to the server, which checks the held standard and the
 * cooldown again, and then the screen closes.
 */
package com.example.mymod.kingarmor.standard.client;

import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The army standard: shows the legion it calls, whether it stands raised and how long until it
 * can be raised again; Enter runs the standard's command (rally or dismiss), Escape closes.
 */
public final class ArmyStandardScreen extends Screen {
    private final boolean active;
    private final String legionId;
    private final ArmyStandardSummonMode mode;
    private final String command;
    /**
     * Set once when the screen opens and not counted down while it stays open.
     */
    private final int cooldownTicks;

    public ArmyStandardScreen(boolean active, String legionId, ArmyStandardSummonMode mode, String command, int cooldownTicks) {
        super(Component.m_237115_("gui.fantasyweapons.army_standard.title"));
        this.active = active;
        this.legionId = legionId;
        this.mode = mode;
        this.command = command;
        this.cooldownTicks = cooldownTicks;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first so the text lines below draw over it.
        this.m_280273_(g);
        int x = this.f_96543_ / 2;
        g.m_280653_(this.f_96547_, this.f_96539_, x, 30, 0xFFE3B65E);
        g.m_280653_(this.f_96547_, Component.m_237110_("gui.fantasyweapons.army_standard.legion", legionId), x, 56, 0xFFFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.army_standard."
                + (active ? "raised" : "lowered")), x, 70, 0xFFC8B8A0);
        // Ticks round up to whole seconds: 21 ticks shows 2, and 20 shows 1.
        g.m_280653_(this.f_96547_, cooldownTicks > 0
                ? Component.m_237110_("gui.fantasyweapons.army_standard.cooldown", (cooldownTicks + 19) / 20)
                : Component.m_237115_("gui.fantasyweapons.army_standard.mode." + mode.name().toLowerCase(java.util.Locale.ROOT)),
                x, 90, cooldownTicks > 0 ? 0xFF8C8070 : 0xFFFFD27A);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter (257) or keypad Enter (335) raises the standard when it is ready.
        if ((keyCode == 257 || keyCode == 335) && cooldownTicks <= 0 && command != null && !command.isBlank()) {
            Minecraft mc = Minecraft.m_91087_();
            // The command is sent without its leading slash; with no local player nothing is sent,
            // but the screen still closes.
            if (mc.f_91074_ != null) mc.f_91074_.f_108617_.m_246623_(command.startsWith("/") ? command.substring(1) : command);
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
