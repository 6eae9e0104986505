// Stand-in for Minecraft's MobEffects: the vanilla effects this mod applies.
package net.minecraft.world.effect;

/**
 * These effects are plain MobEffects whose tick hook does nothing and which carry no attribute
 * modifiers, so regeneration heals nothing and speed or strength change no stats, unlike vanilla.
 */
public final class MobEffects {
    /** MOVEMENT_SPEED */ public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x7CAFC6);
    /** MOVEMENT_SLOWDOWN */ public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81);
    /** REGENERATION */ public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    /** FIRE_RESISTANCE */ public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xE49A3A);
    /** NIGHT_VISION */ public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x1F1FA1);
    /** DAMAGE_RESISTANCE */ public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x99453A);
    public static final MobEffect DAMAGE_RESISTANCE = f_19606_;
    /** HUNGER */ public static final MobEffect f_19612_ = new MobEffect(MobEffectCategory.HARMFUL, 0x587653);
    /** WEAKNESS */ public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 0x484D48);
    /** ABSORPTION */ public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5);
    /** GLOWING */ public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061);

    private MobEffects() {}
    /** DAMAGE_BOOST */ public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700);
    // Other vanilla effects this mod names, known here by their field names.
    public static final MobEffect f_19599_ = new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217);
    public static final MobEffect f_19620_ = new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF);
    public static final MobEffect f_19621_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x339900);
    public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 0x292721);
}
