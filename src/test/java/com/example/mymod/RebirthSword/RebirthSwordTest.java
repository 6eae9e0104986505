/*
 * Runs the rebirth sword and the mirror shield in a booted host. setUp gives one item and ticks
 * once before each test acts. The tests cover a plain strike, a held attack that casts with full
 * grief, the splash from spent marks, grief from debuffs on a nearby foe, the 108-kill pact,
 * eating rotten flesh and a shield parry. Targets come from Gear.sturdyZombieAhead at a given
 * distance, and the 200F thresholds are read against its starting value.
 */
package com.example.mymod.RebirthSword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.RebirthSword.client.RebirthClient;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class RebirthSwordTest {
    private Host host;

    /**
     * Each test boots its own host and keeps it in the field so the helpers and assertions share
     * it; the output list is collected but never read.
     */
    private void setUp(String item) {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", item), 1);
        host.tick(1);
    }


    @Test
    void anAttackClickStrikesTheTargetAhead() {
        setUp("rebirth_sword");
        Zombie target = Gear.sturdyZombieAhead(host, 2.5);
        host.attack(null);
        host.tick(10);
        assertTrue(target.m_21223_() < 200F);
        // The client knows the cut, so RebirthHurtTintMixin keeps the hurt flash white.
        assertTrue(RebirthClient.cutRecently(target.m_19879_()));
    }

    @Test
    void holdingTheAttackWithFullGriefCastsAndSpendsIt() {
        setUp("rebirth_sword");
        Zombie target = Gear.sturdyZombieAhead(host, 4);
        RebirthSword.setGrief(host.player().m_21205_(), RebirthRules.GRIEF_MAX);
        host.act("attack down");
        // Holds two ticks past HOLD_TO_CAST so the cast starts, then waits END plus ten ticks for
        // it to finish before checking.
        host.tick(RebirthRules.HOLD_TO_CAST + 2);
        host.act("attack up");
        host.tick(RebirthRules.END + 10);
        // The target stands beyond the first stroke's reach, so only the cast reaches it; the cast
        // spends all the grief, and the undead it cuts down gives one back.
        assertFalse(target.m_6084_());
        assertEquals(1, RebirthSword.getGrief(host.player().m_21205_()));
    }

    @Test
    void theRainThatKillsItsMarkedTargetStillSplashesItsMarks() {
        setUp("rebirth_sword");
        Zombie marked = Gear.sturdyZombieAhead(host, 4);
        marked.m_21153_(1F);
        RebirthCombat.addMarks(marked, 3);
        Zombie beside = Gear.sturdyZombieAhead(host, 5);
        RebirthSword.setGrief(host.player().m_21205_(), RebirthRules.GRIEF_MAX);
        host.act("attack down");
        host.tick(RebirthRules.HOLD_TO_CAST + 2);
        host.act("attack up");
        // Ticks one at a time and stops once m_6084_ turns false or after END ticks, so the splash
        // on beside is checked right after the killing rain.
        for (int i = 0; i < RebirthRules.END && marked.m_6084_(); i++) host.tick(1);
        assertFalse(marked.m_6084_());
        assertTrue(beside.m_21223_() < 200F, "the spent marks splash the one beside it");
    }

    @Test
    void aDebuffOnANearbyFoeFeedsTheSwordGriefOncePerCooldown() {
        setUp("rebirth_sword");
        Zombie target = Gear.sturdyZombieAhead(host, 6);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
        // Both effects are added with no tick between them, yet grief rises only to 1, which is
        // the once-per-cooldown rule.
        assertEquals(1, RebirthSword.getGrief(host.player().m_21205_()));
    }

    @Test
    void aPactOfOneHundredAndEightKillsStopsThatUndeadKindTargetingYou() {
        setUp("rebirth_sword");
        ServerPlayer player = host.player();
        // The 107 kills in the loop plus the kill of next make 108. next, spawned before the 108th
        // kill, still takes the player as target, while after, spawned once the count is reached,
        // gets none.
        for (int i = 0; i < 107; i++) Gear.sturdyZombieAhead(host, 2).m_6469_(player.m_269291_().m_269075_(player), 1000F);
        Zombie next = Gear.sturdyZombieAhead(host, 3);
        next.m_6710_(player);
        assertEquals(player, next.m_5448_());
        next.m_6469_(player.m_269291_().m_269075_(player), 1000F);
        Zombie after = Gear.sturdyZombieAhead(host, 3);
        after.m_6710_(player);
        assertNull(after.m_5448_());
    }

    @Test
    void eatingRottenFleshWhileCarryingTheSwordLeavesNoHunger() {
        setUp("rebirth_sword");
        ServerPlayer player = host.player();
        host.give(new ResourceLocation("rotten_flesh"), 2);
        host.key("2");
        player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 600, 0));
        host.use();
        host.tick(40);
        // One bite takes one: the client eats its own copy of the stack.
        assertEquals(1, player.m_150109_().m_8020_(1).m_41613_());
        assertFalse(player.m_21023_(MobEffects.f_19612_));
    }

    @Test
    void aPerfectMirrorShieldParryBlocksTheBlowAndSlowsTheAttacker() {
        setUp("mirror_shield");
        ServerPlayer player = host.player();
        Zombie attacker = Gear.sturdyZombieAhead(host, 2);
        host.use();
        // The shield is raised six ticks before the 4F blow. The parry leaves the player's
        // m_21223_ at m_21233_ and gives the attacker f_19597_ with amplifier 1.
        host.tick(6);
        player.m_6469_(player.m_269291_().m_269333_(attacker), 4F);
        assertEquals(player.m_21233_(), player.m_21223_());
        assertEquals(1, attacker.m_21124_(MobEffects.f_19597_).m_19564_());
    }
}
