/*
 * Tests the assault of huguan leaders. Each leader is a rank-3 skeleton flagged as the king's
 * huguan guard with its own legion id, and it is given a zombie as target before the host ticks
 * 20. The first test wants the foe hurt and the leader standing past it. The second sets leaders
 * and foes on both sides of the king and wants only one strike, since a gap after the first
 * assault holds the other back.
 */
package com.example.mymod.kingarmor.legion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class LegionHuguanAssaultTest {
    @Test
    void aHighRankHuguanLeaderBlinksBehindItsTargetAndStrikesIt() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer king = host.player();
        // The foe is at +12 and the leader at +4, so the leader starts between king and foe, and a
        // larger x than the foe's at the end means it moved behind it.
        Zombie foe = zombie(host, king.m_20185_() + 12, king.m_20189_());
        Skeleton leader = huguanLeader(host, king, king.m_20185_() + 4, foe);
        host.tick(20);
        assertTrue(foe.m_21223_() < foe.m_21233_());
        assertTrue(leader.m_20185_() > foe.m_20185_());
    }

    @Test
    void aSecondHuguanLeaderHoldsItsAssaultWhileTheCouncilsGapAfterTheFirstRuns() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer king = host.player();
        Zombie east = zombie(host, king.m_20185_() + 14, king.m_20189_());
        Zombie west = zombie(host, king.m_20185_() - 14, king.m_20189_());
        huguanLeader(host, king, king.m_20185_() + 4, east);
        // Each leader has its own random legion id, so the held-back strike shows the gap is not
        // kept per legion.
        huguanLeader(host, king, king.m_20185_() - 4, west);
        host.tick(20);
        // Each foe below its maximum health counts 1; a count of 2 would mean both leaders struck
        // within the 20 ticks.
        int struck = (east.m_21223_() < east.m_21233_() ? 1 : 0) + (west.m_21223_() < west.m_21233_() ? 1 : 0);
        assertEquals(1, struck);
    }

    private static Skeleton huguanLeader(Host host, ServerPlayer king, double x, Zombie foe) {
        Skeleton leader = EntityType.f_20524_.m_20615_(host.level());
        leader.getPersistentData().m_128379_("IsKingGuard", true);
        leader.getPersistentData().m_128362_("OwnerUUID", king.m_20148_());
        leader.getPersistentData().m_128359_("LegionType", "huguan");
        leader.getPersistentData().m_128362_("fantasyweapons:legion_id", UUID.randomUUID());
        // Rank is stored under LegionManager.RANK, and the assault is checked only at rank 3.
        leader.getPersistentData().m_128405_(LegionManager.RANK, 3);
        leader.m_6034_(x, king.m_20186_(), king.m_20189_());
        host.level().m_7967_(leader);
        leader.m_6710_(foe);
        return leader;
    }

    private static Zombie zombie(Host host, double x, double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level());
        zombie.m_6034_(x, host.player().m_20186_(), z);
        host.level().m_7967_(zombie);
        return zombie;
    }
}
