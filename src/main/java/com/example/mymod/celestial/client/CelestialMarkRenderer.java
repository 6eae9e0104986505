/*
 * Keeps a client-side table of celestial marks keyed by target UUID, each holding an entity id and
 * an expiry time taken from the level. Incoming updates add, replace or remove entries; every
 * client tick prunes expired ones, and leaving the level or logging out clears the table. At the
 * AFTER_PARTICLES stage each mark whose entity is loaded, living and matches the stored UUID gets
 * a spinning ground seal at its feet and a crest above its head, and both texture batches are
 * flushed once at the end.
 */
package com.example.mymod.celestial.client;

import com.example.mymod.client.FxBuffers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static event handlers on the Forge bus for the client side only.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialMarkRenderer {
    private static final ResourceLocation SEAL_TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/effect/celestial_mark_seal.png");
    private static final ResourceLocation GROUND_TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/effect/celestial_mark_ground.png");
    /**
     * Keyed by UUID so a repeat update for the same target replaces its mark instead of adding a
     * second one.
     */
    private static final Map<UUID, MarkState> MARKS = new HashMap<>();

    private CelestialMarkRenderer() {}

    /**
     * A non-positive duration removes the target's mark. Otherwise the expiry is now plus
     * duration: now 1000 and duration 60 gives 1060, kept through time 1060 and pruned once time
     * reaches 1061.
     */
    public static void update(int entityId, UUID targetId, int durationTicks) {
        if (durationTicks <= 0) {
            MARKS.remove(targetId);
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level, now is 0; the tick handler clears the table anyway while the level is
        // missing.
        long now = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        MARKS.put(targetId, new MarkState(entityId, now + durationTicks));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase prunes, so expiry is checked once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            MARKS.clear();
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        // Strict greater-than keeps a mark alive through its own expiry tick.
        MARKS.values().removeIf(state -> now > state.expiresAt);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        MARKS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Returning early also skips the flushes, which is fine because nothing was drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || MARKS.isEmpty()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        float partialTick = event.getPartialTick();
        // Adding partialTick makes the spin and pulse move smoothly between ticks.
        float time = minecraft.f_91073_.m_46467_() + partialTick;

        Iterator<Map.Entry<UUID, MarkState>> iterator = MARKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, MarkState> entry = iterator.next();
            Entity entity = minecraft.f_91073_.m_6815_(entry.getValue().entityId());
            // Entity not loaded on the client; keep the mark until it expires
            if (entity == null) {
                continue;
            }
            // Drops the mark if the entity is not a LivingEntity, fails the m_6084_ check, or its
            // UUID no longer matches the key, meaning the id now belongs to another entity.
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()
                    || !living.m_20148_().equals(entry.getKey())) {
                iterator.remove();
                continue;
            }

            // Each axis mixes the two stored coordinates by partialTick, then subtracts the camera
            // coordinate to give a camera-relative offset.
            double x = Mth.m_14139_(partialTick, living.f_19854_, living.m_20185_()) - camera.f_82479_;
            double y = Mth.m_14139_(partialTick, living.f_19855_, living.m_20186_()) - camera.f_82480_;
            double z = Mth.m_14139_(partialTick, living.f_19856_, living.m_20189_()) - camera.f_82481_;
            float pulse = 1.0F + Mth.m_14031_(time * 0.12F) * 0.045F;
            // Sizes have floors: width 0.6 gives 0.84 and 0.432, raised to 1.45 and 0.72; width
            // 2.0 gives 2.8 and 1.44. Pulse then scales both by 1 ± 0.045.
            float groundSize = Math.max(1.45F, living.m_20205_() * 1.40F) * pulse;
            float crestSize = Math.max(0.72F, living.m_20205_() * 0.72F) * pulse;

            // The small lift keeps the ground seal just above the surface; the crest sits 0.72
            // above the m_20206_ height.
            renderGroundSeal(poseStack, buffers, x, y + 0.025D, z, groundSize, time);
            renderCrest(poseStack, buffers, x, y + living.m_20206_() + 0.72D, z, crestSize, minecraft);
        }
        // Flushing after the loop batches every mark into one draw per texture.
        buffers.m_109912_(RenderType.m_234338_(GROUND_TEXTURE));
        buffers.m_109912_(RenderType.m_234338_(SEAL_TEXTURE));
    }

    private static void renderGroundSeal(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                         double x, double y, double z, float size, float time) {
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        // The 90-degree turn reaches the vertices first and the time spin second; swapping them
        // changes the spin axis.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(time * 0.42F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        drawQuad(poseStack, buffers.m_6299_(RenderType.m_234338_(GROUND_TEXTURE)), size, 0.82F);
        poseStack.m_85849_();
    }

    private static void renderCrest(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                    double x, double y, double z, float size, Minecraft minecraft) {
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        // The crest takes the rotation from m_253208_ instead of spinning with time.
        poseStack.m_252781_(minecraft.m_91290_().m_253208_());
        drawQuad(poseStack, buffers.m_6299_(RenderType.m_234338_(SEAL_TEXTURE)), size, 0.94F);
        poseStack.m_85849_();
    }

    /**
     * Builds a square of side size centred on the origin at z 0; v is 1 at -half and 0 at +half,
     * so the texture's top sits at +y.
     */
    private static void drawQuad(PoseStack poseStack, VertexConsumer consumer, float size, float alpha) {
        float half = size * 0.5F;
        PoseStack.Pose pose = poseStack.m_85850_();
        vertex(consumer, pose, -half, -half, 0.0F, 0.0F, 1.0F, alpha);
        vertex(consumer, pose, half, -half, 0.0F, 1.0F, 1.0F, alpha);
        vertex(consumer, pose, half, half, 0.0F, 1.0F, 0.0F, alpha);
        vertex(consumer, pose, -half, half, 0.0F, 0.0F, 0.0F, alpha);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, float alpha) {
        // Every vertex gets the same warm tint (1, 0.92, 0.68), the given alpha, a fixed light
        // value and a normal along +z.
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_85950_(1.0F, 0.92F, 0.68F, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * entityId finds the entity for drawing; expiresAt is compared with the level time on each
     * tick.
     */
    private record MarkState(int entityId, long expiresAt) {}
}
