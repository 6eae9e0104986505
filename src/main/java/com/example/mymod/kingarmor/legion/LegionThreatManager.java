/*
 * Remembers, for each player, the living entity that last hurt them, so legion leaders can fall
 * back on it as a target. The hurt hook records an attacker with a 200-tick expiry for players who
 * wear the full set or own guards, skipping self-damage, owned entities and allies. recentThreat
 * resolves the record to a live entity and wasRecentlyThreatened tests how recent the hit was.
 * Records are dropped on logout, on server stop and when a lookup finds them stale.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionThreatManager {
    private static final long THREAT_MEMORY_TICKS = 200L;
    /**
     * Holds one record per player; a newer hit replaces the earlier attacker.
     */
    private static final Map<UUID, ThreatRecord> RECENT_THREATS = new HashMap<>();

    private LegionThreatManager() {
    }

    private record ThreatRecord(UUID targetId, long expiresAt) {
    }

    @SubscribeEvent
    public static void onKingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer king)) {
            return;
        }
        if (!KingsFullSetBonusHandler.isWearingFullKingsSet(king) && KingGuardTracker.ownedGuards(king.m_20148_()).isEmpty()) {
            return;
        }
        Entity source = event.getSource().m_7639_();
        if (!(source instanceof LivingEntity attacker)) {
            return;
        }
        if (attacker == king || LegionRelations.isOwnedBy(attacker, king.m_20148_())) {
            return;
        }
        if (EmberThroneTeamRules.areAllied(attacker, king)) {
            return;
        }
        RECENT_THREATS.put(king.m_20148_(),
                new ThreatRecord(attacker.m_20148_(), king.m_9236_().m_46467_() + THREAT_MEMORY_TICKS));
    }

    public static Optional<LivingEntity> recentThreat(ServerPlayer owner) {
        ThreatRecord record = RECENT_THREATS.get(owner.m_20148_());
        // A missing or expired record is removed and yields empty, as is one whose entity is gone
        // or dead; outside a server level the record is kept.
        if (record == null || record.expiresAt() < owner.m_9236_().m_46467_()) {
            RECENT_THREATS.remove(owner.m_20148_());
            return Optional.empty();
        }
        if (owner.m_9236_() instanceof ServerLevel level) {
            Entity entity = level.m_8791_(record.targetId());
            if (entity instanceof LivingEntity living && living.m_6084_()) {
                return Optional.of(living);
            }
            RECENT_THREATS.remove(owner.m_20148_());
        }
        return Optional.empty();
    }

    public static boolean wasRecentlyThreatened(ServerPlayer owner, long withinTicks) {
        ThreatRecord record = RECENT_THREATS.get(owner.m_20148_());
        long now = owner.m_9236_().m_46467_();
        // Subtracting 200 from the expiry recovers the hit time; e.g. a hit at 1000 with
        // withinTicks 80 stays true through tick 1080. Nothing is removed here.
        return record != null
                && record.expiresAt() >= now
                && record.expiresAt() - THREAT_MEMORY_TICKS + withinTicks >= now;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        RECENT_THREATS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RECENT_THREATS.clear();
    }
}
