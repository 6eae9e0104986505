/*
 * Runs the legion behaviours on the server through four Forge event hooks. Every 10 ticks, the
 * player tick scans the player's high-rank leaders within 40 blocks and grants or strips one buff
 * for each legion type present, plus a 20% attack modifier for jinjun. The server tick walks the
 * tracked leaders, pulses the yueshen recovery aura on a 200-tick cooldown kept in the leader's
 * persistent data, and lets high-rank leaders try their type's ability, gated by LegionWarCouncil.
 * The target-change hook pulls mobs off a player onto a nearby jinjun guard, and the hurt hook
 * marks targets hit by huguan guards and boosts later guard damage on them.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.ChampionArts;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.ability.HuguanBlinkAssaultHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonWardHandler;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 战意部游戏行为总入口：
 *  1) 晋军：首领在附近时给玩家常驻 buff 与攻击加成；怪锁定玩家时改打附近晋军卫兵
 *  2) 悦神军：周期恢复光环（给范围内友军上 buff）
 *  3) 壶关军：命中目标打上暴露标记，同主人卫兵对其伤害 +15%
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionAbilityHandler {
    private LegionAbilityHandler() {
    }

    /**
     * The first key holds the game time when a yueshen leader's aura is next ready; the other two
     * are written on a target hit by a huguan guard and hold the marking owner and the tick when
     * the mark expires.
     */
    private static final String PASSIVE_READY_AT_KEY = "fantasyweapons:legion_passive_ready_at";
    private static final String EXPOSED_OWNER_KEY = "fantasyweapons:huguan_exposed_owner";
    private static final String EXPOSED_UNTIL_KEY = "fantasyweapons:huguan_exposed_until";

    /**
     * A fixed id lets the apply step detect a modifier that is already present and lets the remove
     * step take off exactly that modifier.
     */
    private static final UUID JINJUN_DAMAGE_BONUS_UUID =
            UUID.fromString("a1f9a0c1-74f7-4b8a-8a5f-2b62d38e7f1a");

    // ========== 战意部玩家常驻被动（每玩家每 10 tick 检查一次） ==========

    private static final int ARMY_BUFF_DURATION = 30;
    /**
     * Compared against squared distance, so the effective limit is 1600.
     */
    private static final double ARMY_LEADER_BUFF_RANGE = 40.0D;
    private static final int TEN_SECONDS = 200;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase, server-side players, and ticks whose count is a multiple of 10 pass;
        // the 30-tick buffs outlast this 10-tick spacing.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;
        if (player.f_19797_ % 10 != 0) return;
        syncArmyLeaderBuffs(player);
    }

    /**
     * 扫玩家周边 40 格内的三部首领，按 LegionType 给玩家常驻 buff，实现"中军带队才有 buff"。
     */
    private static void syncArmyLeaderBuffs(Player player) {
        // Every flag starts false, so a type whose leaders have died, left range or lost high rank
        // has its buff removed on this pass.
        boolean jinjun = false;
        boolean yueshen = false;
        boolean huguan = false;
        // 只统计高位首领
        java.util.List<net.minecraft.world.entity.monster.Skeleton> nearbyLeaders =
                KingGuardTracker.ownedLeaders(player.m_20148_()).stream()
                        .filter(leader -> leader.m_9236_() == player.m_9236_()
                                && leader.m_20280_(player) <= ARMY_LEADER_BUFF_RANGE * ARMY_LEADER_BUFF_RANGE
                                && LegionManager.isHighRank(leader))
                        .toList();
        for (net.minecraft.world.entity.monster.Skeleton leader : nearbyLeaders) {
            // A missing or unknown LegionType falls into default and grants nothing.
            switch (leader.getPersistentData().m_128461_("LegionType")) {
                case "jinjun" -> jinjun = true;
                case "yueshen" -> yueshen = true;
                case "huguan" -> huguan = true;
                default -> {}
            }
        }
        // Each type is decided separately, so leaders of two types in range grant both buffs at
        // once.
        if (jinjun) {
            refreshArmyBuff(player, MyMod.JINJUN_SHU_WEI_EFFECT.get());
            applyJinjunDamageBonus(player);
        } else {
            removeArmyBuff(player, MyMod.JINJUN_SHU_WEI_EFFECT.get());
            removeJinjunDamageBonus(player);
        }
        if (yueshen) refreshArmyBuff(player, MyMod.YUESHEN_JI_SI_EFFECT.get());
        else removeArmyBuff(player, MyMod.YUESHEN_JI_SI_EFFECT.get());
        if (huguan) refreshArmyBuff(player, MyMod.HUGUAN_GUI_CE_EFFECT.get());
        else removeArmyBuff(player, MyMod.HUGUAN_GUI_CE_EFFECT.get());
    }

    private static void refreshArmyBuff(LivingEntity entity, net.minecraft.world.effect.MobEffect effect) {
        MobEffectInstance current = entity.m_21124_(effect);
        // 剩余时间小于 1.25 秒才重新挂，避免每 10 tick 覆盖一次
        if (current == null || current.m_19557_() < ARMY_BUFF_DURATION - 5) {
            // Amplifier 0, ambient, particles hidden, icon shown.
            entity.m_7292_(new MobEffectInstance(effect, ARMY_BUFF_DURATION, 0, true, false, true));
        }
    }

    private static void removeArmyBuff(LivingEntity entity, net.minecraft.world.effect.MobEffect effect) {
        if (entity.m_21023_(effect)) entity.m_21195_(effect);
    }

    private static void applyJinjunDamageBonus(LivingEntity entity) {
        AttributeInstance attack = entity.m_21051_(Attributes.f_22281_);
        if (attack == null) return;
        // Returns when the id is already present, so repeated passes add the bonus only once.
        if (attack.m_22111_(JINJUN_DAMAGE_BONUS_UUID) != null) return;
        // MULTIPLY_BASE adds 20% of the base attack value, e.g. a base of 1.0 gains 0.2.
        attack.m_22118_(new AttributeModifier(
                JINJUN_DAMAGE_BONUS_UUID, "Jinjun Shu Wei", 0.20D, AttributeModifier.Operation.MULTIPLY_BASE));
    }

    private static void removeJinjunDamageBonus(LivingEntity entity) {
        AttributeInstance attack = entity.m_21051_(Attributes.f_22281_);
        if (attack == null) return;
        // Runs on every pass without a jinjun leader, whether or not the modifier was ever added.
        attack.m_22120_(JINJUN_DAMAGE_BONUS_UUID);
    }

    // ========== 首领周期行动：悦神军每 10 秒恢复光环，高位首领尝试发动技能 ==========

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // This server counter only paces leaders through onBeat with period 20; cooldowns below
        // use the level's game time.
        long gameTime = event.getServer().m_129921_();

        for (net.minecraft.world.entity.monster.Skeleton leader : KingGuardTracker.leaders()) {
            if (!LegionWarCouncil.onBeat(leader, gameTime, 20)) continue;
            // A leader acts only if it has a legion id and an owner, sits in a server level, and
            // its owner is online in that same level.
            if (!leader.getPersistentData().m_128403_("fantasyweapons:legion_id")) continue;
            if (!leader.getPersistentData().m_128403_("OwnerUUID")) continue;
            if (!(leader.m_9236_() instanceof ServerLevel level)) continue;
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(leader.getPersistentData().m_128342_("OwnerUUID"));
            if (owner == null || owner.m_9236_() != level) continue;
            long now = level.m_46467_();

            String type = leader.getPersistentData().m_128461_("LegionType");
            // getLong returns 0 for a missing key, so a new yueshen leader pulses at once and then
            // waits 200 ticks; this runs at any rank.
            if ("yueshen".equals(type) && now >= leader.getPersistentData().m_128454_(PASSIVE_READY_AT_KEY)) {
                applyYueshenRecovery(owner, leader);
                leader.getPersistentData().m_128356_(PASSIVE_READY_AT_KEY, now + TEN_SECONDS);
            }

            // 只有高位首领会发动技能
            if (!LegionManager.isHighRank(leader) || ChampionArts.performing(leader)
                    || LegionWarCouncil.standingBy(leader, now)) continue;
            // Reached only by high-rank leaders that are not mid-art and not standing by.
            switch (type) {
                case "jinjun" -> tryJinjunMountedUltimate(owner, leader, level, now);
                case "yueshen" -> YueshenMoonWardHandler.tryStart(owner, leader);
                case "huguan" -> {
                    // The opening is recorded only when the blink assault actually starts, and
                    // mayOpen is checked first.
                    if (LegionWarCouncil.mayOpen(owner.m_20148_(), now)
                            && HuguanBlinkAssaultHandler.tryStart(owner, leader)) {
                        LegionWarCouncil.opened(owner.m_20148_(), now, leader.m_217043_());
                    }
                }
                default -> {}
            }
        }

    }

    /**
     * Scores the iron cavalry charge and the meteor fall for a jinjun leader, tries the
     * higher-scoring one, and falls back to the other.
     */
    private static void tryJinjunMountedUltimate(ServerPlayer owner, net.minecraft.world.entity.monster.Skeleton leader,
                                                 ServerLevel level, long now) {
        if (!LegionWarCouncil.free(leader)) return;
        boolean ironReady = IronCavalryHandler.isReadyForLegion(leader);
        boolean meteorReady = MeteorFallHandler.isReadyForLegion(leader);
        if (!ironReady && !meteorReady) return;
        UUID ownerUuid = owner.m_20148_();
        // The council focus is kept only within 32 blocks and in sight, otherwise the leader's own
        // target is used; if the result is null, dead or untargetable, the owner's recent attacker
        // takes its place.
        LivingEntity target = LegionWarCouncil.focus(ownerUuid, level, now);
        if (target == null || leader.m_20270_(target) > 32D || !leader.m_142582_(target)) target = leader.m_5448_();
        if (target == null || !target.m_6084_() || !LegionRelations.canTarget(leader, target)) {
            target = LegionThreatManager.recentThreat(owner).orElse(null);
        }
        if (target == null || !target.m_6084_() || !LegionRelations.canTarget(leader, target)) return;
        // In a rescue the target mob is aiming at the owner; this skips mayOpen and riderFree,
        // drops the threshold to 0 and adds 10 to a positive charge score.
        boolean rescue = target instanceof net.minecraft.world.entity.Mob mob && mob.m_5448_() == owner;
        if (!rescue && !LegionWarCouncil.mayOpen(ownerUuid, now)) return;

        double distance = leader.m_20270_(target);
        boolean great = LegionWarCouncil.great(target);
        boolean threatened = LegionThreatManager.wasRecentlyThreatened(owner, 80L);
        java.util.List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                target.m_20191_().m_82400_(9D), item -> item.m_6084_() && LegionRelations.canTarget(leader, item));
        // The crowd count includes the target itself, since it is a targetable entity inside its
        // own inflated box.
        int crowd = near.size();
        int lane = laneCount(leader, target, level);
        double lean = LegionWarCouncil.charge(leader);
        RandomSource random = leader.m_217043_();
        double meteorScore = -1D;
        if (meteorReady && LegionWarCouncil.openGround(ownerUuid, leader.m_20148_(), target, now)) {
            // A charge lean of 0 gives a 1.25 multiplier and a lean of 1 gives 0.75; e.g. crowd 4,
            // neither great nor threatened, lean 0.5 and a random roll of 0.5 gives 2.60 × 1.0 ×
            // 1.0 = 2.60.
            meteorScore = (1.20D + 0.35D * Math.min(crowd, 8) + (great ? 1.50D : 0D)
                    + (threatened ? 0.60D : 0D)) * (1.25D - 0.50D * lean)
                    * (0.85D + 0.30D * random.m_188500_());
        }
        double chargeScore = -1D;
        if (ironReady && distance >= 7D && (rescue || LegionWarCouncil.riderFree(ownerUuid))) {
            // A lone, weak and harmless target (max health below 20, no recent threat) costs the
            // charge 0.80.
            boolean smallGame = crowd <= 1 && lane <= 1 && target.m_21233_() < 20.0F && !threatened;
            // E.g. lane 2, distance 15, lean 0.5, roll 0.5 gives (1.00 + 0.90 + 0.40) × 1.0 × 1.0
            // = 2.30; the final factor ranges from 0.85 to 1.15.
            chargeScore = (1.00D + 0.45D * Math.min(lane, 5) + (rescue ? 1.50D : 0D)
                    + (distance > 14D ? 0.40D : 0D) + (great ? 0.60D : 0D)
                    - (smallGame ? 0.80D : 0D)) * (0.75D + 0.50D * lean)
                    * (0.85D + 0.30D * random.m_188500_());
        }
        if (rescue && chargeScore > 0D) chargeScore += 10D;

        // A score of -1 means the ability is unavailable. A patience of 0.5 gives a threshold of
        // 1.10.
        double threshold = rescue ? 0D : (0.80D + 0.60D * LegionWarCouncil.patience(leader));
        if (Math.max(meteorScore, chargeScore) < threshold) return;
        boolean started;
        // On a tie the charge wins; the fallback runs only when its own score is positive.
        if (chargeScore >= meteorScore) {
            started = LegionWarCouncil.charge(ownerUuid, level, leader, target)
                    || (meteorScore > 0D && MeteorFallHandler.tryStart(owner, leader, target));
        } else {
            started = MeteorFallHandler.tryStart(owner, leader, target)
                    || (chargeScore > 0D && LegionWarCouncil.charge(ownerUuid, level, leader, target));
        }
        if (started) LegionWarCouncil.opened(ownerUuid, now, random);
    }

    /**
     * Counts targetable entities within 2.5 blocks horizontally of the line from leader to target,
     * extended 6 blocks past the target. Below 0.5 blocks of length it returns 0 rather than
     * normalising a near-zero vector.
     */
    private static int laneCount(net.minecraft.world.entity.monster.Skeleton leader, LivingEntity target, ServerLevel level) {
        Vec3 from = leader.m_20182_();
        Vec3 along = target.m_20182_().m_82546_(from).m_82542_(1D, 0D, 1D);
        double length = along.m_82553_();
        if (length < 0.5D) return 0;
        Vec3 dir = along.m_82490_(1D / length);
        double reach = length + 6D;
        int count = 0;
        // The broad box spans the corridor inflated by 3 on each side; the loop then filters
        // exactly.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class,
                new AABB(from, from.m_82549_(dir.m_82490_(reach))).m_82377_(3D, 3D, 3D),
                item -> item.m_6084_() && LegionRelations.canTarget(leader, item))) {
            Vec3 to = entity.m_20182_().m_82546_(from).m_82542_(1D, 0D, 1D);
            double t = to.m_82526_(dir);
            // t is the distance along dir; an entity at t = 5 and 2 blocks off the line counts (4
            // ≤ 6.25), while one 3 blocks off (9) does not.
            if (t >= 0D && t <= reach && to.m_82546_(dir.m_82490_(t)).m_82556_() <= 6.25D) count++;
        }
        return count;
    }

    /**
     * True when an owned leader is standing by, or when it has a live, targetable target at least
     * 7 blocks away, a mounted ability is ready and, if owned, the council allows an opening.
     */
    public static boolean shouldReserveMountedUltimate(net.minecraft.world.entity.monster.Skeleton leader) {
        LivingEntity target = leader.m_5448_();
        UUID owner = LegionWarCouncil.ownerOf(leader);
        long now = leader.m_9236_().m_46467_();
        if (owner != null && LegionWarCouncil.standingBy(leader, now)) return true;
        return target != null && target.m_6084_() && LegionRelations.canTarget(leader, target)
                && leader.m_20270_(target) >= 7D && (owner == null || LegionWarCouncil.mayOpen(owner, now))
                && (IronCavalryHandler.isReadyForLegion(leader)
                || MeteorFallHandler.isReadyForLegion(leader));
    }

    private static void applyYueshenRecovery(ServerPlayer owner, net.minecraft.world.entity.monster.Skeleton leader) {
        // 给 24 格内恢复效果快结束的卫兵中血量最低的 5 个续上效果
        java.util.List<net.minecraft.world.entity.monster.Skeleton> protectedGuards =
                KingGuardTracker.ownedGuards(owner.m_20148_()).stream()
                        .filter(guard -> guard.m_9236_() == leader.m_9236_()
                                && guard.m_20280_(leader) <= 24.0D * 24.0D)
                        .filter(guard -> {
                            MobEffectInstance effect = guard.m_21124_(MyMod.YUESHEN_JI_SI_EFFECT.get());
                            // Guards with 180 or more ticks of the effect left are skipped however
                            // hurt they are, so only effects near their end are renewed.
                            return effect == null || effect.m_19557_() < 180;
                        })
                        .sorted(Comparator.comparingDouble(LivingEntity::m_21223_))
                        .limit(5L)
                        .toList();
        for (net.minecraft.world.entity.monster.Skeleton guard : protectedGuards) {
            guard.m_7292_(new MobEffectInstance(MyMod.YUESHEN_JI_SI_EFFECT.get(), 200, 0, true, false, true));
        }
        if (leader.m_9236_() instanceof ServerLevel level) {
            // The particle burst plays on every pulse, even when no guard qualified.
            level.m_8767_(ParticleTypes.f_123810_, leader.m_20185_(), leader.m_20186_() + 1.2D, leader.m_20189_(),
                    8, 0.8D, 0.4D, 0.8D, 0.01D);
        }
    }

    // ========== 晋军：怪锁玩家时强制改打附近晋军卫兵 ==========

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMonsterTargetKing(LivingChangeTargetEvent event) {
        // High priority places this before normal-priority listeners; if no guard qualifies, the
        // player stays the new target.
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!(event.getNewTarget() instanceof ServerPlayer king)) return;
        // 怪 12 格内有存活的晋军卫兵时，强制改打最近的那个
        KingGuardTracker.ownedGuards(king.m_20148_()).stream()
                .filter(guard -> guard.m_9236_() == king.m_9236_() && guard.m_6084_())
                .filter(guard -> "jinjun".equals(guard.getPersistentData().m_128461_("LegionType")))
                .filter(guard -> guard.m_20280_(mob) <= 12D * 12D)
                .min(Comparator.comparingDouble(guard -> guard.m_20280_(mob)))
                .ifPresent(event::setNewTarget);
    }

    // ========== 壶关：受控额外伤害 ==========

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGuardDamage(LivingHurtEvent event) {
        // The attacker is the entity that caused the damage, so a guard's projectile hits count
        // too.
        if (!(event.getSource().m_7639_() instanceof net.minecraft.world.entity.monster.Skeleton guard)) return;
        if (!guard.getPersistentData().m_128471_("IsKingGuard")) return;
        if (!guard.getPersistentData().m_128403_("OwnerUUID")) return;
        UUID ownerUuid = guard.getPersistentData().m_128342_("OwnerUUID");

        // 目标带有同一主人的未过期暴露标记时，卫兵伤害 +15%
        CompoundTag targetTag = event.getEntity().getPersistentData();
        long now = event.getEntity().m_9236_().m_46467_();
        // The mark is checked before the huguan branch writes it, so a huguan guard's first hit
        // gets no bonus but its hits in the next 120 ticks do.
        if (targetTag.m_128403_(EXPOSED_OWNER_KEY)
                && targetTag.m_128342_(EXPOSED_OWNER_KEY).equals(ownerUuid)
                && targetTag.m_128454_(EXPOSED_UNTIL_KEY) >= now) {
            event.setAmount(event.getAmount() * 1.15F);
        }

        // 壶关卫兵命中后给目标打上 6 秒的"暴露"标记
        if ("huguan".equals(guard.getPersistentData().m_128461_("LegionType"))) {
            // A hit under another owner overwrites the mark, so only the latest owner's guards get
            // the bonus.
            targetTag.m_128362_(EXPOSED_OWNER_KEY, ownerUuid);
            targetTag.m_128356_(EXPOSED_UNTIL_KEY, now + 120L);
            if (LegionManager.isHighRank(guard)) {
                LegionWarCouncil.expose(ownerUuid, event.getEntity(), now);
            }
        }
    }
}
