/*
 * Short-circuits the overlay lookup for living entities that pass both counter checks and that
 * RebirthClient.cutRecently reports for their id. The returned overlay keeps the whiteness-based
 * part but uses false for the second part.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.RebirthSword.client.RebirthClient;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 刚被此剑斩过、正在受击且未处于死亡动画的生物,叠加纹理去掉红色受击色,只保留白闪;
 *  其余情况原样放行。 */
@Mixin(LivingEntityRenderer.class)
public abstract class RebirthHurtTintMixin {

    @Inject(method = "getOverlayCoords", at = @At("HEAD"), cancellable = true)
    private static void fantasyweapons$rebirthTint(LivingEntity entity, float whiteness,
                                                   CallbackInfoReturnable<Integer> cir) {
        // Both counter checks run before the id lookup, so RebirthClient is only asked about
        // entities already past them.
        if (entity.f_20916_ > 0 && entity.f_20919_ <= 0
                && RebirthClient.cutRecently(entity.m_19879_())) {
            // Setting the return value cancels the vanilla computation for this call only.
            cir.setReturnValue(OverlayTexture.m_118093_(OverlayTexture.m_118088_(whiteness),
                    OverlayTexture.m_118096_(false)));
        }
    }
}
