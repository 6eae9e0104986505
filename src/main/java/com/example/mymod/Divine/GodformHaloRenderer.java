package com.example.mymod.Divine;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the godform halo behind a figure's head. Path 4 (the Mother, apotheosis_path_divine) is the
 * rooted ring of {@link MotherHalo}; the other paths have no halo art yet. A godform player in
 * flight (synced by the server) shines at full intensity.
 */
public final class GodformHaloRenderer {

    /** Godform players in flight, by player UUID; the entity id is kept for the lookup by entity. */
    private static final Map<UUID, Integer> FLYING = new ConcurrentHashMap<>();
    private static final float RESTING = 0.75F;
    /** Behind the head: halo centre offset below the top of the box, and behind the back. */
    private static final double BELOW_TOP = 0.25, BEHIND = 0.35;

    private GodformHaloRenderer() {}

    public static void updateFlightState(int entityId, UUID playerId, boolean flying) {
        if (flying) FLYING.put(playerId, entityId); else FLYING.remove(playerId);
    }

    public static void renderBehindHalo(PoseStack pose, MultiBufferSource buffers, LivingEntity entity,
                                        double time, float bodyYaw, int path) {
        if (path != 4) return;
        float intensity = FLYING.containsKey(entity.m_20148_()) ? 1.0F : RESTING;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        pose.m_85837_(0, entity.m_20206_() - BELOW_TOP, BEHIND);
        MotherHalo.render(pose, time, intensity);
        pose.m_85849_();
    }
}
