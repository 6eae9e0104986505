// Stand-in for Minecraft's SoundEvents: only the sounds this mod plays; each is named by its field.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    private static SoundEvent of(String field) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", field)); }
    private static Holder<SoundEvent> holder(String field) {
        return Holder.of(ResourceKey.m_135785_(ResourceKey.<SoundEvent>m_135788_(new ResourceLocation("sound_event")), new ResourceLocation("minecraft", field)), of(field));
    }

    public static final SoundEvent f_11678_ = of("f_11678_");
    public static final SoundEvent f_11699_ = of("f_11699_");
    public static final SoundEvent f_11736_ = of("f_11736_");
    public static final SoundEvent f_11871_ = of("f_11871_");
    public static final SoundEvent f_11913_ = of("f_11913_");
    public static final SoundEvent f_11915_ = of("f_11915_");
    public static final SoundEvent f_12344_ = of("f_12344_");
    public static final SoundEvent f_12493_ = of("f_12493_");
    public static final SoundEvent f_12496_ = of("f_12496_");
    public static final SoundEvent f_12521_ = of("f_12521_");
    public static final SoundEvent f_144243_ = of("f_144243_");
    public static final SoundEvent f_276532_ = of("f_276532_");
    public static final Holder<SoundEvent> f_12170_ = holder("f_12170_");
    public static final Holder<SoundEvent> f_12209_ = holder("f_12209_");
    public static final Holder<SoundEvent> f_12210_ = holder("f_12210_");
    public static final Holder<SoundEvent> f_12211_ = holder("f_12211_");
    public static final Holder<SoundEvent> f_12215_ = holder("f_12215_");
    public static final Holder<SoundEvent> f_12217_ = holder("f_12217_");
    /** UI_BUTTON_CLICK */ public static final Holder<SoundEvent> f_12490_ = holder("ui.button.click");
}
