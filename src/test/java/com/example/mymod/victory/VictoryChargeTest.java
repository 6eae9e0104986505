/*
 * Tests the Victory greatsword's reach and its use-held charge through a booted Host. The blade's
 * bar is read and set as half-points through VictoryResourceHelper, and damage is read from a
 * zombie that starts at 200 health.
 */
package com.example.mymod.victory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.Gear;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class VictoryChargeTest {
    private Host host;
    private ItemStack blade;

    /**
     * Called first by each test, not by JUnit; blade keeps the stack read back after the give, so
     * the tests read and set that same stack's half-points.
     */
    private void setUp() {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", "victory"), 1);
        blade = host.player().m_21205_();
        host.tick(1);
    }


    @Test
    void theGreatswordReachesTwoBlocksPastABareHand() {
        setUp();
        // 4.2 blocks from the eyes: past a bare hand's 3, within the blade's 5.
        Zombie target = Gear.sturdyZombieAhead(host, 4.5);
        host.attack(target);
        // 14 damage from the swing: 200 - 14 = 186.
        assertEquals(186F, target.m_21223_(), 1.0E-4);
    }

    @Test
    void holdingUseBelowAFullBarChargesUntilRelease() {
        setUp();
        host.use();
        host.tick(45);
        host.act("release");
        // These 30 ticks after release must add nothing to the bar.
        host.tick(30);
        // Four steps of 10 half-points before the release, none after it.
        assertEquals(40, VictoryResourceHelper.getHalfPoints(blade));
    }

    @Test
    void theUltimateStrikesHarderForEachRankHeld() {
        setUp();
        Zombie target = Gear.sturdyZombieAhead(host, 5);
        VictoryResourceHelper.setHalfPoints(blade, VictoryResourceHelper.FULL);
        host.use();
        host.tick(32);
        host.act("release");
        host.tick(2);
        // Rank A after 31 ticks: 20 × (1 + 3 × 0.3) = 38, and the bar is spent.
        assertEquals(162F, target.m_21223_(), 1.0E-4);
        assertEquals(0, VictoryResourceHelper.getHalfPoints(blade));
    }

    @Test
    void releasingBeforeTheFirstRankCancelsAndKeepsTheBar() {
        setUp();
        Zombie target = Gear.sturdyZombieAhead(host, 5);
        VictoryResourceHelper.setHalfPoints(blade, VictoryResourceHelper.FULL);
        host.use();
        host.tick(5);
        host.act("release");
        // 5 ticks is before the first rank, so the release deals no damage and spends nothing.
        host.tick(2);
        assertEquals(200F, target.m_21223_(), 1.0E-4);
        assertEquals(VictoryResourceHelper.FULL, VictoryResourceHelper.getHalfPoints(blade));
    }
}
