package com.example.mymod.gentleman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.gentleman.client.GentlemanHud;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class GentlemanRunTest {

    private static boolean playing(String track) {
        return Minecraft.m_91087_().m_91106_().playing().stream()
                .anyMatch(s -> s.m_7904_().toString().equals("fantasyweapons:gentleman.music." + track));
    }

    private static GentlemanRun.Phase phase() {
        return GentlemanHud.state().phaseValue();
    }

    @Test
    void aRunGoesFromTheDefenseThroughHisCourtAndDuelToHisFall() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        ServerPlayer player = host.player();
        host.act("/fwgentleman");
        host.tick(1610);
        assertEquals(GentlemanRun.Phase.DEFENSE, phase());
        assertTrue(playing("battle"), "the battle track starts 1600 ticks into the defense");
        host.tick(3530 - 1610 + 50);
        assertEquals(GentlemanRun.Phase.RESPONSE, phase());
        assertTrue(playing("answer"));
        GentlemanKnightEntity knight = player.m_284548_().m_6443_(GentlemanKnightEntity.class, new AABB(player.m_20183_()).m_82400_(20), k -> true).get(0);
        // The leap takes 24 ticks and the first sweep strikes at 40: once, for 0.8 of his 20 health.
        assertEquals(4F, player.m_21223_(), 1.0E-4);
        // Two blocks up clears the blade of the later sweeps.
        player.m_6034_(player.m_20185_(), player.m_20186_() + 2, player.m_20189_());
        player.m_21153_(20F);
        for (int i = 0; i < 300 && phase() == GentlemanRun.Phase.RESPONSE; i++) host.tick(1);
        assertEquals(GentlemanRun.Phase.DUEL, phase());
        assertTrue(playing("duel"));
        knight.m_6469_(player.m_269291_().m_269075_(player), 100000F);
        host.tick(1);
        assertEquals(GentlemanRun.Phase.VICTORY, phase());
        assertTrue(AdvancementHelper.hasAdvancementPath(player, "boss_battles/gentleman_first_clear"));
        host.tick(400);
        assertFalse(GentlemanHud.state().active(), "the run ends once the victory's music has faded");
        assertFalse(playing("duel"));
    }

    @Test
    void leavingFadesTheMusicAndASecondEntryJoinsTheRun() {
        Host host = Host.boot(line -> {}, false);
        host.act("/fwgentleman");
        host.tick(1610);
        long began = GentlemanHud.state().phaseStart();
        host.act("/fwgentleman leave");
        host.tick(100);
        assertFalse(playing("battle"));
        host.act("/fwgentleman");
        host.tick(1);
        assertEquals(GentlemanRun.Phase.DEFENSE, phase());
        assertEquals(began, GentlemanHud.state().phaseStart(), "the same run");
    }
}
