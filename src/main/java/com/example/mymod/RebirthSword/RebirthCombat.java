/*
 * Runs the server side of a sword's combat: a timed four-step melee chain, a charged area cast,
 * per-target marks and a grief meter stored on the sword stack. Input arrives through input, which
 * either advances the chain through strike and a delayed hit, or, when kind is 1, starts cast,
 * which schedules rain strikes, a return hit and an end step. Static maps keyed by UUID hold each
 * player's chain and cast and each target's marks and reveal. Every delayed task looks the player
 * up again and checks that its Chain or Cast object is still the mapped one before acting. Forge
 * handlers feed marks and grief from harmful effects, kills and parries, shield a casting player,
 * and purge state on a timer, on logout, dimension change, respawn and server stop.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 断世之刃的服务端战斗逻辑:四段连击、聚怨斩、印证与怨气。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class RebirthCombat {

    private RebirthCombat() {
    }

    /**
     * Fixed id so the cast's speed modifier can be found and removed by id, and never stacks
     * across casts.
     */
    private static final UUID SLOW_ID =
            UUID.fromString("5d2b7f0e-6a51-4c39-9a6e-0f6a8f2e7a11");
    /**
     * Fixed id for the second cast modifier, removed by id in the same way as SLOW_ID.
     */
    private static final UUID STEADY_ID =
            UUID.fromString("0b9f43c1-3d5a-4e2b-8c27-7d1e0f6b9a42");
    /**
     * Minimum ticks between two grief gains from harmful effects for the same player, whatever the
     * target.
     */
    private static final int DEBUFF_GRIEF_GAP = 20;

    /**
     * Per-player chain progress; a pending task holding an older Chain sees it is no longer mapped
     * and stops.
     */
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();
    /**
     * At most one active cast per player; input is refused while an entry exists.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * Per-target marks keyed by the target's UUID; entries older than 400 ticks read as zero.
     */
    private static final Map<UUID, Marks> MARKS = new HashMap<>();
    /** 每名玩家对每个目标最近一次计入负面效果的时刻,用于冷却。 */
    private static final Map<UUID, Map<UUID, Long>> DEBUFF_SEEN = new HashMap<>();
    /**
     * Tick of each player's last grief gain from a harmful effect, compared against
     * DEBUFF_GRIEF_GAP.
     */
    private static final Map<UUID, Long> DEBUFF_GRIEF_AT = new HashMap<>();

    /** 格挡揭示:被谁揭示、到何时失效。 */
    private static final Map<UUID, Revealed> REVEALED = new HashMap<>();

    /**
     * True only while damage() applies a fourth-step hit, so finishing() tells listeners running
     * inside that hurt call where the hit came from.
     */
    private static final ThreadLocal<Boolean> FINISHING = ThreadLocal.withInitial(() -> false);

    /** 连击进度。step 是上一段的索引,-1 = 尚未出手。 */
    private static final class Chain {
        /**
         * Indexes RANGE, HALF_ARC, MULTIPLIER and HIT_DELAY, so valid steps are 0 to 3.
         */
        int step = -1;
        /**
         * Tick of the last strike; it also identifies that strike to its delayed hit and
         * finisher-sound tasks.
         */
        long pressedAt;
        /**
         * True while one buffered press waits in the scheduler, so further early presses are not
         * queued a second time.
         */
        boolean buffered;
    }

    /** 一次进行中的聚怨斩。每个延迟环节执行前都核对它是否仍是当前这一次。 */
    private static final class Cast {
        final UUID playerId;
        final long startedAt;
        /**
         * Sent with every visual of this cast so clients share one value.
         */
        final long seed;
        /**
         * Set from attunement level 5; only then does onAttacked cancel attacks on the caster.
         */
        final boolean beyond;
        /**
         * Once true, live() and end() treat the cast as finished even though its tasks are still
         * queued.
         */
        boolean over;

        Cast(UUID playerId, long startedAt, long seed, boolean beyond) {
            this.playerId = playerId;
            this.startedAt = startedAt;
            this.seed = seed;
            this.beyond = beyond;
        }
    }

    private static final class Marks {
        /**
         * count is what trackers are shown; laidAt is refreshed only when marks are added, not
         * when they are reduced.
         */
        int count;
        long laidAt;
    }

    /**
     * until is inclusive: revealedBonus still applies the bonus on that exact tick.
     */
    private record Revealed(UUID by, long until) {
    }

    // ---------------------------------------------------------------------------
    // 点击
    // ---------------------------------------------------------------------------

    /**
     * 处理一次输入:kind 为 1 时释放聚怨斩,否则推进连击。持剑与状态都在服务端校验;
     * 冷却未到但处在缓冲窗口内的点击,会在就绪时补出。
     */
    public static void input(ServerPlayer player, int kind) {
        // Spectators, dead players and players not holding the sword are turned away before any
        // chain state is created.
        if (!holds(player) || player.m_5833_() || !player.m_6084_()) {
            return;
        }
        // Using an item or casting blocks both kinds of input, so a new cast cannot start on top
        // of a running one.
        if (player.m_6117_() || CASTS.containsKey(player.m_20148_())) {
            return;
        }
        if (kind == 1) {
            cast(player);
            return;
        }
        Chain chain = CHAINS.computeIfAbsent(player.m_20148_(), id -> new Chain());
        long now = player.m_284548_().m_46467_();
        // readyAt derives from the previous step and its press tick when the next strike may land;
        // a press at or after that tick strikes at once.
        long ready = RebirthRules.readyAt(chain.step, chain.pressedAt);
        if (now >= ready) {
            strike(player, chain, now);
        } else if (RebirthRules.buffers(now, ready) && !chain.buffered) {
            chain.buffered = true;
            UUID id = player.m_20148_();
            DelayedTaskScheduler.scheduleTask(ready - now, () -> {
                // The player is looked up by UUID again because the captured object may belong to
                // a session that has since ended.
                ServerPlayer p = player.m_20194_().m_6846_().m_11259_(id);
                // A removed or replaced chain (cast, logout, respawn), or one whose flag a strike
                // already cleared, voids this buffered press.
                if (CHAINS.get(id) != chain || !chain.buffered) {
                    return;
                }
                // Cleared before the remaining checks, so a failed check does not leave the chain
                // stuck with no way to buffer again.
                chain.buffered = false;
                if (p == null || !holds(p) || p.m_6117_()
                        || CASTS.containsKey(id) || !p.m_6084_()) {
                    return;
                }
                strike(p, chain, p.m_284548_().m_46467_());
            });
        }
    }

    public static boolean holds(Player player) {
        // Compares the main-hand stack's item with the registered sword; every deferred step
        // repeats this check.
        return player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get());
    }

    // ---------------------------------------------------------------------------
    // 连击
    // ---------------------------------------------------------------------------

    private static void strike(ServerPlayer player, Chain chain, long now) {
        // nextStep chooses the step from the previous one and how long ago it was pressed, so the
        // chain can advance or restart.
        int step = RebirthRules.nextStep(chain.step, chain.pressedAt, now);
        chain.step = step;
        chain.pressedAt = now;
        chain.buffered = false;

        // The stack object itself is kept, so the delayed hit is skipped when the main hand now
        // holds a different stack, even of the same item.
        ItemStack weapon = player.m_21205_();
        // Visual kind 0 announces the swing to the player and trackers at once; damage comes
        // later.
        ModMessages.sendToTrackingAndSelf(new RebirthPackets.Visual(0,
                player.m_19879_(), step, now, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), 0, -1, new int[0], 0L), player);

        // step is 0-based, so the recorded names run from rebirth.strike.1 to rebirth.strike.4.
        TrainingGroundManager.recordCast(player, "rebirth.strike." + (step + 1));

        UUID id = player.m_20148_();
        // Damage lands HIT_DELAY[step] ticks later, only if the chain still shows this step and
        // press tick; a newer press or a cast cancels it.
        DelayedTaskScheduler.scheduleTask(RebirthRules.HIT_DELAY[step], () -> {
            ServerPlayer p = player.m_20194_().m_6846_().m_11259_(id);
            if (p == null || !p.m_6084_() || p.m_21205_() != weapon
                    || CHAINS.get(id) != chain || chain.step != step
                    || chain.pressedAt != now || CASTS.containsKey(id)) {
                return;
            }
            hit(p, step, now);
        });
    }

    /** 一段斩击命中。扇形按命中时刻的朝向计算。 */
    private static void hit(ServerPlayer player, int step, long seed) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        // Facing is flattened to the horizontal plane; when looking almost straight up or down the
        // near-zero vector is replaced by one built from yaw alone.
        Vec3 forward = player.m_20154_().m_82542_(1, 0, 1);
        if (forward.m_82556_() < 1.0E-4) {
            forward = Vec3.m_82498_(0.0F, player.m_146908_());
        }
        forward = forward.m_82541_();
        double range = RebirthRules.RANGE[step];

        Vec3 dir = forward;
        // The box grows by range sideways and 2.25 vertically; inArc then trims it to the step's
        // cone.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(range, 2.25, range),
                t -> meleeTarget(player, t)
                        && inArc(eye, dir, t, range, RebirthRules.HALF_ARC[step]));
        // 对得正、离得近的优先,最多 12 个。
        targets.sort(Comparator.comparingDouble(
                t -> -score(eye, dir, t)));
        // Example: 15 candidates keep the 12 best scores, copied out of the sublist view.
        if (targets.size() > 12) {
            targets = new ArrayList<>(targets.subList(0, 12));
        }

        List<LivingEntity> hit = new ArrayList<>();
        // Bit i is set when the i-th entry of hit is flagged by mirrored(); with 12 targets at
        // most this stays inside 64 bits.
        long mirrored = 0L;
        // Index 3 is the fourth and last step.
        boolean finisher = step == 3;
        for (LivingEntity target : targets) {
            // 圣所规则不允许的目标跳过。
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            // A reveal by this player multiplies the step's multiplier by 1.3 and is used up even
            // if the damage then fails.
            float mult = RebirthRules.MULTIPLIER[step] * revealedBonus(player, target);
            // Targets that take no damage get no enchantment effects, knockback, marks or place in
            // the visual.
            if (!damage(player, target, mult, "rebirth.strike." + (step + 1), finisher)) {
                continue;
            }
            if (mirrored(player, target)) {
                mirrored |= 1L << hit.size();
            }
            hit.add(target);
            // 原版附魔效果:火焰附加与伤害后效果。
            int fire = EnchantmentHelper
                    .m_44914_(player);
            // Example: fire level 2 passes 8.
            if (fire > 0) {
                target.m_20254_(fire * 4);
            }
            EnchantmentHelper
                    .m_44823_(target, player);
            EnchantmentHelper
                    .m_44896_(player, target);
            // 击退随段数变化,并叠加击退附魔。
            float knock = new float[]{0.42F, 0.24F, 0.20F, 0.42F}[step]
                    + EnchantmentHelper
                            .m_44894_(player) * 0.35F;
            // Example: step 0 with a knockback level of 2 gives 0.42 + 2 × 0.35 = 1.12.
            target.m_147240_(knock, -dir.f_82479_, -dir.f_82481_);
        }

        // hit keeps the sorted order, so the headline is the best-scored target that was hurt.
        LivingEntity headline = hit.isEmpty() ? null : hit.get(0);
        // Index 1, the second swing, marks only the headline target.
        if (step == 1 && headline != null) {
            addMarks(headline, 1);
        }
        if (finisher && !hit.isEmpty()) {
            // 终式给每个命中目标上一层印证,并加一点怨气。
            for (LivingEntity target : hit) {
                addMarks(target, 1);
            }
            addGrief(player, 1);
        }

        // 广播命中效果。
        Vec3 at = headline == null
                ? eye.m_82549_(dir.m_82490_(range * 0.7)).m_82492_(0.0, 0.3, 0.0)
                : headline.m_20182_().m_82520_(0, headline.m_20206_() * 0.55, 0);
        int[] hitIds = hit.stream().mapToInt(Entity::m_19879_).toArray();
        // Visual kind 1 goes to everyone within 64 blocks of the player in this dimension.
        ModMessages.sendToAllAround(new RebirthPackets.Visual(1,
                player.m_19879_(), step, seed, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(),
                hit.size(), headline == null ? -1 : headline.m_19879_(), hitIds, mirrored),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0);

        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                RebirthSounds.strike(step), SoundSource.PLAYERS,
                finisher ? 1.0F : 0.8F, 1.0F);
        if (finisher) {
            // 终式收刀音;连击已被新一段接上时不播。
            DelayedTaskScheduler.scheduleTask(
                    18 - RebirthRules.HIT_DELAY[step], () -> {
                if (!player.m_6084_() || !holds(player) || CASTS.containsKey(player.m_20148_())) {
                    return;
                }
                Chain chain = CHAINS.get(player.m_20148_());
                // Plays when the chain is gone or still on this finishing press; a newer press
                // changes pressedAt and silences it.
                if (chain == null || (chain.step == step && chain.pressedAt == seed)) {
                    player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0,
                            player.m_20189_(), RebirthSounds.CLICK.get(),
                            SoundSource.PLAYERS, 0.7F, 1.0F);
                }
            });
        }
        player.m_36334_();
    }

    /** 以玩家攻击的伤害来源结算一次武器伤害;返回目标是否受伤。 */
    private static boolean damage(ServerPlayer player, LivingEntity target, float mult,
                                  String source, boolean finisher) {
        ItemStack weapon = player.m_21205_();
        PlayerAttackDamageService.DamageBreakdown breakdown =
                PlayerAttackDamageService.calculateWeaponDamage(player, target, weapon, mult);
        // Example: base 7, flat bonus 1, enchantment bonus 2 and mult 1.5 give (7 + 1 + 2) × 1.5 =
        // 15.
        float amount = (breakdown.attributeBase() + breakdown.flatBaseBonus()
                + breakdown.enchantmentBonus()) * mult;
        // 清掉受击无敌时间,连续的斩击都能打实。
        target.f_19802_ = 0;
        // The previous value is restored in finally, so a hit nested in another hit's events, or
        // an exception, does not leave the flag wrong.
        Boolean previous = FINISHING.get();
        FINISHING.set(finisher);
        // The training scope stays open only for the hurt call, tagging it with the source name.
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, source)) {
            // Callers use this result to decide whether the hit counted at all.
            return PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target,
                    player.m_269291_().m_269075_(player), amount);
        } finally {
            FINISHING.set(previous);
        }
    }

    /** 当前这次伤害是否来自终式。 */
    public static boolean finishing() {
        return FINISHING.get();
    }

    /** 被本人格挡揭示过的目标,下一刀伤害提高 30%,只生效一次。 */
    private static float revealedBonus(ServerPlayer player, LivingEntity target) {
        Revealed revealed = REVEALED.get(target.m_20148_());
        if (revealed == null) {
            return 1.0F;
        }
        // Expiry is checked before ownership, so any player's hit clears a stale reveal.
        if (revealed.until < player.m_284548_().m_46467_()) {
            REVEALED.remove(target.m_20148_());
            return 1.0F;
        }
        // Another player's hit neither gets the bonus nor uses up the reveal.
        if (!revealed.by.equals(player.m_20148_())) {
            return 1.0F;
        }
        REVEALED.remove(target.m_20148_());
        return 1.3F;
    }

    private static boolean mirrored(ServerPlayer player, LivingEntity target) {
        // The flag reaches clients only as a bit in the visuals; targets whose mob type is
        // f_21641_ are never flagged.
        return target.m_6336_() != MobType.f_21641_
                && RebirthHandler.isTreatedAsUndead(player, target);
    }

    /** 连击可命中的目标:排除自己、盟友、自家军团、自己的宠物和不可伤害的玩家,且需视线。 */
    private static boolean meleeTarget(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.m_6084_() || !target.m_6097_()
                || target instanceof ArmorStand) {
            return false;
        }
        if (target.m_7307_(player) || player.m_7307_(target)
                || LegionRelations.isOwnedLegionMember(player, target)) {
            return false;
        }
        // Only the player's own tamed animals are spared; other players' pets stay valid targets.
        if (target instanceof TamableAnimal tame && tame.m_21824_()
                && player.m_20148_().equals(tame.m_21805_())) {
            return false;
        }
        if (target instanceof Player other && !CombatTargetingService.canHarmPlayer(player, other)) {
            return false;
        }
        return player.m_142582_(target);
    }

    /** 聚怨斩的目标:可伤害、非盔甲架、有视线,且圣所规则允许。 */
    private static boolean castTarget(ServerPlayer player, LivingEntity target) {
        return CombatTargetingService.canHarm(player, target)
                && !(target instanceof ArmorStand) && player.m_142582_(target)
                && DoriaSanctuaryRules.checkEntities(player, player, target).allowed();
    }

    /**
     * Alignment (−1 to 1) minus 0.002 per squared block, so aim dominates: at 5 blocks the
     * distance term is only 0.05. A target centred on the eye scores 1, like one dead ahead.
     */
    private static double score(Vec3 eye, Vec3 forward, LivingEntity target) {
        Vec3 to = target.m_20191_().m_82399_().m_82546_(eye).m_82542_(1, 0, 1);
        if (to.m_82556_() < 1.0E-4) {
            return 1.0;
        }
        return forward.m_82526_(to.m_82541_()) - to.m_82556_() * 0.002;
    }

    private static boolean inArc(Vec3 eye, Vec3 forward, LivingEntity target,
                                 double range, double halfDeg) {
        Vec3 center = target.m_20191_().m_82399_().m_82546_(eye);
        // A target whose centre is more than 2.4 blocks above or below the eye is out of the arc.
        if (Math.abs(center.f_82480_) > 2.4) {
            return false;
        }
        Vec3 flat = new Vec3(center.f_82479_, 0, center.f_82481_);
        // Reach adds half the target's width, so wide targets are caught at their edge.
        double reach = range + target.m_20205_() * 0.5;
        double dist = flat.m_82553_();
        if (dist > reach) {
            return false;
        }
        // Within 0.6 blocks horizontally the angle test is skipped, since direction is unreliable
        // that close.
        if (dist < 0.6) {
            return true;
        }
        // Example: halfDeg 60 needs a dot product of at least cos 60° = 0.5.
        return forward.m_82526_(flat.m_82490_(1.0 / dist)) >= Math.cos(Math.toRadians(halfDeg));
    }

    // ---------------------------------------------------------------------------
    // 怨气
    // ---------------------------------------------------------------------------

    /** 给主手的断世之刃加怨气,满格后的部分由 {@code RebirthRules.fill} 计入溢出。 */
    public static void addGrief(ServerPlayer player, int amount) {
        ItemStack stack = player.m_21205_();
        // Only a sword in the main hand gains grief.
        if (!stack.m_150930_(MyMod.REBIRTH_SWORD.get())) {
            return;
        }
        int grief = RebirthSword.getGrief(stack);
        int overflow = RebirthSword.getOverflow(stack);
        int[] next = RebirthRules.fill(grief, overflow, amount);
        // When fill returns the same two values, nothing is written or synced.
        if (next[0] == grief && next[1] == overflow) {
            return;
        }
        RebirthSword.setGrief(stack, next[0]);
        RebirthSword.setOverflow(stack, next[1]);
        // The stack is edited in place, so the inventory and menu are flagged afterwards for the
        // client to see the change.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    /**
     * 目标被施加负面效果时,16 格内持剑且可伤害它的玩家:给目标上一层印证,
     * 并给玩家加一点怨气。同一目标与怨气增长各有冷却。
     */
    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        // Only harmful effects in a server level count.
        if (target.m_9236_().f_46443_
                || event.getEffectInstance().m_19544_().m_19483_()
                        != MobEffectCategory.HARMFUL
                || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        boolean marked = false;
        double radius = 16.0;
        // Players holding the sword within 16 blocks, compared as squared distance (256).
        for (ServerPlayer player : level.m_8795_(p -> p.m_20280_(target)
                        <= radius * radius && holds(p))) {
            if (!CombatTargetingService.canHarm(player, target)) {
                continue;
            }
            Map<UUID, Long> seen = DEBUFF_SEEN.computeIfAbsent(player.m_20148_(),
                    k -> new HashMap<>());
            Long last = seen.get(target.m_20148_());
            // For each player and target, a repeat within 40 ticks is ignored entirely, giving
            // neither mark nor grief.
            if (last != null && now - last < 40L) {
                continue;
            }
            seen.put(target.m_20148_(), now);
            // One mark per effect event, however many players qualify.
            if (!marked) {
                addMarks(target, 1);
                marked = true;
            }
            Long grief = DEBUFF_GRIEF_AT.get(player.m_20148_());
            // Example: grief gained at tick 100; another qualifying effect at 115 still marks but
            // gives no grief, one at 120 gives grief again.
            if (grief != null && now - grief < DEBUFF_GRIEF_GAP) {
                continue;
            }
            DEBUFF_GRIEF_AT.put(player.m_20148_(), now);
            addGrief(player, 1);
        }
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // Every death clears the entity's marks and reveal, whoever caused it.
        MARKS.remove(event.getEntity().m_20148_());
        REVEALED.remove(event.getEntity().m_20148_());
        // The direct source must be the player too, so kills through projectiles or other indirect
        // sources give nothing.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !holds(player) || event.getSource().m_7640_() != player) {
            return;
        }
        // 只有亲手击杀被视为亡灵的目标才加怨气。
        if (!RebirthHandler.isTreatedAsUndead(player, event.getEntity())) {
            return;
        }
        addGrief(player, 1);
    }

    // ---------------------------------------------------------------------------
    // 印证
    // ---------------------------------------------------------------------------

    public static int marks(LivingEntity target) {
        // Reading can delete: marks laid more than 400 ticks ago count as 0 and are removed here.
        Marks marks = MARKS.get(target.m_20148_());
        if (marks == null) {
            return 0;
        }
        if (target.m_9236_().m_46467_() - marks.laidAt > 400L) {
            MARKS.remove(target.m_20148_());
            return 0;
        }
        return marks.count;
    }

    public static void addMarks(LivingEntity target, int amount) {
        // The new count comes from RebirthRules.addMarks on the expiry-checked count; only
        // positive amounts refresh the lay time.
        setMarks(target, RebirthRules.addMarks(marks(target), amount), amount > 0);
    }

    private static void setMarks(LivingEntity target, int count, boolean laid) {
        Marks marks = MARKS.get(target.m_20148_());
        // The stored count before the change, used to skip packets that would show nothing new.
        int shown = marks == null ? 0 : marks.count;
        // Zero or below removes the entry instead of storing it.
        if (count <= 0) {
            MARKS.remove(target.m_20148_());
        } else {
            if (marks == null) {
                MARKS.put(target.m_20148_(), marks = new Marks());
            }
            marks.count = count;
            if (laid) {
                marks.laidAt = target.m_9236_().m_46467_();
            }
        }
        // Visual kind 2, count clamped at 0, is sent when the count changed or marks were laid, so
        // a refresh at an unchanged count still reaches trackers.
        if (count != shown || laid) {
            ModMessages.sendToTrackingEntity(new RebirthPackets.Visual(2,
                    target.m_19879_(), 0, 0L, 0, 0, 0, 0.0F, Math.max(0, count),
                    -1, new int[0], 0L), target);
        }
    }

    /**
     * 正面格挡成功:给攻击者上一层印证并揭示它 60 tick,格挡者加一点怨气。
     */
    public static void parried(ServerPlayer player, LivingEntity attacker) {
        // The reveal lasts until 60 ticks after the parry; a later parry by anyone replaces it. A
        // null attacker still earns grief.
        long now = player.m_284548_().m_46467_();
        if (attacker != null) {
            addMarks(attacker, 1);
            REVEALED.put(attacker.m_20148_(), new Revealed(player.m_20148_(), now + 60L));
        }
        addGrief(player, 1);
    }

    // ---------------------------------------------------------------------------
    // 聚怨斩
    // ---------------------------------------------------------------------------

    private static void cast(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        // Needs at least 9 grief; holding the sword was already checked by input.
        if (RebirthSword.getGrief(stack) < 9) {
            return;
        }
        // Overflow carries over: grief 9 with overflow 3 leaves grief 3 and overflow 0.
        RebirthSword.setGrief(stack, RebirthSword.getOverflow(stack));
        RebirthSword.setOverflow(stack, 0);
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        // Dropping the chain voids any pending strike or buffered press, since their tasks compare
        // against the mapped Chain.
        CHAINS.remove(player.m_20148_());

        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // Multiplication binds before XOR, so the seed is now × 31 XOR the UUID's high bits.
        Cast cast = new Cast(player.m_20148_(), now,
                now * 31L ^ player.m_20148_().getMostSignificantBits(),
                RebirthSword.hasAttunement(player, 5));
        CASTS.put(player.m_20148_(), cast);
        // Both modifiers stay on until end() or forget() removes them.
        modifiers(player, true);

        TrainingGroundManager.recordCast(player, "rebirth.cast");
        award(player, "legendary/this_shore_stilled");

        // Visual kind 3 carries 1 in its last field when the cast is beyond.
        broadcast(player, new RebirthPackets.Visual(3,
                player.m_19879_(), 0, cast.seed, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), 0, -1, new int[0], cast.beyond ? 1L : 0L));
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                RebirthSounds.CAST.get(), SoundSource.PLAYERS, 1.2F, 1.0F);

        // 各环节都走延迟任务,执行前核对 {@code cast} 是否仍是当前有效的那一次。
        for (int i = 0; i < RebirthRules.RAIN.length; i++) {
            // Copies i so the lambda captures an effectively final value.
            int index = i;
            DelayedTaskScheduler.scheduleTask(RebirthRules.RAIN[i], () -> {
                ServerPlayer p = live(cast);
                if (p != null) {
                    rain(p, cast, index);
                }
            });
        }
        // 收鞘音。
        DelayedTaskScheduler.scheduleTask(
                47L, () -> {
            ServerPlayer p = live(cast);
            if (p != null) {
                p.m_284548_().m_6263_(null, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                        RebirthSounds.SHEATHE.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
            }
        });
        DelayedTaskScheduler.scheduleTask(58L, () -> {
            ServerPlayer p = live(cast);
            if (p != null) {
                giveBack(p, cast);
            }
        });
        DelayedTaskScheduler.scheduleTask(62L, () -> {
            ServerPlayer p = live(cast);
            if (p != null) {
                end(p, cast, false);
            }
        });
    }

    /** 取回在线、存活且仍持剑的施法者;否则结束这次施法并返回 null。 */
    private static ServerPlayer live(Cast cast) {
        // Tasks of an ended or replaced cast stop here.
        if (cast.over || CASTS.get(cast.playerId) != cast) {
            return null;
        }
        MinecraftServer server = ServerLifecycleHooks
                .getCurrentServer();
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(cast.playerId);
        // With the caster offline, modifiers cannot be removed, so the cast is only marked over
        // and unmapped; remove(key, value) spares a newer cast.
        if (player == null) {
            cast.over = true;
            CASTS.remove(cast.playerId, cast);
            return null;
        }
        // Death or switching away aborts through end(), which removes the modifiers and sends kind
        // 6.
        if (!player.m_6084_() || !holds(player)) {
            end(player, cast, true);
            return null;
        }
        return player;
    }

    /** 聚怨斩 12 格内的目标,按距离由近到远,最多 32 个。 */
    private static List<LivingEntity> castTargets(ServerPlayer player) {
        // The box is 12 blocks sideways and 4 vertically, then cut to a 12-block sphere (squared
        // 144); nearest first, at most 32.
        double range = 12.0;
        List<LivingEntity> targets = player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(range, 4.0, range),
                t -> t.m_20280_(player) <= range * range && castTarget(player, t));
        targets.sort(Comparator.comparingDouble(t -> t.m_20280_(player)));
        if (targets.size() > 32) {
            targets = new ArrayList<>(targets.subList(0, 32));
        }
        return targets;
    }

    /**
     * 流星雨:落在印证最多、最正对的目标身上;消耗它的印证,按消耗量波及范围内
     * 所有存活目标。
     */
    private static void rain(ServerPlayer player, Cast cast, int index) {
        ServerLevel level = player.m_284548_();
        List<LivingEntity> targets = castTargets(player);
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        LivingEntity main = null;
        // Score is marks × 10 + alignment × 2 − distance × 0.05. Alignment and distance shift it
        // by at most about 4.6, so one more mark always wins: a one-mark target behind at 10
        // blocks scores 7.5, an unmarked one dead ahead at 2 scores 1.9.
        double best = -Double.MAX_VALUE;
        for (LivingEntity target : targets) {
            Vec3 to = target.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1);
            // Zero-length vectors give alignment 0 instead of being normalised.
            double aim = to.m_82556_() < 1.0E-4 || look.m_82556_() < 1.0E-4
                    ? 0.0 : look.m_82541_().m_82526_(to.m_82541_());
            double score = marks(target) * 10 + aim * 2.0 - Math.sqrt(to.m_82556_()) * 0.05;
            if (score > best) {
                best = score;
                main = target;
            }
        }
        int marks = 0;
        List<LivingEntity> splashed = new ArrayList<>();
        long mirrored = 0L;
        if (main != null) {
            // The main target is also in targets, so if it survives it takes the splash damage as
            // well.
            // The marks are read before the hit: a main it kills has them cleared by onKill, and
            // they are not written back.
            marks = RebirthRules.spent(marks(main));
            // The main target takes multiplier 3.6 whatever its mark count.
            damage(player, main, 3.6F, "rebirth.rain", false);
            if (main.m_6084_()) {
                // Only the spent amount is subtracted from the current count; laid false keeps the
                // old lay time, so expiry is not extended.
                setMarks(main, marks(main) - marks, false);
            }
            if (marks > 0) {
                // The splash multiplier grows from the spent marks and hits every living target in
                // range; with no marks spent there is no splash.
                float splash = RebirthRules.rainSplash(marks);
                for (LivingEntity target : targets) {
                    if (!target.m_6084_()) {
                        continue;
                    }
                    damage(player, target, splash, "rebirth.rain.arc", false);
                    if (mirrored(player, target)) {
                        mirrored |= 1L << Math.min(63, splashed.size());
                    }
                    splashed.add(target);
                }
            }
        }
        // Without a main target the effect is placed 5 blocks ahead of the eyes horizontally, with
        // a default height of 1.9.
        Vec3 at = main == null
                ? player.m_146892_().m_82549_(player.m_20154_().m_82542_(1, 0, 1)
                        .m_82541_().m_82490_(5.0))
                : main.m_20182_();
        float height = main == null ? 1.9F : main.m_20206_();
        // Visual kind 4 carries the rain index and the marks spent.
        broadcast(player, new RebirthPackets.Visual(4,
                player.m_19879_(), index, cast.seed, at.f_82479_, at.f_82480_, at.f_82481_, height, marks,
                main == null ? -1 : main.m_19879_(),
                splashed.stream().mapToInt(Entity::m_19879_).toArray(), mirrored));
        // Pitch rises 0.04 per index, e.g. 1.04 for index 2.
        level.m_6263_(null, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, RebirthSounds.RAIN.get(),
                SoundSource.PLAYERS, 1.1F, 0.96F + index * 0.04F);
        if (marks > 0) {
            level.m_6263_(null, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, RebirthSounds.ARC.get(),
                    SoundSource.PLAYERS, 0.9F, 1.0F);
        }
    }

    /** 回流:按每个目标剩余的印证结算一次伤害,并清空存活目标的印证。 */
    private static void giveBack(ServerPlayer player, Cast cast) {
        List<LivingEntity> targets = castTargets(player);
        List<LivingEntity> hit = new ArrayList<>();
        long mirrored = 0L;
        for (LivingEntity target : targets) {
            // Marks are read before damage; a target the hit fails on keeps its marks and is left
            // out of the visual.
            int marks = marks(target);
            if (!damage(player, target, RebirthRules.returnMultiplier(marks), "rebirth.return", false)) {
                continue;
            }
            if (target.m_6084_()) {
                // Targets killed by the hit already lost their marks in onKill.
                setMarks(target, 0, false);
            }
            if (mirrored(player, target)) {
                mirrored |= 1L << Math.min(63, hit.size());
            }
            hit.add(target);
        }
        // Visual kind 5 lists every target this return hit hurt.
        broadcast(player, new RebirthPackets.Visual(5,
                player.m_19879_(), 0, cast.seed, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), hit.size(), -1,
                hit.stream().mapToInt(Entity::m_19879_).toArray(), mirrored));
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                RebirthSounds.RETURN.get(), SoundSource.PLAYERS, 1.4F, 1.0F);
    }

    private static void end(ServerPlayer player, Cast cast, boolean aborted) {
        // The over flag keeps a second call from live(), forget() or the final task from running
        // the cleanup twice.
        if (cast.over) {
            return;
        }
        cast.over = true;
        // remove(key, value) leaves a newer cast in the map untouched.
        CASTS.remove(cast.playerId, cast);
        modifiers(player, false);
        // Only aborted ends send kind 6; the normal end at tick 62 sends nothing.
        if (aborted) {
            broadcast(player, new RebirthPackets.Visual(6,
                    player.m_19879_(), 0, cast.seed, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    0.0F, 1, -1, new int[0], 0L));
        }
    }

    public static boolean casting(Player player) {
        // Also read by onHurt; true from cast() until end() or forget() unmaps the cast.
        return CASTS.containsKey(player.m_20148_());
    }

    private static void broadcast(ServerPlayer player, RebirthPackets.Visual visual) {
        // Radius 72 around the caster, wider than the 64 used for chain hits.
        ModMessages.sendToAllAround(visual, player.m_284548_().m_46472_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 72.0);
    }

    private static void modifiers(ServerPlayer player, boolean on) {
        // Both ids are removed first, so calling with true twice never stacks them and false just
        // clears. Speed is halved through MULTIPLY_TOTAL −0.5; the other attribute gains a flat
        // 1.0.
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        AttributeInstance steady = player.m_21051_(Attributes.f_22278_);
        if (speed != null) {
            speed.m_22120_(SLOW_ID);
        }
        if (steady != null) {
            steady.m_22120_(STEADY_ID);
        }
        if (!on) {
            return;
        }
        if (speed != null) {
            speed.m_22118_(new AttributeModifier(SLOW_ID, "rebirth cast", -0.5,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        if (steady != null) {
            // 稳住,不动。
            steady.m_22118_(new AttributeModifier(STEADY_ID, "rebirth cast", 1.0,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    // ---------------------------------------------------------------------------
    // 施法期间的防护
    // ---------------------------------------------------------------------------

    /**
     * 带超越调谐的施法期间,来自实体的攻击一律取消;没有来源实体的伤害和无视无敌的
     * 伤害照常生效。
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingAttackEvent event) {
        // HIGH priority cancels the attack before listeners that skip cancelled events run.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Cast cast = CASTS.get(player.m_20148_());
        if (cast == null || !cast.beyond || cast.over) {
            return;
        }
        DamageSource source = event.getSource();
        // Damage with neither a causing nor a direct entity is let through.
        if (source.m_7639_() == null && source.m_7640_() == null) {
            return;
        }
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !casting(player)) {
            return;
        }
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        event.setAmount(event.getAmount() * 0.5F);
    }

    private static void award(ServerPlayer player, String path) {
        // A missing advancement is ignored; otherwise its criterion named impossible is granted.
        Advancement advancement = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", path));
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, "impossible");
        }
    }

    // ---------------------------------------------------------------------------
    // 维护
    // ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // 每 200 tick 清一次过期的印证、揭示和负面冷却记录。
        if (server.m_129921_() % 200 != 0) {
            return;
        }
        // The sweep uses looser limits than the readers: marks older than 800 ticks, reveals past
        // their end, debuff records older than 160 ticks; empty per-player maps are dropped.
        long now = server.m_129783_().m_46467_();
        MARKS.values().removeIf(m -> now - m.laidAt > 800L);
        REVEALED.values().removeIf(value -> value.until < now);
        Iterator<Map<UUID, Long>> seenIt = DEBUFF_SEEN.values().iterator();
        while (seenIt.hasNext()) {
            Map<UUID, Long> seen = seenIt.next();
            seen.values().removeIf(t -> now - t > 160L);
            if (seen.isEmpty()) {
                seenIt.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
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

    /** 清掉玩家的连击、施法与冷却状态,并撤下施法属性修饰。 */
    private static void forget(Player player) {
        // modifiers(false) runs even without a cast, clearing any leftover modifiers; end() before
        // it aborts a running cast and sends kind 6.
        UUID id = player.m_20148_();
        CHAINS.remove(id);
        Cast cast = CASTS.get(id);
        if (cast != null && player instanceof ServerPlayer serverPlayer) {
            end(serverPlayer, cast, true);
        }
        CASTS.remove(id);
        DEBUFF_SEEN.remove(id);
        DEBUFF_GRIEF_AT.remove(id);
        if (player instanceof ServerPlayer serverPlayer) {
            modifiers(serverPlayer, false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive a server within the same JVM, so all of them are emptied when it
        // stops.
        CHAINS.clear();
        CASTS.clear();
        MARKS.clear();
        DEBUFF_SEEN.clear();
        DEBUFF_GRIEF_AT.clear();
        REVEALED.clear();
    }
}
