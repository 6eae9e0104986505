// Stand-in for Minecraft's GenericDirtMessageScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericDirtMessageScreen extends Screen {
    public GenericDirtMessageScreen(Component message) { super(message); }
}
