package com.example.mymod.kingarmor.legion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import host.Host;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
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
        assertFalse(king.m_21023_(MyMod.HUGUAN_GUI_CE_EFFECT.get()));
        huguan.getPersistentData().m_128405_(LegionManager.RANK, 3);
        host.tick(20);
        assertTrue(king.m_21023_(MyMod.HUGUAN_GUI_CE_EFFECT.get()));
        yueshen.m_6034_(king.m_20185_() + 60, king.m_20186_(), king.m_20189_());
        host.tick(20);
        assertFalse(king.m_21023_(MyMod.YUESHEN_JI_SI_EFFECT.get()));
        assertTrue(king.m_21023_(MyMod.HUGUAN_GUI_CE_EFFECT.get()));
    }

    private static Skeleton leader(Host host, ServerPlayer king, String type, int rank) {
        Skeleton leader = EntityType.f_20524_.m_20615_(host.level());
        leader.getPersistentData().m_128379_("IsKingGuard", true);
        leader.getPersistentData().m_128362_("OwnerUUID", king.m_20148_());
        leader.getPersistentData().m_128359_("LegionType", type);
        leader.getPersistentData().m_128362_("fantasyweapons:legion_id", UUID.randomUUID());
        leader.getPersistentData().m_128405_(LegionManager.RANK, rank);
        leader.m_6034_(king.m_20185_() + 4, king.m_20186_(), king.m_20189_());
        host.level().m_7967_(leader);
        return leader;
    }
}
