package com.example.mymod.kingarmor.boss;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Plans the old kingdom's armies each tick: every unit gets a target and a place to stand.
 * Soldiers spread their attention so no foe is swarmed by all, and each takes a slot around its
 * target; champions take the nearest foe. A unit's last target is kept while it stays valid.
 */
final class NewKingArmyTactics {
    /** What a unit should do: whom to fight and where to stand. */
    record Directive(LivingEntity target, Vec3 position) {}

    /** Soldiers on one foe before others look elsewhere. */
    static final int MAX_PER_TARGET = 6;
    static final double SEARCH_RADIUS = 48.0;
    static final double RING = 1.8;

    private static final Map<UUID, Map<UUID, UUID>> LAST_TARGETS = new HashMap<>();

    private NewKingArmyTactics() {}

    static Map<UUID, Directive> plan(NewKingEncounter encounter, List<OldKingdomLegionEntity> army) {
        Map<UUID, UUID> last = LAST_TARGETS.computeIfAbsent(encounter.id(), id -> new HashMap<>());
        Map<UUID, Directive> plans = new HashMap<>();
        Map<UUID, Integer> load = new HashMap<>();
        for (OldKingdomLegionEntity unit : army) {
            if (!unit.m_6084_()) continue;
            List<LivingEntity> foes = encounter.validTargets(unit.m_20182_(), SEARCH_RADIUS);
            if (foes.isEmpty()) continue;
            LivingEntity chosen = null;
            UUID previous = last.get(unit.m_20148_());
            for (LivingEntity foe : foes) {
                if (foe.m_20148_().equals(previous)
                        && (unit.isChampion() || load.getOrDefault(foe.m_20148_(), 0) < MAX_PER_TARGET)) {
                    chosen = foe;
                }
            }
            if (chosen == null) {
                chosen = foes.stream()
                        .filter(foe -> unit.isChampion() || load.getOrDefault(foe.m_20148_(), 0) < MAX_PER_TARGET)
                        .min(Comparator.comparingDouble(foe -> foe.m_20280_(unit)))
                        .orElse(foes.stream().min(Comparator.comparingDouble(foe -> foe.m_20280_(unit))).get());
            }
            int slot = load.merge(chosen.m_20148_(), 1, Integer::sum) - 1;
            last.put(unit.m_20148_(), chosen.m_20148_());
            plans.put(unit.m_20148_(), new Directive(chosen, slotAround(chosen, unit, slot)));
        }
        return plans;
    }

    /** A place on a ring round the target, the unit's slot turning it round, on the unit's side first. */
    private static Vec3 slotAround(LivingEntity target, LivingEntity unit, int slot) {
        Vec3 toward = unit.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
        if (toward.m_82556_() < 1.0e-4) toward = new Vec3(0, 0, 1);
        toward = toward.m_82541_();
        double angle = (slot % 2 == 0 ? 1 : -1) * ((slot + 1) / 2) * (Math.PI / 3.0);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vec3 direction = new Vec3(toward.f_82479_ * cos - toward.f_82481_ * sin, 0, toward.f_82479_ * sin + toward.f_82481_ * cos);
        return target.m_20182_().m_82549_(direction.m_82490_(RING));
    }

    static void clear(UUID encounterId) {
        LAST_TARGETS.remove(encounterId);
    }
}
