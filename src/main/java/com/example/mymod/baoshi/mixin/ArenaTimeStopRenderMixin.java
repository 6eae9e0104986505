/*
 * Hooks the start of every entity render and hands the call, with all its arguments, to
 * ArenaTimeStopClient.redraw. If redraw reports that it drew the entity, the vanilla render for
 * that entity is cancelled; otherwise vanilla continues unchanged.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.kingarmor.boss.client.arena.ArenaTimeStopClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets {@link ArenaTimeStopClient} draw an entity itself; vanilla rendering is
 *  skipped whenever it does. */
@Mixin(EntityRenderDispatcher.class)
abstract class ArenaTimeStopRenderMixin {

    /**
     * HEAD with cancellable is needed so the vanilla body can be skipped entirely rather than
     * drawn on top of.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void fantasyweapons$timeStop(Entity entity, double x, double y, double z,
                                         float yaw, float partial, PoseStack pose,
                                         MultiBufferSource buffers, int light,
                                         CallbackInfo ci) {
        // The dispatcher is passed as this instance so redraw can render through the same
        // dispatcher.
        if (ArenaTimeStopClient.redraw((EntityRenderDispatcher) (Object) this, entity,
                x, y, z, yaw, partial, pose, buffers, light)) {
            ci.cancel();
        }
    }
}
