/*
 * Drives the thunder trident through a booted Host and checks the results in its log lines and
 * world state. A full charge gives an enhanced throw with lightning above the player, a cooldown,
 * and lightning plus fire on the struck zombie. A short charge gives the weak throw under the same
 * cooldown. On a lagging server, charge and cooldown count wall time.
 */
package com.example.mymod.trident;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.MyMod;
import com.example.mymod.trident.appearance.JudgmentAppearanceDefinition;
import com.example.mymod.trident.appearance.JudgmentLook;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ThunderTridentTest {
    /**
     * Spawns the Zombie target at the given coordinates; the lightning checks later match these
     * same coordinates in the log, as in 0.5, 64, 20.5.
     */
    private static Zombie zombie(Host host, double x, double y, double z) {
        Zombie zombie = EntityType.f_20458_.m_20615_(host.level());
        zombie.m_7678_(x, y, z, 0F, 0F);
        host.level().m_7967_(zombie);
        return zombie;
    }

    private static boolean bolt(String line, String at) {
        // True for a log line announcing a lightning bolt whose text ends with the given position,
        // so callers must write the position as the log does, with two decimals.
        return line.startsWith("[entity] appears: ") && line.contains("lightning_bolt#") && line.endsWith(at);
    }

    private static List<ThunderTridentEntity> tridents(Host host) {
        // Every ThunderTridentEntity the level query finds around the player; the tests take
        // get(0), which throws if the release produced no trident.
        return host.level().m_6443_(ThunderTridentEntity.class, host.player().m_20191_().m_82400_(64), e -> true);
    }

    @Test
    void aFullChargeThrowsTheJudgmentThatStrikesMarksAndCoolsDown() {
        List<String> seen = new ArrayList<>();
        Host host = Host.boot(seen::add, false);
        ServerPlayer player = host.player();
        player.m_150109_().m_36054_(JudgmentAppearanceDefinition.stack(0, 0, JudgmentLook.STARFALL));
        Zombie target = zombie(host, 0.5, 64, 20.5);
        host.use();
        host.tick(100);
        host.act("release");
        ThunderTridentEntity thrown = tridents(host).get(0);
        assertTrue(thrown.isEnhanced());
        assertEquals(5.0, thrown.m_20184_().m_82553_(), 1.0E-3);
        assertTrue(seen.stream().anyMatch(l -> bolt(l, "at (0.50, 114.00, 0.50)")), "lightning 50 blocks up");
        assertTrue(player.m_36335_().m_41519_(MyMod.THUNDER_TRIDENT.get()));
        host.tick(6);
        assertTrue(thrown.m_213877_(), "the trident ends where it strikes");
        // The zombie loses 8 and is left at 12, so it started from 20.
        assertTrue(seen.contains("[hurt] " + target.describe() + " takes 8.0 (trident), health 12.0"), "struck in its path");
        assertTrue(seen.stream().anyMatch(l -> bolt(l, "at (0.50, 64.00, 20.50)")), "lightning on the struck");
        assertTrue(target.m_6060_(), "the starfall judgment sets the struck on fire");
    }

    @Test
    void aShortChargeThrowsTheWeakTridentUnderTheSameCooldown() {
        List<String> seen = new ArrayList<>();
        Host host = Host.boot(seen::add, false);
        host.player().m_150109_().m_36054_(new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        Zombie target = zombie(host, 0.5, 64, 12.5);
        host.use();
        host.tick(20);
        host.act("release");
        ThunderTridentEntity thrown = tridents(host).get(0);
        assertFalse(thrown.isEnhanced());
        assertEquals(0.2, thrown.m_20184_().m_82553_(), 1.0E-3);
        // The cooldown reading scaled by 300 must equal 300, so it reads 1.0 right after the weak
        // throw.
        assertEquals(300, host.player().m_36335_().m_41521_(MyMod.THUNDER_TRIDENT.get(), 0F) * 300, 1.0E-3);
        host.use();
        assertTrue(seen.contains("[use] 1 fantasyweapons:thunder_trident: cooling down"));
        host.tick(80);
        assertTrue(seen.stream().anyMatch(l -> bolt(l, "at (0.50, 64.00, 12.50)")), "lightning once in flight");
        assertTrue(seen.contains("[death] " + target.describe() + " (trident)"), "the wave and the direct hit");
    }


    @Test
    void chargeAndCooldownFollowWallTimeOnALaggingServer() throws InterruptedException {
        Host host = Host.boot(line -> {}, false);
        Gear.wearGodform(host.player());
        host.player().m_150109_().m_36054_(new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        host.tick(1);
        host.use();
        // 40 ticks of 50 ms plus 100 ms of margin, 2100 ms in all, pass while only one game tick
        // runs, so an enhanced throw shows the charge is measured in wall time.
        Thread.sleep(40 * 50 + 100);
        host.tick(1);
        host.act("release");
        assertTrue(tridents(host).get(0).isEnhanced(), "40 ticks of wall time fill a godform charge");
        // 5100 ms: 100 ticks of wall time plus the same margin.
        Thread.sleep(100 * 50 + 100);
        host.tick(1);
        assertFalse(host.player().m_36335_().m_41519_(MyMod.THUNDER_TRIDENT.get()), "100 ticks of wall time end the godform cooldown");
    }
}
