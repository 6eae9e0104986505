/*
 * Checks that the client's StasisFieldClient view follows the wearer's field on the server. One
 * test wants the client's target fill to match current over max, and one hit with a real angle
 * after a mob strike. The other breaks the field with the full set and lets that break run out. It
 * then breaks the field again with three pieces and wants the client to show the break without the
 * cocoon.
 */
package com.example.mymod.stasisarmor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Gear;
import com.example.mymod.MyMod;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class StasisFieldVisualTest {
    @Test
    void theWearersFieldStateAndItsHitsReachTheClient() {
        Host host = Host.boot(line -> {}, false);
        // The client forgets its fields on its first tick in a new level.
        host.tick(1);
        ServerPlayer player = host.player();
        Gear.wear(player, MyMod.STASIS_CROWN.get(), MyMod.STASIS_CHESTPLATE.get(), MyMod.STASIS_LEGGINGS.get(), MyMod.STASIS_BOOTS.get());
        host.tick(2);
        StasisFieldClient.Field field = StasisFieldClient.field(host.localPlayer());
        // Fill is current over max from persistent data, and the client's target must lie within
        // 0.02 of it.
        float pool = player.getPersistentData().m_128457_("mymod:stasis_current") / player.getPersistentData().m_128457_("mymod:stasis_max");
        assertEquals(pool, field.target, 0.02F);

        Zombie zombie = EntityType.f_20458_.m_20615_(host.level());
        zombie.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        host.level().m_7967_(zombie);
        player.m_6469_(player.m_269291_().m_269333_(zombie), 10F);
        host.tick(1);
        // One tick is enough for the single hit to reach the client.
        assertEquals(1, field.hits.size());
        assertFalse(Float.isNaN(field.hits.get(0).angle()));
        host.tick(5);
    }

    @Test
    void aBreakWithoutTheFullSetShowsNoCocoon() {
        Host host = Host.boot(line -> {}, false);
        host.tick(1);
        ServerPlayer player = host.player();
        Gear.wear(player, MyMod.STASIS_CROWN.get(), MyMod.STASIS_CHESTPLATE.get(), MyMod.STASIS_LEGGINGS.get(), MyMod.STASIS_BOOTS.get());
        host.tick(2);
        Zombie zombie = EntityType.f_20458_.m_20615_(host.level());
        zombie.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        host.level().m_7967_(zombie);
        // The full set breaks, and the break runs out with its first-hit protection unused.
        player.getPersistentData().m_128350_("mymod:stasis_current", 1F);
        player.m_6469_(player.m_269291_().m_269333_(zombie), 10F);
        // The timer set to 1 ends the break on the next tick, with its first-hit protection
        // unspent.
        player.getPersistentData().m_128405_("mymod:stasis_broken_timer", 1);
        host.tick(2);

        // Clearing the head slot leaves three pieces.
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        player.getPersistentData().m_128350_("mymod:stasis_current", 1F);
        // Health is refilled and the field zeroed, so the second 10-point hit lands and breaks the
        // field again.
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269333_(zombie), 10F);
        host.tick(1);
        StasisFieldClient.Field field = StasisFieldClient.field(host.localPlayer());
        assertTrue(field.broken);
        assertFalse(field.cocoon, "three pieces arm no first-hit protection");
    }
}
