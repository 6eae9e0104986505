/*
 * Checks that a skeleton tagged in its persistent data as a rank-3 yueshen guard owned by the
 * player starts the full-moon art on its own once it has a target. The test spawns the leader and
 * two zombies near the player and points the leader at the nearer zombie. It then ticks until
 * ChampionArts reports the moon running on the leader, and finally checks that the cast left a
 * ready-at time on the king's data rather than on the leader's.
 */
package com.example.mymod.kingarmor.boss;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.legion.LegionManager;
import host.Host;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class LegionChampionArtsTest {
    @Test
    void anOwnedHighRankYueshenLeaderCastsTheFullMoonOnItsFoeOutsideAnEncounter() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer king = host.player();
        Skeleton leader = EntityType.f_20524_.m_20615_(host.level());
        // These tags tie the skeleton to the player as its owner, put it in the yueshen legion
        // with a legion id, and set rank 3 under LegionManager.RANK.
        leader.getPersistentData().m_128379_("IsKingGuard", true);
        leader.getPersistentData().m_128362_("OwnerUUID", king.m_20148_());
        leader.getPersistentData().m_128359_("LegionType", "yueshen");
        leader.getPersistentData().m_128362_("fantasyweapons:legion_id", UUID.randomUUID());
        leader.getPersistentData().m_128405_(LegionManager.RANK, 3);
        leader.m_6034_(king.m_20185_() + 4, king.m_20186_(), king.m_20189_());
        host.level().m_7967_(leader);
        Zombie foe = zombie(host, king.m_20185_() + 10, king.m_20189_());
        // A second zombie stands two blocks past the foe and one block over; the leader is never
        // pointed at it.
        zombie(host, king.m_20185_() + 12, king.m_20189_() + 1);
        leader.m_6710_(foe);
        // Checked before any tick, so the king starts with the art available.
        assertTrue(LegionChampionArts.moonReady(king));
        // Stops at the first tick the moon runs, after at most 60 ticks (three seconds at 20 ticks
        // a second), so the cast must begin within that window.
        for (int i = 0; i < 60 && !ChampionArts.moonRunning(leader); i++) host.tick(1);
        assertTrue(ChampionArts.moonRunning(leader));
        // A positive ready-at time shows the cast was recorded on the king's data.
        assertTrue(king.getPersistentData().m_128454_("fantasyweapons:legion_full_moon_ready_at") > 0L);
    }

    /**
     * Spawns a zombie at the player's height at the given x and z, in the same level as the
     * player.
     */
    private static Zombie zombie(Host host, double x, double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level());
        zombie.m_6034_(x, host.player().m_20186_(), z);
        host.level().m_7967_(zombie);
        return zombie;
    }
}
