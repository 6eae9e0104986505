/*
 * Runs legion champion arts on the server at the end of each tick. It first ticks ability scopes
 * that have no running encounter. It then walks every tracked guard leader on its council beat
 * and, for a qualifying high-rank leader whose owner is online in the same level, tries either the
 * moon art or the blade arts depending on the leader's stored legion type. The moon cooldown lives
 * in the owner's persistent data, so all of one owner's leaders share it, while the parry and
 * shadow cooldowns are armed per leader. Public helpers let other code check, promise, refund or
 * force these arts, and stopping the server cancels all ability runtime.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionWarCouncil;
import com.example.mymod.networking.LegionArtPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class LegionChampionArts {
  /**
   * Persistent-data keys holding the tick at which each art is usable again; the moon key is
   * stored on the owner, the other two on the leader.
   */
  private static final String OWNER_MOON = "fantasyweapons:legion_full_moon_ready_at";
  private static final String LEADER_PARRY = "fantasyweapons:legion_fox_parry_ready_at";
  private static final String LEADER_SHADOW = "fantasyweapons:legion_fox_shadow_ready_at";
  /**
   * Cooldowns in ticks; parry and shadow are randomized through LegionWarCouncil.jitter, while the
   * moon cooldown is added unchanged.
   */
  private static final long MOON_COOLDOWN = 800L;
  private static final long PARRY_COOLDOWN = 300L;
  private static final long SHADOW_COOLDOWN = 400L;

  private LegionChampionArts() {
  }

  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    // Acts once per tick, in the END phase only.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    // Scopes without a running encounter are ticked here.
    for (UUID scope : NewKingChampionAbilityRuntime.scopes()) {
      if (NewKingEncounterManager.encounter(scope).isEmpty()) {
        NewKingChampionAbilityRuntime.tickScope(scope);
      }
    }
    long tick = event.getServer().m_129921_();
    for (Skeleton leader : KingGuardTracker.leaders()) {
      // Each leader is only considered on its own beat, not every tick.
      if (!LegionWarCouncil.onBeat(leader, tick, 5)) {
        continue;
      }
      // Skips leaders that fail m_6084_, pass m_21525_, are below high rank, lack an OwnerUUID or
      // are not in a server level; the pattern binding supplies level for the checks below.
      if (!leader.m_6084_() || leader.m_21525_() || !LegionManager.isHighRank(leader) || !leader.getPersistentData().m_128403_("OwnerUUID") || !(leader.m_9236_() instanceof ServerLevel level)) {
        continue;
      }
      ServerPlayer owner = event.getServer().m_6846_().m_11259_(leader.getPersistentData().m_128342_("OwnerUUID"));
      // The owner must be online and in the leader's level; otherwise no art runs this beat.
      if (owner == null || owner.m_9236_() != level) {
        continue;
      }
      // A leader held back by the council uses no art.
      if (LegionWarCouncil.standingBy(leader, level.m_46467_())) {
        continue;
      }
      // Any type other than these two uses no art here.
      String type = leader.getPersistentData().m_128461_("LegionType");
      if ("yueshen".equals(type)) {
        tryMoon(owner, leader, level);
      } else if ("huguan".equals(type)) {
        tryBlade(owner, leader, level);
      }
    }
  }

  /**
   * Reads the clock from the level the server returns rather than the owner's own level, so stored
   * moon values and readiness checks compare on one clock wherever the owner is.
   */
  private static long moonClock(ServerPlayer owner) {
    return owner.m_20194_().m_129783_().m_46467_();
  }

  /**
   * True if any leader this owner owns still has a full moon running, which blocks a second one.
   */
  private static boolean moonUp(UUID owner) {
    for (Skeleton other : KingGuardTracker.ownedLeaders(owner)) {
      if (ChampionArts.moonRunning(other)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The checks run in order: the cheap ones and the council's mayOpen gate come first, then the
   * mark is chosen, and the cooldown is written only after openGround accepts the mark, so a
   * refused attempt costs no cooldown.
   */
  private static void tryMoon(ServerPlayer owner, Skeleton leader, ServerLevel level) {
    if (!LegionWarCouncil.free(leader) || leader.m_5448_() == null || !moonReady(owner)) {
      return;
    }
    long now = level.m_46467_();
    if (!LegionWarCouncil.mayOpen(owner.m_20148_(), now)) {
      return;
    }
    ArtStage stage = ArtStage.legion(owner.m_20148_(), level);
    LivingEntity mark = LegionWarCouncil.focus(owner.m_20148_(), level, now);
    // A council focus farther than 30 blocks from the leader is replaced by the leader's own
    // full-moon mark.
    if (mark == null || leader.m_20270_(mark) > 30.0D) {
      mark = ChampionArts.fullMoonMark(stage, leader);
    }
    if (mark == null || !LegionWarCouncil.openGround(owner.m_20148_(), leader.m_20148_(), mark, now)) {
      return;
    }
    owner.getPersistentData().m_128356_(OWNER_MOON, moonClock(owner) + MOON_COOLDOWN);
    begin(owner, leader, level, stage, mark);
  }

  private static void begin(ServerPlayer owner, Skeleton leader, ServerLevel level, ArtStage stage, LivingEntity mark) {
    long now = level.m_46467_();
    // Claims a 9-block area around the mark's position until 146 ticks from now, before the moon
    // starts.
    LegionWarCouncil.claim(owner.m_20148_(), leader.m_20148_(), mark.m_20182_(), 9.0D, now + 146L);
    LegionWarCouncil.opened(owner.m_20148_(), now, leader.m_217043_());
    ChampionArts.startFullMoon(stage, leader, mark);
  }

  /** The moon is ready once the owner's cooldown has passed and no owned leader is running one. */
  public static boolean moonReady(ServerPlayer owner) {
    return moonClock(owner) >= owner.getPersistentData().m_128454_(OWNER_MOON) && !moonUp(owner.m_20148_());
  }

  /** Starts the cooldown from the given future tick instead of from now. */
  public static void promiseMoon(ServerPlayer owner, long at) {
    // Example: if at is 40 ticks ahead, lead is 40 and the moon is ready 840 ticks after the
    // current clock; if at has already passed, lead is 0 and the wait is a plain 800.
    long lead = Math.max(0L, at - owner.m_9236_().m_46467_());
    owner.getPersistentData().m_128356_(OWNER_MOON, moonClock(owner) + lead + MOON_COOLDOWN);
  }

  /** Clears the owner's moon cooldown. */
  public static void refundMoon(ServerPlayer owner) {
    owner.getPersistentData().m_128356_(OWNER_MOON, 0L);
  }

  /**
   * Forces a moon without checking or setting the cooldown and without a council claim; it fails
   * only outside a server level, while a moon is up, or when the owner may not target the mark.
   */
  public static boolean callMoon(ServerPlayer owner, Skeleton leader, LivingEntity mark) {
    if (!(leader.m_9236_() instanceof ServerLevel level) || moonUp(owner.m_20148_()) || !LegionRelations.canTarget(owner.m_20148_(), mark)) {
      return false;
    }
    ChampionArts.startFullMoon(ArtStage.legion(owner.m_20148_(), level), leader, mark);
    return true;
  }

  public static boolean shadowReady(Skeleton leader) {
    // readyAt is given firstDelay with a base of 160; with patience 0.5 that is 80 + 120 = 200
    // ticks.
    return ChampionArts.readyAt(leader, LEADER_SHADOW, leader.m_9236_().m_46467_(), firstDelay(leader, 160L));
  }

  public static boolean followShadow(ServerPlayer owner, Skeleton leader, LivingEntity mark) {
    if (!(leader.m_9236_() instanceof ServerLevel level) || !shadowReady(leader) || !LegionRelations.canTarget(owner.m_20148_(), mark)) {
      return false;
    }
    // Sets the leader's shadow cooldown to now plus a jittered 400 before the art starts.
    ChampionArts.arm(leader, LEADER_SHADOW, level.m_46467_() + LegionWarCouncil.jitter(leader.m_217043_(), SHADOW_COOLDOWN));
    ChampionArts.startShadow(ArtStage.legion(owner.m_20148_(), level), leader, mark);
    return true;
  }

  /** Gives the rider and its mount short effects and plays the blessing cue. */
  public static void blessRider(Skeleton moon, Skeleton rider) {
    List<LivingEntity> blessed = new ArrayList<>();
    blessed.add(rider);
    // When m_20202_ returns a living entity, that mount is blessed too.
    Entity carried = rider.m_20202_();
    if (carried instanceof LivingEntity horse) {
      blessed.add(horse);
    }
    for (LivingEntity entity : blessed) {
      // Both effects are level 0 and last 160 and 100 ticks.
      entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 160, 0, true, true, true));
      entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, true, true, true));
    }
    // The cue carries the network ids of every blessed entity.
    ChampionArts.cue(moon, LegionArtPacket.Cue.BLESSING, 0, 0, moon.m_20182_(), moon.m_20182_(), blessed.stream().mapToInt(Entity::m_19879_).toArray());
    moon.m_9236_().m_5594_(null, moon.m_20183_(), SoundEvents.f_144243_, SoundSource.NEUTRAL, 1.2F, 0.8F);
  }

  /** Staggers a leader's first use of an art by its patience. */
  private static long firstDelay(Skeleton leader, long base) {
    // Half the base plus 1.5 times the base scaled by patience; with base 60 and patience 0.2 this
    // is 30 + 18 = 48 ticks.
    return base / 2 + Math.round(base * 1.5D * LegionWarCouncil.patience(leader));
  }

  private static void tryBlade(ServerPlayer owner, Skeleton leader, ServerLevel level) {
    if (!LegionWarCouncil.free(leader)) {
      return;
    }
    long now = level.m_46467_();
    ArtStage stage = ArtStage.legion(owner.m_20148_(), level);
    // Takes foes from the stage near the leader and filters them again to those within 6 blocks of
    // the leader.
    List<LivingEntity> close = stage.foes(leader.m_20182_(), 6.0D).stream().filter(foe -> leader.m_20270_(foe) <= 6.0D).toList();
    // The presser is the close foe within 3 blocks that also passes m_142582_, picked by the
    // smallest m_20280_.
    LivingEntity presser = close.stream().filter(foe -> leader.m_20270_(foe) <= 3.0D && leader.m_142582_(foe)).min(Comparator.comparingDouble(leader::m_20280_)).orElse(null);
    // Parry takes priority, and shadow is tried only when no parry starts, so one beat starts at
    // most one blade art.
    if (presser != null && ChampionArts.readyAt(leader, LEADER_PARRY, now, firstDelay(leader, 60L))) {
      ChampionArts.arm(leader, LEADER_PARRY, now + LegionWarCouncil.jitter(leader.m_217043_(), PARRY_COOLDOWN));
      ChampionArts.startParry(stage, leader, presser);
    } else if (leader.m_5448_() != null && shadowReady(leader)) {
      LivingEntity mark = ChampionArts.shadowMark(stage, leader, close);
      // A shadow mark the owner may not target is refused before the cooldown is armed.
      if (mark == null || !LegionRelations.canTarget(owner.m_20148_(), mark)) {
        return;
      }
      ChampionArts.arm(leader, LEADER_SHADOW, now + LegionWarCouncil.jitter(leader.m_217043_(), SHADOW_COOLDOWN));
      ChampionArts.startShadow(stage, leader, mark);
    }
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    // Clears any scope runtime left over when the server stops.
    NewKingChampionAbilityRuntime.cancelAll();
  }
}
