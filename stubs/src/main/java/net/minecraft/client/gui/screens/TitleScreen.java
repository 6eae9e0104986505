// Stand-in for Minecraft's TitleScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.m_237115_("narrator.screen.title")); }

    /** CUBE_MAP */ public static final net.minecraft.client.renderer.CubeMap f_96716_ =
            new net.minecraft.client.renderer.CubeMap(new net.minecraft.resources.ResourceLocation("textures/gui/title/background/panorama"));
}
