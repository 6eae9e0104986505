/*
 * Tests the guard legion from the king's side. Skeletons become the king's jinjun guards through
 * the persistent-data flags IsKingGuard, OwnerUUID and LegionType. One test checks that a zombie
 * aiming at the king is turned onto his nearest such guard. The other checks that a king in the
 * full King set has the last mob to hit him recorded in LegionThreatManager.
 */
package com.example.mymod.kingarmor.legion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.MyMod;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class LegionGuardTest {
    /**
     * Places the guard at the given x, level with the king in y and z, so only x sets its distance
     * from him and from the zombie.
     */
    private static Skeleton jinjunGuard(Host host, ServerPlayer king, double x) {
        Skeleton guard = EntityType.f_20524_.m_20615_(host.level());
        guard.getPersistentData().m_128379_("IsKingGuard", true);
        guard.getPersistentData().m_128362_("OwnerUUID", king.m_20148_());
        guard.getPersistentData().m_128359_("LegionType", "jinjun");
        guard.m_6034_(x, king.m_20186_(), king.m_20189_());
        host.level().m_7967_(guard);
        return guard;
    }

    @Test
    void aMonsterThatTurnsOnTheKingIsMadeToFightHisNearestJinjunGuard() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer king = host.player();
        Skeleton near = jinjunGuard(host, king, king.m_20185_() + 3);
        // With the zombie at +5, the far guard at +40 stands 35 away against 2 for the near one,
        // so nearness picks the guard, not just its presence.
        jinjunGuard(host, king, king.m_20185_() + 40);
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level());
        zombie.m_6034_(king.m_20185_() + 5, king.m_20186_(), king.m_20189_());
        host.level().m_7967_(zombie);
        // The redirect takes effect within this call, since the target is read next with no tick.
        zombie.m_6710_(king);
        assertEquals(near, zombie.m_5448_());
    }

    @Test
    void theKingRemembersWhoStruckHimLast() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer king = host.player();
        // All four King pieces are worn before the hit; the threat record is only checked with the
        // full set.
        Gear.wear(king, MyMod.KINGS_CROWN.get(), MyMod.KINGS_CHESTPLATE.get(), MyMod.KINGS_LEGGINGS.get(), MyMod.KINGS_BOOTS.get());
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level());
        zombie.m_6034_(king.m_20185_() + 2, king.m_20186_(), king.m_20189_());
        host.level().m_7967_(zombie);
        king.m_6469_(host.level().m_269111_().m_269333_(zombie), 2.0F);
        assertTrue(LegionThreatManager.recentThreat(king).isPresent());
        assertEquals(zombie, LegionThreatManager.recentThreat(king).get());
    }
}
