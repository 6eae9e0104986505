// Stand-in for Minecraft's MobEffects: the vanilla effects this mod applies.
package net.minecraft.world.effect;

public final class MobEffects {
    /** MOVEMENT_SPEED */ public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF);
    /** DAMAGE_BOOST */ public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700);
    /** REGENERATION */ public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    /** MOVEMENT_SLOWDOWN */ public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81);
    /** DAMAGE_RESISTANCE */ public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x99453A);
    /** WEAKNESS */ public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 0x484D48);
    /** GLOWING */ public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061);

    private MobEffects() {}
}
