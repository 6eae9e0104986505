// Stand-in for Minecraft's InventoryScreen: drawing an entity in a screen is a no-op.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public class InventoryScreen extends Screen {
    public InventoryScreen() { super(Component.m_237115_("container.crafting")); }

    /** renderEntityInInventory */
    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose, Quaternionf camera, LivingEntity entity) {}
}
