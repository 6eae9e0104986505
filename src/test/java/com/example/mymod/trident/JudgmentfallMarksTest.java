/*
 * Checks JudgmentfallMarks.afflict for families 0, 1 and 2 around the player. zombie() spawns a
 * zombie at a point and gives it two effects for 600 ticks. The tests treat the first effect as a
 * blessing to strip and the second as a harmful effect that must stay.
 */
package com.example.mymod.trident;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class JudgmentfallMarksTest {
    private static Zombie zombie(ServerLevel level, Vec3 at) {
        Zombie z = EntityType.f_20458_.m_20615_(level);
        z.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        level.m_7967_(z);
        z.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600));
        z.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 600));
        return z;
    }

    @Test
    void gazeStripsBlessingsWithinTheRadiusOnly() {
        Host host = Host.boot(line -> {}, false);
        Vec3 at = host.player().m_20182_();
        Zombie near = zombie(host.level(), at.m_82520_(10, 0, 0));
        // This zombie stands one block beyond RADIUS, so only near is in range.
        Zombie far = zombie(host.level(), at.m_82520_(JudgmentfallMarks.RADIUS + 1, 0, 0));
        // Family 0 changes nothing. Family 1 then removes the first effect from near alone and
        // sets no fire.
        JudgmentfallMarks.afflict(host.level(), host.player(), at, 0);
        assertTrue(near.m_21023_(MobEffects.f_19606_), "the default family marks nothing");
        JudgmentfallMarks.afflict(host.level(), host.player(), at, 1);
        assertFalse(near.m_21023_(MobEffects.f_19606_));
        assertTrue(near.m_21023_(MobEffects.f_19613_), "harmful effects stay");
        assertTrue(far.m_21023_(MobEffects.f_19606_));
        assertFalse(near.m_6060_());
    }

    @Test
    void starfallSetsTargetsButNotTheOwnerOnFire() {
        Host host = Host.boot(line -> {}, false);
        Vec3 at = host.player().m_20182_();
        Zombie near = zombie(host.level(), at.m_82520_(0, 0, 5));
        // Family 2 sets near on fire five blocks away and leaves its blessing. The player who cast
        // it does not burn.
        JudgmentfallMarks.afflict(host.level(), host.player(), at, 2);
        assertTrue(near.m_6060_());
        assertTrue(near.m_21023_(MobEffects.f_19606_));
        assertFalse(host.player().m_6060_());
    }
}
