// Stand-in for Minecraft's TitleScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.renderer.CubeMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class TitleScreen extends Screen {
    /** CUBE_MAP */ public static final CubeMap f_96716_ = new CubeMap(new ResourceLocation("textures/gui/title/background/panorama"));

    public TitleScreen() { super(Component.m_237115_("narrator.screen.title")); }
}
