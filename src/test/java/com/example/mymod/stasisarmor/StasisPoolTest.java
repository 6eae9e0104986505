/*
 * Puts the four stasis pieces on a player and checks that the drawing_a_prison advancement was
 * granted. It then lets two ticks pass before a 10-point mob hit. The pool is read from persistent
 * data before and after the hit, so the test can see how the damage splits between pool and
 * health.
 */
package com.example.mymod.stasisarmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class StasisPoolTest {
    @Test
    void theFullSetGrantsItsAdvancementAndItsPoolAbsorbsHits() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        ServerPlayer player = host.player();
        Gear.wear(player, MyMod.STASIS_CROWN.get(), MyMod.STASIS_CHESTPLATE.get(), MyMod.STASIS_LEGGINGS.get(), MyMod.STASIS_BOOTS.get());
        assertTrue(AdvancementHelper.hasAdvancement(player, "drawing_a_prison"));
        // The pool value read after these two ticks is the baseline for the drop checked below.
        host.tick(2);
        float pool = player.getPersistentData().m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT);
        Zombie zombie = EntityType.f_20458_.m_20615_(host.level());
        host.level().m_7967_(zombie);
        player.m_6469_(player.m_269291_().m_269333_(zombie), 10F);
        // A pool at about a quarter of its 100 absorbs 60 %: 6 to the pool, 4 to the player.
        assertEquals(16F, player.m_21223_(), 1.0E-4);
        // The pool falls by exactly the 6 it absorbed, and starting health of 20 less the other 4
        // gives the 16 above.
        assertEquals(pool - 6F, player.getPersistentData().m_128457_(StasisArmorHandler.NBT_STASIS_CURRENT), 1.0E-4);
    }
}
