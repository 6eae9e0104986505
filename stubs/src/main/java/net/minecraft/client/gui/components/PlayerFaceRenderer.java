// Stand-in for Minecraft's PlayerFaceRenderer: drawing a face does nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    public static void draw(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {}
}
