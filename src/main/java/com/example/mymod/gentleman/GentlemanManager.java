package com.example.mymod.gentleman;

import com.example.mymod.gentleman.entity.GentlemanBellPriestEntity;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanPilgrimEntity;
import com.example.mymod.gentleman.entity.GentlemanWindmillEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The court's guardians (elite, pilgrims, bell priests, windmills) belong to one attempt at the
 * Gentleman through the same persistent tag the knight carries, ATTEMPT.
 */
public final class GentlemanManager {

    public static final String ATTEMPT = "fantasyweapons:gentleman_attempt";

    private GentlemanManager() {}

    /** Guardians of the attempt still standing. */
    public static int effectiveGuardians(UUID attempt) {
        return guardians(attempt).size();
    }

    /** The knight razes the field: every guardian of the attempt is slain. */
    public static void razeField(UUID attempt) {
        for (LivingEntity guardian : guardians(attempt)) guardian.m_6074_();
    }

    private static List<LivingEntity> guardians(UUID attempt) {
        List<LivingEntity> out = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (attempt == null || server == null) return out;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof LivingEntity living && living.m_6084_() && isGuardian(living)
                        && living.getPersistentData().m_128403_(ATTEMPT)
                        && attempt.equals(living.getPersistentData().m_128342_(ATTEMPT))) {
                    out.add(living);
                }
            }
        }
        return out;
    }

    private static boolean isGuardian(Entity entity) {
        return entity instanceof GentlemanEliteEntity || entity instanceof GentlemanPilgrimEntity
                || entity instanceof GentlemanBellPriestEntity || entity instanceof GentlemanWindmillEntity;
    }
}
