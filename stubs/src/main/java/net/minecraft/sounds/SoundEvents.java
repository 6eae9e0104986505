// Stand-in for Minecraft's SoundEvents: the vanilla sounds this mod names, known here by their field names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    /** A sound handed out as a registry holder. */
    private static Holder<SoundEvent> held(String name) {
        SoundEvent event = SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
        return new Holder<>() {
            @Override public SoundEvent m_203334_() { return event; }
            @Override public boolean m_203565_(ResourceKey<SoundEvent> key) { return key.m_135782_().equals(event.m_11660_()); }
        };
    }

    public static final SoundEvent f_11699_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11699_"));
    public static final SoundEvent f_11700_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11700_"));
    public static final SoundEvent f_11705_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11705_"));
    public static final SoundEvent f_11736_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11736_"));
    public static final SoundEvent f_11737_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11737_"));
    public static final SoundEvent f_11738_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11738_"));
    public static final SoundEvent f_11739_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11739_"));
    public static final SoundEvent f_11745_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11745_"));
    public static final SoundEvent f_11794_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11794_"));
    public static final SoundEvent f_11824_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11824_"));
    public static final SoundEvent f_11859_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11859_"));
    public static final SoundEvent f_11860_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11860_"));
    public static final SoundEvent f_11874_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11874_"));
    public static final SoundEvent f_11880_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11880_"));
    public static final SoundEvent f_11913_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11913_"));
    public static final SoundEvent f_11937_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11937_"));
    public static final SoundEvent f_11983_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11983_"));
    public static final SoundEvent f_12090_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12090_"));
    public static final Holder<SoundEvent> f_12490_ = held("f_12490_");
    public static final SoundEvent f_12521_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12521_"));
    public static final SoundEvent f_144050_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_144050_"));
    public static final SoundEvent f_144206_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_144206_"));
    public static final SoundEvent f_215762_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_215762_"));
    public static final SoundEvent f_215771_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_215771_"));
    public static final SoundEvent f_215772_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_215772_"));
    public static final SoundEvent f_215778_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_215778_"));
    public static final SoundEvent f_276532_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_276532_"));
}
