// Stand-in for Minecraft's TooltipFlag: only what this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;

    /** isAdvanced */ boolean m_7050_();

    record Default(boolean advanced) implements TooltipFlag {
        /** NORMAL */ public static final Default f_256752_ = new Default(false);

        @Override public boolean m_7050_() { return advanced; }
    }
}
