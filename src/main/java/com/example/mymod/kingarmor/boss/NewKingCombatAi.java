/*
 * Runs the boss encounter's combat each tick: first the boss's stat upkeep and movement, then a
 * target and a role-specific move or attack for every legion unit. NewKingArmyTactics supplies
 * per-unit directives, and duel focus or a refuge point can override them. All timing state lives
 * in each mob's persistent data under the keys below. Those keys are an attack cooldown, a strafe
 * timer, a re-path deadline and a cached path destination. The two path helpers share the re-path
 * deadline, so a call to either one postpones the other. tickPractice is a second entry that
 * drives a single unit against a given target without the planner.
 */
package com.example.mymod.kingarmor.boss;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NewKingCombatAi {
    /**
     * Reaches are compared with the m_20270_ distance between unit and target. A unit at or below
     * its reach that can also see the target through m_21574_ stops and swings instead of pathing.
     */
    private static final double BOSS_FIELD_REACH = 5.5;
    private static final double SOLDIER_MELEE_REACH = 2.05;
    private static final double JINJUN_MELEE_REACH = 2.3;
    private static final double YUESHEN_MELEE_REACH = 2.2;

    /**
     * Fixed ids let setModifier remove and re-add the same modifier on every refresh, so the
     * conquest bonuses replace each other instead of stacking.
     */
    private static final UUID CONQUEST_ARMOR = UUID.fromString("f621718e-a31a-4e84-9c90-7198f2cb6321");
    private static final UUID CONQUEST_TOUGHNESS = UUID.fromString("7124b5eb-69dc-4ed5-bfc8-785c88b5f3d8");
    private static final UUID CONQUEST_ATTACK = UUID.fromString("7737e9b0-2d59-463d-a527-0828345514db");
    private static final UUID CONQUEST_KNOCKBACK = UUID.fromString("8c399db0-c781-408e-999d-a54136dbb65a");

    /**
     * NEXT_TACTICAL_PATH is read and written by both moveToPosition and moveToThrottled.
     * PRIORITY_PATH_* holds the last destination that moveToThrottled issued, so that it can
     * detect a moved destination.
     */
    private static final String NEXT_ATTACK = "fantasyweapons:new_king_next_attack";
    private static final String NEXT_STRAFE = "fantasyweapons:new_king_next_strafe";
    private static final String NEXT_TACTICAL_PATH = "fantasyweapons:new_king_next_tactical_path";
    private static final String PRIORITY_PATH_X = "fantasyweapons:new_king_priority_path_x";
    private static final String PRIORITY_PATH_Y = "fantasyweapons:new_king_priority_path_y";
    private static final String PRIORITY_PATH_Z = "fantasyweapons:new_king_priority_path_z";

    private NewKingCombatAi() {
    }

    /**
     * Without a live boss, only a sandbox encounter continues, and there the army still fights
     * with no king present.
     */
    static void tick(NewKingEncounter encounter) {
        NewKingBossEntity boss = encounter.boss();
        boolean realBossPresent = boss != null && boss.m_6084_();
        if (!realBossPresent && !encounter.isSandbox()) {
            return;
        }

        // Stat upkeep runs once every 20 values of the boss's f_19797_ counter. For example, at 40
        // it runs and at 41 through 59 it does not.
        if (realBossPresent && boss.f_19797_ % 20 == 0) {
            updateConquest(encounter, boss);
            applyArmyBuffs(encounter, boss);
        }

        // The boss walks on its own here only outside the LONE_KING phase, and only while no
        // ability, super armor or war stomp is in control of its body.
        if (realBossPresent && encounter.phase() != NewKingEncounterPhase.LONE_KING
                && !NewKingAbilityRuntime.hasSuperArmor(boss)
                && !NewKingWarStompAbility.isActive(boss)
                && !LoneKingAbilityDirector.fieldBusy(boss)) {
            tickBossMovement(encounter, boss);
        }

        List<OldKingdomLegionEntity> army = encounter.factionLegionEntities();
        Map<UUID, NewKingArmyTactics.Directive> plans = NewKingArmyTactics.plan(encounter, army);
        for (OldKingdomLegionEntity unit : army) {
            // Units that are down, report m_21525_, are still playing their entrance, or have
            // super armor are left alone this tick.
            if (!unit.m_6084_() || unit.m_21525_() || unit.getEntranceTicks() > 0
                    || NewKingAbilityRuntime.hasSuperArmor(unit)) {
                continue;
            }
            NewKingArmyTactics.Directive directive = plans.get(unit.m_20148_());
            // A duel focus overrides the planner's target. If neither exists, the unit drops its
            // target and stops navigating.
            LivingEntity dualTarget = DuelReads.focusOf(unit);
            LivingEntity target = dualTarget != null ? dualTarget
                    : directive == null ? null : directive.target();
            unit.m_6710_(target);
            if (target == null) {
                unit.m_21561_(false);
                unit.m_21573_().m_26573_();
                continue;
            }
            unit.m_21561_(true);
            // A banner officer that leaps this tick skips normal movement, and the leap is voiced
            // once.
            if (unit.isBannerOfficer() && unit.tryOfficerLeap(target)) {
                encounter.tryOfficerVoice(unit);
                continue;
            }
            // directive is never null here: when there is no duel target, target came from the
            // directive and was checked non-null above.
            Vec3 destination = dualTarget != null ? dualTarget.m_20182_()
                    : directive.position();
            // A refuge point from TeamTactics overrides every destination, and it is also passed
            // to tickHuguan as its retreat point.
            Vec3 fallback = TeamTactics.refuge(unit);
            if (fallback != null) {
                destination = fallback;
            }
            if (!unit.isChampion()) {
                tickSoldier(unit, target, destination);
                continue;
            }
            // Champions branch by legion kind. Non-champions of any kind all use the plain soldier
            // routine above.
            switch (unit.getLegionKind()) {
                case JINJUN -> tickJinjun(encounter, unit, target, destination);
                case YUESHEN -> tickYueshen(unit, target, destination);
                case HUGUAN -> tickHuguan(encounter, unit, target, destination, fallback);
            }
        }
    }

    /**
     * Mirrors the champion routines for one unit against a fixed target. JINJUN is inlined without
     * the distance leash to the king, and HUGUAN gets no retreat point.
     */
    static void tickPractice(NewKingEncounter encounter, OldKingdomLegionEntity unit, LivingEntity target) {
        if (!unit.m_6084_() || !target.m_6084_() || unit.m_21525_()
                || NewKingAbilityRuntime.hasSuperArmor(unit)) {
            return;
        }
        unit.m_6710_(target);
        unit.m_21561_(true);
        Vec3 destination = target.m_20182_();
        switch (unit.getLegionKind()) {
            case JINJUN -> {
                double distance = unit.m_20270_(target);
                if (distance <= JINJUN_MELEE_REACH && unit.m_21574_().m_148306_(target)) {
                    unit.m_21573_().m_26573_();
                    // Practice JINJUN swings share the 18-tick cooldown of the real routine.
                    if (readyToAttack(unit, 18)) {
                        unit.m_7327_(target);
                    }
                } else {
                    moveToPosition(unit, target, destination, 1.14, 1.5);
                }
            }
            case YUESHEN -> tickYueshen(unit, target, destination);
            case HUGUAN -> tickHuguan(encounter, unit, target, destination, null);
        }
    }

    /**
     * Keeps the current target while it is alive, still counts as a foe for this encounter, and
     * lies within the radius. Otherwise it picks the nearest of validTargets. Squared distances
     * are compared, so a radius of 96 checks against 9216.
     */
    static LivingEntity selectTarget(NewKingEncounter encounter, Vec3 position, double searchRadius,
                                     LivingEntity current) {
        if (current != null && current.m_6084_()
                && (encounter.isSandbox() ? encounter.isSandboxFoe(current)
                        : NewKingCombatRules.isParticipantOrSummon(current, encounter.participantIds()))
                && current.m_20238_(position) <= searchRadius * searchRadius) {
            return current;
        }
        return encounter.validTargets(position, searchRadius).stream()
                .min(Comparator.comparingDouble(entity -> entity.m_20238_(position)))
                .orElse(null);
    }

    private static void tickBossMovement(NewKingEncounter encounter, NewKingBossEntity boss) {
        // The boss's m_21188_ entity is offered as the target to keep.
        LivingEntity target = selectTarget(encounter, boss.m_20182_(), 96.0, boss.m_21188_());
        boss.m_6710_(target);
        if (target == null) {
            boss.m_21573_().m_26573_();
            return;
        }

        double distance = boss.m_20270_(target);
        boolean loneKing = encounter.phase() == NewKingEncounterPhase.LONE_KING;
        // Outside LONE_KING the boss runs an 86-tick gait. Cycle values 62 to 77 are a 16-tick
        // pause in which it stands and turns toward a target farther than 3.2. For example,
        // f_19797_ = 150 gives 150 mod 86 = 64, so it pauses.
        int gaitCycle = Math.floorMod(boss.f_19797_, loneKing ? 54 : 86);
        if (!loneKing && gaitCycle >= 62 && gaitCycle < 78 && distance > 3.2D) {
            boss.m_21573_().m_26573_();
            boss.m_21563_().m_24960_(target, 25.0F, 25.0F);
        } else if (distance < (loneKing ? 2.5D : 4.0D)) {
            // Too close, so it backs off: 5 blocks straight away plus a sideways step of 0.65 × 3
            // = 1.95. The side is picked by the parity of m_19879_, so different bosses drift
            // differently.
            Vec3 awayFromTarget = safeHorizontal(boss.m_20182_().m_82546_(target.m_20182_()));
            // (-z, 0, x) rotates the horizontal unit vector a quarter turn, which gives a
            // perpendicular direction.
            Vec3 sideStep = new Vec3(-awayFromTarget.f_82481_, 0.0D, awayFromTarget.f_82479_)
                    .m_82490_((boss.m_19879_() & 1) == 0 ? 0.65D : -0.65D);
            Vec3 retreat = boss.m_20182_()
                    .m_82549_(awayFromTarget.m_82490_(loneKing ? 2.5D : 5.0D))
                    .m_82549_(sideStep.m_82490_(3.0D));
            moveToThrottled(boss, retreat, loneKing ? 1.22D : 0.92D, 4, 4.0D);
        } else {
            Vec3 destination = target.m_20182_();
            // At mid range (4 to 12) the boss does not close in. It aims for a point 5.5 beyond
            // the target on its own side, shifted 4 sideways, and the side flips every 50 ticks,
            // so it circles.
            if (!loneKing && distance < 12.0D) {
                Vec3 awayFromTarget = safeHorizontal(boss.m_20182_().m_82546_(target.m_20182_()));
                Vec3 sideStep = new Vec3(-awayFromTarget.f_82481_, 0.0D, awayFromTarget.f_82479_)
                        .m_82490_((boss.f_19797_ / 50 & 1) == 0 ? 1.0D : -1.0D);
                destination = target.m_20182_()
                        .m_82549_(awayFromTarget.m_82490_(5.5D))
                        .m_82549_(sideStep.m_82490_(4.0D));
            }
            moveToThrottled(boss, destination, loneKing ? 1.28D : 0.83D, 4, 4.0D);
        }

        // A field strike only happens within reach and line of sight. When one fires, navigation
        // stops so the boss does not slide through the swing.
        if (distance <= BOSS_FIELD_REACH && boss.m_21574_().m_148306_(target)
                && LoneKingAbilityDirector.fieldStrike(encounter, boss, target, boss.m_9236_().m_46467_())) {
            boss.m_21573_().m_26573_();
        }
    }

    private static void tickSoldier(OldKingdomLegionEntity unit, LivingEntity target, Vec3 destination) {
        double distance = unit.m_20270_(target);
        if (distance <= SOLDIER_MELEE_REACH && unit.m_21574_().m_148306_(target)) {
            unit.m_21573_().m_26573_();
            // The shared cooldown allows a soldier one swing per 20 world ticks.
            if (readyToAttack(unit, 20)) {
                unit.m_7327_(target);
            }
            return;
        }
        moveToPosition(unit, target, destination, 1.10D, 1.25D);
    }

    private static void tickJinjun(NewKingEncounter encounter, OldKingdomLegionEntity unit,
                                   LivingEntity target, Vec3 destination) {
        NewKingBossEntity boss = encounter.boss();
        if (boss == null && !encounter.isSandbox()) {
            return;
        }

        // With no boss (sandbox only, given the check above), the distance counts as 0, so the
        // leash below never triggers.
        double distanceToKing = boss == null ? 0.0D : unit.m_20270_(boss);
        // Leash: if the JINJUN is over 20 from the king and its target is over 16 from him, it
        // regroups at the king instead of chasing.
        if (boss != null && distanceToKing > 20.0D && target.m_20270_(boss) > 16.0D) {
            moveToThrottled(unit, boss.m_20182_(), 1.15D, 5, 4.0D);
            return;
        }

        double distance = unit.m_20270_(target);
        if (distance <= JINJUN_MELEE_REACH && unit.m_21574_().m_148306_(target)) {
            unit.m_21573_().m_26573_();
            if (readyToAttack(unit, 18)) {
                unit.m_7327_(target);
            }
        } else {
            moveToPosition(unit, target, destination, 1.14D, 1.5D);
        }
    }

    /**
     * YUESHEN keeps distance. Under 3.5 it heads for a point 5.5 directly away, but it still
     * swings if the target is within 2.2 and visible.
     */
    private static void tickYueshen(OldKingdomLegionEntity unit, LivingEntity target, Vec3 destination) {
        double distance = unit.m_20270_(target);
        if (distance < 3.5D) {
            Vec3 away = safeHorizontal(unit.m_20182_().m_82546_(target.m_20182_()));
            Vec3 standoff = unit.m_20182_().m_82549_(away.m_82490_(5.5D));
            // The 3.0 is a squared threshold, so the standoff point is re-pathed once it shifts by
            // about 1.73 blocks or more.
            moveToThrottled(unit, standoff, 1.12D, 5, 3.0D);
            if (distance < YUESHEN_MELEE_REACH && unit.m_21574_().m_148306_(target)
                    && readyToAttack(unit, 20)) {
                unit.m_7327_(target);
            }
        } else {
            moveToPosition(unit, target, destination, 1.09D, 1.8D);
        }
    }

    private static void tickHuguan(NewKingEncounter encounter, OldKingdomLegionEntity unit,
                                   LivingEntity target, Vec3 destination, Vec3 retreat) {
        unit.m_21561_(true);
        double distance = unit.m_20270_(target);
        long tick = unit.m_9236_().m_46467_();
        // FoxSniper may claim the whole tick. When it does, none of the movement or shooting below
        // runs.
        if (FoxSniper.tick(encounter, unit, target, tick)) {
            return;
        }
        // 2.25 is squared, so the unit retreats until it is within 1.5 blocks of the refuge point.
        if (retreat != null && unit.m_20238_(retreat) > 2.25D) {
            moveToThrottled(unit, retreat, 1.25D, 5, 3.0D);
        } else if (distance < 10.0D) {
            // Under 10 blocks it kites to a point 7 back and 5 to one side (again by m_19879_
            // parity). keepInside then adjusts that point before pathing.
            Vec3 away = safeHorizontal(unit.m_20182_().m_82546_(target.m_20182_()));
            Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_)
                    .m_82490_((unit.m_19879_() & 1) == 0 ? 1.0D : -1.0D);
            Vec3 standoff = unit.m_20182_().m_82549_(away.m_82490_(7.0D))
                    .m_82549_(side.m_82490_(5.0D));
            standoff = ChampionArts.keepInside(unit, standoff);
            moveToThrottled(unit, standoff, 1.25D, 5, 3.0D);
        } else if (tick >= unit.getPersistentData().m_128454_(NEXT_STRAFE)) {
            moveToPosition(unit, target, destination, 1.13D, 2.2D);
            unit.getPersistentData().m_128356_(NEXT_STRAFE, tick + 35L);
        }
        unit.m_21563_().m_24960_(target, 45.0F, 35.0F);
        // Shots happen regardless of the movement branch: within 32, against a target with no
        // current guard read, at most once per 30 ticks.
        if (distance <= 32.0D
                && DuelReads.guardOf(target, tick) == null
                && readyToAttack(unit, 30)) {
            unit.m_6504_(target, 1.0F);
        }
    }

    private static void moveToPosition(OldKingdomLegionEntity unit, LivingEntity target,
                                       Vec3 destination, double speed, double threshold) {
        unit.m_21563_().m_24960_(target, 35.0F, 35.0F);
        // Arrival is tested with squared distance, so a threshold of 1.5 means stopping within 1.5
        // blocks.
        if (unit.m_20238_(destination) <= threshold * threshold) {
            unit.m_21573_().m_26573_();
            return;
        }
        long tick = unit.m_9236_().m_46467_();
        long next = unit.getPersistentData().m_128454_(NEXT_TACTICAL_PATH);
        // Re-paths when the deadline passes or m_21573_().m_26571_() reports true. The deadline is
        // 7 to 10 ticks away depending on m_19879_ mod 4, which staggers units so they do not all
        // re-path on the same tick.
        if (tick >= next || unit.m_21573_().m_26571_()) {
            unit.getPersistentData().m_128356_(NEXT_TACTICAL_PATH, tick + 7L + Math.floorMod(unit.m_19879_(), 4));
            // If pathing to the destination returns false and the target is more than 8 blocks
            // away (64 squared), the unit paths straight at the target instead.
            if (!unit.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_,
                    destination.f_82481_, speed) && unit.m_20280_(target) > 64.0D) {
                unit.m_21573_().m_5624_(target, speed);
            }
        }
    }

    /**
     * Issues a path only when there is no cached destination, the destination moved by at least
     * the squared threshold, the deadline passed, or m_26571_ reports true. The threshold is
     * squared, so 4.0 means 2 blocks. The next deadline is interval plus m_19879_ mod 3; for
     * example, interval 5 and id 7 give 6 ticks.
     */
    private static void moveToThrottled(Mob unit, Vec3 destination, double speed, int interval,
                                        double targetChangeThresholdSqr) {
        long tick = unit.m_9236_().m_46467_();
        CompoundTag data = unit.getPersistentData();
        boolean hasCached = data.m_128441_(PRIORITY_PATH_X)
                && data.m_128441_(PRIORITY_PATH_Y)
                && data.m_128441_(PRIORITY_PATH_Z);
        double dx = hasCached ? data.m_128459_(PRIORITY_PATH_X) - destination.f_82479_ : 0.0D;
        double dy = hasCached ? data.m_128459_(PRIORITY_PATH_Y) - destination.f_82480_ : 0.0D;
        double dz = hasCached ? data.m_128459_(PRIORITY_PATH_Z) - destination.f_82481_ : 0.0D;
        boolean targetChanged = !hasCached || dx * dx + dy * dy + dz * dz >= targetChangeThresholdSqr;
        long next = data.m_128454_(NEXT_TACTICAL_PATH);
        if (!targetChanged && tick < next && !unit.m_21573_().m_26571_()) {
            return;
        }
        data.m_128347_(PRIORITY_PATH_X, destination.f_82479_);
        data.m_128347_(PRIORITY_PATH_Y, destination.f_82480_);
        data.m_128347_(PRIORITY_PATH_Z, destination.f_82481_);
        data.m_128356_(NEXT_TACTICAL_PATH, tick + interval + Math.floorMod(unit.m_19879_(), 3));
        unit.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
    }

    private static void updateConquest(NewKingEncounter encounter, NewKingBossEntity boss) {
        ServerLevel level = encounter.level();
        AABB box = boss.m_20191_().m_82400_(50.0D);
        // Counts living non-player entities within 50 blocks of the boss's box, excluding the boss
        // and anything carrying the encounter tag. Expedition legion members count only as
        // non-retreating captains.
        int count = level.m_6443_(LivingEntity.class, box, entity -> entity != boss
                && entity.m_6084_()
                && !(entity instanceof Player)
                && (!(entity instanceof ExpeditionLegionEntity expedition)
                || expedition.isCaptain() && !expedition.isRetreating())
                && !entity.getPersistentData().m_128403_("fantasyweapons:new_king_encounter")).size();
        boss.setConquestLayers(count);
        // Bonuses are capped: with 40 counted, the amounts are 30 × 0.5 = 15, then 30, then 20 ×
        // 0.5 = 10, then 20 × 0.1 = 2. With 0, all four modifiers are removed.
        setModifier(boss.m_21051_(Attributes.f_22284_), CONQUEST_ARMOR, "NewKingConquestArmor", Math.min(30, count) * 0.5D);
        setModifier(boss.m_21051_(Attributes.f_22285_), CONQUEST_TOUGHNESS, "NewKingConquestToughness", Math.min(30, count));
        setModifier(boss.m_21051_(Attributes.f_22281_), CONQUEST_ATTACK, "NewKingConquestAttack", Math.min(20, count) * 0.5D);
        setModifier(boss.m_21051_(Attributes.f_22278_), CONQUEST_KNOCKBACK, "NewKingConquestKnockback", Math.min(20, count) * 0.1D);
    }

    private static void applyArmyBuffs(NewKingEncounter encounter, NewKingBossEntity boss) {
        // The 40-tick effect is refreshed every 20, so it never lapses between refreshes. The
        // 200-tick effects are only reapplied once 100 or fewer ticks remain.
        MobEffectInstance regeneration = boss.m_21124_(MobEffects.f_19605_);
        if (regeneration == null || regeneration.m_19557_() <= 100) {
            boss.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 0, true, false, false));
        }
        // While any YUESHEN lives, the boss gets m_5634_(1.0F) on each 20-tick upkeep.
        if (encounter.livingSoldierCount(OldKingdomLegionKind.YUESHEN) > 0) {
            boss.m_5634_(1.0F);
        }
        if (encounter.livingSoldierCount(OldKingdomLegionKind.HUGUAN) > 0) {
            boss.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 40, 0, true, false, true));
            MobEffectInstance effect = boss.m_21124_(MobEffects.f_19617_);
            if (effect == null || effect.m_19557_() <= 100) {
                boss.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 0, true, false, true));
            }
        }
    }

    /**
     * Always removes the old modifier first, so an amount of zero or less leaves none at all. A
     * missing attribute instance is skipped.
     */
    private static void setModifier(AttributeInstance instance, UUID id, String name, double amount) {
        if (instance == null) {
            return;
        }
        instance.m_22120_(id);
        if (amount <= 0.0D) {
            return;
        }
        instance.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Checks and consumes in one call: a true result already starts the next cooldown. The key is
     * shared, so melee swings and ranged shots draw on one cooldown per entity.
     */
    private static boolean readyToAttack(LivingEntity entity, int cooldown) {
        long tick = entity.m_9236_().m_46467_();
        long nextAllowed = entity.getPersistentData().m_128454_(NEXT_ATTACK);
        if (tick < nextAllowed) {
            return false;
        }
        entity.getPersistentData().m_128356_(NEXT_ATTACK, tick + cooldown);
        return true;
    }

    private static Vec3 safeHorizontal(Vec3 vector) {
        Vec3 horizontal = vector.m_82542_(1.0D, 0.0D, 1.0D);
        // Flattens the vector and normalizes it. When the flattened m_82556_ is under 0.01
        // (entities nearly stacked), it returns +X so that a near-zero vector is never normalized.
        return horizontal.m_82556_() < 0.01D ? new Vec3(1.0D, 0.0D, 0.0D) : horizontal.m_82541_();
    }
}
