// Stand-in for Minecraft's GenericDirtMessageScreen: a screen that only shows its message.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericDirtMessageScreen extends Screen {
    public GenericDirtMessageScreen(Component message) { super(message); }

    @Override public boolean m_7043_() { return false; }
}
