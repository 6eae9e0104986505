// Stand-in for Minecraft's horse Variant: the coat colours.
package net.minecraft.world.entity.animal.horse;

public enum Variant { WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN }
