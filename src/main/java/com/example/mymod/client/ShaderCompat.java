package com.example.mymod.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Compatibility with Iris shader packs.
 *
 * <p>Iris is detected through {@code net.irisshaders.iris.api.v0.IrisApi}, looked up
 * reflectively so the mod runs without it. While a pack is in use, world effects are
 * queued through {@link #defer} and replayed, together with a {@link LateWorld} event,
 * after {@code AFTER_LEVEL} with the saved level pose and the event's projection.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShaderCompat {

    private ShaderCompat() {}

    private static Object iris;
    private static Method packInUse;
    private static Method shadowPass;
    /**
     * This is set before the lookup is tried, so a failed lookup is never retried.
     */
    private static boolean looked;

    /** True while an Iris shader pack is in use. */
    public static boolean shaderPackActive() {
        lookUp();
        if (packInUse == null) return false;
        try {
            return (Boolean) packInUse.invoke(iris);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // One failure disables this check for the rest of the session, since lookUp never runs
            // again.
            packInUse = null;
            return false;
        }
    }

    /** True while Iris is rendering its shadow pass. */
    public static boolean shadowPass() {
        lookUp();
        if (shadowPass == null) return false;
        try {
            return (Boolean) shadowPass.invoke(iris);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            shadowPass = null;
            return false;
        }
    }

    private static void lookUp() {
        if (looked) return;
        looked = true;
        try {
            // LinkageError is caught too, because loading the Iris class can fail while it links.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            iris = api.getMethod("getInstance").invoke(null);
            packInUse = api.getMethod("isShaderPackInUse");
            shadowPass = api.getMethod("isRenderingShadowPass");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Iris is not available; both checks then report false.
            iris = null;
            packInUse = null;
            shadowPass = null;
        }
    }

    // ----------------------------------------------------------------------------------
    //  Deferring world-space effects to the late world pass
    // ----------------------------------------------------------------------------------

    /**
     * Whether world-space effects should be queued through {@link #defer} instead of
     * being drawn directly.
     */
    public static boolean deferWorldFx() {
        // Without a pack, onStage discards the queue unreplayed, so queuing only pays while this
        // holds.
        return shaderPackActive();
    }

    /** One deferred world draw, with the transform it was queued with. */
    private record Deferred(Matrix4f pose, BiConsumer<PoseStack, MultiBufferSource> draw) {}

    /**
     * This is emptied at every AFTER_LEVEL, replayed or not, so draws never carry into the next
     * frame.
     */
    private static final List<Deferred> QUEUE = new ArrayList<>();

    /**
     * This matrix is mutable and shared, so levelPose() hands out copies only.
     */
    private static final Matrix4f LEVEL_POSE = new Matrix4f();
    private static boolean havePose;

    /**
     * A copy of the pose from the most recent level render stage before {@code AFTER_LEVEL}.
     */
    public static Matrix4f levelPose() {
        return new Matrix4f(LEVEL_POSE);
    }

    /**
     * Queues a draw for the late world pass.
     *
     * <p>The current model-view matrix is combined with the top of {@code pose}; {@code draw}
     * later receives a fresh {@link PoseStack} holding that transform and the level buffer
     * source. Nothing is queued during Iris's shadow pass.
     */
    public static void defer(PoseStack pose, BiConsumer<PoseStack, MultiBufferSource> draw) {
        // Draws issued during the shadow pass are dropped and never replayed.
        if (shadowPass()) return;
        // The model-view matrix is baked into the stored pose here, because latePass resets
        // model-view to identity before replaying.
        Matrix4f m = new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(pose.m_85850_().m_252922_());
        QUEUE.add(new Deferred(m, draw));
    }

    // ----------------------------------------------------------------------------------
    //  The late world pass
    // ----------------------------------------------------------------------------------

    /**
     * Posted once per frame while a shader pack is in use, before the queued draws are
     * replayed.
     */
    public static final class LateWorld extends Event {
        private final PoseStack levelPose;
        private final Camera camera;
        private final float partialTick;

        /**
         * Only ShaderCompat creates this event.
         */
        LateWorld(PoseStack levelPose, Camera camera, float partialTick) {
            this.levelPose = levelPose;
            this.camera = camera;
            this.partialTick = partialTick;
        }

        /** A fresh stack holding {@link #levelPose()}'s transform. */
        public PoseStack levelPose() { return levelPose; }

        /** The camera of this frame. */
        public Camera camera() { return camera; }

        public float partialTick() { return partialTick; }
    }

    /**
     * HIGHEST priority saves the pose before other listeners of each stage run. At AFTER_LEVEL, it
     * lets the late pass run before them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStage(RenderLevelStageEvent event) {
        var stage = event.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // Every earlier stage overwrites this, so the last stage before AFTER_LEVEL wins.
            LEVEL_POSE.set(event.getPoseStack().m_85850_().m_252922_());
            havePose = true;
            return;
        }
        // Without a pose from this frame or without a pack, queued draws are discarded, not drawn.
        if (!havePose || !shaderPackActive()) {
            QUEUE.clear();
            havePose = false;
            return;
        }
        // This is reset before the replay, so even if latePass throws, the next frame must save a
        // fresh pose.
        havePose = false;
        try {
            latePass(event);
        } finally {
            QUEUE.clear();
        }
    }

    private static void latePass(RenderLevelStageEvent afterLevel) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level, nothing is drawn, and onStage still clears the queue.
        if (mc.f_91073_ == null) return;

        mc.m_91385_().m_83947_(true);

        // These are saved here and restored in the finally block for rendering that follows.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        RenderSystem.setProjectionMatrix(
                new Matrix4f(afterLevel.getProjectionMatrix()), VertexSorting.f_276450_);

        // The deferred poses already include the model-view matrix, so reset it to identity.
        PoseStack modelview = RenderSystem.getModelViewStack();
        modelview.m_85836_();
        modelview.m_166856_();
        RenderSystem.applyModelViewMatrix();

        RenderSystem.setShaderColor(1, 1, 1, 1);

        try {
            PoseStack view = new PoseStack();
            view.m_85850_().m_252922_().set(LEVEL_POSE);

            // The event is posted before the queued draws, so its listeners draw first.
            MinecraftForge.EVENT_BUS.post(
                    new LateWorld(view, afterLevel.getCamera(), afterLevel.getPartialTick()));

            if (!QUEUE.isEmpty()) {
                MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
                for (Deferred draw : QUEUE) {
                    // A fresh stack per draw stops one draw's pose changes from reaching the next.
                    PoseStack pose = new PoseStack();
                    pose.m_85850_().m_252922_().set(draw.pose);
                    draw.draw.accept(pose, buffers);
                }
                buffers.m_109911_();
            }
        } finally {
            // The finally block restores model-view and projection even if a listener or draw
            // throws.
            modelview.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
            // Blend, depth and cull are forced to fixed values rather than their earlier state.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
        }
    }

    /** Runs {@code draw} with depth clamping enabled. */
    public static void withDepthClamp(Runnable draw) {
        // 34383 is GL_DEPTH_CLAMP
        GL11.glEnable(34383);
        // Clamping is always disabled afterwards, even if it was enabled before the call.
        try {
            draw.run();
        } finally {
            GL11.glDisable(34383);
        }
    }
}
