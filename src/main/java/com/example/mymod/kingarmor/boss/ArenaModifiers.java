/*
 * Event handlers that change combat in the arena: time-limited untouchability keyed by entity
 * UUID, healing scaled by side buffs and debuffs, tracking of actual healing credited to a healer,
 * damage reduction on knights by malice level, and a push-out zone around enemy kings that are
 * stomping. Static state is shared across all entities: the UNTOUCHABLE map, filled by
 * untouchable(unit, ticks) and checked in onAttack, and the healer UUID, set only for the duration
 * of healBy so that onHealed, running at the lowest priority after onHeal's scaling, can credit
 * the final amount.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaModifiers {
    private ArenaModifiers() {}

    /*
     * Game time until which each unit ignores attacks; expired entries are
     * dropped when next checked.
     */
    private static final Map<UUID, Long> UNTOUCHABLE = new HashMap<>();

    static void untouchable(LivingEntity unit, int ticks) {
        // Merging with max means a shorter new window never cuts an existing one short; an expiry
        // at 1000 stays 1000 after a 20-tick call at time 950.
        UNTOUCHABLE.merge(unit.m_20148_(), unit.m_9236_().m_46467_() + ticks, Math::max);
    }

    private static boolean untouchable(LivingEntity unit) {
        Long until = UNTOUCHABLE.get(unit.m_20148_());
        if (until == null)
            return false;
        // The expiry tick itself is no longer protected, and the stale entry is removed on that
        // check.
        if (unit.m_9236_().m_46467_() >= until) {
            UNTOUCHABLE.remove(unit.m_20148_());
            return false;
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // The empty-map test skips the UUID lookup for every attack while no one is protected.
        if (UNTOUCHABLE.isEmpty() || event.getEntity().m_9236_().m_5776_())
            return;
        // This damage type goes through even on untouchable units.
        if (event.getSource().m_276093_(DamageTypes.f_268724_))
            return;
        if (untouchable(event.getEntity()))
            event.setCanceled(true);
    }

    private static UUID healer;

    /**
     * Runs the heal with the given entity recorded as the healer, restoring the
     * previous healer afterwards.
     */
    static void healBy(LivingEntity by, Runnable heal) {
        // Saving and restoring the previous value lets nested heals credit the right healer, and
        // the finally block restores it even if the heal throws.
        UUID before = healer;
        healer = by == null ? null : by.m_20148_();
        try {
            heal.run();
        } finally {
            healer = before;
        }
    }

    /**
     * Heals the unit, crediting its side's Yueshen champion as healer when one
     * is fighting.
     */
    public static void passiveHeal(LivingEntity unit, float amount) {
        LivingEntity moon = null;
        int side = ArenaTimeStop.sideOf(unit);
        if (side >= 0) {
            // The first living champion of the Yueshen kind on the unit's own side is credited;
            // units without a side heal uncredited.
            for (LivingEntity ally : EmberArena.fighters(EmberArenaKinds.Side.values()[side], true)) {
                if (ally instanceof OldKingdomLegionEntity legion && legion.isChampion()
                    && legion.getLegionKind() == OldKingdomLegionKind.YUESHEN) {
                    moon = ally;
                    break;
                }
            }
        }
        if (moon == null) unit.m_5634_(amount);
        else healBy(moon, () -> unit.m_5634_(amount));
    }

    /**
     * Healing multiplier for arena fighters: raised by the Yueshen effect and the
     * mother's blessing, lowered by ash burn, never below zero.
     */
    public static float healingFactor(LivingEntity unit) {
        int side = ArenaTimeStop.sideOf(unit);
        if (side < 0) return 1.0F;
        float bonus = 0.0F;
        if (unit.m_21023_(MyMod.YUESHEN_JI_SI_EFFECT.get()))
            bonus += 0.20F;
        if (ArenaSponsors.motherBlesses(EmberArenaKinds.Side.values()[side]))
            bonus += 0.25F;
        if (ArenaSponsors.ashBurns(unit.m_20148_()))
            bonus -= 0.60F;
        // Example: the effect and the blessing together with ash burn give 1 + 0.2 + 0.25 - 0.6 =
        // 0.85; ash burn alone gives 0.4.
        return Math.max(0.0F, 1.0F + bonus);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHeal(LivingHealEvent event) {
        LivingEntity unit = event.getEntity();
        // The arena level being null means no arena is running, so heals outside an arena are not
        // scaled.
        if (unit.m_9236_().m_5776_() || event.getAmount() <= 0.0F || EmberArena.arenaLevel() == null)
            return;
        float factor = healingFactor(unit);
        if (factor != 1.0F)
            event.setAmount(event.getAmount() * factor);
    }

    /** HP actually restored: the arena's meter counts mended health, not the requested amount */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHealed(LivingHealEvent event) {
        // Running at LOWEST priority means the amount seen here is already scaled by onHeal.
        if (healer == null || event.isCanceled() || event.getAmount() <= 0.0F)
            return;
        LivingEntity unit = event.getEntity();
        // Example: with max health 20, current health 18 and a 5-point heal, only 2 is credited.
        float real = Math.min(event.getAmount(), unit.m_21233_() - unit.m_21223_());
        if (real > 0.0F)
            EmberArenaStats.healed(healer, real);
    }

    // Malice reduces damage to knights by 7.5% per level, up to three levels
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onKnightHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ArenaKnightEntity) || event.getEntity().m_9236_().m_5776_())
            return;
        int malice = EmberArena.malice();
        if (malice <= 0 || DamageTraits.unmitigable(event.getSource())
                || TrueDamageService.isTrueDamage(event.getSource()))
            return;
        // Example: malice 2 scales damage by 0.85; malice 5 is capped at 3 and scales by 0.775.
        event.setAmount(event.getAmount() * (1.0F - 0.075F * Math.min(3, malice)));
    }

    /**
     * Horizontal radius around a stomping enemy king that units are kept out of.
     */
    private static final double STOMP_KEEP = 7.4;

    static NewKingBossEntity stompNear(LivingEntity unit, Vec3 at, double margin) {
        if (!(unit.m_9236_() instanceof ServerLevel level) || level != EmberArena.arenaLevel())
            return null;
        int side = ArenaTimeStop.sideOf(unit);
        if (side < 0)
            return null;
        for (NewKingBossEntity king : level.m_45976_(NewKingBossEntity.class,
                unit.m_20191_().m_82400_(STOMP_KEEP + margin + 24.0))) {
            if (king == unit || !king.m_6084_() || !NewKingWarStompAbility.stomping(king))
                continue;
            int theirs = ArenaTimeStop.sideOf(king);
            // Kings with no side, or on the unit's own side, never repel it.
            if (theirs < 0 || theirs == side)
                continue;
            double dx = king.m_20185_() - at.f_82479_;
            double dz = king.m_20189_() - at.f_82481_;
            // The distance is compared squared and ignores height, so the zone is a vertical
            // cylinder of radius STOMP_KEEP + margin.
            if (dx * dx + dz * dz <= (STOMP_KEEP + margin) * (STOMP_KEEP + margin))
                return king;
        }
        return null;
    }

    // Pushes units out of an enemy king's stomp radius and steers mobs past its edge
    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity unit = event.getEntity();
        if (unit instanceof Player || unit instanceof NewKingBossEntity || unit instanceof ArenaPropEntity || unit.m_9236_().m_5776_()
                || unit.f_19797_ % 2 != 0 || EmberArena.arenaLevel() == null || ArenaTimeStop.frozen(unit))
            return;
        NewKingBossEntity king = stompNear(unit, unit.m_20182_(), 0.0);
        if (king == null)
            return;
        Vec3 away = unit.m_20182_().m_82546_(king.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // When the unit stands on the king's centre, the direction opposite the king's facing is
        // used instead of a zero vector.
        away = away.m_82556_() < 1.0E-4
                ? Vec3.m_82498_(0.0F, king.m_146908_()).m_82490_(-1.0)
                : away.m_82541_();
        // Each check adds 0.1 of outward velocity and sets f_19864_ on the unit.
        unit.m_20256_(unit.m_20184_().m_82549_(away.m_82490_(0.1)));
        unit.f_19864_ = true;
        if (unit instanceof Mob mob && unit.f_19797_ % 6 == 0) {
            // Every sixth tick mobs are sent to a point STOMP_KEEP + 3, that is 10.4 blocks, out
            // from the king along the same direction, at speed 1.35.
            Vec3 out = king.m_20182_().m_82549_(away.m_82490_(STOMP_KEEP + 3.0));
            mob.m_21573_().m_26519_(out.f_82479_, unit.m_20186_(), out.f_82481_, 1.35);
        }
    }
}
