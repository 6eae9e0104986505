// Stand-in for Minecraft's TooltipFlag: only what this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;

    /** isAdvanced */ boolean m_7050_();
}
