/*
 * Tests the passive effects of legion leaders and guards, all built by the helpers below at 4 east
 * of the king. Leaders carry a legion id and a rank, and plain guards carry neither. The tests
 * show rank 3 as the bar for a yueshen or huguan leader to bless the king, and that the blessing
 * lapses out of range. They also show a huguan hit leaving its target open to more damage from the
 * same king's guards, and a rank-1 yueshen still giving its effect to nearby guards.
 */
package com.example.mymod.kingarmor.legion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import host.Host;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class LegionPassiveTest {
    @Test
    void aHighRankYueshenAndHuguanLeaderNearTheKingBlessHimAndALowRankOneDoesNot() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer king = host.player();
        Skeleton yueshen = leader(host, king, "yueshen", 3);
        Skeleton huguan = leader(host, king, "huguan", 2);
        host.tick(20);
        assertTrue(king.m_21023_(MyMod.YUESHEN_JI_SI_EFFECT.get()));
        // Rank 2 is below the bar, so there is no huguan effect yet, while the rank-3 yueshen
        // already gives its own.
        assertFalse(king.m_21023_(MyMod.HUGUAN_GUI_CE_EFFECT.get()));
        // Raising the rank in place, without a respawn, is enough for the effect to appear after
        // the next 20 ticks.
        huguan.getPersistentData().m_128405_(LegionManager.RANK, 3);
        host.tick(20);
        assertTrue(king.m_21023_(MyMod.HUGUAN_GUI_CE_EFFECT.get()));
        // Moved to 64 from the king, the yueshen's effect lapses within 20 ticks, while the
        // huguan's, from 4 away, stays.
        yueshen.m_6034_(king.m_20185_() + 60, king.m_20186_(), king.m_20189_());
        host.tick(20);
        assertFalse(king.m_21023_(MyMod.YUESHEN_JI_SI_EFFECT.get()));
        assertTrue(king.m_21023_(MyMod.HUGUAN_GUI_CE_EFFECT.get()));
    }

    @Test
    void aHuguanHitExposesItsTargetSoTheSameKingsGuardsHitItFifteenPercentHarder() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer king = host.player();
        Skeleton huguan = leader(host, king, "huguan", 1);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level());
        foe.m_6034_(king.m_20185_() + 6, king.m_20186_(), king.m_20189_());
        host.level().m_7967_(foe);
        foe.m_6469_(host.level().m_269111_().m_269333_(huguan), 4.0F);
        // From 20 health, the first 4-point hit takes off a plain 4, leaving 16, so the exposure
        // only counts from the next hit.
        assertEquals(16.0F, foe.m_21223_(), 0.001F);
        // Zeroed so that the second hit, right after the first, lands; the 11.4 below depends on
        // it.
        foe.f_19802_ = 0;
        foe.m_6469_(host.level().m_269111_().m_269333_(huguan), 4.0F);
        // The second hit is 4 × 1.15 = 4.6, and 16 − 4.6 = 11.4.
        assertEquals(11.4F, foe.m_21223_(), 0.001F);
    }

    @Test
    void aYueshenLeaderOfAnyRankRenewsTheRecoveryOfTheKingsGuardsAroundIt() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer king = host.player();
        leader(host, king, "yueshen", 1);
        Skeleton guard = guard(host, king, "jinjun");
        host.tick(25);
        assertTrue(guard.m_21023_(MyMod.YUESHEN_JI_SI_EFFECT.get()));
        // A rank-1 leader gives the king nothing, unlike the rank-3 case above.
        assertFalse(king.m_21023_(MyMod.YUESHEN_JI_SI_EFFECT.get()));
    }

    private static Skeleton leader(Host host, ServerPlayer king, String type, int rank) {
        Skeleton leader = EntityType.f_20524_.m_20615_(host.level());
        leader.getPersistentData().m_128362_("fantasyweapons:legion_id", UUID.randomUUID());
        leader.getPersistentData().m_128405_(LegionManager.RANK, rank);
        return join(host, king, type, leader);
    }

    private static Skeleton guard(Host host, ServerPlayer king, String type) {
        return join(host, king, type, EntityType.f_20524_.m_20615_(host.level()));
    }

    private static Skeleton join(Host host, ServerPlayer king, String type, Skeleton skeleton) {
        skeleton.getPersistentData().m_128379_("IsKingGuard", true);
        skeleton.getPersistentData().m_128362_("OwnerUUID", king.m_20148_());
        skeleton.getPersistentData().m_128359_("LegionType", type);
        skeleton.m_6034_(king.m_20185_() + 4, king.m_20186_(), king.m_20189_());
        host.level().m_7967_(skeleton);
        return skeleton;
    }
}
