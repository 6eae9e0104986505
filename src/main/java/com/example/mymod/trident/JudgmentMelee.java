/*
 * Runs the thunder trident's judgment moveset on the server: a four-step melee chain, a held
 * charge that spins nearby foes, and a storm released from that charge. Client inputs arrive
 * through input, which routes to press and strike for the chain and to charge and release for the
 * wind. Each strike's area hit runs later through DelayedTaskScheduler, and each storm advances
 * once per server tick in onServerTick. All state lives in static maps keyed by UUID plus the
 * STORMS list, and replacing or removing a player's Chain or CHARGING entry is what voids their
 * pending delayed work. Entities caught by a storm are recorded in HELD so onAttacked can cancel
 * their attacks.
 */
package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.trident.appearance.JudgmentLook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class JudgmentMelee {

    /**
     * Fixed identifier of the charge slow modifier, so slow can find and remove exactly the
     * modifier it added.
     */
    private static final UUID SLOW_ID = UUID.fromString("8e6f1c2a-4b7d-4e19-a3c5-2d9b7f0e61a4");

    /**
     * Chain state per player; delayed tasks compare the stored instance with the one they
     * captured, so replacing or removing it voids them.
     */
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();
    /** Charge start tick per charging player. Presence is the charging flag. */
    private static final Map<UUID, Long> CHARGING = new HashMap<>();
    /**
     * Game tick before which a player may not start another charge; no entry means ready.
     */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();
    /**
     * Storms still running, advanced and pruned by onServerTick.
     */
    private static final List<Storm> STORMS = new ArrayList<>();
    /** Held by a storm: entity id to the tick until which their attacks are denied. */
    private static final Map<UUID, Long> HELD = new HashMap<>();

    /**
     * Not instantiable; all behaviour is static and driven by events and input.
     */
    private JudgmentMelee() {
    }

    // ------------------------------------------------------------------ state

    private static final class Chain {
        /**
         * Stays -1 until the first strike, then holds the index 0 to 3 of the last strike, which
         * indexes the HIT_DELAY, RANGE, MAX_TARGETS, MULTIPLIER and KNOCKBACK arrays.
         */
        int step = -1;
        /**
         * Game tick of the last strike; a delayed hit compares it with its own tick to know it is
         * still current.
         */
        long pressedAt;
        /**
         * True while a too-early press is queued for the ready tick, so repeated early presses
         * queue only one strike.
         */
        boolean buffered;
    }

    /**
     * One cast storm: seed, power, reach and weapon are fixed at cast, while centre, age and the
     * finished flag change each tick.
     */
    private static final class Storm {
        final UUID playerId;
        final long seed;
        final float power;
        final int duration;
        final double radius;
        final ItemStack weapon;
        /** Kind of mark the storm leaves on its strikes (see JudgmentLook). */
        final int family;
        /**
         * Starts at the caster's position and drifts toward them each tick.
         */
        Vec3 center;
        /**
         * Ticks advanced so far; drives pulses, bolt waves, ambient sound and the closing slam.
         */
        int age;
        /**
         * Set by close or abort; onServerTick removes the storm once it is set.
         */
        boolean over;

        /**
         * Duration and radius come from JudgmentRules for this power, and the mark family from the
         * weapon snapshot taken at cast.
         */
        Storm(UUID playerId, long seed, float power, Vec3 center, ItemStack weapon) {
            this.playerId = playerId;
            this.seed = seed;
            this.power = power;
            this.duration = JudgmentRules.duration(power);
            this.radius = JudgmentRules.radius(power);
            this.center = center;
            this.weapon = weapon;
            this.family = JudgmentLook.verdict(weapon);
        }
    }

    // ------------------------------------------------------------------ input

    /** Handles a judgment input sent by the client. */
    public static void input(ServerPlayer player, int kind) {
        // Kind 3 cancels a charge before the holding and state checks, so a charge can be dropped
        // even after the trident leaves the hand.
        if (kind == 3) {
            uncharge(player, true);
            return;
        }
        // Every other kind needs the trident plus the m_5833_, m_6084_ and m_6117_ checks to pass;
        // anything failing is dropped silently.
        if (!holds(player) || player.m_5833_() || !player.m_6084_() || player.m_6117_()) {
            return;
        }
        // Kind 0 is a press, 1 starts a charge, 2 releases it; unknown kinds do nothing.
        switch (kind) {
            case 0 -> press(player);
            case 1 -> charge(player);
            case 2 -> release(player);
            default -> {
            }
        }
    }

    /**
     * Compares the stack from m_21205_ with the registered thunder trident item.
     */
    public static boolean holds(Player player) {
        return player.m_21205_().m_150930_(MyMod.THUNDER_TRIDENT.get());
    }

    // ------------------------------------------------------------- the chain

    private static void press(ServerPlayer player) {
        // Presses are ignored while charging, so the chain cannot run alongside the wind.
        if (CHARGING.containsKey(player.m_20148_())) {
            return;
        }
        Chain chain = CHAINS.computeIfAbsent(player.m_20148_(), k -> new Chain());
        long now = player.m_284548_().m_46467_();
        // ready is the earliest tick the next strike may start, derived by JudgmentRules from the
        // previous step and its press tick.
        long ready = JudgmentRules.readyAt(chain.step, chain.pressedAt);
        if (now >= ready) {
            strike(player, chain, now);
        } else if (JudgmentRules.buffers(now, ready) && !chain.buffered) {
            chain.buffered = true;
            UUID id = player.m_20148_();
            // Waits exactly ready - now ticks; with ready at 1040 and a press at 1034 it fires
            // after 6 ticks.
            DelayedTaskScheduler.scheduleTask(ready - now, () -> {
                ServerPlayer p = player.m_20194_().m_6846_().m_11259_(id);
                // The queued strike is void if the chain was replaced or removed, as charging and
                // forget do, or if a strike already went through, which clears buffered.
                if (CHAINS.get(id) != chain || !chain.buffered) {
                    return;
                }
                chain.buffered = false;
                // The player is looked up again by UUID since they may have left, and the input
                // conditions are rechecked before striking.
                if (p != null && holds(p) && !p.m_6117_()
                        && !CHARGING.containsKey(id) && p.m_6084_()) {
                    strike(p, chain, p.m_284548_().m_46467_());
                }
            });
        }
    }

    /** Starts one strike of the chain; its hit lands after the step's delay. */
    private static void strike(ServerPlayer player, Chain chain, long now) {
        // JudgmentRules picks the next step from the last step and the time since its press.
        int step = JudgmentRules.nextStep(chain.step, chain.pressedAt, now);
        chain.step = step;
        chain.pressedAt = now;
        // A strike consumes any queued press.
        chain.buffered = false;

        ItemStack weapon = player.m_21205_();
        // Visual kind 0 announces the swing to the player and trackers at once, before the hit
        // lands.
        ModMessages.sendToTrackingAndSelf(new JudgmentPackets.Visual(
                0, player.m_19879_(), step, now,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), 0, 0, new int[0]), player);
        TrainingGroundManager.recordCast(player, "judgment.strike." + (step + 1));

        ServerLevel level = player.m_284548_();
        // Pitch by step is 1.35, 1.6, 1.1, then 0.75 for the fourth; the second step also uses a
        // different sound at lower volume.
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                step == 1 ? SoundEvents.f_12517_ : SoundEvents.f_12520_,
                SoundSource.PLAYERS, step == 1 ? 0.45F : 0.7F,
                step == 0 ? 1.35F : step == 1 ? 1.6F : step == 2 ? 1.1F : 0.75F);

        // The third strike lunges the player forward.
        if (step == 2) {
            Vec3 f = flatForward(player).m_82490_(1.0);
            // Horizontal velocity is cut to 30 percent before adding a forward push of one and a
            // slight lift, so earlier momentum cannot stack with the lunge.
            player.m_20256_(player.m_20184_().m_82542_(0.3, 1.0, 0.3)
                    .m_82520_(f.f_82479_, 0.05, f.f_82481_));
            player.f_19864_ = true;
        }

        UUID id = player.m_20148_();
        // The hit waits HIT_DELAY ticks for its step; the task captures chain, step and tick to
        // detect a newer strike.
        DelayedTaskScheduler.scheduleTask(JudgmentRules.HIT_DELAY[step], () -> {
            ServerPlayer p = player.m_20194_().m_6846_().m_11259_(id);
            // Skips the hit if the player left or died, swapped the held stack (compared by
            // reference), started charging, or a newer strike changed the chain's step or press
            // tick.
            if (p == null || !p.m_6084_() || p.m_21205_() != weapon
                    || CHAINS.get(id) != chain || chain.step != step
                    || chain.pressedAt != now || CHARGING.containsKey(id)) {
                return;
            }
            hit(p, step, now);
        });
    }

    /**
     * Horizontal facing used for lunges, arcs and knockback.
     */
    private static Vec3 flatForward(Player player) {
        Vec3 f = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        // Looking straight up or down leaves a near-zero flattened vector, so it falls back to a
        // vector built from the yaw alone before normalising.
        if (f.m_82556_() < 1.0e-4) {
            f = Vec3.m_82498_(0.0f, player.m_146908_());
        }
        return f.m_82541_();
    }

    /** Area damage for a connecting strike. */
    private static void hit(ServerPlayer player, int step, long seed) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 flat = flatForward(player);
        double range = JudgmentRules.RANGE[step];
        // The slam lands a little ahead of the player.
        Vec3 ground = player.m_20182_().m_82549_(flat.m_82490_(1.45));

        // The broad-phase box is range plus 2.5 blocks wide and 3 tall; each candidate is then
        // filtered by the step's shape: a thrust line for steps 0 and 2, a 140-degree arc for step
        // 1, a circle around the slam point for step 3.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(range + 2.5, 3.0, range + 2.5),
                t -> meleeTarget(player, t) && switch (step) {
                    case 0, 2 -> inLine(eye, look, t, range);
                    case 1 -> inArc(eye, flat, t, range, 70.0);
                    default -> inRadius(ground, t, range);
                });
        // Nearest targets win the cap; the slam measures from its ground point, the others from
        // the eye.
        Vec3 from = step == 3 ? ground : eye;
        targets.sort(Comparator.comparingDouble(t -> t.m_20238_(from)));
        int max = JudgmentRules.MAX_TARGETS[step];
        if (targets.size() > max) {
            // The copy makes an independent list instead of a view of the sorted one.
            targets = new ArrayList<>(targets.subList(0, max));
        }

        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity target : targets) {
            // Sanctuary rules are checked after the cap, so a blocked target still uses up one of
            // the MAX_TARGETS places.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            // A target counts as hit, and only then gets fire, enchantment effects and knockback,
            // when the damage call reports success.
            if (!damage(player, player.m_21205_(), target,
                    JudgmentRules.MULTIPLIER[step], "judgment.strike." + (step + 1))) {
                continue;
            }
            hit.add(target);
            // The level from m_44914_ is multiplied by 4 before being passed to the target, so
            // level 2 gives 8.
            int fire = EnchantmentHelper.m_44914_(player);
            if (fire > 0) {
                target.m_20254_(fire * 4);
            }
            EnchantmentHelper.m_44823_(target, player);
            EnchantmentHelper.m_44896_(player, target);
            // Adds 0.35 per level from m_44894_ to the step's base; a base of 0.5 with level 2
            // gives 1.2.
            float knock = JudgmentRules.KNOCKBACK[step] + EnchantmentHelper.m_44894_(player) * 0.35F;
            // Steps 1 and 3 push outward from the player or the slam point; the thrusts push along
            // the player's facing.
            Vec3 away = step == 1 || step == 3
                    ? target.m_20182_().m_82546_(step == 3 ? ground : player.m_20182_()).m_82542_(1.0, 0.0, 1.0)
                    : flat;
            // A target standing exactly on the origin has no outward direction, so the facing is
            // used.
            if (away.m_82556_() < 1.0e-4) {
                away = flat;
            }
            away = away.m_82541_();
            target.m_147240_(knock, -away.f_82479_, -away.f_82481_);
        }
        // The first hit is the nearest, since hits keep the sorted order.
        LivingEntity primary = hit.isEmpty() ? null : hit.get(0);
        // Effect point: the slam point for step 3, else 55 percent up the nearest hit target, else
        // three quarters of the range along the look when nothing was hit.
        Vec3 at = step == 3 ? ground
                : primary == null ? eye.m_82549_(look.m_82490_(range * 0.75))
                : primary.m_20182_().m_82520_(0.0, primary.m_20206_() * 0.55, 0.0);
        if (step == 3) {
            verdictBolt(player, ground);
        }
        // Visual kind 1 carries the strike tick as seed and the hit entity ids to everyone within
        // 64 blocks, and is sent on a whiff too.
        ModMessages.sendToAllAround(new JudgmentPackets.Visual(
                1, player.m_19879_(), step, seed,
                at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0, hit.size(),
                hit.stream().mapToInt(Entity::m_19879_).toArray()),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0);
        // The impact sound plays only when something was hit; its pitch rises by 0.08 per step for
        // steps 0 to 2.
        if (!hit.isEmpty()) {
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12514_, SoundSource.PLAYERS,
                    step == 3 ? 1.0F : 0.75F, step == 3 ? 0.7F : 1.0F + step * 0.08F);
        }
        // Called whether or not anything was hit.
        player.m_36334_();
    }

    /** Lightning at the slam point that damages and marks nearby targets. */
    private static void verdictBolt(ServerPlayer player, Vec3 ground) {
        ServerLevel level = player.m_284548_();
        // A fixed 4.2-block sphere around the slam point, tested after a box broad phase.
        double r = 4.2;
        int family = JudgmentLook.verdict(player.m_21205_());
        // Uses stormTarget, so unlike the strike it skips meleeTarget's ally checks and its
        // m_142582_ test, and has no target cap.
        for (LivingEntity t : level.m_6443_(LivingEntity.class,
                new AABB(ground, ground).m_82377_(r, 3.0, r),
                t -> t.m_20182_().m_82557_(ground) <= r * r && stormTarget(player, t))) {
            // Half-strength hit; the mark is applied whether or not the damage landed.
            damage(player, player.m_21205_(), t, 0.5F, "judgment.verdict.bolt");
            mark(t, family, false);
        }
        level.m_6263_(null, ground.f_82479_, ground.f_82480_, ground.f_82481_, SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.9F, 1.15F);
    }

    /**
     * Shared damage path for strikes, bolts, storm pulses and the spin; the returned flag decides
     * knockback, slams and the ids sent in visuals.
     */
    private static boolean damage(ServerPlayer player, ItemStack weapon, LivingEntity target,
                                  float multiplier, String source) {
        // Dead targets are skipped and report false.
        if (!target.m_6084_()) {
            return false;
        }
        PlayerAttackDamageService.DamageBreakdown d =
                PlayerAttackDamageService.calculateWeaponDamage(player, target, weapon, multiplier);
        // Sums the three parts of the breakdown and scales by the move's multiplier; parts of 8, 1
        // and 3 at 0.5 give 6.
        float amount = (d.attributeBase() + d.flatBaseBonus() + d.enchantmentBonus()) * multiplier;
        target.f_19802_ = 0;
        // The training context is opened with try-with-resources, so it is closed even if the
        // damage call throws, and the hit runs under the given source label.
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, source)) {
            // In godform the amount goes through TrueDamageService with the JUDGMENT_TRUE damage
            // type from the registry, with the player as both direct and causing entity.
            if (GodformHandler.isGodified(player)) {
                DamageSource judgment = new DamageSource(
                        player.m_9236_().m_9598_()
                                .m_175515_(Registries.f_268580_)
                                .m_246971_(ModDamageSources.JUDGMENT_TRUE),
                        player, player);
                return TrueDamageService.deal(target, judgment, amount);
            }
            // Otherwise the amount is dealt through PlayerAttackDamageService with the player's
            // ordinary attack source.
            return PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                    player, target, player.m_269291_().m_269075_(player), amount);
        }
    }

    /**
     * Stricter than stormTarget: besides liveness and m_6097_, it excludes armour stands, allies
     * in either direction, owned legion members, the player's own tamed animals and players
     * canHarmPlayer refuses, then requires m_142582_ on the target.
     */
    private static boolean meleeTarget(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.m_6084_() || !target.m_6097_()) {
            return false;
        }
        if (target instanceof ArmorStand || target.m_7307_(player) || player.m_7307_(target)
                || LegionRelations.isOwnedLegionMember(player, target)) {
            return false;
        }
        if (target instanceof TamableAnimal tame
                && tame.m_21824_() && player.m_20148_().equals(tame.m_21805_())) {
            return false;
        }
        if (target instanceof Player other && !CombatTargetingService.canHarmPlayer(player, other)) {
            return false;
        }
        return player.m_142582_(target);
    }

    /** Targets for the storm, the verdict bolt and the charge spin. */
    private static boolean stormTarget(ServerPlayer player, LivingEntity target) {
        // Relies on CombatTargetingService.canHarm instead of meleeTarget's separate checks, and
        // applies the sanctuary rules here so callers need not.
        return target.m_6084_()
                && CombatTargetingService.canHarm(player, target)
                && !(target instanceof ArmorStand)
                && DoriaSanctuaryRules.checkEntities(player, player, target).allowed();
    }

    /**
     * Treats the strike as a capsule along the look ray from the eye, measuring how far the
     * target's centre lies along the ray and how far off it.
     */
    private static boolean inLine(Vec3 eye, Vec3 look, LivingEntity target, double range) {
        Vec3 c = target.m_20191_().m_82399_();
        Vec3 to = c.m_82546_(eye);
        // along is the projection on look, which must be normalised; hit normalises it before
        // calling.
        double along = to.m_82526_(look);
        double reach = range + target.m_20205_() * 0.5;
        // Allows a target slightly behind the eye (0.3) and up to range plus half its width ahead.
        if (along < -0.3 || along > reach) {
            return false;
        }
        double off = to.m_82546_(look.m_82490_(along)).m_82553_();
        // Sideways tolerance grows with size: a target 0.6 wide and 1.8 tall may be 0.75 + 0.3 +
        // 0.45 = 1.5 blocks off the line; the height term stops at 0.6.
        return off <= 0.75 + target.m_20205_() * 0.5 + Math.min(0.6, target.m_20206_() * 0.25);
    }

    private static boolean inArc(Vec3 origin, Vec3 forward, LivingEntity target,
                                 double range, double halfDeg) {
        Vec3 offset = target.m_20191_().m_82399_().m_82546_(origin);
        // Targets more than 2.6 blocks above or below the eye are outside the sweep.
        if (Math.abs(offset.f_82480_) > 2.6) {
            return false;
        }
        Vec3 h = new Vec3(offset.f_82479_, 0.0, offset.f_82481_);
        double reach = range + target.m_20205_() * 0.5;
        double d = h.m_82553_();
        if (d > reach) {
            return false;
        }
        // Targets within 0.7 blocks horizontally are hit whatever their direction, which also
        // avoids normalising a near-zero vector.
        if (d < 0.7) {
            return true;
        }
        // Compares the cosine of the angle from forward with cos(halfDeg); at 70 degrees the
        // threshold is about 0.342, a 140-degree sweep. forward must be normalised.
        return forward.m_82526_(h.m_82490_(1.0 / d)) >= Math.cos(Math.toRadians(halfDeg));
    }

    private static boolean inRadius(Vec3 ground, LivingEntity target, double radius) {
        Vec3 offset = target.m_20182_().m_82546_(ground);
        // Vertical window from 1.5 below to 3 above the slam point, measured at the target's feet.
        if (offset.f_82480_ < -1.5 || offset.f_82480_ > 3.0) {
            return false;
        }
        double reach = radius + target.m_20205_() * 0.5;
        // Horizontal circle whose radius is widened by half the target's width.
        return offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_ <= reach * reach;
    }

    // -------------------------------------------------------------- the wind

    private static void charge(ServerPlayer player) {
        UUID id = player.m_20148_();
        // A repeated charge input while charging is ignored, so the start tick is kept.
        if (CHARGING.containsKey(id)) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        // Long.MIN_VALUE as default means a player who never cast is always ready.
        long ready = READY_AT.getOrDefault(id, Long.MIN_VALUE);
        if (now < ready || storming(id)) {
            // Refuse and tell this player how many ticks remain.
            ModMessages.sendToPlayer(new JudgmentPackets.Visual(
                    8, player.m_19879_(), 0, 0L,
                    0.0, 0.0, 0.0, 0.0f, 0.0f, (int) (now < ready ? ready - now : 0L), new int[0]), player);
            return;
        }
        // release and onPlayerTick measure the hold from this start tick; removing the Chain just
        // after voids its queued press and pending hits.
        CHARGING.put(id, now);
        // Charging ends the strike chain.
        CHAINS.remove(id);
        slow(player, true);
        // Visual kind 2 starts the charge effects for the player and trackers.
        ModMessages.sendToTrackingAndSelf(new JudgmentPackets.Visual(
                2, player.m_19879_(), 0, now,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), 0, 0, new int[0]), player);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                SoundEvents.f_12518_, SoundSource.PLAYERS, 0.5F, 0.6F);
    }

    private static void uncharge(ServerPlayer player, boolean tell) {
        // Returns early when not charging, so repeated calls do nothing and the speed modifier is
        // only touched for a real charge.
        if (CHARGING.remove(player.m_20148_()) == null) {
            return;
        }
        slow(player, false);
        // tell is false when release turns the charge into a cast and when forget cleans up, so
        // visual kind 3 is only sent for a cancelled charge.
        if (tell) {
            ModMessages.sendToTrackingAndSelf(JudgmentPackets.Visual.of(
                    3, player.m_19879_()), player);
        }
    }

    private static void release(ServerPlayer player) {
        Long started = CHARGING.get(player.m_20148_());
        if (started == null) {
            return;
        }
        boolean god = GodformHandler.isGodified(player);
        // Power comes from the ticks held and godform; a negative value means the hold was too
        // short to cast.
        float power = JudgmentRules.power((int) (player.m_284548_().m_46467_() - started), god);
        if (power < 0.0f) {
            uncharge(player, true);
            return;
        }
        // The charge ends silently before the cast, lifting the slow; the cast sends its own
        // visual instead.
        uncharge(player, false);
        cast(player, power, god);
    }

    private static void slow(ServerPlayer player, boolean slow) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        // Removing first means the modifier never stacks, and a call with false just leaves it
        // removed.
        speed.m_22120_(SLOW_ID);
        if (slow) {
            // MULTIPLY_TOTAL with -0.35 scales final speed by 0.65, so 0.1 becomes 0.065.
            speed.m_22118_(new AttributeModifier(SLOW_ID, "judgment charge",
                    -0.35, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /** Clears the player's storm cooldown. */
    public static void previewReady(ServerPlayer player) {
        // With no entry, charge falls back to Long.MIN_VALUE and accepts the next charge at once.
        READY_AT.remove(player.m_20148_());
    }

    public static boolean charging(Player player) {
        return CHARGING.containsKey(player.m_20148_());
    }

    // ------------------------------------------------------------- the storm

    private static boolean storming(UUID id) {
        // A caster has at most one live storm, because charge refuses while this is true and casts
        // only follow a charge.
        for (Storm s : STORMS) {
            if (s.playerId.equals(id) && !s.over) {
                return true;
            }
        }
        return false;
    }

    private static void cast(ServerPlayer player, float power, boolean god) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // The cooldown starts at cast, not when the storm ends.
        int cooldown = JudgmentRules.cooldown(god);
        READY_AT.put(player.m_20148_(), now + cooldown);

        // Seed is the cast tick times 31 XORed with the low half of the caster's UUID; it is sent
        // to clients and mixed with the wave index for bolt picks.
        Storm storm = new Storm(player.m_20148_(),
                now * 31L ^ player.m_20148_().getLeastSignificantBits(), power,
                player.m_20182_(), player.m_21205_().m_41777_());
        STORMS.add(storm);
        TrainingGroundManager.recordCast(player, "judgment.storm");

        // Visual kind 4 puts the cooldown in the step slot and the duration in the count slot.
        broadcast(level, storm.center, new JudgmentPackets.Visual(
                4, player.m_19879_(), cooldown, storm.seed,
                storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_, player.m_146908_(), power,
                storm.duration, new int[0]));
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12521_, SoundSource.PLAYERS, 1.2F, 0.8F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12519_, SoundSource.PLAYERS, 1.0F, 0.7F);

        // Opening hit on everything already inside the storm.
        for (LivingEntity t : held(player, storm)) {
            // The opening hit uses the weapon copy stored in the storm, at 0.4 strength.
            damage(player, storm.weapon, t, 0.4F, "judgment.storm.plant");
        }
    }

    private static void broadcast(ServerLevel level, Vec3 at, JudgmentPackets.Visual visual) {
        // Storm messages reach 96 blocks around the given point, wider than the 64 used for
        // strikes.
        ModMessages.sendToAllAround(visual, level.m_46472_(), at.f_82479_, at.f_82480_, at.f_82481_, 96.0);
    }

    private static List<LivingEntity> held(ServerPlayer player, Storm storm) {
        // Catch radius is the storm radius plus 1.25; tick uses the same edge to fade the swirl.
        double r = storm.radius + 1.25;
        Vec3 c = storm.center;
        List<LivingEntity> list = player.m_284548_().m_6443_(LivingEntity.class,
                new AABB(c, c).m_82377_(r, 6.0, r),
                t -> {
                    double dx = t.m_20185_() - c.f_82479_;
                    double dz = t.m_20189_() - c.f_82481_;
                    // A vertical cylinder: feet must be above centre minus 3, and the box reaches
                    // 6 blocks up and down.
                    return dx * dx + dz * dz <= r * r
                            && t.m_20186_() > c.f_82480_ - 3.0
                            && stormTarget(player, t);
                });
        list.sort(Comparator.comparingDouble(t -> t.m_20238_(c)));
        // Only the 40 nearest are caught; farther ones are ignored that tick.
        return list.size() > 40 ? new ArrayList<>(list.subList(0, 40)) : list;
    }

    /** Advances each storm and drops those whose caster is gone or dead. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick in the END phase and does no work, HELD pruning included, while no
        // storm exists.
        if (event.phase != TickEvent.Phase.END || STORMS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Every 100 server ticks, HELD entries that expired more than 200 ticks ago are dropped,
        // covering entities heldByStorm is never asked about.
        if (server.m_129921_() % 100 == 0) {
            long now = server.m_129783_().m_46467_();
            HELD.values().removeIf(until -> until < now - 200);
        }
        Iterator<Storm> it = STORMS.iterator();
        while (it.hasNext()) {
            Storm storm = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(storm.playerId);
            // A caster who logged out or died ends the storm; the abort visual can only be sent
            // while a player object still exists.
            if (storm.over || player == null || !player.m_6084_()) {
                if (!storm.over && player != null) {
                    abort(player, storm);
                }
                it.remove();
                continue;
            }
            // tick may finish the storm on its last step, in which case it is removed in the same
            // pass.
            tick(player, storm);
            if (storm.over) {
                it.remove();
            }
        }
    }

    /**
     * One storm step: pull held targets into a swirl, mark them held, pulse damage, fire bolt
     * waves, play ambient sound, and close when the duration is reached.
     */
    private static void tick(ServerPlayer player, Storm storm) {
        ServerLevel level = player.m_284548_();
        storm.age++;
        // The centre moves toward the caster by a 0.35 factor each tick, so it trails rather than
        // snaps to them.
        storm.center = storm.center.m_165921_(player.m_20182_(), 0.35);
        List<LivingEntity> held = held(player, storm);
        float p = storm.power;
        // ring is the orbit the pull steers toward, at 42 percent of the radius.
        double ring = storm.radius * 0.42;
        double edge = storm.radius + 1.25;

        for (LivingEntity t : held) {
            Vec3 off = t.m_20182_().m_82546_(storm.center).m_82542_(1.0, 0.0, 1.0);
            double d = off.m_82553_();
            // A target exactly on the centre gets a fixed +x outward direction so it still has
            // one.
            Vec3 out = d < 1.0e-3 ? new Vec3(1.0, 0.0, 0.0) : off.m_82490_(1.0 / d);
            // round is out turned 90 degrees horizontally, giving the swirl direction.
            Vec3 round = new Vec3(-out.f_82481_, 0.0, out.f_82479_);
            // Resistance from resist, clamped to 0..1, lowers how strongly the storm holds; a
            // value of 1 leaves the target unmoved.
            double hold = 1.0 - Mth.m_14008_(resist(t), 0.0, 1.0);
            if (t.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) {
                hold *= 0.15; // caught, not pinned
            }
            // Nearly immune targets skip the movement, but the later loops still mark them held
            // and damage them.
            if (hold <= 0.01) {
                continue;
            }
            // Targets outside the ring are pulled in and those inside pushed out: radius 5 gives
            // ring 2.1, so a target at 4 blocks gets -0.266 and one at 0.5 gets the 0.25 cap.
            double radial = Mth.m_14008_((ring - d) * 0.14, -0.45, 0.25);
            // Swirl is strongest near the centre: with edge 6.25, a target at 4 gets 0.16 + 0.32 *
            // 0.36 = 0.275.
            double swirl = 0.16 + 0.32 * (1.0 - Mth.m_14008_(d / edge, 0.0, 1.0));
            double lift = (storm.center.f_82480_ + JudgmentRules.liftHeight(p) - t.m_20186_());
            // Climbs toward the lift height above the centre, clamped to -0.2..0.32; a target 3
            // blocks too low gets 0.36, capped to 0.32.
            double vy = Mth.m_14008_(lift * 0.12, -0.2, 0.32);
            Vec3 v = t.m_20184_();
            Vec3 want = out.m_82490_(radial).m_82549_(round.m_82490_(swirl)).m_82520_(0.0, vy, 0.0);
            // At full hold it keeps half the old velocity plus the wanted one; a boss at hold 0.15
            // keeps 92.5 percent plus 15 percent of the wanted.
            t.m_20256_(v.m_82490_(1.0 - 0.5 * hold).m_82549_(want.m_82490_(hold)));
            t.f_19812_ = true;
            t.f_19864_ = true;
            t.f_19789_ = 0.0f;
        }

        long now = level.m_46467_();
        for (LivingEntity t : held) {
            // Held lasts three ticks past the last storm tick that caught the entity, so one that
            // leaves the storm regains its attacks shortly after.
            HELD.put(t.m_20148_(), now + 3);
            if (t instanceof Creeper creeper) {
                creeper.m_32283_(-1); // held creepers stop swelling
            }
        }

        // Damage pulses every 8 ticks of age at JudgmentRules.pulse strength, and stop once the
        // duration is reached.
        if (storm.age % 8 == 0 && storm.age < storm.duration) {
            for (LivingEntity t : held) {
                damage(player, storm.weapon, t, JudgmentRules.pulse(p), "judgment.storm.wind");
            }
        }

        if (JudgmentRules.boltWave(storm.age, storm.duration) && !held.isEmpty()) {
            // Wave index, e.g. age 26 gives wave 2; with the storm seed it seeds the shuffle, so a
            // wave's picks depend only on seed and wave.
            int wave = (storm.age - 6) / 10;
            List<LivingEntity> pool = new ArrayList<>(held);
            Random random = new Random(storm.seed * 131L + wave);
            Collections.shuffle(pool, random);
            // Family 3 concentrates the same bolt total onto at most two targets.
            boolean precise = storm.family == 3;
            int count = JudgmentRules.bolts(p);
            // Precise example: 5 bolts become 2 shots of 0.45 * 2.5 = 1.125 each, the same 2.25
            // total.
            int shots = precise ? Math.min(2, count) : count;
            float each = 0.45F * (precise ? (float) count / shots : 1.0F);
            // The struck targets are the first shots of the shuffled pool, fewer when fewer are
            // held.
            List<LivingEntity> struck = pool.subList(0, Math.min(pool.size(), shots));
            for (LivingEntity t : struck) {
                damage(player, storm.weapon, t, each, "judgment.storm.bolt");
                mark(t, storm.family, false);
            }
            broadcast(level, storm.center, new JudgmentPackets.Visual(
                    5, player.m_19879_(), wave, storm.seed,
                    storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_, 0.0f, p,
                    struck.size(), struck.stream().mapToInt(Entity::m_19879_).toArray()));
            LivingEntity first = struck.get(0);
            // The sound plays at the first struck target, with pitch jitter from the same seeded
            // Random.
            level.m_6263_(null, first.m_20185_(), first.m_20186_(), first.m_20189_(),
                    SoundEvents.f_12089_, SoundSource.PLAYERS, 0.8F, 1.1F + random.nextFloat() * 0.3F);
        }

        // Ambient wind every 14 ticks starting at age 3, pitch cycling with age modulo 3.
        if (storm.age % 14 == 3 && storm.age < storm.duration) {
            level.m_6263_(null, storm.center.f_82479_, storm.center.f_82480_ + 1.0, storm.center.f_82481_,
                    SoundEvents.f_12518_, SoundSource.PLAYERS, 0.35F, 0.5F + 0.1F * (storm.age % 3));
        }

        // Closes on the tick age reaches the duration; pulses and ambient sound stop then too
        // because they require age below it.
        if (storm.age >= storm.duration) {
            close(player, storm, held);
        }
    }

    /** Applies the storm family's mark to a struck target; the closing slam leaves none. */
    private static void mark(LivingEntity t, int family, boolean closing) {
        // Every branch checks closing, so a closing call leaves nothing; family 1 goes to
        // JudgmentfallMarks.deny, family 2 passes 4 to m_20254_, and any other family, 3 included,
        // gets a 400-tick effect at amplifier 0 with both flags false.
        switch (family) {
            case 1 -> {
                if (!closing) {
                    JudgmentfallMarks.deny(t);
                }
            }
            case 2 -> {
                if (!closing) {
                    t.m_20254_(4);
                }
            }
            default -> {
                if (!closing) {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 400, 0, false, false));
                }
            }
        }
    }

    private static double resist(LivingEntity t) {
        // A missing attribute counts as zero resistance, so the storm holds fully.
        AttributeInstance a = t.m_21051_(Attributes.f_22278_);
        return a == null ? 0.0 : a.m_22135_();
    }

    private static void close(ServerPlayer player, Storm storm, List<LivingEntity> held) {
        // Setting over first makes onServerTick remove the storm after this call.
        storm.over = true;
        List<LivingEntity> slammed = new ArrayList<>();
        for (LivingEntity t : held) {
            // Only targets that took the closing damage are slammed, marked and listed in the
            // visual.
            if (!damage(player, storm.weapon, t, JudgmentRules.close(storm.power), "judgment.storm.close")) {
                continue;
            }
            slammed.add(t);
            Vec3 v = t.m_20184_();
            // Released and driven down.
            t.m_20334_(v.f_82479_ * 0.15, -1.3, v.f_82481_ * 0.15);
            t.f_19864_ = true;
            mark(t, storm.family, true);
        }
        ServerLevel level = player.m_284548_();
        // Visual kind 6 lists the slammed ids for the closing effects.
        broadcast(level, storm.center, new JudgmentPackets.Visual(
                6, player.m_19879_(), 0, storm.seed,
                storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_, 0.0f, storm.power,
                slammed.size(), slammed.stream().mapToInt(Entity::m_19879_).toArray()));
        level.m_6263_(null, storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_,
                SoundEvents.f_12090_, SoundSource.PLAYERS, 1.1F, 1.25F);
        level.m_6263_(null, storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_,
                SoundEvents.f_12521_, SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    private static void abort(ServerPlayer player, Storm storm) {
        // Ends the storm without damage; visual kind 7 lets clients stop its effects.
        storm.over = true;
        broadcast(player.m_284548_(), storm.center, new JudgmentPackets.Visual(
                7, player.m_19879_(), 0, storm.seed,
                storm.center.f_82479_, storm.center.f_82480_, storm.center.f_82481_, 0.0f, 0.0f, 0, new int[0]));
    }

    // --------------------------------------------------------------- the hold

    /**
     * While charging, drops the charge if the trident is no longer usable and
     * spins whenever the rules call for it.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Returns at once while nobody is charging, and only server players are handled.
        if (event.phase != TickEvent.Phase.END || CHARGING.isEmpty()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Long started = CHARGING.get(player.m_20148_());
        if (started == null) {
            return;
        }
        // Losing the trident, dying or failing m_6117_ cancels the charge with the cancel visual.
        if (!holds(player) || !player.m_6084_() || player.m_6117_()) {
            uncharge(player, true);
            return;
        }
        // Ticks held; the charge fraction is held over chargeTicks capped at 1, so 30 of 60 gives
        // 0.5.
        int held = (int) (player.m_284548_().m_46467_() - started);
        if (JudgmentRules.spinStrikes(held)) {
            spin(player, Math.min(1.0F, (float) held / JudgmentRules.chargeTicks(GodformHandler.isGodified(player))));
        }
    }

    /** Hits everything close around the charging player, pushing harder as the charge grows. */
    private static void spin(ServerPlayer player, float charge) {
        ServerLevel level = player.m_284548_();
        // Reach is 2.8 plus half the target's width, compared squared.
        double r = 2.8;
        List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(r, 1.5, r),
                t -> t.m_20280_(player) <= (r + t.m_20205_() * 0.5) * (r + t.m_20205_() * 0.5)
                        && stormTarget(player, t));
        // The whoosh plays on every spin even with nothing near, pitch rising from 0.6 to 1.1 as
        // the charge fills.
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 2.0, player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 0.25F, 0.6F + 0.5F * charge);
        if (near.isEmpty()) {
            return;
        }
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity t : near) {
            // Light 0.15-strength hits; knockback from spinKnockback grows with the charge.
            if (!damage(player, player.m_21205_(), t, 0.15F, "judgment.charge.spin")) {
                continue;
            }
            hit.add(t);
            Vec3 away = t.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            if (away.m_82556_() < 1.0e-4) {
                away = flatForward(player);
            }
            away = away.m_82541_();
            t.m_147240_(JudgmentRules.spinKnockback(charge), -away.f_82479_, -away.f_82481_);
            // Extra lift from 0.18 at no charge to 0.3 at full, 0.24 at half.
            t.m_20256_(t.m_20184_().m_82520_(0.0, 0.18 + 0.12 * charge, 0.0));
            t.f_19864_ = true;
        }
        if (hit.isEmpty()) {
            return;
        }
        // Reuses visual kind 1 with step slot 4, past strike steps 0 to 3, and the charge fraction
        // in the power slot.
        ModMessages.sendToAllAround(new JudgmentPackets.Visual(
                1, player.m_19879_(), 4, level.m_46467_(),
                player.m_20185_(), player.m_20186_() + 1.9, player.m_20189_(),
                player.m_146908_(), charge, hit.size(),
                hit.stream().mapToInt(Entity::m_19879_).toArray()),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0);
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                SoundEvents.f_12514_, SoundSource.PLAYERS, 0.5F, 1.25F);
    }

    // -------------------------------------------------- entangled enemies

    /** Entities held by a storm cannot attack. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingAttackEvent event) {
        // Fast exit while nothing is held.
        if (HELD.isEmpty()) {
            return;
        }
        // Cancels the attack when the source's m_7639_ entity is a living entity still held; HIGH
        // priority runs it before normal-priority listeners.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker
                && heldByStorm(attacker)) {
            event.setCanceled(true);
        }
    }

    public static boolean heldByStorm(LivingEntity entity) {
        // Expiry is checked lazily against the entity's own level time, and stale entries are
        // dropped here.
        Long until = HELD.get(entity.m_20148_());
        if (until == null) {
            return false;
        }
        // until is the last tick the entity stays held, inclusive.
        if (until < entity.m_9236_().m_46467_()) {
            HELD.remove(entity.m_20148_());
            return false;
        }
        return true;
    }

    // ----------------------------------------------------------------- hygiene

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout, dimension change and respawn all discard the player's chain, charge and storms,
        // but READY_AT is kept, so the cooldown survives them.
        forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        forget(event.getEntity());
    }

    /**
     * Drops the chain first so pending chain tasks bail out, uncharges without a visual to restore
     * speed, and aborts live storms so clients see them end before removal.
     */
    private static void forget(Player player) {
        UUID id = player.m_20148_();
        CHAINS.remove(id);
        if (player instanceof ServerPlayer sp) {
            uncharge(sp, false);
            for (Storm s : STORMS) {
                if (s.playerId.equals(id) && !s.over) {
                    abort(sp, s);
                }
            }
        }
        // Removed again for a player that is not a ServerPlayer, which skips the uncharge path;
        // storms are removed now rather than on the next tick.
        CHARGING.remove(id);
        STORMS.removeIf(s -> s.playerId.equals(id));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so without this they would carry players and storms into the next
        // server started in the same process.
        HELD.clear();
        CHAINS.clear();
        CHARGING.clear();
        READY_AT.clear();
        STORMS.clear();
    }
}
