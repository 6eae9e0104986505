/*
 * Gives a helmet wearer one banked layer through persistent data. A zombie one block away then
 * hits him for 6. The test checks the hit is cancelled, the zombie is executed and the erosion
 * level rises.
 */
package com.example.mymod.Divine.watcherhelmet;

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

class CrumblingLayerTest {
    @Test
    void aBankedLayerCancelsTheHitAndExecutesAWeakAttacker() {
        List<String> out = new ArrayList<>();
        Host host = Host.boot(out::add, false);
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.WATCHER_HELMET.get()));
        // Exactly one banked layer is stored under this key before the hit.
        player.getPersistentData().m_128405_("CrumblingFutureLayers", 1);
        Zombie zombie = EntityType.f_20458_.m_20615_(host.level());
        zombie.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        host.level().m_7967_(zombie);
        player.m_6469_(player.m_269291_().m_269333_(zombie), 6F);
        // Health stays at 20, so none of the 6 damage was taken.
        assertEquals(20F, player.m_21223_(), 1.0E-4);
        assertFalse(zombie.m_6084_(), "a zombie of 20 health is executed");
        // The execution adds erosion, so the level is at least 1 afterwards.
        assertTrue(WatcherGaze.level(player) >= 1, "the execution erodes");
    }
}
