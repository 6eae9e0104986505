package com.example.mymod.combat;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraftforge.event.entity.living.LivingDamageEvent;

/**
 * Marks damage events that are executions, so later handlers of the same event can tell: the
 * training dummy names them, and lethal-hit protections let them through.
 */
public final class ExecutionDamageTraits {
    /** Marked events, held weakly so a finished event is forgotten. */
    private static final Set<LivingDamageEvent> EXECUTIONS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private ExecutionDamageTraits() {
    }

    public static void markExecution(LivingDamageEvent event) {
        EXECUTIONS.add(event);
    }

    public static boolean isExecution(LivingDamageEvent event) {
        return EXECUTIONS.contains(event);
    }

    /**
     * Executions and unmitigable damage go through protections that would otherwise leave the
     * victim alive at 1 health.
     */
    public static boolean bypassesPersistentImmortality(LivingDamageEvent event) {
        return isExecution(event) || DamageTraits.unmitigable(event.getSource());
    }
}
