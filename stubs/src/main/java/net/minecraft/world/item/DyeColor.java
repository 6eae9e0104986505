// Stand-in for Minecraft's DyeColor: only what this mod calls.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;
    /** getId */ public int m_41060_() { return ordinal(); }
}
