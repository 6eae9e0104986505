/*
 * Defines a beneficial mob effect that, on the server only, heals its bearer by 1 health through
 * ArenaModifiers.passiveHeal once every 20 ticks of the bearer's own tick count.
 */
package com.example.mymod.effect;

import com.example.mymod.kingarmor.boss.ArenaModifiers;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class YueshenJiSiEffect extends MobEffect {

    public YueshenJiSiEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xADD8E6);
    }

    @Override
    public String m_19481_() {
        return "effect.fantasyweapons.yueshen_ji_si";
    }

    @Override
    public void m_6742_(LivingEntity livingEntity, int amplifier) {
        if (!livingEntity.m_9236_().m_5776_()) {
            // 每秒回復 1 點生命值
            if (livingEntity.f_19797_ % 20 == 0) {
                ArenaModifiers.passiveHeal(livingEntity, 1.0f);
            }
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true requests the tick hook on every tick; the modulo check above does the
        // throttling.
        return true;
    }
}
