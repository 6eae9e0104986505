/*
 * A small modal screen with one masked text field. Enter sends the typed text to the server as an
 * unlock action, then closes the screen. Empty text closes the screen without sending anything.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.networking.EmberArenaActionPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The small password box for unlocking the arena. */
public final class EmberArenaPasswordScreen extends Screen {

    private EditBox field;

    public EmberArenaPasswordScreen() {
        super(Component.m_237115_("gui.fantasyweapons.ember_arena.password.title"));
    }

    @Override
    protected void m_7856_() {
        int w = 160;
        // The field is 160 wide, centred horizontally and placed just above the vertical centre,
        // so it sits inside the 64-tall panel drawn in render.
        field = new EditBox(this.f_96547_, (this.f_96543_ - w) / 2, this.f_96544_ / 2 - 6, w, 18, this.f_96539_);
        this.field.m_94199_(64);
        // Only the display is masked, one bullet per character; the field's value stays the typed
        // text.
        this.field.m_94149_((text, offset) -> FormattedCharSequence.m_13714_("•".repeat(text.length()), Style.f_131099_));
        this.m_142416_(this.field);
        this.m_264313_(this.field);
    }

    private void submit() {
        String text = this.field.m_94155_();
        if (!text.isEmpty()) {
            EmberArenaClient.send(EmberArenaActionPacket.unlock(text));
        }
        // The screen closes whether or not anything was sent.
        this.m_7379_();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // These are the GLFW codes for Enter and keypad Enter.
        if (key == 257 || key == 335) {
            this.submit();
            return true;
        }
        // Other keys, Escape among them, go to the default handling.
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int w = 196;
        int h = 64;
        int x = (this.f_96543_ - w) / 2;
        int y = this.f_96544_ / 2 - 34;
        g.m_280509_(x, y, x + w, y + h, 0xE6130E0C);
        // Four one-pixel rectangles frame the panel.
        g.m_280509_(x, y, x + w, y + 1, 0xFF4A3830);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF4A3830);
        g.m_280509_(x, y, x + 1, y + h, 0xFF4A3830);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFF4A3830);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 9, 0xFFE3B65E);
        g.m_280653_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.ember_arena.password.hint"), this.f_96543_ / 2, y + h - 12, 0xFF9C8E80);
        // The widgets are drawn last so the field appears over the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
