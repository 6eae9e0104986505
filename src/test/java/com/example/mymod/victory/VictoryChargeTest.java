package com.example.mymod.victory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class VictoryChargeTest {
    private Host host;
    private ItemStack blade;

    private void setUp() {
        List<String> out = new ArrayList<>();
        host = Host.boot(out::add, false);
        host.give(new ResourceLocation("fantasyweapons", "victory"), 1);
        blade = host.player().m_21205_();
        host.tick(1);
    }

    private Zombie targetAhead(double distance) {
        ServerPlayer player = host.player();
        Zombie target = EntityType.f_20458_.m_20615_(host.level());
        target.m_21051_(Attributes.f_22276_).m_22100_(200.0);
        target.m_21153_(200F);
        target.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + distance);
        host.level().m_7967_(target);
        return target;
    }

    @Test
    void holdingUseBelowAFullBarChargesUntilRelease() {
        setUp();
        host.use();
        host.tick(45);
        host.act("release");
        host.tick(30);
        // Four steps of 10 half-points before the release, none after it.
        assertEquals(40, VictoryResourceHelper.getHalfPoints(blade));
    }

    @Test
    void theUltimateStrikesHarderForEachRankHeld() {
        setUp();
        Zombie target = targetAhead(5);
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
        Zombie target = targetAhead(5);
        VictoryResourceHelper.setHalfPoints(blade, VictoryResourceHelper.FULL);
        host.use();
        host.tick(5);
        host.act("release");
        host.tick(2);
        assertEquals(200F, target.m_21223_(), 1.0E-4);
        assertEquals(VictoryResourceHelper.FULL, VictoryResourceHelper.getHalfPoints(blade));
    }
}
