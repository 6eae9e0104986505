/*
 * Covers two damage rules through Forge event listeners. A LivingHurtEvent listener records
 * whether TrueDamageService sees each hit on the player as true damage, showing the flag holds for
 * damage sent through TrueDamageService.deal but not for the same source applied directly. A pair
 * of LivingDamageEvent listeners, one at HIGHEST priority that marks heavy hits and one at LOWEST
 * that reads the mark, shows an execution mark set early is seen later in the same event.
 */
package com.example.mymod.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

class DamageRulesTest {
    @Test
    void damageDealtThroughTheServiceIsTrueOnlyWhileItIsDelivered() {
        Host host = Host.boot(line -> {}, false);
        var player = host.player();
        List<Boolean> seen = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingHurtEvent.class, event -> {
            if (event.getEntity() == player) seen.add(TrueDamageService.isTrueDamage(event.getSource()));
        });
        // The same source object is used for both hits, so the two recorded values differ only by
        // how each hit is delivered, and afterwards the source itself reads as not true damage.
        DamageSource magic = host.level().m_269111_().m_269425_();
        assertTrue(TrueDamageService.deal(player, magic, 2.0F));
        player.f_19802_ = 0;
        player.m_6469_(magic, 2.0F);
        assertEquals(List.of(true, false), seen);
        assertFalse(TrueDamageService.isTrueDamage(magic));
    }

    @Test
    void voidDamageIsUnmitigableAndExecutionsPassLethalProtections() {
        Host host = Host.boot(line -> {}, false);
        var player = host.player();
        assertTrue(DamageTraits.unmitigable(host.level().m_269111_().m_269079_(DamageTypes.f_268724_)));
        assertFalse(DamageTraits.unmitigable(host.level().m_269111_().m_269264_()));
        List<Boolean> bypass = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingDamageEvent.class, event -> {
            // Threshold of 5: the 1.0 hit stays unmarked and the 6.0 hit is marked, which gives
            // the expected list of false then true.
            if (event.getEntity() == player && event.getAmount() > 5.0F) ExecutionDamageTraits.markExecution(event);
        });
        // LOWEST runs after HIGHEST on the same event, so this reads the mark the earlier listener
        // has just set.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class, event -> {
            if (event.getEntity() == player) bypass.add(ExecutionDamageTraits.bypassesPersistentImmortality(event));
        });
        player.m_6469_(host.level().m_269111_().m_269264_(), 1.0F);
        player.f_19802_ = 0;
        player.m_6469_(host.level().m_269111_().m_269264_(), 6.0F);
        assertEquals(List.of(false, true), bypass);
    }
}
