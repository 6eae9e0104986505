// Stand-in for Minecraft's PauseScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showMenu) { super(Component.m_237115_("menu.game")); }
}
