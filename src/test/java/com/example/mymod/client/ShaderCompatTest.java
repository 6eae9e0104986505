/*
 * Checks ShaderCompat.defer against IrisApi.packInUse. With a pack in use, a draw deferred after
 * AFTER_ENTITIES runs only at AFTER_LEVEL, with the (1, 2, 3) pose it was deferred under, even
 * though AFTER_LEVEL is posted with a fresh PoseStack. With no pack the second draw adds nothing
 * by the end of AFTER_LEVEL. stage posts the event with a new Matrix4f and a new Camera.
 */
package com.example.mymod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Camera;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ShaderCompatTest {
    private static void stage(RenderLevelStageEvent.Stage stage, PoseStack pose) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, new Matrix4f(), 0, 0F, new Camera()));
    }

    @Test
    void deferredDrawsReplayAfterTheLevelOnlyWhileAPackIsInUse() {
        Host.boot(line -> {}, false);
        List<Vector3f> drawnAt = new ArrayList<>();
        PoseStack world = new PoseStack();
        world.m_85837_(1, 2, 3);
        try {
            // packInUse is static, so the finally block resets it to false for any later test.
            IrisApi.packInUse = true;
            stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, world);
            ShaderCompat.defer(world, (pose, buffers) -> drawnAt.add(pose.m_85850_().m_252922_().getTranslation(new Vector3f())));
            // Nothing is drawn when defer is called; the draw waits for AFTER_LEVEL.
            assertEquals(0, drawnAt.size());
            stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, new PoseStack());
            assertEquals(List.of(new Vector3f(1, 2, 3)), drawnAt);

            IrisApi.packInUse = false;
            stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, world);
            ShaderCompat.defer(world, (pose, buffers) -> drawnAt.add(new Vector3f()));
            stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, new PoseStack());
            assertEquals(1, drawnAt.size());
        } finally {
            IrisApi.packInUse = false;
        }
    }
}
