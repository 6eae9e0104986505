/*
 * Tests the army standard item. Using it opens a screen, and Enter raises a legion of nine guards
 * owned by the king, as KingGuardTracker counts them. Once raised, the legion blesses the king,
 * takes over mobs that target him, marks the foes its huguan hits, and a huguan leader parries a
 * foe at close range. Using the standard again sends the legion away, after which both the item
 * and the rally command refuse for a while.
 */
package com.example.mymod.kingarmor.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.ChampionArts;
import host.Host;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class ArmyStandardTest {
    @Test
    void theRaisedLegionBlessesItsKingTakesTheMobsThatTargetHimAndExposesWhatItsHuguanHit() {
        Host host = bootWithStandard();
        ServerPlayer king = host.player();
        raise(host);
        // Nine owned guards make up one raised legion.
        assertEquals(9, KingGuardTracker.ownedGuards(king.m_20148_()).size());
        // The 4 damage leaves the king at 16, so health above 16 after 60 ticks shows he
        // recovered.
        king.m_6469_(host.level().m_269111_().m_269264_(), 4.0F);
        host.tick(60);
        // The attribute must read 1.2, within a millionth, once the legion is up.
        assertEquals(1.2, king.m_21133_(Attributes.f_22281_), 1.0e-6);
        assertTrue(king.m_21223_() > 16.0F);
        Zombie foe = zombie(host, king.m_20185_() - 4, king.m_20189_());
        foe.m_6710_(king);
        // The zombie that targeted the king now targets a guard whose LegionType is jinjun.
        assertEquals("jinjun", foe.m_5448_().getPersistentData().m_128461_("LegionType"));
        foe.m_6469_(host.level().m_269111_().m_269333_(leader(king, "huguan")), 2.0F);
        // The hit foe records the king's UUID as the owner of its exposure.
        assertEquals(king.m_20148_(), foe.getPersistentData().m_128342_("fantasyweapons:huguan_exposed_owner"));
    }

    @Test
    void aRaisedHuguanLeaderTakesItsParryStanceAgainstAFoeAtHand() {
        Host host = bootWithStandard();
        ServerPlayer king = host.player();
        raise(host);
        Skeleton huguan = leader(king, "huguan");
        zombie(host, huguan.m_20185_() + 1.5, huguan.m_20189_());
        // Waits up to 200 ticks and stops on the first tick the leader is performing an art; the
        // zombie 1.5 off on x is the foe at hand.
        for (int i = 0; i < 200 && !ChampionArts.performing(huguan); i++) host.tick(1);
        assertTrue(ChampionArts.performing(huguan));
    }

    @Test
    void theStandardSendsTheLegionAwayAndRefusesToBeRaisedAgainWhileItCoolsDown() {
        Host host = bootWithStandard();
        ServerPlayer king = host.player();
        raise(host);
        // A full COOLDOWN passes before the second use, which then sends the legion away.
        host.tick((int) ArmyStandard.COOLDOWN);
        raise(host);
        assertTrue(KingGuardTracker.ownedGuards(king.m_20148_()).isEmpty());
        // Right after the dismissal, the standard raises nothing, and the command returns 0 and
        // raises nothing either.
        raise(host);
        assertEquals(0, host.command("fwstandard rally"));
        assertTrue(KingGuardTracker.ownedGuards(king.m_20148_()).isEmpty());
    }

    @Test
    void aPlainPlayerRaisesTheLegionOnlyWithTheStandardInHand() {
        // Booted with a third flag off and no standard given.
        Host host = Host.boot(line -> {}, false, false);
        ServerPlayer king = host.player();
        // A result of 0 marks the refused command.
        assertEquals(0, host.command("fwstandard rally"));
        assertTrue(KingGuardTracker.ownedGuards(king.m_20148_()).isEmpty());
        host.give(new ResourceLocation("fantasyweapons:army_standard"), 1);
        raise(host);
        assertEquals(9, KingGuardTracker.ownedGuards(king.m_20148_()).size());
    }

    @Test
    void aGuardTakesNoTargetAmongItsKingAndHisLegionButKeepsAFoe() {
        Host host = bootWithStandard();
        ServerPlayer king = host.player();
        raise(host);
        Skeleton guard = leader(king, "huguan");
        // A target within the king's own side is dropped to null, while the zombie outside it is
        // kept.
        guard.m_6710_(king);
        assertNull(guard.m_5448_());
        Zombie foe = zombie(host, guard.m_20185_() + 3, guard.m_20189_());
        guard.m_6710_(foe);
        assertEquals(foe, guard.m_5448_());
    }

    private static Host bootWithStandard() {
        Host host = Host.boot(line -> {}, false);
        host.give(new ResourceLocation("fantasyweapons:army_standard"), 1);
        return host;
    }

    /** Uses the standard, and presses Enter on the screen it opens. */
    private static void raise(Host host) {
        // The tick between use and Enter lets the standard's screen open before the key is sent.
        host.use();
        host.tick(1);
        host.key("ENTER");
    }

    private static Skeleton leader(ServerPlayer king, String type) {
        // Picks the first owned leader whose LegionType equals type, and throws if there is none,
        // so the legion must be raised first.
        return KingGuardTracker.ownedLeaders(king.m_20148_()).stream()
                .filter(leader -> type.equals(leader.getPersistentData().m_128461_("LegionType"))).findFirst().orElseThrow();
    }

    private static Zombie zombie(Host host, double x, double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level());
        zombie.m_6034_(x, host.player().m_20186_(), z);
        host.level().m_7967_(zombie);
        return zombie;
    }
}
