/*
 * Each tick, every living expedition unit whose entrance is over is given one order. Retreating
 * units head for a point 200 blocks out from the arena centre along their own bearing, kept inside
 * the field by the encounter's clamp. Every other unit takes the nearest living soldier of the
 * boss's faction within 48 blocks, or else the King if he is that close. It then walks up until
 * within reach (10 blocks for archers, 2.6 for melee) and strikes at most once every 20 ticks.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the expedition army: its soldiers fall on the nearest soldier of the old kingdom (the
 * King only when no soldier is near), archers keep their distance, and retreating units march
 * out to the edge of the field.
 */
final class ExpeditionArmyTactics {
    /**
     * Persistent-data key holding the game tick of the unit's next allowed strike; a unit that has
     * never struck reads 0 and may strike at once.
     */
    static final String NEXT_ATTACK = "fantasyweapons:expedition_next_attack";
    static final double SEARCH_RADIUS = 48.0;
    static final double MELEE_REACH = 2.6;
    static final double ARCHER_RANGE = 10.0;
    static final long ATTACK_INTERVAL = 20L;

    private ExpeditionArmyTactics() {}

    static void tick(NewKingEncounter encounter, List<ExpeditionLegionEntity> units) {
        long now = encounter.level().m_46467_();
        // Copied once per tick and shared by every unit in the loop.
        List<LivingEntity> foes = new ArrayList<>(encounter.factionLegionEntities());
        NewKingBossEntity boss = encounter.boss();
        for (ExpeditionLegionEntity unit : units) {
            if (!unit.m_6084_() || unit.getEntranceTicks() > 0) continue;
            if (unit.isRetreating()) {
                // The offset from the centre is flattened, scaled to 200 blocks and added to the
                // unit's position, with a margin of 8 for the clamp: a unit 10 blocks east of
                // centre aims 210 blocks east.
                Vec3 out = encounter.clampExpeditionPosition(unit.m_20182_().m_82549_(
                        unit.m_20182_().m_82546_(Vec3.m_82512_(encounter.center())).m_82542_(1, 0, 1).m_82541_().m_82490_(200.0)), 8.0);
                unit.m_21573_().m_26519_(out.f_82479_, out.f_82480_, out.f_82481_, 1.2);
                continue;
            }
            // Squared distances avoid a square root (48 squared is 2304). The King fallback is
            // worked out even when a soldier is found.
            LivingEntity target = foes.stream()
                    .filter(foe -> foe.m_6084_() && foe.m_20280_(unit) <= SEARCH_RADIUS * SEARCH_RADIUS)
                    .min(Comparator.comparingDouble(foe -> foe.m_20280_(unit)))
                    .orElse(boss != null && boss.m_6084_() && boss.m_20280_(unit) <= SEARCH_RADIUS * SEARCH_RADIUS ? boss : null);
            unit.m_6710_(target);
            if (target == null) {
                // Without a target the path is stopped, so the unit does not keep walking toward
                // an old one.
                unit.m_21573_().m_26573_();
                continue;
            }
            double distance = unit.m_20270_(target);
            double reach = unit.isArcher() ? ARCHER_RANGE : MELEE_REACH;
            if (distance > reach) {
                unit.m_21573_().m_5624_(target, 1.0);
            } else {
                unit.m_21573_().m_26573_();
                // A strike at tick 1000 stores 1020, so ticks 1001 to 1019 hold position without
                // striking.
                if (now >= unit.getPersistentData().m_128454_(NEXT_ATTACK)) {
                    unit.getPersistentData().m_128356_(NEXT_ATTACK, now + ATTACK_INTERVAL);
                    unit.m_7327_(target);
                }
            }
        }
    }
}
