package com.example.mymod.combat;

import com.example.mymod.ModDamageSources;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * True damage: hits that this mod's reductions (shields, malice, veils) leave untouched.
 *
 * <p>A source counts as true damage while {@link #deal} is delivering it, whatever its type, and
 * always when its type is one of the mod's {@code *_true} damage types.
 */
public final class TrueDamageService {
    /** The sources being dealt right now; a hit can trigger another, so this is a stack. */
    private static final List<DamageSource> DEALING = new ArrayList<>();

    private TrueDamageService() {
    }

    /** Hurts the target with this source as true damage; returns whether it was hurt. */
    public static boolean deal(LivingEntity target, DamageSource source, float amount) {
        if (target == null || amount <= 0.0F || !target.m_6084_()) {
            return false;
        }
        DEALING.add(source);
        try {
            return target.m_6469_(source, amount);
        } finally {
            DEALING.remove(DEALING.size() - 1);
        }
    }

    public static boolean isTrueDamage(DamageSource source) {
        if (source == null) {
            return false;
        }
        for (DamageSource dealing : DEALING) {
            if (dealing == source) {
                return true;
            }
        }
        return source.m_276093_(ModDamageSources.JUDGMENT_TRUE)
                || source.m_276093_(ModDamageSources.ARENA_JUDGMENT_TRUE)
                || source.m_276093_(ModDamageSources.TIANSHU_TRUE)
                || source.m_276093_(ModDamageSources.YING_JIE_TRUE)
                || source.m_276093_(ModDamageSources.VICTORY_TRUE);
    }
}
