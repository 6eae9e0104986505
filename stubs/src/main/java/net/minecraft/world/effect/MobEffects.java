// Stand-in for Minecraft's MobEffects: the vanilla effects this mod names.
package net.minecraft.world.effect;

public final class MobEffects {
    private MobEffects() {}

    /** NIGHT_VISION */ public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x1F1FA1);
}
