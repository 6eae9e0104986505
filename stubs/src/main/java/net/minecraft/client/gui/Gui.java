// Stand-in for Minecraft's Gui: the in-game HUD and its chat.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    /** getChat */ public ChatComponent m_93076_() { return chat; }
    /** getGuiTicks: the client level's tick count */
    public int m_93079_() { var level = net.minecraft.client.Minecraft.m_91087_().f_91073_; return level == null ? 0 : (int) level.m_46467_(); }
}
