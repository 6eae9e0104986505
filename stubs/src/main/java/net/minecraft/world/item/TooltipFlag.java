// Stand-in for Minecraft's TooltipFlag: normal or advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** isAdvanced */ boolean m_7050_();

    record Default(boolean advanced) implements TooltipFlag {
        /** NORMAL */ public static final Default f_256752_ = new Default(false);
        /** ADVANCED */ public static final Default f_256730_ = new Default(true);

        @Override public boolean m_7050_() { return advanced; }
    }
}
