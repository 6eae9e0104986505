/*
 * Checks how TrainingDamageNames.resolve picks the id it reports for a hit. An open
 * TrainingDamageContext scope names the damage, and nested scopes act as a stack whose innermost
 * one wins. With no scope open, a mark set on the causing entity names the damage instead.
 */
package com.example.mymod.kingarmor.boss.training;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import org.junit.jupiter.api.Test;

class TrainingDamageContextTest {
    @Test
    void theInnermostOpenScopeNamesTheDamageAndAClosedScopeHandsBackToTheOuter() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        DamageSource hit = host.level().m_269111_().m_269075_(player);
        // try-with-resources closes inner before outer, so the names unwind in the reverse order
        // of push.
        try (TrainingDamageContext.Scope outer = TrainingDamageContext.push(player, "rebirth.slash")) {
            try (TrainingDamageContext.Scope inner = TrainingDamageContext.push(player, "rebirth.finisher")) {
                assertEquals("rebirth.finisher", TrainingDamageNames.resolve(hit, player, player).id());
            }
            assertEquals("rebirth.slash", TrainingDamageNames.resolve(hit, player, player).id());
        }
        // With every scope closed and nothing marked, the same hit falls back to "generic".
        assertEquals("generic", TrainingDamageNames.resolve(hit, player, player).id());
    }

    @Test
    void aMarkedBoltNamesItsDamageWhenNoScopeIsOpen() {
        Host host = Host.boot(line -> {}, false);
        ServerPlayer player = host.player();
        LightningBolt bolt = EntityType.f_20465_.m_20615_(host.level());
        TrainingDamageContext.markEntity(bolt, "thunder_trident.lightning");
        // No scope is open here, so the name can only come from the mark on the bolt this source
        // is built from.
        DamageSource strike = host.level().m_269111_().m_269299_(DamageTypes.f_268450_, bolt, null);
        assertEquals("thunder_trident.lightning", TrainingDamageNames.resolve(strike, player, player).id());
    }
}
