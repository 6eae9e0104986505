/*
 * Checks that TrainingHit.classify sorts a damage source into one kind by its damage type. A
 * lightning type gives LIGHTNING, two different sources both give MAGIC, and the source built from
 * the player alone gives PHYSICAL.
 */
package com.example.mymod.kingarmor.boss.training;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import org.junit.jupiter.api.Test;

class TrainingHitTest {
    @Test
    void hitsAreCountedUnderTheKindTheirDamageTypeBelongsTo() {
        Host host = Host.boot(line -> {}, false);
        DamageSources sources = host.level().m_269111_();
        assertEquals(TrainingHit.LIGHTNING, TrainingHit.classify(sources.m_269079_(DamageTypes.f_268450_)));
        assertEquals(TrainingHit.MAGIC, TrainingHit.classify(sources.m_269425_()));
        // The player is passed twice here, yet the kind is still MAGIC, so the source's type
        // decides it.
        assertEquals(TrainingHit.MAGIC, TrainingHit.classify(sources.m_269104_(host.player(), host.player())));
        assertEquals(TrainingHit.PHYSICAL, TrainingHit.classify(sources.m_269075_(host.player())));
    }
}
