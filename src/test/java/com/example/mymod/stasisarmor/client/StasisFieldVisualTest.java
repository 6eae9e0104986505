package com.example.mymod.stasisarmor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.STASIS_CROWN.get()));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.STASIS_CHESTPLATE.get()));
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.STASIS_LEGGINGSS.get()));
        player.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.STASIS_BOOTS.get()));
        host.tick(2);
        StasisFieldClient.Field field = StasisFieldClient.field(host.localPlayer());
        float pool = player.getPersistentData().m_128457_("mymod:stasis_current") / player.getPersistentData().m_128457_("mymod:stasis_max");
        assertEquals(pool, field.target, 0.02F);

        Zombie zombie = EntityType.f_20458_.m_20615_(host.level());
        zombie.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        host.level().m_7967_(zombie);
        player.m_6469_(player.m_269291_().m_269333_(zombie), 10F);
        host.tick(1);
        assertEquals(1, field.hits.size());
        assertFalse(Float.isNaN(field.hits.get(0).angle()));
        host.tick(5);
    }
}
