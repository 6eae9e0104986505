package com.example.mymod.YingJie;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stationary afterimages (decoys) left where a player stood: each keeps the pose it was taken in
 * until its time runs out or the server removes it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class AfterimageRenderer {

    /** A frozen copy of where and how the player stood. */
    record Decoy(int entityId, Vec3 position, float yaw, float bodyYaw, long expiresAt) {}

    private static final Map<Integer, Decoy> DECOYS = new ConcurrentHashMap<>();

    private AfterimageRenderer() {}

    public static void addStationaryDecoy(int key, Player player, int durationTicks) {
        long now = player.m_9236_().m_46467_();
        DECOYS.put(key, new Decoy(player.m_19879_(), player.m_20182_(), player.m_146908_(), player.f_20883_,
                now + Math.max(1, durationTicks)));
    }

    /** An afterimage of an entity this client sees, left where it stands now; it replaces an older one of the same entity. */
    public static void triggerAfterimage(int entityId, int durationTicks) {
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(entityId) instanceof LivingEntity living)) return;
        DECOYS.put(entityId, new Decoy(entityId, living.m_20182_(), living.m_146908_(), living.f_20883_,
                level.m_46467_() + Math.max(1, durationTicks)));
    }

    public static void removeStationaryDecoy(int key) {
        DECOYS.remove(key);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || DECOYS.isEmpty()) return;
        var level = Minecraft.m_91087_().f_91073_;
        // A new world restarts the clock; its decoys are gone.
        if (level == null) {
            DECOYS.clear();
            return;
        }
        long now = level.m_46467_();
        DECOYS.values().removeIf(decoy -> now >= decoy.expiresAt());
    }
}
