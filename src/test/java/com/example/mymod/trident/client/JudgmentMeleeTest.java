/*
 * Exercises the thunder trident's melee combo through a booted Host, reading the client-side
 * records in JudgmentClient (STRIKES, HITS, STORMS) and the zombie's health. A plain attack fires
 * step 0 after its hit delay, a held attack spins as step 4 and plants a storm that keeps its
 * target from hurting the player, a late press is buffered, and the fourth strike marks. All
 * timings come from JudgmentRules.
 */
package com.example.mymod.trident.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.MyMod;
import com.example.mymod.trident.JudgmentRules;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class JudgmentMeleeTest {
    @Test
    void theAttackKeyStrikesChargesSpinsAndPlantsAStormThatHoldsItsTargets() {
        List<String> seen = new ArrayList<>();
        Host host = Host.boot(seen::add, false);
        ServerPlayer player = host.player();
        Zombie zombie = Gear.sturdyZombieAhead(host, 2.5);
        player.m_150109_().m_36054_(new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        host.tick(1);

        // An attack with no target; the log line below shows the held item took it over.
        host.attack(null);
        assertTrue(seen.contains("[attack] handled by the held item"), "the vanilla swing is cancelled");
        // One tick past the first step's hit delay, so the hit has landed.
        host.tick(JudgmentRules.HIT_DELAY[0] + 1);
        assertEquals(0, JudgmentClient.STRIKES.get(0).step());
        // The first step deals its share of the trident's 9: the player's 1 and the trident's 8.
        assertEquals(200F - JudgmentRules.MULTIPLIER[0] * 9F, zombie.m_21223_(), 1.0E-3F);
        assertTrue(JudgmentClient.HITS.stream().anyMatch(h -> h.step() == 0 && h.ids().length == 1 && h.ids()[0] == zombie.m_19879_()), "the first strike lands");
        host.tick(40);

        host.act("attack down");
        // Held past HOLD_TO_CHARGE with 40 ticks to spare for the spin to reach the zombie.
        host.tick(JudgmentRules.HOLD_TO_CHARGE + 40);
        assertTrue(JudgmentClient.HITS.stream().anyMatch(h -> h.step() == 4), "the charge spins into what stands close");
        host.act("attack up");
        host.tick(2);
        assertTrue(JudgmentClient.STORMS.containsKey(player.m_19879_()), "the storm is planted on the client");
        float health = player.m_21223_();
        assertFalse(player.m_6469_(player.m_269291_().m_269333_(zombie), 4F), "a held target cannot attack");
        assertEquals(health, player.m_21223_());
    }

    @Test
    void aPressJustBeforeRecoveryEndsIsBufferedIntoTheNextStep() {
        Host host = Host.boot(line -> {}, false);
        host.player().m_150109_().m_36054_(new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        host.tick(1);
        host.attack(null);
        // Ticks to RECOVERY[0] - BUFFER + 1, so the second press falls inside the buffer window
        // before recovery ends.
        host.tick(JudgmentRules.RECOVERY[0] - JudgmentRules.BUFFER + 1);
        host.attack(null);
        // Now RECOVERY[0] - 1 ticks have passed since the first press: recovery has not ended, so
        // only the first strike is recorded.
        host.tick(JudgmentRules.BUFFER - 2);
        assertEquals(1, JudgmentClient.STRIKES.size(), "nothing fires before recovery ends");
        host.tick(JudgmentRules.HIT_DELAY[1] + 2);
        assertEquals(1, JudgmentClient.STRIKES.get(1).step());
        assertTrue(JudgmentClient.HITS.stream().anyMatch(h -> h.step() == 1), "the server strikes the buffered step too");
    }

    @Test
    void theFourthStrikeSlamsAVerdictBoltThatMarks() {
        Host host = Host.boot(line -> {}, false);
        host.player().m_150109_().m_36054_(new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        Zombie zombie = Gear.sturdyZombieAhead(host, 2.5);
        host.tick(1);
        // Each press waits out its step's full recovery, so nothing is buffered, the steps follow
        // in order and the last recorded strike must be step 3, the fourth.
        for (int step = 0; step < JudgmentRules.STEPS; step++) {
            host.attack(null);
            host.tick(JudgmentRules.RECOVERY[step]);
        }
        assertEquals(3, JudgmentClient.STRIKES.get(JudgmentClient.STRIKES.size() - 1).step());
        assertTrue(zombie.m_21023_(MobEffects.f_19619_), "the verdict bolt marks what it strikes");
    }
}
