/*
 * Applies the Watcher helmet's server-side effects; the helmet is found by the exact identity of
 * the head-slot item. At night, player ticks keep an effect refreshed. Hurt events build up to two
 * "crumbling" layers in persistent data and spend one to cancel a whole hit, which can raise
 * WatcherGaze erosion and kill a weak attacking mob, playing a sound and changing the block under
 * it. Beds are refused unless the player is in godform. At one overworld tick per day a coin flip
 * can turn the clock back for everyone, and three such turn-backs in a row grant an advancement to
 * each wearer.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WatcherHelmetHandler {

    // --- STATE MAPS & KEYS ---
    public static final Map<UUID, Float> originalDamageMap = new HashMap<>();
    private static final String KEY_CRUMBLING = "CrumblingFutureLayers";
    private static final int MAX_CRUMBLING = 2;

    // --- CORE LOGIC & EVENTS ---

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs at END phase only when the level's m_5776_ check is false; the casts to
        // ServerPlayer and ServerLevel below depend on that.
        if (event.phase == TickEvent.Phase.END && !event.player.m_20193_().m_5776_()) {
            ServerPlayer player = (ServerPlayer) event.player;
            if (!isWearingWatcherHelmet(player)) return;

            ServerLevel level = (ServerLevel) player.m_20193_();
            // Reduces the day counter to a time of day in 0..23999; for example, 37000 gives
            // 13000, the start of the window.
            long time = level.m_46468_() % 24000;

            // 빛 혜택: 밤(해 진 후~새벽 전)에만 야간 시야 상시 유지
            if (time >= 13000 && time <= 23000) {
                MobEffectInstance ni = player.m_21124_(MobEffects.f_19611_);
                // Refreshes only when the effect is missing or its m_19557_ value is below 300, so
                // a new 400-tick instance is not created on every tick.
                if (ni == null || ni.m_19557_() < 300) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, false, false));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20193_().m_5776_()) return;
        if (!isWearingWatcherHelmet(player)) return;

        float originalDamage = event.getAmount();
        originalDamageMap.put(player.m_20148_(), originalDamage);

        int layers = player.getPersistentData().m_128451_(KEY_CRUMBLING);

        float baseChance = 0.25F;                                  // 일반 25%
        float godChance  = 0.33F;                                  // 신성화 시 33%
        float stackChance = GodformHandler.isGodified(player) ? godChance : baseChance;

        // The stack roll happens before spending. With 0 layers, a roll of 0.1 < 0.25 makes a
        // layer that this same hit uses up; with 1 layer, a failed roll still spends it.
        if (layers < MAX_CRUMBLING && player.m_217043_().m_188501_() < stackChance) {
            layers++;
            player.getPersistentData().m_128405_(KEY_CRUMBLING, layers);
        }

        if (layers > 0) {
            // The flag is set only when the hit would have been lethal, for example with an
            // m_21223_ value of 6 against 8 damage; it is never cleared here.
            if (player.m_21223_() - originalDamage <= 0) {
                player.getPersistentData().m_128379_("CrumblingFutureUsed", true);
            }

            event.setCanceled(true);  // 전량 캔슬
            layers--;
            player.getPersistentData().m_128405_(KEY_CRUMBLING, layers);

            // 사용 직후 20% 확률로 침식 +1
            if (player.m_217043_().m_188501_() < 0.2F) {
                WatcherGaze.add(player, 1);
            }
            // 반격: 체력 21 이하의 공격자 즉사
            Entity attacker = event.getSource().m_7639_();
            // Falls back to the source's m_7640_ entity when m_7639_ gives no attacker.
            if (attacker == null) attacker = event.getSource().m_7640_();

            // Only mobs that are not execution-immune and pass the sanctuary check are executed.
            if (attacker instanceof Mob mob) {
                // All three checks must pass; a mob at 21.0 health qualifies, and one at 21.5 does
                // not.
                boolean eligible =
                        mob.m_21223_() <= 21.0F
                                && !NewKingCombatRules.isExecutionImmune(mob)
                                && DoriaSanctuaryRules.checkEntities(player, player, mob).allowed();

                if (eligible) {
                    // Picks one of five branches with equal chance, each playing a different sound
                    // at the mob.
                    int sfx = player.m_217043_().m_188503_(5);
                    if (sfx == 0) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0F, 1.0F);
                    } else if (sfx == 1) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.5F, 1.0F);
                    } else if (sfx == 2) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12649_, SoundSource.AMBIENT, 2.0F, 1.0F);
                    } else if (sfx == 3) {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12650_, SoundSource.AMBIENT, 2.0F, 1.0F);
                    } else {
                        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_215750_, SoundSource.AMBIENT, 1.0F, 1.0F);
                    }
                    mob.m_6074_();

                    // 보상: 즉살 성공 시 침식 +1 (추가 적용)
                    WatcherGaze.add(player, 1);

                    // Natural-block erosion only outside god-form, and only where
                    // sanctuary rules allow harmful block changes.
                    if (!GodformHandler.isGodified(player)) {
                        // Uses the position from m_7495_ on the mob's block position, and reads it
                        // before any change.
                        BlockPos under = mob.m_20183_().m_7495_();
                        BlockState state = mob.m_20193_().m_8055_(under);
                        if (isNaturalBlock(state.m_60734_())
                                && mob.m_9236_() instanceof ServerLevel sl
                                && DoriaSanctuaryRules.checkHarmfulBlock(player, player, sl, under).allowed()) {
                            // A coin flip chooses between two block states; flag 3 is passed to
                            // m_7731_.
                            BlockState newBlock = player.m_217043_().m_188499_() ? Blocks.f_220855_.m_49966_() : Blocks.f_220857_.m_49966_();
                            mob.m_20193_().m_7731_(under, newBlock, 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches nine specific block types exactly; other blocks, including variants of these, are
     * left alone.
     */
    private static boolean isNaturalBlock(Block block) {
        return block == Blocks.f_50440_ || block == Blocks.f_50493_ || block == Blocks.f_50069_ || block == Blocks.f_50334_ || block == Blocks.f_50228_ || block == Blocks.f_49992_ || block == Blocks.f_50062_ || block == Blocks.f_49994_ || block == Blocks.f_50122_;
    }

    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        if (event.getEntity().m_20193_().m_5776_()) return;
        if (isWearingWatcherHelmet(event.getEntity()) && !GodformHandler.isGodified(event.getEntity())) {
            // OTHER_PROBLEM makes the bed attempt fail for a non-godform wearer.
            event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        }
    }

    private static final Map<UUID, GazeData> gazeMap = new HashMap<>();

    private static class GazeData {
        public UUID targetUUID; public int ticksGazed;
        public GazeData(UUID targetUUID, int ticksGazed) { this.targetUUID = targetUUID; this.ticksGazed = ticksGazed; }
    }

    /**
     * Looks up fantasyweapons:legendary/<id> and grants its "impossible" criterion; nothing
     * happens if the advancement is missing.
     */
    private static void award(ServerPlayer player, String id) {
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) player.m_8960_().m_135988_(adv, "impossible");
    }

    @SubscribeEvent
    public static void onServerTickDawn(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            if (!level.m_46472_().m_135782_().equals(new ResourceLocation("minecraft", "overworld"))) continue;

            long dayTime = level.m_46468_();
            // Fires only on the exact tick with time of day 23000; if the day time jumps past that
            // tick, that day gets no check.
            if (dayTime % 24000 == 23000) {
                boolean anyWearingWatcher = false;
                for (ServerPlayer p : level.m_6907_()) {
                    if (isWearingWatcherHelmet(p)) { anyWearingWatcher = true; break; }
                }
                if (!anyWearingWatcher) continue;

                // Needs at least one wearer who is not in godform; godform wearers alone skip the
                // roll without resetting anyone's count.
                boolean allWearingWatcherAreGodified = true;
                for (ServerPlayer p : level.m_6907_()) {
                    if (isWearingWatcherHelmet(p) && !GodformHandler.isGodified(p)) {
                        allWearingWatcherAreGodified = false; break;
                    }
                }
                if (allWearingWatcherAreGodified) continue;

                if (level.m_213780_().m_188501_() < 0.5F) {
                    // Moves back to 18000 on the same day; for example, 47000 becomes 47000 -
                    // 23000 + 18000 = 42000, which is 5000 ticks earlier.
                    level.m_8615_(dayTime - (dayTime % 24000) + 18000L);
                    for (ServerPlayer p : level.m_6907_()) {
                        if (!isWearingWatcherHelmet(p)) continue;

                        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
                        // Runs 40 ticks later and checks p again first, because the player may be
                        // gone by then.
                        DelayedTaskScheduler.scheduleTask(2*20L, () -> {
                            if (!p.m_213877_() && p.m_6084_()) {
                                p.m_9236_().m_5594_(null, p.m_20183_(), MyMod.ASCENDWITH_SOUND.get(), SoundSource.AMBIENT, 0.2F, 1.0F);
                            }
                        });

                        // 누진 카운트
                        int midnightCount = p.getPersistentData().m_128451_("MidnightAdjustmentCount");
                        midnightCount++;
                        p.getPersistentData().m_128405_("MidnightAdjustmentCount", midnightCount);

                        // Counts turn-backs across days; at 3 the award is given once, the flag
                        // blocks any repeat, and the count is removed but later turn-backs raise
                        // it again.
                        if (midnightCount >= 3 && !p.getPersistentData().m_128471_("EndlessNightfallAchieved")) {
                            award(p, "endless_nightfall");
                            p.getPersistentData().m_128379_("EndlessNightfallAchieved", true);
                            p.getPersistentData().m_128473_("MidnightAdjustmentCount");
                        }
                    }
                } else {
                    // A failed roll clears the count only for current wearers, so the three
                    // turn-backs must come in a row among checked days.
                    for (ServerPlayer p : level.m_6907_()) {
                        if (isWearingWatcherHelmet(p)) {
                            p.getPersistentData().m_128473_("MidnightAdjustmentCount");
                        }
                    }
                }
            }
        }
    }

    private static boolean isWearingWatcherHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }
}
