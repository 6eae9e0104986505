// Stand-in for Minecraft's MobEffects: the vanilla effects this mod names.
package net.minecraft.world.effect;

public class MobEffects {
    /** MOVEMENT_SPEED */ public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF);
    /** DAMAGE_BOOST */ public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700);
    /** DAMAGE_RESISTANCE */ public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0);
}
