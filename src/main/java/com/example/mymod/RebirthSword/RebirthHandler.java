/*
 * Server-side event handlers link the sword to per-player pact records. A direct sword kill of the
 * mob type tested in onTarget raises that type's count in player data, and a completed count makes
 * onTarget clear a mob of that type's new target when it is the player. The number of completed
 * pacts becomes a damage bonus stored on the sword's tag. Hurt events scale damage by whether the
 * victim counts as undead, and two damage handlers raise qualifying hits to a lethal amount.
 * migrateLegacyPacts runs before pact data is read or changed and does its work once per player.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.boss.training.TrainingTargetRules;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** The Rebirth Sword's server-side rules: damage against the undead, undead
 *  pacts that stop a mob type from targeting the player, and execution of
 *  weakened targets. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class RebirthHandler {

    private RebirthHandler() {}

    /** Health fraction of the target's maximum below which the sword executes. */
    public static final float EXECUTION_HEALTH_FRACTION = 0.2F;
    /** Kills of one undead type that complete its pact. */
    private static final int BASE_KILL_THRESHOLD = 108;
    /** Kills that complete a pact with the fourth attunement. */
    private static final int REDUCED_KILL_THRESHOLD = 72;

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Migrating at login means later calls usually find the migrated flag set and return at
        // once.
        migrateLegacyPacts(event.getEntity());
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // Only a change of target onto a player is considered.
        if (!(event.getNewTarget() instanceof Player player)) return;
        LivingEntity mob = event.getEntity();
        // This is the same mob-type test that onKill uses to count a kill toward a pact.
        if (mob.m_6336_() != MobType.f_21641_) return;
        // Pacts do not apply inside dungeon dimensions.
        if (DungeonDimensions.isDungeon(mob.m_9236_())) return;
        migrateLegacyPacts(player);
        if (hasPact(player, entityTypeId(mob))) {
            // Setting the new target to null stops the retarget without cancelling the event.
            event.setNewTarget(null);
        }
    }

    /** Runs first so that later handlers, such as death prevention, see the
     *  lethal amount. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void exposeExecutionToDeathPrevention(LivingDamageEvent event) {
        // Repeating the call is harmless because applyExecutionDamage only ever raises the amount,
        // and never past what is already higher.
        applyExecutionDamage(event);
    }

    /** Runs last to restore the lethal amount if another handler lowered it. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void preserveExecutionDamage(LivingDamageEvent event) {
        applyExecutionDamage(event);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // The cause of the damage must be a player; the overload of isDirectPlayerAttack then
        // limits this to the player's own hits of the tested damage type.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        if (!isDirectPlayerAttack(event, player)) return;

        LivingEntity victim = event.getEntity();
        ItemStack held = player.m_21205_();
        boolean undead = isTreatedAsUndead(player, victim);
        float amount = event.getAmount();

        // Worked example for a base hit of 8: an undead victim takes 28 with attunement 1 or 20
        // without, and any other victim takes 1.6.
        if (held.m_150930_(MyMod.REBIRTH_SWORD.get())) {
            if (undead) {
                amount *= RebirthSword.hasAttunement(player, 1) ? 3.5f : 2.5f;
            } else {
                amount *= 0.2f;
            }
        } else if (isMirrorActive(player)) {
            int smite = EnchantmentHelper.m_44831_(held).getOrDefault(Enchantments.f_44978_, 0);
            if (smite > 0) amount += smite * 2.5f;
        }
        event.setAmount(amount);
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // A ServerPlayer is required because completePact and award need the server-side player.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        if (!isDirectPlayerAttack(event, killer)
                || !killer.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())) return;

        LivingEntity victim = event.getEntity();
        // Boss faction entities never count toward pacts or kill rewards.
        if (victim instanceof BossFactionEntity) return;
        // The flag is true only for victims of the mob type tested in onTarget; boss faction
        // entities have already returned above.
        boolean pact = victim.m_6336_() == MobType.f_21641_;

        // With the third attunement, undead kills and kills under the mirror heal;
        // mirror kills also restore food.
        boolean mirror = !pact && isMirrorActive(killer);
        if (RebirthSword.hasAttunement(killer, 3) && (pact || mirror)) {
            killer.m_5634_(2.0f);
            if (mirror) addFood(killer, 1);
        }

        // Only naturally undead victims advance a pact.
        if (!pact) return;
        migrateLegacyPacts(killer);

        String kind = entityTypeId(victim);
        // With the fourth attunement, a finishing kill counts twice.
        int credit = RebirthSword.hasAttunement(killer, 4) && RebirthCombat.finishing() ? 2 : 1;

        // The threshold is 72 with the fourth attunement and 108 otherwise, but a completed pact
        // is always stored as 108.
        int threshold = killThreshold(killer);

        int previousKills = pactKills(killer, kind);
        // A count of 108 marks a completed pact, so further kills of that type change nothing,
        // including the tooltip.
        if (previousKills >= BASE_KILL_THRESHOLD) return;
        // Worked example: with attunement 4 and 71 kills, a credit of 2 gives 73, which meets 72
        // and is stored as 108; without it, 107 plus 2 is capped at 108.
        int progressed = Math.min(BASE_KILL_THRESHOLD, previousKills + credit);
        // Reaching the current threshold stores the pact as complete.
        if (progressed >= threshold) progressed = BASE_KILL_THRESHOLD;
        setPactKills(killer, kind, progressed);
        // Completion fires only on the kill that moves the count from below 108 to 108, so each
        // type completes once.
        if (previousKills < BASE_KILL_THRESHOLD && progressed >= BASE_KILL_THRESHOLD) {
            completePact(killer, victim.m_6095_());
        }
        // Only the held sword's tooltip is refreshed here; refreshAttunement updates every carried
        // sword.
        updateProgressTooltip(killer.m_21205_(), killer);
    }

    /** Awards Eye No Life for a kill with the sword in the main hand and the
     *  Mirror Shield in the off hand. */
    @SubscribeEvent
    public static void onEyeNoLife(LivingDeathEvent event) {
        // Unlike onKill, any death caused by the player counts, with no damage-type, boss faction
        // or direct-attack test.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())
                && player.m_21206_().m_150930_(MyMod.MIRROR_SHIELD.get())) {
            award(player, "legendary/eye_no_life");
        }
    }

    /** Eating the item while carrying the sword removes the effect; with the
     *  second attunement it also heals and restores food. */
    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // The sword may be anywhere in the two inventory lists that hasRebirthSword scans, not
        // only in a hand.
        if (!event.getItem().m_150930_(Items.f_42583_) || !hasRebirthSword(player)) return;
        player.m_21195_(MobEffects.f_19612_);
        if (RebirthSword.hasAttunement(player, 2)) {
            player.m_5634_(2.0f);
            addFood(player, 2);
        }
    }

    /**
     * The bonus equals the number of completed pacts, so 3 completed pacts give 3.0. It is 0 when
     * the sword, attunement 2 or player data is missing.
     */
    public static float getPactBaseDamageBonus(Player player, ItemStack sword) {
        if (!sword.m_150930_(MyMod.REBIRTH_SWORD.get())
                || !RebirthSword.hasAttunement(player, 2)) return 0f;
        migrateLegacyPacts(player);
        return PlayerDataAccess.get(player).resolve()
                .map(PlayerData::getCompletedRebirthPactCount)
                .orElse(0);
    }

    /** Stores the pact damage bonus in the "RebirthPactBonus" tag, or removes the
     *  tag when the bonus does not apply. */
    public static void syncPactBonus(ItemStack stack, Player player) {
        // -1 means no bonus, so a player with attunement 2 and no completed pacts stores 0, while
        // a player without attunement 2 stores no tag at all.
        int desired = RebirthSword.hasAttunement(player, 2)
                ? (int) getPactBaseDamageBonus(player, stack) : -1;
        CompoundTag tag = stack.m_41783_();
        // A missing tag or key reads as -1, the same as no bonus, so nothing is written when
        // nothing changed.
        int current = tag != null && tag.m_128441_("RebirthPactBonus") ? tag.m_128451_("RebirthPactBonus") : -1;
        if (current == desired) return;
        if (desired < 0) stack.m_41784_().m_128473_("RebirthPactBonus");
        else stack.m_41784_().m_128405_("RebirthPactBonus", desired);
    }

    /** With the fourth attunement, completes pacts that have reached the reduced
     *  threshold; then refreshes the progress tooltip of every carried sword. */
    public static void refreshAttunement(ServerPlayer player) {
        migrateLegacyPacts(player);
        // This promotes counts between 72 and 107 recorded before the fourth attunement, since
        // onKill only completes pacts at the moment a kill reaches the threshold.
        if (RebirthSword.hasAttunement(player, 4)) {
            Map<String, Integer> progress = PlayerDataAccess.get(player).resolve()
                    .map(PlayerData::getRebirthPactProgress)
                    .orElse(Map.of());
            progress.forEach((kind, recorded) -> {
                if (recorded >= REDUCED_KILL_THRESHOLD && recorded < BASE_KILL_THRESHOLD) {
                    setPactKills(player, kind, BASE_KILL_THRESHOLD);
                    ResourceLocation key = ResourceLocation.m_135820_(kind);
                    // When the key parses to null, type stays null, so completePact still awards
                    // the advancement and sends the message but clears no targets.
                    EntityType<?> type = key == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
                    completePact(player, type);
                }
            });
        }
        // Each carried sword is rewritten because the threshold shown in the tooltip depends on
        // attunement 4.
        player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(MyMod.REBIRTH_SWORD.get()))
                .forEach(s -> updateProgressTooltip(s, player));
        player.m_150109_().f_35976_.stream().filter(s -> s.m_150930_(MyMod.REBIRTH_SWORD.get()))
                .forEach(s -> updateProgressTooltip(s, player));
    }

    public static boolean isTreatedAsUndead(Player player, LivingEntity victim) {
        // An active mirror makes every victim count as undead, for both damage scaling and
        // execution.
        return victim.m_6336_() == MobType.f_21641_ || isMirrorActive(player);
    }

    private static boolean isMirrorActive(Player player) {
        // The mirror is active only with the shield in the off hand and no Watcher Helmet in the
        // head slot.
        return !player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.WATCHER_HELMET.get())
                && player.m_21206_().m_150930_(MyMod.MIRROR_SHIELD.get());
    }

    private static boolean isDirectPlayerAttack(LivingHurtEvent event, Player player) {
        // The source must be of the damage type compared here, must not carry the excluded tag,
        // and must have this player as its cause; the three overloads differ only in event type.
        return event.getSource().m_276093_(DamageTypes.f_268464_)
                && !event.getSource().m_269533_(DamageTypeTags.f_268524_)
                && event.getSource().m_7639_() == player;
    }

    private static boolean isDirectPlayerAttack(LivingDeathEvent event, Player player) {
        return event.getSource().m_276093_(DamageTypes.f_268464_)
                && !event.getSource().m_269533_(DamageTypeTags.f_268524_)
                && event.getSource().m_7639_() == player;
    }

    private static boolean isDirectPlayerAttack(LivingDamageEvent event, Player player) {
        return event.getSource().m_276093_(DamageTypes.f_268464_)
                && !event.getSource().m_269533_(DamageTypeTags.f_268524_)
                && event.getSource().m_7639_() == player;
    }

    private static void applyExecutionDamage(LivingDamageEvent event) {
        // Cancelled events and amounts of zero or less are left alone, so receiving cancelled
        // events has no effect on cancelled hits.
        if (event.isCanceled() || event.getAmount() <= 0f) return;
        if (!qualifiesExecution(event.getSource(), event.getEntity())) return;

        LivingEntity victim = event.getEntity();
        // Worked example: health 3 plus 2 from m_6103_ plus 1 gives 6, so a 4-point hit becomes 6
        // while a 10-point hit stays 10.
        float executionAmount = victim.m_21223_() + victim.m_6103_() + 1f;
        // The event is marked for ExecutionDamageTraits before the amount is raised, and both
        // priority passes mark it.
        ExecutionDamageTraits.markExecution(event);
        event.setAmount(Math.max(event.getAmount(), executionAmount));
    }

    /** Whether a direct sword hit with the sixth attunement kills the target outright. */
    public static boolean qualifiesExecution(DamageSource source, LivingEntity victim) {
        if (!(source.m_7639_() instanceof Player player)
                || !source.m_276093_(DamageTypes.f_268464_)
                || source.m_269533_(DamageTypeTags.f_268524_)
                || !player.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())
                || !RebirthSword.hasAttunement(player, 6)) return false;
        // Maximum health is taken from TrainingTargetRules rather than read straight from the
        // victim.
        float maxHealth = TrainingTargetRules.maxHealth(victim);
        // Worked example: a maximum of 40 gives a threshold of 8, so health 7.9 qualifies and 8
        // does not; a maximum of 0 or less never qualifies.
        return victim.m_6084_()
                && !(maxHealth <= 0f)
                && !(victim.m_21223_() >= maxHealth * EXECUTION_HEALTH_FRACTION)
                && !NewKingCombatRules.isExecutionImmune(victim)
                && isTreatedAsUndead(player, victim);
    }

    private static boolean hasRebirthSword(Player player) {
        return player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(MyMod.REBIRTH_SWORD.get()))
                || player.m_150109_().f_35976_.stream().anyMatch(s -> s.m_150930_(MyMod.REBIRTH_SWORD.get()));
    }

    private static int killThreshold(Player player) {
        return RebirthSword.hasAttunement(player, 4)
                ? REDUCED_KILL_THRESHOLD : BASE_KILL_THRESHOLD;
    }

    /**
     * A type with no registry key gives an empty string, which setPactKills ignores, so such kills
     * are never recorded.
     */
    private static String entityTypeId(LivingEntity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key == null ? "" : key.toString();
    }

    private static int pactKills(Player player, String kind) {
        // Returns 0 when the player has no player data.
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getRebirthPactKills(kind))
                .orElse(0);
    }

    private static boolean hasPact(Player player, String kind) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.hasRebirthPact(kind))
                .orElse(false);
    }

    private static void setPactKills(Player player, String kind, int progress) {
        // A blank id is never written, so pacts always key on a real registry id.
        if (kind.isBlank()) return;
        PlayerDataAccess.update(player, data -> data.setRebirthPactKills(kind, progress), false);
    }

    private static void completePact(ServerPlayer player, EntityType<?> type) {
        // The advancement and message are given even when type is null; only the target clearing
        // below needs the type.
        award(player, "legendary/no_one_left");
        player.m_213846_(Component.m_237115_("message.fantasyweapons.rebirth.pact_complete"));
        if (type == null) return;
        // onTarget only blocks new targets, so mobs of the completed type near the player whose
        // m_5448_ is already this player get m_6710_(null).
        AABB area = player.m_20191_().m_82400_(64.0D);
        player.m_9236_().m_6443_(Mob.class, area,
                        mob -> mob.m_6095_() == type && mob.m_5448_() == player)
                .forEach(mob -> mob.m_6710_(null));
    }

    private static void updateProgressTooltip(ItemStack stack, Player player) {
        Map<String, Integer> progress = PlayerDataAccess.get(player).resolve()
                .map(PlayerData::getRebirthPactProgress)
                .orElse(Map.of());
        // The incomplete pact with the highest count is chosen; entries at 108 are skipped.
        Map.Entry<String, Integer> near = progress.entrySet().stream()
                .filter(entry -> entry.getValue() < BASE_KILL_THRESHOLD)
                .max(Map.Entry.comparingByValue())
                .orElse(null);
        // When there is no incomplete pact, or the best count is 0, the "progress" tag is removed
        // instead of being written.
        if (near == null || near.getValue() <= 0) {
            stack.m_41784_().m_128473_("progress");
            return;
        }
        ResourceLocation key = ResourceLocation.m_135820_(near.getKey());
        String name = key == null ? near.getKey() : key.m_135815_();
        // Worked example: a type whose id path is "abc", at 40 kills with attunement 4, is stored
        // as "abc:40/72".
        stack.m_41784_().m_128359_("progress", name + ":" + near.getValue()
                + "/" + killThreshold(player));
    }

    private static void addFood(Player player, int amount) {
        // Negative amounts count as 0, and the result is capped at 20.
        player.m_36324_().m_38705_(Math.min(20, player.m_36324_().m_38702_() + Math.max(0, amount)));
    }

    private static void award(ServerPlayer player, String path) {
        Advancement advancement = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", path));
        // A missing advancement is skipped; otherwise its "impossible" criterion is granted.
        if (advancement != null) player.m_8960_().m_135988_(advancement, "impossible");
    }

    private static final String LEGACY_MIGRATED_KEY = "mymod.rebirth_pacts_migrated";

    /** Moves pact kills stored in persistent data as "rebirth:<type>" int tags
     *  into the player data, keeping the higher count; a ":neutral" flag counts
     *  as a completed pact. Runs once per player. */
    private static void migrateLegacyPacts(Player player) {
        CompoundTag persisted = player.getPersistentData();
        if (persisted.m_128471_(LEGACY_MIGRATED_KEY)) return;
        for (String key : persisted.m_128431_()) {
            // Only keys with the prefix that hold NBT int tags (type 3) are migrated.
            if (!key.startsWith("rebirth:") || !persisted.m_128425_(key, 3)) continue;
            String kind = key.substring("rebirth:".length());
            int count = persisted.m_128451_(key);
            // A neutral flag promotes the count to 108, a completed pact.
            if (persisted.m_128471_(key + ":neutral")) count = BASE_KILL_THRESHOLD;
            int migrated = count;
            // migrated is copied into a final variable for the lambda; Math.max keeps whichever
            // count is higher, so newer progress is never lowered.
            PlayerDataAccess.update(player, data -> data.setRebirthPactKills(
                    kind, Math.max(data.getRebirthPactKills(kind), migrated)), false);
        }
        // The flag is set after the loop, so later calls return at once; the old keys stay in
        // place.
        persisted.m_128379_(LEGACY_MIGRATED_KEY, true);
    }
}
