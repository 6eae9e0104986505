/*
 * Plays the thunder trident's Grand Judgment from a full charge to its landing or its end, and
 * checks what GrandJudgmentClientState and GrandJudgmentSkyRenderer show on the client. cast()
 * equips the Azure Command chestplate, gives the trident and holds use for 100 ticks. It then
 * moves the player to y 250 looking straight down and releases. After one tick it returns the
 * single visual cast the client holds.
 */
package com.example.mymod.trident;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GrandJudgmentTest {
    /** A full charge high above the ground, in the Azure Command chestplate, looking straight down. */
    private static GrandJudgmentClientState.VisualCast cast(Host host) {
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.AZURE_COMMAND_CHESTPLATE.get()));
        player.m_150109_().m_36054_(new ItemStack(MyMod.THUNDER_TRIDENT.get()));
        host.use();
        host.tick(100);
        player.m_7678_(0.5, 250, 0.5, 0F, 90F);
        host.act("release");
        host.tick(1);
        assertEquals(1, GrandJudgmentClientState.activeCasts().size(), "START reaches the client");
        return GrandJudgmentClientState.activeCasts().iterator().next();
    }

    @Test
    void theRayWindsUpFliesAndLandsOnWhatLiesBelow() {
        List<String> seen = new ArrayList<>();
        Host host = Host.boot(seen::add, false);
        Zombie below = EntityType.f_20458_.m_20615_(host.level());
        below.m_7678_(0.5, 150, 0.5, 0F, 0F);
        host.level().m_7967_(below);
        GrandJudgmentClientState.VisualCast cast = cast(host);
        // During the wind-up no ThunderTridentEntity may exist within a box grown by 400 around
        // the player.
        assertTrue(host.level().m_6443_(ThunderTridentEntity.class, host.player().m_20191_().m_82400_(400), e -> true).isEmpty(),
                "no trident flies while the ray winds up");
        host.tick(GrandJudgmentManager.WINDUP_TICKS);
        // After WINDUP_TICKS the cast has still not landed, so sinceLanding is negative.
        assertTrue(cast.sinceLanding(0F) < 0F);
        // The veil hides the clouds (JudgmentfallCloudsMixin cancels their pass on this answer).
        assertTrue(GrandJudgmentSkyRenderer.hidesClouds());
        host.tick(12);
        assertTrue(cast.sinceLanding(0F) >= 0F, "LAND reaches the client");
        // The zombie stands at y 150, so a landing at 151.5 plus or minus 1.5 must fall between
        // 150 and 153.
        assertEquals(151.5, cast.finalPosition().f_82480_, 1.5);
        assertTrue(seen.stream().anyMatch(l -> l.startsWith("[death] " + below.describe())));
    }

    @Test
    void theCasterDyingEndsTheRayWithoutALanding() {
        Host host = Host.boot(line -> {}, false);
        GrandJudgmentClientState.VisualCast cast = cast(host);
        // Killing the caster mid-cast must send END while sinceLanding stays negative. Sixty more
        // ticks let the veil fade and bring the clouds back.
        host.player().m_6074_();
        host.tick(2);
        assertTrue(cast.sinceEnded(0F) >= 0F, "END reaches the client");
        assertTrue(cast.sinceLanding(0F) < 0F);
        host.tick(60);
        assertFalse(GrandJudgmentSkyRenderer.hidesClouds(), "the clouds come back once the veil fades");
    }
}
