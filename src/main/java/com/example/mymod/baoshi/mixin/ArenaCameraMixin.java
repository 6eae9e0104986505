/*
 * Replaces the camera's angles and position with a frame from ArenaDirector.camera once vanilla
 * setup has run, and clears the shadowed flag; when the director returns no frame, vanilla's
 * placement stays untouched.
 */
package com.example.mymod.baoshi.mixin;

import com.example.mymod.kingarmor.boss.client.arena.ArenaDirector;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drives the camera straight off the {@link ArenaDirector}, after vanilla has
 *  placed and angled it. */
@Mixin(Camera.class)
abstract class ArenaCameraMixin {

    /**
     * Shadow of the Camera method that takes a position.
     */
    @Shadow protected abstract void m_90581_(Vec3 pos);

    /**
     * Shadow of the Camera method that takes yaw and pitch.
     */
    @Shadow protected abstract void m_90572_(float yaw, float pitch);

    @Shadow private boolean f_90560_;

    /**
     * Injecting at TAIL means these values overwrite whatever vanilla setup produced for this
     * frame.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void fw$broadcastCamera(BlockGetter level, Entity entity, boolean detachedView,
                                    boolean mirrored, float partial, CallbackInfo ci) {
        var frame = ArenaDirector.camera(partial);
        if (frame == null) return;

        // Angles and position are taken from the same frame, so they always describe one view.
        m_90572_(frame.yaw(), frame.pitch());
        m_90581_(frame.pos());
        // Report the camera as not detached
        f_90560_ = false;
    }
}
