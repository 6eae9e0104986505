/*
 * Exercises spawn protection in DoriaSanctuaryRules and DoriaGrandJudgmentLedger on a host booted
 * with a third false flag. Each test raises spawn protection to 16, compares positions near the
 * origin with ones at least 100 blocks out, and sets it back to 0 before returning.
 */
package com.example.mymod.doria;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SanctuaryTest {
    @Test
    void playersCannotHarmInsideTheProtectedSpawnUnlessTheyAreOperators() {
        Host host = Host.boot(line -> {}, false, false);
        var player = host.player();
        var level = host.level();
        Vec3 far = new Vec3(100.5, 64, 0.5);
        // With protection still unset, harm to a block near spawn is allowed; the same call after
        // setSpawnProtection(16) is refused.
        assertTrue(DoriaSanctuaryRules.checkHarmfulBlock(player, player, level, BlockPos.m_274561_(1, 63, 1)).allowed());
        host.server().setSpawnProtection(16);
        assertFalse(DoriaSanctuaryRules.checkHarmfulBlock(player, player, level, BlockPos.m_274561_(1, 63, 1)).allowed());
        // A far-off source position does not clear an entity check against the player while
        // protection is on.
        assertFalse(DoriaSanctuaryRules.checkEntityFromPosition(player, level, far, player).allowed());
        assertTrue(DoriaSanctuaryRules.checkHarmfulBlock(player, player, level, BlockPos.m_274446_(far)).allowed());
        // Permission level 4 lifts the refusal at the same protected block.
        host.permission(4);
        assertTrue(DoriaSanctuaryRules.checkHarmfulBlock(player, player, level, BlockPos.m_274561_(1, 63, 1)).allowed());
        host.server().setSpawnProtection(0);
    }

    @Test
    void aGrandJudgmentBegunInsideTheSanctuaryIsRefusedEverywhereUntilItFinishes() {
        Host host = Host.boot(line -> {}, false, false);
        var player = host.player();
        Vec3 far = new Vec3(300.5, 64, 0.5);
        host.server().setSpawnProtection(16);
        UUID inside = UUID.randomUUID();
        // The first judgment is marked while the player stands near spawn; the player is moved out
        // to x 200.5 before the second is begun and marked.
        DoriaGrandJudgmentLedger.begin(inside, host.level().m_46467_());
        DoriaGrandJudgmentLedger.markCastInside(player);
        player.m_6034_(200.5, 64, 0.5);
        UUID outside = UUID.randomUUID();
        DoriaGrandJudgmentLedger.begin(outside, host.level().m_46467_());
        DoriaGrandJudgmentLedger.markCastInside(player);
        assertFalse(DoriaGrandJudgmentLedger.checkExplosion(inside, player, player, host.level(), far).allowed());
        assertTrue(DoriaGrandJudgmentLedger.checkExplosion(outside, player, player, host.level(), far).allowed());
        // Even the judgment cast outside is refused for an explosion at the origin, inside the
        // protected radius.
        assertFalse(DoriaGrandJudgmentLedger.checkExplosion(outside, player, player, host.level(), Vec3.f_82478_).allowed());
        DoriaGrandJudgmentLedger.finish(inside);
        // Once finished, the judgment cast inside no longer blocks explosions far away.
        assertTrue(DoriaGrandJudgmentLedger.checkExplosion(inside, player, player, host.level(), far).allowed());
        host.server().setSpawnProtection(0);
    }
}
