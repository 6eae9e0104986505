// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, named by their field.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11668_ = vanilla("f_11668_");
    public static final SoundEvent f_11676_ = vanilla("f_11676_");
    public static final SoundEvent f_11700_ = vanilla("f_11700_");
    public static final SoundEvent f_11913_ = vanilla("f_11913_");
    public static final SoundEvent f_12317_ = vanilla("f_12317_");

    private SoundEvents() {}

    private static SoundEvent vanilla(String field) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", field));
    }
}
