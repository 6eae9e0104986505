/*
 * Runs a player-centred field that lasts until a stored end time and reads all of its state from
 * the player's persistent data: an end time, a centre, a consumed layer count and an appearance
 * profile. Each server tick it damages nearby living targets, turns back foreign projectiles and
 * buffs the owner inside the box. Two hurt-event handlers use the same box to cut incoming damage,
 * break attackers' armour and keep the owner from dropping to zero. Armour breaks are tracked per
 * owner in ARMOR_BROKEN. They are lifted when the field expires, when the owner can no longer use
 * it, or when cancelTrainingField ends the field early.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModDamageSources;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.BingJieEffectPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.trident.GrandJudgmentManager;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class BingJieHandler {
    /**
     * A fixed id, so each attacker carries at most one armour-break modifier, and it can be
     * removed by id.
     */
    private static final UUID BING_JIE_ARMOR_REDUCTION_ID = UUID.fromString("bf151594-0f1d-458d-8681-c59bb41d4353");
    /**
     * Maps a field owner's UUID to the attackers they broke. Each inner set holds its entities
     * weakly, so entities that are gone do not stay listed.
     */
    private static final Map<UUID, Set<LivingEntity>> ARMOR_BROKEN = new HashMap<>();
    /**
     * Grand-judgment tridents already turned back by a field. They keep their original owner, so
     * they are only turned back once.
     */
    private static final Set<ThunderTridentEntity> REFLECTED_GRAND_JUDGMENT = Collections.newSetFromMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so the work runs once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Runs before the player loop, so breaks from owners who left or can no longer use
        // abilities are dropped even when no live field remains to reach them.
        releaseEndedArmorBreaks(event.getServer());

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            CompoundTag data = player.getPersistentData();
            String bingJieKey = "mymod:bing_jie_active_until";

            // A player who cannot use abilities is skipped, but their stored field data is left as
            // it was.
            if (!data.m_128441_(bingJieKey) || !YingJieAscension.canUseAbilities(player)) continue;

            long endTime = data.m_128454_(bingJieKey);
            long currentTime = player.m_9236_().m_46467_();
            double centerX = data.m_128459_("mymod:bing_jie_center_x");
            double centerY = data.m_128459_("mymod:bing_jie_center_y");
            double centerZ = data.m_128459_("mymod:bing_jie_center_z");
            int appearanceProfile = data.m_128451_("mymod:bing_jie_appearance_profile");

            // 1. 虚空法域过期处理
            if (currentTime >= endTime) {
                data.m_128473_(bingJieKey);
                data.m_128473_("mymod:bing_jie_center_x");
                data.m_128473_("mymod:bing_jie_center_y");
                data.m_128473_("mymod:bing_jie_center_z");
                data.m_128473_("mymod:bing_jie_dao_consumed");
                data.m_128473_("mymod:bing_jie_appearance_profile");
                releaseArmorBreaks(player.m_20148_());

                // 法域结束时通知周围客户端
                ModMessages.sendToAllAround(new BingJieEffectPacket(player.m_20148_(), new Vec3(centerX, centerY, centerZ), 0, false, 0L, appearanceProfile),
                        player.m_9236_().m_46472_(), centerX, centerY, centerZ, 64.0D);
                continue;
            }

            // 2. 法域持续中处理
            int consumedLayers = data.m_128451_("mymod:bing_jie_dao_consumed");
            // The same 10-block radius and the -2 to +4 vertical span are built again in
            // isPlayerInBingJieArea and cancelTrainingField, and all three must match. Example:
            // centre (100, 64, 100) gives x and z from 90 to 110 and y from 62 to 68.
            int radius = 10;
            AABB area = new AABB(centerX - radius, centerY - 2.0, centerZ - radius, centerX + radius, centerY + 4.0, centerZ + radius);

            // 核心机制 A：范围内的生物会受到持续的“虚空冰基”伤害和减速
            if (currentTime % 10 == 0) { // 每半秒对范围内生物造成一次伤害
                List<LivingEntity> targets = player.m_9236_().m_6443_(LivingEntity.class, area,
                        target -> target != player && target.m_6084_()
                                && !LegionRelations.isOwnedLegionMember(player, target));
                // Example: 3 layers gives 3.0, which is then scaled by the multiplier.
                float baseDamage = 1.0f * consumedLayers;
                baseDamage *= YingJieHelper.getYuhuaDamageMultiplier(player);

                for (LivingEntity target : targets) {
                    // The sanctuary check runs per target, so a target it blocks is skipped
                    // without stopping the others.
                    if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
                    DamageSource bingJieSource = new DamageSource(
                            player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageSources.BING_JIE),
                            player
                    );
                    boolean damaged;
                    // The try-with-resources scope tags this damage with the training context and
                    // closes it even if the damage call throws.
                    try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "ying_jie.bing_jie")) {
                        damaged = target.m_6469_(bingJieSource, baseDamage);
                    }
                    // Slowing is applied only when the damage call reports success, so targets
                    // that block the hit are not slowed.
                    if (damaged) {
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1)); // 附加缓慢II
                    }
                }
            }

            // 核心机制 B：凡是进入立场内的非己方、非盟友投射物通通强行反弹！
            List<Projectile> projectiles = new ArrayList<>(player.m_9236_().m_6443_(Projectile.class, area,
                    projectile -> (projectile.m_19749_() == null || !projectile.m_19749_().m_20148_().equals(player.m_20148_()))
                            && !EmberThroneTeamRules.areAllied(player, projectile)));
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                // Applies the same owner and alliance filter to these tridents. The contains check
                // stops a trident that the box query already found from being reversed twice in
                // one tick.
                for (ThunderTridentEntity trident : GrandJudgmentManager.releaseInside(serverLevel, area)) {
                    if ((trident.m_19749_() == null || !trident.m_19749_().m_20148_().equals(player.m_20148_()))
                            && !EmberThroneTeamRules.areAllied(player, trident)
                            && !projectiles.contains(trident)) {
                        projectiles.add(trident);
                    }
                }
            }

            for (Projectile projectile : projectiles) {
                if (projectile instanceof ThunderTridentEntity thunderTrident) {
                    // A grand-judgment trident is turned back at most once. It keeps its owner, so
                    // the owner filter alone would catch it again on every tick.
                    if (REFLECTED_GRAND_JUDGMENT.contains(thunderTrident)) continue;
                    thunderTrident.dispelGrandProjection();
                    if (!thunderTrident.isGrandJudgment()) {
                        CombatOwner.assign(projectile, player);
                    } else {
                        REFLECTED_GRAND_JUDGMENT.add(thunderTrident);
                    }
                } else {
                    CombatOwner.assign(projectile, player); // 让它们的攻击判定归属于玩家
                }
                // Example: (1, 0, 0.5) becomes (-1.6, 0, -0.8), reversed and 60% stronger.
                projectile.m_20256_(projectile.m_20184_().m_82490_(-1.6D)); // 朝反方向震飞且加速
            }

            // 核心机制 C：满层时玩家在立场内每秒恢复生命
            if (consumedLayers >= 5) {
                if (player.m_20191_().m_82381_(area)) {
                    if (currentTime % 20 == 0) {
                        player.m_5634_(1.0f);
                    }
                }
            }

            // 核心机制 E：立场内的玩家解除缓慢并获得抗火
            if (player.m_20191_().m_82381_(area)) {
                player.m_21195_(MobEffects.f_19597_);
                // Short and renewed every tick inside the field, so it lapses soon after the owner
                // leaves.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 10, 0, true, false));
            }
        }
    }

    /**
     * HIGH priority, so the 20% cut applies before normal-priority listeners see the amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurtInBingJie(LivingHurtEvent event) {
        if (DamageTraits.unmitigable(event.getSource())) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!YingJieAscension.canUseAbilities(player)) return;
            // 如果是终极闪电的雷劫伤害，旁路减免
            if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) return;
            CompoundTag data = player.getPersistentData();
            int consumedLayers = data.m_128451_("mymod:bing_jie_dao_consumed");
            // Requires the owner to be inside their own field. Having the field active elsewhere
            // is not enough.
            if (!isPlayerInBingJieArea(player)) return;
            // 核心机制 D：四层及以上时的碎甲与防御减免
            if (consumedLayers >= 4) {
                // Example: 10 damage becomes 8.
                event.setAmount(event.getAmount() * 0.8f); // 减伤20%

                // 攻击玩家的敌人会被"护甲破碎"
                Entity attacker = event.getSource().m_7639_();
                if (attacker instanceof LivingEntity livingAttacker) {
                    AttributeInstance armor = livingAttacker.m_21051_(Attributes.f_22284_);
                    if (armor != null) {
                        AttributeModifier armorReduction =
                                new AttributeModifier(BING_JIE_ARMOR_REDUCTION_ID, "BingJie Armor Reduction", -5.0,
                                        AttributeModifier.Operation.ADDITION);
                        // Removing by id before adding leaves a single -5 modifier, however often
                        // the same attacker hits.
                        armor.m_22120_(BING_JIE_ARMOR_REDUCTION_ID);
                        armor.m_22118_(armorReduction);
                        // Records the attacker under this owner, so the modifier is removed when
                        // that owner's field ends.
                        ARMOR_BROKEN.computeIfAbsent(player.m_20148_(), ignored -> Collections.newSetFromMap(new WeakHashMap<>()))
                                .add(livingAttacker);
                    }
                }
            }
        }
    }

    private static void releaseEndedArmorBreaks(MinecraftServer server) {
        if (ARMOR_BROKEN.isEmpty()) return;
        // Iterates over a copy because releaseArmorBreaks removes entries from ARMOR_BROKEN.
        for (UUID ownerId : List.copyOf(ARMOR_BROKEN.keySet())) {
            ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
            // Releases when the owner is offline, has no active field key, or can no longer use
            // abilities.
            if (owner == null
                    || !owner.getPersistentData().m_128441_("mymod:bing_jie_active_until")
                    || !YingJieAscension.canUseAbilities(owner)) {
                releaseArmorBreaks(ownerId);
            }
        }
    }

    private static void releaseArmorBreaks(UUID ownerId) {
        // Removing the owner's entry first keeps the stillBroken check below from finding the
        // entity in this owner's own set.
        Set<LivingEntity> broken = ARMOR_BROKEN.remove(ownerId);
        if (broken == null) return;
        Iterator<LivingEntity> iterator = broken.iterator();
        while (iterator.hasNext()) {
            LivingEntity entity = iterator.next();
            iterator.remove();
            // 其他玩家的法域仍在破甲时保留修饰符
            boolean stillBroken = ARMOR_BROKEN.values().stream().anyMatch(values -> values.contains(entity));
            AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
            if (!stillBroken && armor != null) {
                armor.m_22120_(BING_JIE_ARMOR_REDUCTION_ID);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the map so entries do not carry over to a later server start in the same process.
        ARMOR_BROKEN.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerTakingFatalDamageInBingJie(LivingDamageEvent event) {
        if (BaoshiLifeBridge.active(event.getEntity())) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!YingJieAscension.canUseAbilities(player)) return;
            // Skips when the player is under the life bridge, cannot use abilities, or the damage
            // bypasses this kind of protection. The check then needs an active field, the player
            // inside it and at least 5 layers.
            if (ExecutionDamageTraits.bypassesPersistentImmortality(event)) return;
            CompoundTag data = player.getPersistentData();
            if (!data.m_128441_("mymod:bing_jie_active_until")) return;

            if (!isPlayerInBingJieArea(player)) return;

            int consumedLayers = data.m_128451_("mymod:bing_jie_dao_consumed");
            if (consumedLayers >= 5) {
                float finalDamage = event.getAmount();
                // Example: 6 from m_21223_ minus 6 damage gives 0, which counts, so the event is
                // cancelled and 1.0 is set through m_21153_.
                if (player.m_21223_() - finalDamage <= 0.0f) {
                    event.setCanceled(true);
                    player.m_21153_(1.0f);
                    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0f, 1.5f);
                }
            }
        }
    }

    /**
     * Builds the same box as the tick loop from stored data. It returns false once expiry or
     * cancellation has removed the keys.
     */
    private static boolean isPlayerInBingJieArea(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("mymod:bing_jie_active_until")) return false;
        double centerX = data.m_128459_("mymod:bing_jie_center_x");
        double centerY = data.m_128459_("mymod:bing_jie_center_y");
        double centerZ = data.m_128459_("mymod:bing_jie_center_z");
        int radius = 10;
        AABB area = new AABB(centerX - radius, centerY - 2.0, centerZ - radius, centerX + radius, centerY + 4.0, centerZ + radius);
        return player.m_20191_().m_82381_(area);
    }

    /**
     * Ends the player's field early if its box meets trainingBounds. It sends the same end packet,
     * clears the same keys and releases the same armour breaks as normal expiry.
     */
    public static void cancelTrainingField(ServerPlayer player, AABB trainingBounds) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("mymod:bing_jie_active_until")) return;
        Vec3 center = new Vec3(
                data.m_128459_("mymod:bing_jie_center_x"),
                data.m_128459_("mymod:bing_jie_center_y"),
                data.m_128459_("mymod:bing_jie_center_z")
        );
        int appearanceProfile = data.m_128451_("mymod:bing_jie_appearance_profile");
        AABB field = new AABB(
                center.f_82479_ - 10.0D, center.f_82480_ - 2.0D, center.f_82481_ - 10.0D,
                center.f_82479_ + 10.0D, center.f_82480_ + 4.0D, center.f_82481_ + 10.0D
        );
        // A field that does not meet the training bounds is left running.
        if (!field.m_82381_(trainingBounds)) return;
        ModMessages.sendToAllAround(
                new BingJieEffectPacket(player.m_20148_(), center, 0, false, 0L, appearanceProfile),
                player.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 64.0D
        );
        data.m_128473_("mymod:bing_jie_active_until");
        data.m_128473_("mymod:bing_jie_center_x");
        data.m_128473_("mymod:bing_jie_center_y");
        data.m_128473_("mymod:bing_jie_center_z");
        data.m_128473_("mymod:bing_jie_dao_consumed");
        data.m_128473_("mymod:bing_jie_appearance_profile");
        releaseArmorBreaks(player.m_20148_());
    }
}
