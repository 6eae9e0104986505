/*
 * Cancels the vanilla cloud pass at its start whenever GrandJudgmentSkyRenderer.hidesClouds
 * returns true, and leaves it alone otherwise.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.trident.GrandJudgmentSkyRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 审判天空特效要求隐藏云层时,跳过 {@code LevelRenderer.renderClouds(...)};否则原样放行。 */
@Mixin(LevelRenderer.class)
public abstract class JudgmentfallCloudsMixin {

    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void fantasyweapons$judgmentfallClouds(PoseStack poseStack, Matrix4f projection,
                                                   float partialTick, double camX, double camY,
                                                   double camZ, CallbackInfo ci) {
        // The check runs every time clouds render, so hiding stops as soon as hidesClouds turns
        // false.
        if (GrandJudgmentSkyRenderer.hidesClouds()) ci.cancel();
    }
}
