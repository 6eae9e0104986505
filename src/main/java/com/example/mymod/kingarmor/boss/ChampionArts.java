/*
 * Runs the boss side's special arts as timed casts handed to NewKingChampionAbilityRuntime, which
 * then drives each cast's begin, tick and cleanupCast. The arts are a rising moon slam with a
 * damage-soaking ward, a protective veil zone, a blade parry with a riposte, a straight dash and
 * an escape leap that ends in arrows. Entry methods such as tryMoonCourt, tryKingArts and
 * tryFoxBlade check hardcore mode, per-entity cooldown slots stored as game times in persistent
 * NBT, and the encounter's major-art reservation before they put a cast. Each cast counts its own
 * ticks, moves its actor directly and sends LegionArtPacket cues for the visuals. Forge hooks
 * cancel or shrink incoming hits for the parry, the ward and the veil. A decaying per-encounter
 * damage gauge, filled by onDamage, lets veilWanted react to pressure.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.DamageTraits;
import com.example.mymod.event.WorldMaliceHandler;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Champion arts of the New Kingdom host: Yueshen's Full Moon and Moon Veil,
 * Huguan's Fox Parry, Shadow Dash and escape volley, and the king's own
 * versions of them. Every art runs as a {@link NewKingChampionAbilityRuntime}
 * cast.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ChampionArts {
    /**
     * Persistent-data keys that hold the game time at which each slot next becomes ready;
     * NEXT_COURT_ART keeps all of Yueshen's arts spaced apart.
     */
    private static final String NEXT_FULL_MOON = "fantasyweapons:art_full_moon_ready_at";
    private static final String NEXT_VEIL = "fantasyweapons:art_moon_veil_ready_at";
    private static final String NEXT_COURT_ART = "fantasyweapons:art_moon_court_gap_at";
    private static final String NEXT_PARRY = "fantasyweapons:art_fox_parry_ready_at";
    private static final String NEXT_SHADOW = "fantasyweapons:art_fox_shadow_ready_at";

    /// Cooldowns, in ticks.
    private static final long FULL_MOON_COOLDOWN = 800L;
    private static final long VEIL_COOLDOWN = 1000L;
    /// Minimum tick gap between any two of Yueshen's arts.
    private static final long COURT_GAP = 240L;
    /**
     * Huguan's parry and shadow cooldowns; the king's own slots use 360 and 440 ticks instead.
     */
    private static final long PARRY_COOLDOWN = 300L;
    private static final long SHADOW_COOLDOWN = 400L;
    /**
     * Share of the caster's max health given as the full moon's ward: a caster with 400 max health
     * gets a 60-point ward.
     */
    private static final float MOON_WARD = 0.15F;
    /**
     * Base damages that the casts pass through stage.scale before striking, except SHATTER_DAMAGE,
     * which the ward backlash deals as it is.
     */
    private static final float MOON_DAMAGE = 20.0F;
    private static final float SHATTER_DAMAGE = 3.0F;
    private static final float COUNTER_PHYSICAL = 6.0F;
    private static final float COUNTER_MAGIC = 2.0F;
    private static final float SHADOW_CUT = 1.5F;
    /**
     * Cap on how many times one dash may cut the same foe; the dash tries to cut on 13 ticks, so
     * the cap sits just below that.
     */
    private static final int SHADOW_MAX_CUTS = 12;

    /**
     * Only static helpers and event hooks live here, so the class is never instantiated.
     */
    private ChampionArts() {}

    /**
     * Gate for every art: sandbox encounters follow their own sandboxHardcore flag, practice runs
     * never qualify, and otherwise either a flag in the level's data or the encounter's
     * chosenHardcore turns the arts on.
     */
    static boolean hardcore(NewKingEncounter encounter) {
        if (encounter.isSandbox()) {
            return encounter.sandboxHardcore();
        }
        return !encounter.isPractice()
                && (encounter.level().m_6106_().m_5466_()
                        || encounter.chosenHardcore());
    }

    /**
     * Adds 8% damage per malice level, with the level clamped to 0–3. Malice 2 turns 20 into 20 ×
     * 1.16 = 23.2, and malice 5 counts as 3 for the ×1.24 cap. Sandbox encounters skip scaling,
     * and a null encounter is scaled.
     */
    static float scaled(NewKingEncounter encounter, float damage) {
        if (encounter != null && encounter.isSandbox()) {
            return damage;
        }
        int malice = WorldMaliceHandler.getCurrentMaliceLevel();
        return damage * (1.0F + 0.08F * Mth.m_14045_(malice, 0, 3));
    }

    // ===================================================================
    // Transport
    // ===================================================================

    static void cue(LivingEntity actor, LegionArtPacket.Cue cue, int duration, int flags,
            Vec3 origin, Vec3 aim, int... targets) {
        // Same cue with an empty list of area points.
        cue(actor, cue, duration, flags, origin, aim, List.of(), targets);
    }

    static void cue(LivingEntity actor, LegionArtPacket.Cue cue, int duration, int flags,
            Vec3 origin, Vec3 aim, List<Vec3> area, int... targets) {
        // The cue goes out only from a server level, to players within 160 blocks of the actor in
        // its dimension; on a client level the call does nothing.
        if (!(actor.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        ModMessages.sendToAllAround(
                new LegionArtPacket(actor.m_19879_(), cue, duration, flags, origin, aim, targets, area),
                server.m_46472_(),
                actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 160.0);
    }

    /**
     * Tests a cooldown slot and seeds it the first time it is seen. A missing key is set to now +
     * firstDelay and reports not ready, so no art fires on the very first check. Example: a first
     * call at tick 1000 with firstDelay 300 writes 1300, and the slot reads ready from tick 1300
     * on.
     */
    static boolean readyAt(LivingEntity entity, String key, long now, long firstDelay) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128441_(key)) {
            data.m_128356_(key, now + firstDelay);
            return false;
        }
        return now >= data.m_128454_(key);
    }

    /// Ticks a caster has stood ready on this slot.
    static long waited(LivingEntity entity, String key, long now) {
        CompoundTag data = entity.getPersistentData();
        // Ready time 1300 read at tick 1500 gives 200. Before the ready time, or with no key at
        // all, the result is 0.
        return data.m_128441_(key) ? Math.max(0L, now - data.m_128454_(key)) : 0L;
    }

    /**
     * True only in the sandbox, once the slot has stood ready for at least patience ticks; the
     * callers use it to accept a weaker target when no ideal mark turns up.
     */
    static boolean restless(NewKingEncounter encounter, LivingEntity entity, String key,
            long now, long patience) {
        return encounter.isSandbox() && waited(entity, key, now) >= patience;
    }

    /**
     * Unlike readyAt, a missing key counts as ready and nothing is written, so on-demand arts can
     * fire at once.
     */
    static boolean ready(LivingEntity entity, String key, long now) {
        CompoundTag data = entity.getPersistentData();
        return !data.m_128441_(key) || now >= data.m_128454_(key);
    }

    /**
     * Overwrites the slot with the next ready time; callers pass now plus the cooldown.
     */
    static void arm(LivingEntity entity, String key, long until) {
        entity.getPersistentData().m_128356_(key, until);
    }

    /**
     * Distance on the X–Z plane only; height gaps are ignored here and checked separately where
     * they matter.
     */
    static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /// Walk a mover that ended inside blocks back along its segment toward
    /// `from` until its box is clear, or all the way to `from`.
    static void settle(LivingEntity actor, Vec3 from) {
        // Nothing moves when the actor's current box has no collisions.
        if (!actor.m_9236_().m_45756_(actor, actor.m_20191_())) {
            Vec3 to = actor.m_20182_();
            double length = to.m_82554_(from);
            // Steps back in 0.5-block increments. The fraction back/length is capped at 1 and the
            // divisor is kept at 0.01 or more, so a zero-length segment does not divide by zero.
            // For a 3-block move the points tested are 0.5, 1.0 … 3.0 blocks back from the end.
            for (double back = 0.5; back <= length + 0.01; back += 0.5) {
                Vec3 at = to.m_165921_(from, Math.min(1.0, back / Math.max(0.01, length)));
                // The current box is shifted by the offset from the current position, so its size
                // stays the actor's own.
                if (actor.m_9236_().m_45756_(actor,
                        actor.m_20191_().m_82383_(at.m_82546_(to)))) {
                    actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, actor.m_146908_(), actor.m_146909_());
                    return;
                }
            }
            // When no clear point turns up along the way, the actor goes back to the segment start
            // as it is.
            actor.m_7678_(from.f_82479_, from.f_82480_, from.f_82481_, actor.m_146908_(), actor.m_146909_());
        }
    }

    /// The boss's side of the field: the faction legion plus the living
    /// king, or the sandbox side units.
    private static List<LivingEntity> throneSide(NewKingEncounter encounter) {
        // Sandbox fights use their own side list. Otherwise the living king is added to the legion
        // list, and a dead or absent king is left out.
        if (encounter.isSandbox()) {
            return encounter.sideUnits();
        }
        List<LivingEntity> side = new ArrayList<>(encounter.factionLegionEntities());
        NewKingBossEntity boss = encounter.boss();
        if (boss != null && boss.m_6084_()) {
            side.add(boss);
        }
        return side;
    }

    /// A boss-faction strike, physical and magic dealt as separate hits.
    static boolean strike(NewKingEncounter encounter, LivingEntity actor, LivingEntity target,
            float physical, float magic) {
        // Both the actor's type and the combat rules must allow the hit; otherwise nothing is
        // dealt and the method returns false.
        if (!(actor instanceof BossFactionEntity boss)
                || !NewKingCombatRules.canBossHarm(boss, target, encounter.participantIds())) {
            return false;
        }
        boolean hit = false;
        // The target's hit-delay field is cleared before each part so that the magic part, landing
        // on the same tick, is not swallowed by the physical one.
        if (physical > 0.0F) {
            target.f_19802_ = 0;
            hit = target.m_6469_(actor.m_269291_().m_269333_(actor), RoyalDamage.fixed(actor, physical));
        }
        // Magic is tried only while the target is still alive after the physical part. The
        // non-short-circuit or keeps the result true if either part landed.
        if (magic > 0.0F && target.m_6084_()) {
            target.f_19802_ = 0;
            hit = target.m_6469_(RoyalDamage.magicSource(actor), RoyalDamage.fixed(actor, magic)) | hit;
        }
        return hit;
    }

    // ===================================================================
    // The moon court + full moon
    // ===================================================================

    static boolean tryMoonCourt(NewKingEncounter encounter, OldKingdomLegionEntity yueshen,
            NewKingBossEntity boss, long now) {
        // Checked only on every tenth tick of Yueshen's own counter, and only after the shared
        // court gap, which is seeded 200 ticks out the first time it is seen.
        if (!hardcore(encounter) || yueshen.f_19797_ % 10 != 0
                || !readyAt(yueshen, NEXT_COURT_ART, now, 200L)) {
            return false;
        }
        // The veil is tried before the full moon; its own slot is seeded 300 ticks out the first
        // time it is seen. Both cooldowns are armed before the leap attempt, so a leap that fails
        // still spends them.
        boolean veilCandidate = readyAt(yueshen, NEXT_VEIL, now, 300L) && veilWanted(encounter, yueshen, boss);
        if (veilCandidate) {
            arm(yueshen, NEXT_VEIL, now + VEIL_COOLDOWN);
            arm(yueshen, NEXT_COURT_ART, now + COURT_GAP);
            // Leap to the veil spot first when it is within reach; otherwise
            // raise the veil in place.
            Vec3 spot = TeamTactics.veilSpot(encounter, yueshen);
            // A null spot gives an offset of 0, which lands in the raise-in-place branch.
            double off = spot == null ? 0.0 : horizontalDistance(spot, yueshen.m_20182_());
            // The leap is tried only for spots more than 3.5 and at most 16 blocks away. A spot
            // 3.5 blocks off or closer, one beyond 16, or a rejected leap makes Yueshen raise the
            // veil where she stands.
            if (off <= 3.5 || off > 16.0
                    || !TeamTactics.leapThenVeil(encounter, yueshen, spot, now)) {
                NewKingChampionAbilityRuntime.put(new MoonVeilCast(encounter, yueshen));
            }
            return true;
        }
        // Needs the full moon slot ready and the encounter's major-art slot free; this slot is
        // seeded 300 ticks out the first time it is seen.
        if (!readyAt(yueshen, NEXT_FULL_MOON, now, 300L) || !encounter.majorAvailable()) {
            return false;
        }
        // Mark the densest crowd; a sandbox caster that waited too long
        // settles for the nearest foe at range.
        LivingEntity mark = fullMoonMark(encounter, yueshen);
        if (mark == null && restless(encounter, yueshen, NEXT_FULL_MOON, now, 200L)) {
            // Fallback mark: the nearest valid target within 30 blocks that stands at least 5
            // blocks off.
            mark = encounter.validTargets(yueshen.m_20182_(), 30.0).stream()
                    .filter(foe -> yueshen.m_20270_(foe) >= 5.0)
                    .min(Comparator.comparingDouble(yueshen::m_20280_))
                    .orElse(null);
        }
        // If the reservation fails, both cooldowns stay untouched, so the attempt can repeat on a
        // later check.
        if (mark == null || !encounter.tryReserveMajor(yueshen, 156)) {
            return false;
        }
        // The cooldowns are armed only once the reservation is held.
        arm(yueshen, NEXT_FULL_MOON, now + FULL_MOON_COOLDOWN);
        arm(yueshen, NEXT_COURT_ART, now + COURT_GAP);
        NewKingChampionAbilityRuntime.put(new FullMoonCast(ArtStage.of(encounter), yueshen, mark));
        return true;
    }

    /**
     * Full moon on demand for Yueshen or the king. It is refused when the unit already runs a
     * cast, is mounted or pinned, or the major slot is taken.
     */
    static boolean callMoon(NewKingEncounter encounter, LivingEntity unit, LivingEntity mark) {
        if (!hardcore(encounter) || NewKingChampionAbilityRuntime.activeCast(unit) != null || unit.m_20159_()
                || DuelReads.pinned(unit) || !encounter.majorAvailable()) {
            return false;
        }
        long now = encounter.level().m_46467_();
        // Yueshen uses ready(), with no first-call delay, and also arms the shared court gap.
        if (unit instanceof OldKingdomLegionEntity legion
                && legion.isChampion() && legion.getLegionKind() == OldKingdomLegionKind.YUESHEN) {
            if (!ready(unit, NEXT_FULL_MOON, now) || !encounter.tryReserveMajor(unit, 156)) {
                return false;
            }
            arm(unit, NEXT_FULL_MOON, now + FULL_MOON_COOLDOWN);
            arm(unit, NEXT_COURT_ART, now + COURT_GAP);
        } else {
            if (!(unit instanceof NewKingBossEntity king)) {
                return false;
            }
            // The king may call it only in the LONE_KING phase and while not moving, using his own
            // KING_MOON slot with a 900-tick cooldown.
            if (encounter.phase() != NewKingEncounterPhase.LONE_KING || LoneKingAbilityDirector.moving(king)
                    || !ready(king, KING_MOON, now)
                    || !encounter.tryReserveMajor(king, 156)) {
                return false;
            }
            arm(king, KING_MOON, now + 900L);
        }
        NewKingChampionAbilityRuntime.put(new FullMoonCast(ArtStage.of(encounter), unit, mark));
        return true;
    }

    private static LivingEntity fullMoonMark(NewKingEncounter encounter, LivingEntity caster) {
        return fullMoonMark(ArtStage.of(encounter), caster);
    }

    /**
     * Picks the foe within 30 blocks that has the most other foes within 8 blocks on the X–Z
     * plane. Ties keep the earliest in list order, and a foe with no neighbours never wins.
     * Example: with A and B 5 blocks apart and C alone, A wins with a count of 1 because it comes
     * first.
     */
    static LivingEntity fullMoonMark(ArtStage stage, LivingEntity caster) {
        List<LivingEntity> foes = stage.foes(caster.m_20182_(), 30.0);
        LivingEntity best = null;
        int crowd = 0;
        for (LivingEntity foe : foes) {
            int near = 0;
            for (LivingEntity other : foes) {
                if (other != foe && horizontalDistance(other.m_20182_(), foe.m_20182_()) <= 8.0) {
                    near++;
                }
            }
            if (near > crowd) {
                crowd = near;
                best = foe;
            }
        }
        if (best != null) {
            return best;
        }
        // With no crowd, falls back to the mob's current target or else the nearest foe, but only
        // when that foe stands more than 16 blocks away; a closer one yields null and no cast.
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        if (target == null) {
            target = stage.nearest(caster, 30.0);
        }
        return target != null && caster.m_20270_(target) > 16.0 ? target : null;
    }

    /// The veil needs an anchor nearby (the king or another champion) and a
    /// reason: the king mid-art, heavy recent pressure, or a large escort.
    private static boolean veilWanted(NewKingEncounter encounter, LivingEntity keeper, NewKingBossEntity boss) {
        // Anchors and soldiers are counted within 9.5 blocks on the X–Z plane.
        double reach = 9.5;
        boolean anchor = boss != null && boss.m_6084_()
                && horizontalDistance(boss.m_20182_(), keeper.m_20182_()) <= reach;
        int soldiers = 0;
        // A nearby champion counts as an anchor; every other living legion unit nearby counts as a
        // soldier.
        for (OldKingdomLegionEntity unit : encounter.factionLegionEntities()) {
            if (unit == keeper || !unit.m_6084_()) {
                continue;
            }
            double d = horizontalDistance(unit.m_20182_(), keeper.m_20182_());
            if (d > reach) {
                continue;
            }
            if (unit.isChampion()) {
                anchor = true;
            } else {
                soldiers++;
            }
        }
        // The king is working when he holds the major claim.
        boolean kingWorking = boss != null && encounter.majorHeldBy(boss.m_20148_());
        // In the sandbox any nearby side unit counts as an anchor.
        if (encounter.isSandbox()) {
            // Sandbox rule: any anchor, plus one of the king working, pressure of at least 15, or
            // a veil slot left ready for 300 ticks.
            for (LivingEntity ally : encounter.sideUnits()) {
                if (ally != keeper && horizontalDistance(ally.m_20182_(), keeper.m_20182_()) <= reach) {
                    anchor = true;
                }
            }
            long now = encounter.level().m_46467_();
            return anchor && (kingWorking || pressure(encounter) >= 15.0
                    || restless(encounter, keeper, NEXT_VEIL, now, 300L));
        }
        // Outside the sandbox an anchor and at least four soldiers are needed, then one of the
        // king working, pressure of 30 or more, or eight soldiers. Example: an anchor with five
        // soldiers still needs kingWorking or pressure of 30.
        if (!anchor || soldiers < 4) {
            return false;
        }
        return kingWorking || pressure(encounter) >= 30.0 || soldiers >= 8;
    }

    /// Recent damage taken by the king and champions, decaying over 40 ticks.
    private static final Map<UUID, double[]> PRESSURE = new HashMap<>();

    /**
     * Each entry holds {amount, time of last update}. The value read here is decayed by e^(−Δt/40)
     * and not written back, so 30 points recorded 40 ticks ago read as about 11.0.
     */
    private static double pressure(NewKingEncounter encounter) {
        double[] p = PRESSURE.get(encounter.id());
        if (p == null) {
            return 0.0;
        }
        long now = encounter.level().m_46467_();
        return p[0] * Math.exp(-(now - p[1]) / 40.0);
    }

    /// Incoming damage multiplier for a unit mid-art, or NaN when no art
    /// applies.
    static float incomingScale(LivingEntity entity) {
        // A StaggerCast raises incoming damage by 20%. The full moon reports 1.0, so it counts as
        // an art but changes nothing, and the veil's keeper takes half.
        NewKingChampionAbilityRuntime.AbilityCast cast = NewKingChampionAbilityRuntime.activeCast(entity);
        if (cast instanceof DuelReads.StaggerCast) {
            return 1.2F;
        }
        if (cast instanceof FullMoonCast) {
            return 1.0F;
        }
        if (cast instanceof MoonVeilCast) {
            return 0.5F;
        }
        return Float.NaN;
    }

    /**
     * Full moon run: the caster rises over ticks 1–100 with the ward up, the landing spot locks at
     * 70, the moon is loosed at 100, the caster drops until 120 and lands with the impact, then
     * the cast holds until tick 146. If the ward breaks before the moon is loosed, the cast
     * switches to a 26-tick fall back to the start.
     */
    private static final class FullMoonCast extends NewKingChampionAbilityRuntime.BaseCast {
        /**
         * Current mark; it is replaced when the old mark dies or can no longer be found.
         */
        private UUID markId;
        private final Vec3 start;
        private Vec3 anchor;
        private final float wardMax;
        private float ward;
        /**
         * Ward level last sent to clients, in thousandths; 1000 means full.
         */
        private int lastWardSent = 1000;
        /**
         * Tick at which the ward shattered, or -1 while the ward is whole.
         */
        private int brokenAt = -1;
        /**
         * Set at tick 100; from then on the ward no longer absorbs anything.
         */
        private boolean loosed;
        /// Where the fall starts, so the drop accelerates from there.
        private Vec3 launchFrom;
        private final ArtStage stage;

        FullMoonCast(ArtStage stage, LivingEntity caster, LivingEntity mark) {
            super(stage.id(), stage.level(), caster);
            this.stage = stage;
            this.markId = mark.m_20148_();
            this.start = caster.m_20182_();
            // The ward's size is fixed when the cast is built, from the caster's max health.
            this.wardMax = caster.m_21233_() * MOON_WARD;
            this.ward = wardMax;
        }

        /**
         * Point 1.1 blocks above the feet, used as the origin for cues.
         */
        Vec3 core(LivingEntity actor) {
            return actor.m_20182_().m_82520_(0.0, 1.1, 0.0);
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            if (actor instanceof NewKingBossEntity king) {
                NewKingWeapons.equip(king, RoyalDuelMove.MOON);
            }
            // Gravity and block collision are switched off so the scripted rise can pass through
            // blocks.
            actor.m_20242_(true);
            actor.f_19794_ = true;
            ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_RISE, 70, 0, start, start);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.HOSTILE, 1.4F, 0.62F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_276532_,
                    SoundSource.HOSTILE, 1.6F, 0.5F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            // The cast ends at once when the actor is gone or dead, or when the stage is no longer
            // valid.
            if (actor == null || !stage.valid() || !actor.m_6084_()) {
                return false;
            }
            // tick is 1 on the first call, so every milestone below counts from there.
            tick++;
            lock(actor);
            // Gravity and collision stay off until the landing, and through the whole fall after a
            // shatter.
            boolean airborne = tick < 120 || brokenAt >= 0;
            actor.m_20242_(airborne);
            actor.f_19794_ = airborne;

            if (brokenAt >= 0) {
                // Shattered: drop from the rise height back to the start.
                return fall(actor);
            }

            LivingEntity mark = mark(actor);
            // Faces the mark until the landing spot locks at tick 70, then stops turning until
            // after the landing.
            if (anchor == null || tick > 120) {
                NewKingChampionAbilityRuntime.face(actor, mark);
            }

            if (tick <= 100) {
                // The eased rise, over 5 seconds.
                actor.m_7678_(start.f_82479_, start.f_82480_ + ChampionArtTimeline.moonLift(tick), start.f_82481_,
                        actor.m_146908_(), actor.m_146909_());
            } else if (tick < 120) {
                // Accelerating drop from the launch point onto the anchor.
                double u = (tick - 100) / 20.0;
                // u*u makes the drop speed up. At tick 110, u = 0.5, so the caster is a quarter of
                // the way from launchFrom to the anchor.
                Vec3 at = launchFrom.m_165921_(anchor, u * u);
                actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, actor.m_146908_(), actor.m_146909_());
            }
            // Velocity is zeroed every tick so that only the scripted position moves the caster.
            actor.m_20256_(Vec3.f_82478_);
            actor.f_19864_ = true;
            actor.f_19789_ = 0.0F;  // hovering moonfall must never self-hurt

            // A rising chime every 10 ticks before the lock, its pitch going from 0.7 at tick 10
            // up to 1.2 at tick 60.
            if (tick < 70 && tick % 10 == 0) {
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144243_,
                        SoundSource.HOSTILE, 1.3F, 0.6F + tick / 70.0F * 0.7F);
            }

            if (tick == 70) {
                // With no mark, the spot 8 blocks ahead of the caster is used. Either way the spot
                // is clamped to the stage, marked as a 9-block danger zone and announced for 50
                // ticks, which is how long remains until the landing.
                Vec3 at = mark != null ? mark.m_20182_()
                        : actor.m_20182_().m_82549_(actor.m_20154_().m_82490_(8.0));
                anchor = stage.clamp(at);
                ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_LOCK, 30, 0, anchor, anchor);
                ChampionGuardArts.danger(stage.id(), anchor, 9.0, level.m_46467_() + 50L);
                stage.announce(actor, anchor, 9.0, 50);
                level.m_5594_(null, BlockPos.m_274446_(anchor), SoundEvents.f_11739_,
                        SoundSource.HOSTILE, 1.6F, 0.55F);
            }

            if (tick == 100) {
                // Loosing empties the ward, so hits stop feeding it and the caster can no longer
                // be shattered; the major reservation is also released here, before the landing.
                loosed = true;
                ward = 0.0F;
                launchFrom = actor.m_20182_();
                ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_FALL, 20, 0, core(actor), anchor);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12519_,
                        SoundSource.HOSTILE, 1.5F, 0.55F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11738_,
                        SoundSource.HOSTILE, 1.2F, 0.7F);
                stage.release(actorId);
            }
            if (tick == 120) {
                // Snaps exactly onto the anchor and restores physics; settle then walks back
                // toward the start if the anchor lies inside blocks.
                actor.m_7678_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, actor.m_146908_(), 0.0F);
                actor.f_19794_ = false;
                actor.m_20242_(false);
                ChampionArts.settle(actor, start);
                impact(actor);
            }
            // After the landing the cast lingers 26 ticks and ends at tick 146.
            return tick < 120 + 26;
        }

        /// Keep the mark while it lives; otherwise retarget the nearest foe.
        private LivingEntity mark(LivingEntity actor) {
            // Looks the mark up by UUID each tick so that a dead or unloaded mark gets replaced.
            // With no foe within 30 blocks it returns null and keeps the old id.
            Entity raw = level.m_8791_(markId);
            if (raw instanceof LivingEntity living && living.m_6084_()) {
                return living;
            }
            LivingEntity next = stage.nearest(actor, 30.0);
            if (next != null) {
                markId = next.m_20148_();
            }
            return next;
        }

        /// Magic damage in a 9-block circle; those hit are thrown outward,
        /// harder and higher near the centre, less with knockback resistance.
        private void impact(LivingEntity actor) {
            // Candidates come from a 10-block query and are then trimmed to 9 blocks flat and 5
            // blocks of height.
            for (LivingEntity target : stage.foes(anchor, 10.0)) {
                double d = horizontalDistance(target.m_20182_(), anchor);
                if (d > 9.0 || Math.abs(target.m_20186_() - anchor.f_82480_) > 5.0) {
                    continue;
                }
                // Deals magic only; foes the strike did not hurt are not thrown.
                if (!stage.strike(actor, target, 0.0F, stage.scale(MOON_DAMAGE))) {
                    continue;
                }
                Vec3 away = NewKingChampionAbilityRuntime.horizontal(
                        target.m_20182_().m_82546_(anchor));
                // Throw strength falls off linearly from the centre, and knockback resistance,
                // clamped to 0–1, removes up to 60% of it. Example: a foe 4.5 blocks out with
                // resistance 0.5 gets near = 0.5 and resist = 0.7, for a horizontal strength of
                // 1.295 and a lift of 0.6475.
                double near = 1.0 - d / 9.0;
                double resist = 1.0 - Mth.m_14008_(
                        target.m_21133_(Attributes.f_22278_),
                        0.0, 1.0) * 0.6;
                double strength = (1.3 + 1.1 * near) * resist;
                // Existing horizontal speed is cut to 20% before the push, and vertical speed is
                // replaced by the lift rather than added to.
                target.m_20256_(target.m_20184_().m_82542_(0.2, 0.0, 0.2).m_82520_(
                        away.f_82479_ * strength, (0.7 + 0.45 * near) * resist, away.f_82481_ * strength));
                // Both flags are set so that the new velocity reaches the clients.
                target.f_19812_ = true;
                target.f_19864_ = true;
            }
            ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_IMPACT, 0, 0, anchor, anchor);
            stage.landed(actor, anchor, 9.0);
            BlockPos at = BlockPos.m_274446_(anchor);
            level.m_5594_(null, at, SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 1.6F, 0.55F);
            level.m_5594_(null, at, SoundEvents.f_144050_,
                    SoundSource.HOSTILE, 2.0F, 0.5F);
            level.m_5594_(null, at, SoundEvents.f_11700_,
                    SoundSource.HOSTILE, 1.2F, 0.7F);
        }

        /// Ward remaining while it still holds.
        float wardLeft() {
            // Zero once the moon is loosed or the ward is shattered, so callers see no ward in
            // either state.
            return !loosed && brokenAt < 0 ? Math.max(0.0F, ward) : 0.0F;
        }

        /// The drop is under way and the ward was never broken.
        boolean falling() {
            // True only from tick 100 to 119 of a cast whose ward never broke; the hooks cancel
            // most hits in that window.
            return loosed && brokenAt < 0 && tick < 120;
        }

        /// Takes damage out of the ward first; returns what gets through.
        float absorb(LivingEntity actor, float amount) {
            // Once the moon is loosed, the ward is shattered or the ward is empty, the hit passes
            // through untouched.
            if (loosed || brokenAt >= 0 || ward <= 0.0F) {
                return amount;
            }
            float taken = Math.min(ward, amount);
            ward -= taken;
            // Ward in thousandths, sent only on 2.5% steps or when empty.
            int left = Math.round(ward / wardMax * 1000.0F);
            if (Math.abs(left - lastWardSent) >= 25 || left == 0) {
                lastWardSent = left;
                ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_WARD, left, 0,
                        actor.m_20182_(), actor.m_20182_());
            }
            // When the ward reaches zero it shatters, and the part of the hit beyond the ward goes
            // through.
            if (ward <= 0.0F) {
                shatter(actor);
            }
            return amount - taken;
        }

        private void shatter(LivingEntity actor) {
            // A shatter can happen only before tick 100, since loosing ends absorption.
            brokenAt = tick;
            if (actor instanceof BossFactionEntity faction) {
                EmberArenaFeed.counter(actor,
                        EmberArena.sideIndex(faction.getEncounterId()),
                        "full_moon");
            }
            Vec3 at = core(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_SHATTER, 0, 0, at, at);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11983_,
                    SoundSource.HOSTILE, 1.8F, 0.6F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144050_,
                    SoundSource.HOSTILE, 2.0F, 0.7F);

            // On an invalid stage the fall still plays, but the reservation is not released here
            // and no backlash is dealt.
            if (!stage.valid()) {
                return;
            }
            stage.release(actorId);
            // Backlash: the caster and allies close to the start point take
            // magic damage.
            DamageSource source = level.m_269111_().m_269425_();
            // Backlash hits allies within 3.5 blocks of the start, plus the caster. Allies must
            // also stand within 3 blocks of the start height, while the caster is hit wherever it
            // floats.
            List<LivingEntity> struck = new ArrayList<>(stage.allies(actor, start, 3.5));
            if (!struck.contains(actor)) {
                struck.add(actor);
            }
            for (LivingEntity ally : struck) {
                if (ally == actor || Math.abs(ally.m_20186_() - start.f_82480_) <= 3.0) {
                    ally.f_19802_ = 0;
                    ally.m_6469_(source, SHATTER_DAMAGE);
                }
            }
        }

        private boolean fall(LivingEntity actor) {
            // A quadratic ease from the height reached at brokenAt down to the start. Four ticks
            // after the break the caster has covered a quarter of the drop, and after eight ticks
            // it is down.
            double t = (tick - brokenAt) / 8.0;
            double y = Mth.m_14139_(Math.min(1.0, t * t),
                    start.f_82480_ + ChampionArtTimeline.moonLift(brokenAt), start.f_82480_);
            actor.m_7678_(start.f_82479_, y, start.f_82481_, actor.m_146908_(), actor.m_146909_());
            actor.f_19789_ = 0.0F;
            // The landing sound and dust play once, as the drop completes.
            if (tick - brokenAt == 8) {
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_,
                        SoundSource.HOSTILE, 1.2F, 0.6F);
                level.m_8767_(ParticleTypes.f_123796_,
                        start.f_82479_, start.f_82480_ + 0.1, start.f_82481_, 18, 0.6, 0.05, 0.6, 0.03);
            }
            // A broken cast ends 26 ticks after the shatter.
            return tick - brokenAt < 26;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Cleanup always frees the reservation. A caster still more than 0.2 blocks above the
            // start height is dropped to it and then settled.
            stage.release(actorId);
            if (actor != null) {
                actor.f_19789_ = 0.0F;
                if (actor.m_20186_() > start.f_82480_ + 0.2) {
                    actor.m_7678_(actor.m_20185_(), start.f_82480_, actor.m_20189_(), actor.m_146908_(), 0.0F);
                    ChampionArts.settle(actor, start);
                }
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    // ===================================================================
    // Moon Veil
    // ===================================================================

    private static final Set<MoonVeilCast> VEILS = new HashSet<>();
    /// Own forces inside a live veil take 10% less damage.
    private static final float VEIL_GUARD = 0.10F;
    /**
     * Horizontal radius of a veil; the callers limit height to 5 blocks either way.
     */
    static final double VEIL_REACH = 10.0;

    /// A live veil, snapshotted for other systems.
    record VeilView(LivingEntity keeper, Vec3 centre, Set<UUID> sheltered) {}

    /**
     * Snapshots only the veils whose keeper is alive in this level and that have not passed tick
     * 230; each view carries the cast's own sheltered set.
     */
    static List<VeilView> veils(ServerLevel level) {
        List<VeilView> out = new ArrayList<>();
        for (MoonVeilCast veil : VEILS) {
            LivingEntity keeper = veil.keeper();
            if (keeper != null && keeper.m_9236_() == level && keeper.m_6084_() && !veil.closed()) {
                out.add(new VeilView(keeper, veil.centre, veil.sheltered));
            }
        }
        return out;
    }

    /// Keeps a keeper's allies who stand inside a veil from moving past its
    /// edge.
    static Vec3 keepInside(LivingEntity unit, Vec3 destination) {
        // Only server levels hold veils.
        if (!(unit.m_9236_() instanceof ServerLevel level)) {
            return destination;
        }
        for (VeilView veil : veils(level)) {
            if (!DuelReads.allies(veil.keeper(), unit)) {
                continue;
            }
            // The fence sits 1.5 blocks inside the veil's edge, at 8.5 blocks. A unit already
            // beyond it is not held, and the first allied veil that contains the unit decides.
            double r = VEIL_REACH - 1.5;
            if (horizontalDistance(unit.m_20182_(), veil.centre()) > r) {
                continue;
            }
            // Example: with the centre at the origin and a destination 12 blocks east, the offset
            // of 12 exceeds 8.5, so the unit is sent 8.5 blocks east at the destination's own
            // height.
            Vec3 off = destination.m_82546_(veil.centre()).m_82542_(1.0, 0.0, 1.0);
            if (off.m_82553_() <= r) {
                return destination;
            }
            Vec3 kept = veil.centre().m_82549_(off.m_82541_().m_82490_(r));
            return new Vec3(kept.f_82479_, destination.f_82480_, kept.f_82481_);
        }
        return destination;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onVeiledHurt(LivingHurtEvent event) {
        // Runs at LOW priority, on the server only, for positive damage that can be reduced.
        if (VEILS.isEmpty() || event.getAmount() <= 0.0F
                || event.getEntity().m_9236_().m_5776_()
                || DamageTraits.unmitigable(event.getSource())) {
            // Unmitigable damage isn't softened by the veil.
            return;
        }
        // Overlapping veils don't stack: the first veil that covers the unit cuts the hit by 10%
        // and the loop stops, so a 20-point hit becomes 18.
        for (MoonVeilCast veil : VEILS) {
            if (veil.covers(event.getEntity())) {
                event.setAmount(event.getAmount() * (1.0F - VEIL_GUARD));
                return;
            }
        }
    }

    /**
     * Raises a veil at the keeper's current position, with no cooldown or target checks.
     */
    static void raiseVeil(NewKingEncounter encounter, LivingEntity keeper) {
        NewKingChampionAbilityRuntime.put(new MoonVeilCast(encounter, keeper));
    }

    private static final class MoonVeilCast extends NewKingChampionAbilityRuntime.BaseCast {
        /**
         * Fixed at the keeper's position when the cast is built, so the veil does not follow the
         * keeper.
         */
        private final Vec3 centre;
        /**
         * UUIDs already given the veil's effects; each body is buffed at most once per veil.
         */
        private final Set<UUID> sheltered = new HashSet<>();

        MoonVeilCast(NewKingEncounter encounter, LivingEntity keeper) {
            super(encounter, keeper);
            this.centre = keeper.m_20182_();
        }

        LivingEntity keeper() {
            return actor();
        }

        boolean closed() {
            // After tick 230 the veil no longer protects, though the cast runs 16 more ticks.
            return tick >= 230;
        }

        boolean covers(LivingEntity unit) {
            LivingEntity keeper = actor();
            // The veil is live from tick 30 to 230.
            if (keeper == null || !keeper.m_6084_() || tick < 30 || tick >= 230
                    || unit.m_9236_() != keeper.m_9236_()) {
                return false;
            }
            // Coverage needs the unit within 10 blocks flat and 5 blocks vertically of the centre,
            // and it must be the keeper or one of the keeper's allies.
            return horizontalDistance(unit.m_20182_(), centre) <= VEIL_REACH
                    && Math.abs(unit.m_20186_() - centre.f_82480_) <= 5.0
                    && (unit == keeper || DuelReads.allies(keeper, unit));
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            // The cue's 246-tick duration matches the cast's full run.
            ChampionArts.cue(actor, LegionArtPacket.Cue.VEIL, 246, 0, centre, centre);
            // Registering here lets the hurt hook and veils() see this veil; cleanupCast removes
            // it.
            VEILS.add(this);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11737_,
                    SoundSource.HOSTILE, 1.5F, 1.3F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter = encounter();
            // A missing encounter ends the cast, and so does a dead keeper.
            if (actor == null || encounter == null || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            if (tick == 6) {
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11739_,
                        SoundSource.HOSTILE, 1.4F, 1.5F);
            }
            if (tick == 30) {
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11736_,
                        SoundSource.HOSTILE, 1.8F, 1.2F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_276532_,
                        SoundSource.HOSTILE, 2.0F, 0.9F);
            }
            // Shelter newcomers every 5 ticks through the live window.
            if (tick >= 30 && tick < 230 && (tick - 30) % 5 == 0) {
                shelter(encounter);
            }
            // Mend the sheltered every 40 ticks.
            if (tick > 30 && tick < 230 && (tick - 30) % 40 == 0) {
                mend(encounter, actor);
            }
            if (tick == 230) {
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11738_,
                        SoundSource.HOSTILE, 1.5F, 1.2F);
            }
            // The cast lingers until tick 246, after the veil has closed.
            return tick < 230 + 16;
        }

        private void mend(NewKingEncounter encounter, LivingEntity keeper) {
            long now = level.m_46467_();
            List<LivingEntity> mended = new ArrayList<>();
            // Mends the whole throne side inside the veil, not only the bodies in the sheltered
            // set.
            for (LivingEntity ally : ChampionArts.throneSide(encounter)) {
                if (!ally.m_6084_() || horizontalDistance(ally.m_20182_(), centre) > VEIL_REACH
                        || Math.abs(ally.m_20186_() - centre.f_82480_) > 5.0) {
                    continue;
                }
                // Per-body throttle: at most one mend every 40 ticks.
                Long last = MENDED.get(ally.m_20148_());
                if (last != null && now - last < 40L) {
                    continue;
                }
                // The time is recorded even for a body at full health, so it then waits 40 ticks
                // for its next chance.
                MENDED.put(ally.m_20148_(), now);
                if (ally.m_21223_() < ally.m_21233_()) {
                    // Heals 1% of max health, passed through ArenaModifiers.healBy with the keeper
                    // given.
                    ArenaModifiers.healBy(
                            keeper, () -> ally.m_5634_(ally.m_21233_() * 0.01F));
                    mended.add(ally);
                }
            }
            if (mended.isEmpty()) {
                return;
            }
            // Clients get a blessing cue that names the entity ids healed in this round.
            ChampionArts.cue(keeper, LegionArtPacket.Cue.BLESSING, 0, 0, centre, centre,
                    mended.stream().mapToInt(Entity::m_19879_).toArray());
            level.m_5594_(null, BlockPos.m_274446_(centre), SoundEvents.f_144243_,
                    SoundSource.HOSTILE, 0.8F, 1.6F);
        }

        private void shelter(NewKingEncounter encounter) {
            // Effects last the ticks left until 230, so a body sheltered at tick 130 gets 100
            // ticks.
            int left = 230 - tick;
            for (LivingEntity ally : ChampionArts.throneSide(encounter)) {
                if (horizontalDistance(ally.m_20182_(), centre) > VEIL_REACH
                        || Math.abs(ally.m_20186_() - centre.f_82480_) > 5.0) {
                    continue;
                }
                // The add fails for a body already sheltered, so a unit that leaves and comes back
                // does not get fresh effects.
                if (sheltered.add(ally.m_20148_())) {
                    // Resistance I and Absorption III for the veil's remaining span.
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                            left, 0, true, true, true));
                    ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_,
                            left, 2, true, true, true));
                }
            }
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Removed first so that the hurt hook stops applying this veil at once.
            VEILS.remove(this);
            if (tick >= 230 || actor == null) {
                return; // ran its full span — no break cue
            }
            ChampionArts.cue(actor, LegionArtPacket.Cue.VEIL_BREAK, 0, 0, centre, centre);
            level.m_5594_(null, BlockPos.m_274446_(centre), SoundEvents.f_11983_,
                    SoundSource.HOSTILE, 1.5F, 1.1F);
            // A broken veil takes back only the effects at the levels it granted.
            for (UUID id : sheltered) {
                // Only bodies that can still be found by UUID in this level are touched.
                if (level.m_8791_(id) instanceof LivingEntity ally) {
                    MobEffectInstance absorption =
                            ally.m_21124_(MobEffects.f_19617_);
                    // Amplifiers 2 and 0 match what shelter granted; effects of these types at
                    // other levels are kept.
                    if (absorption != null && absorption.m_19564_() == 2) {
                        ally.m_21195_(MobEffects.f_19617_);
                    }
                    MobEffectInstance resistance =
                            ally.m_21124_(MobEffects.f_19606_);
                    if (resistance != null && resistance.m_19564_() == 0) {
                        ally.m_21195_(MobEffects.f_19606_);
                    }
                }
            }
        }
    }

    // ===================================================================
    // Fox Blade: Shadow Dash + Half Moon Parry
    // ===================================================================

    /// Game time of each body's last veil mend.
    private static final Map<UUID, Long> MENDED = new HashMap<>();

    /**
     * The king's own art picker tries the full moon, then the shadow dash, then the parry, each
     * behind a random roll, and the first that fires wins.
     */
    static boolean tryKingArts(NewKingEncounter encounter, NewKingBossEntity king,
            LivingEntity target, long now) {
        if (!hardcore(encounter) || target == null
                || NewKingChampionAbilityRuntime.activeCast(king) != null || king.m_20159_()) {
            return false;
        }
        RandomSource random = king.m_217043_();
        // The sandbox doubles the rolls.
        float eager = encounter.isSandbox() ? 2.0F : 1.0F;
        // readyAt is called before the roll, so the slot is seeded 400 ticks out the first time
        // the major slot is free. The chance is 35%, or 70% in the sandbox.
        if (encounter.majorAvailable() && readyAt(king, KING_MOON, now, 400L)
                && random.m_188501_() < 0.35F * eager) {
            LivingEntity mark = fullMoonMark(encounter, king);
            // A missing mark or a failed reservation falls through to the other arts without
            // arming the moon slot.
            if (mark != null && encounter.tryReserveMajor(king, 156)) {
                arm(king, KING_MOON, now + 900L);
                NewKingChampionAbilityRuntime.put(new FullMoonCast(ArtStage.of(encounter), king, mark));
                return true;
            }
        }
        double d = king.m_20270_(target);
        // The shadow dash needs 6–18 blocks, line of sight and a clear lane. The chance is 30%, or
        // 60% in the sandbox, and the slot is seeded only once the distance and sight tests pass.
        if (d >= 6.0 && d <= 18.0 && king.m_142582_(target)
                && readyAt(king, KING_SHADOW, now, 200L) && random.m_188501_() < 0.30F * eager
                && clearLine(king, target)) {
            arm(king, KING_SHADOW, now + 440L);
            NewKingChampionAbilityRuntime.put(new ShadowDashCast(ArtStage.of(encounter), king, target));
            return true;
        }
        // Parry at 3.5 blocks or closer, with a 25% chance, or 50% in the sandbox.
        if (d <= 3.5 && king.m_142582_(target) && readyAt(king, KING_PARRY, now, 120L)
                && random.m_188501_() < 0.25F * eager) {
            arm(king, KING_PARRY, now + 360L);
            NewKingChampionAbilityRuntime.put(new FoxParryCast(ArtStage.of(encounter), king, target));
            return true;
        }
        return false;
    }

    private static boolean clearLine(LivingEntity actor, LivingEntity target) {
        // Traces from 1 block above the actor to 1 block above a point 2.5 blocks past the target
        // along the flat direction, so the dash's overrun must be clear as well; fluids are
        // ignored.
        Vec3 from = actor.m_20182_().m_82520_(0.0, 1.0, 0.0);
        Vec3 along = target.m_20182_().m_82546_(actor.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        Vec3 to = target.m_20182_().m_82520_(0.0, 1.0, 0.0).m_82549_(along.m_82541_().m_82490_(2.5));
        BlockHitResult hit = actor.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Separate slots keep the king's cooldowns apart from the champions'.
     */
    private static final String KING_MOON = "fantasyweapons:art_king_moon_ready_at";
    private static final String KING_PARRY = "fantasyweapons:art_king_parry_ready_at";
    private static final String KING_SHADOW = "fantasyweapons:art_king_shadow_ready_at";

    static boolean tryFoxBlade(NewKingEncounter encounter, OldKingdomLegionEntity huguan, long now) {
        if (!hardcore(encounter)) {
            return false;
        }
        // Foes within 6 blocks, shared by the parry choice and the hemmed-in check of the dash.
        List<LivingEntity> close = encounter.validTargets(huguan.m_20182_(), 6.0).stream()
                .filter(foe -> huguan.m_20270_(foe) <= 6.0).toList();

        // Half Moon Parry against a foe pressing inside blade reach.
        LivingEntity presser = close.stream().filter(foe -> huguan.m_20270_(foe) <= 3.0
                && huguan.m_142582_(foe))
                .min(Comparator.comparingDouble(huguan::m_20280_)).orElse(null);
        // The parry slot is seeded 60 ticks out the first time it is seen.
        if (presser != null && readyAt(huguan, NEXT_PARRY, now, 60L)
                // In the sandbox the parry only fires on a rare roll.
                && (!encounter.isSandbox() || huguan.m_217043_().m_188501_() < 0.04F)) {
            arm(huguan, NEXT_PARRY, now + PARRY_COOLDOWN);
            NewKingChampionAbilityRuntime.put(new FoxParryCast(ArtStage.of(encounter), huguan, presser));
            return true;
        }

        // The shadow slot is seeded 160 ticks out the first time it is seen. With no mark, a
        // sandbox Huguan that has been ready for 160 ticks takes the nearest foe 5–18 blocks off
        // that is in sight with a clear lane.
        if (!readyAt(huguan, NEXT_SHADOW, now, 160L)) {
            return false;
        }
        LivingEntity mark = shadowMark(encounter, huguan, close);
        if (mark == null && restless(encounter, huguan, NEXT_SHADOW, now, 160L)) {
            mark = encounter.validTargets(huguan.m_20182_(), 18.0).stream()
                    .filter(foe -> huguan.m_20270_(foe) >= 5.0
                            && huguan.m_142582_(foe) && clearLine(huguan, foe))
                    .min(Comparator.comparingDouble(huguan::m_20280_))
                    .orElse(null);
        }
        if (mark == null) {
            return false;
        }
        arm(huguan, NEXT_SHADOW, now + SHADOW_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ShadowDashCast(ArtStage.of(encounter), huguan, mark));
        return true;
    }

    private static LivingEntity shadowMark(NewKingEncounter encounter, LivingEntity hunter,
            List<LivingEntity> close) {
        return shadowMark(ArtStage.of(encounter), hunter, close);
    }

    /// Hemmed in by two or more foes: dash at the closest. Otherwise prefer an
    /// isolated or badly worn foe 6 to 18 blocks away in line of sight.
    static LivingEntity shadowMark(ArtStage stage, LivingEntity hunter, List<LivingEntity> close) {
        // With two or more foes within 5 blocks, the closest foe in the 6-block list is chosen,
        // with no sight or lane check.
        long hemming = close.stream().filter(foe -> hunter.m_20270_(foe) <= 5.0).count();
        if (hemming >= 2) {
            return close.stream().min(Comparator.comparingDouble(hunter::m_20280_))
                    .orElse(null);
        }
        List<LivingEntity> foes = stage.foes(hunter.m_20182_(), 18.0);
        LivingEntity best = null;
        double bestScore = 0.0;
        // Scoring: standing alone, with no other foe within 6 blocks, is worth 1.0, and having
        // lost at least 60% of health is worth 1.2. A foe with neither scores 0 and is never
        // picked. Example: a worn foe in a group (1.2) beats an unhurt lone foe (1.0), and a lone
        // worn foe scores 2.2.
        for (LivingEntity foe : foes) {
            double d = hunter.m_20270_(foe);
            if (d < 6.0 || d > 18.0 || !hunter.m_142582_(foe)) {
                continue;
            }
            boolean alone = foes.stream().noneMatch(other -> other != foe
                    && other.m_20270_(foe) <= 6.0);
            // Max health is floored at 1 so the division never hits zero.
            double worn = 1.0 - foe.m_21223_() / Math.max(1.0F, foe.m_21233_());
            double score = (alone ? 1.0 : 0.0) + (worn >= 0.6 ? 1.2 : 0.0);
            if (score > bestScore) {
                bestScore = score;
                best = foe;
            }
        }
        return best;
    }

    /// Only direct hits dealt by the attacker itself, outside the excluded
    /// damage types.
    private static boolean parryable(DamageSource source) {
        // Rules out hits whose direct entity differs from the causing entity, such as shots, and
        // hits with no direct entity.
        Entity direct = source.m_7640_();
        return direct != null && direct == source.m_7639_()
                && !source.m_269533_(DamageTypeTags.f_268524_)
                && !source.m_269533_(DamageTypeTags.f_268415_)
                && !source.m_269533_(DamageTypeTags.f_268490_)
                && !source.m_269533_(DamageTypeTags.f_268745_);
    }

    private abstract static class BladeCast extends NewKingChampionAbilityRuntime.BaseCast {
        /**
         * Copy of the main-hand stack taken when the cast is built, before draw replaces it.
         */
        private final ItemStack bow;
        final ArtStage stage;

        BladeCast(ArtStage stage, LivingEntity actor) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            // The copy is made in the constructor, which runs before begin calls draw.
            this.bow = actor.m_21205_().m_41777_();
        }

        /// Swap to a blade for the art: kings through their weapon table,
        /// everyone else a plain sword. The main hand is restored on cleanup.
        void draw(LivingEntity actor) {
            if (actor instanceof NewKingBossEntity king) {
                NewKingWeapons.equip(king, RoyalDuelMove.SWORD);
            } else {
                actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11677_,
                    SoundSource.HOSTILE, 1.1F, 1.4F);
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Cleanup clears the actor's DuelReads state, puts a fresh copy of the saved stack
            // back in the main hand and sends the END cue.
            DuelReads.clear(actorId);
            if (actor != null) {
                actor.m_8061_(EquipmentSlot.MAINHAND, bow.m_41777_());
                actor.f_19789_ = 0.0F;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Parry run: a 20-tick guard stance. If a hit is parried, 12 ticks of windup follow, then a
     * three-tick riposte slide that cuts each foe once, and the cast ends 29 ticks after the
     * parry. A stance that parries nothing ends at tick 26.
     */
    private static final class FoxParryCast extends BladeCast implements NewKingChampionAbilityRuntime.Guarding {
        private final UUID presserId;
        private int parriedAt = -1;
        private Vec3 origin;
        private Vec3 facing;
        /**
         * +1 or -1; ChampionArtTimeline turns it into the way the riposte slides around the
         * origin.
         */
        private int side;
        /**
         * UUIDs already cut by this riposte.
         */
        private final Set<UUID> cut = new HashSet<>();

        FoxParryCast(ArtStage stage, LivingEntity huguan, LivingEntity presser) {
            super(stage, huguan);
            this.presserId = presser.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            draw(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.PARRY_STANCE, 20, 0, actor.m_20182_(), actor.m_20182_());
            // The guard faces the known presser.
            Entity presser = level.m_8791_(presserId);
            Vec3 toward = presser == null ? actor.m_20154_()
                    : NewKingChampionAbilityRuntime.horizontal(presser.m_20182_().m_82546_(actor.m_20182_()));
            // The guard read expires 20 ticks after begin, matching the guarding window.
            DuelReads.guard(actor, toward, level.m_46467_() + 20L);
        }

        @Override
        public boolean guarding() {
            // Open until a parry lands or tick 20 has passed.
            return parriedAt < 0 && tick <= 20;
        }

        /// The parry landed: knock the attacker back and pick the riposte
        /// side from how nearby foes split left and right.
        void parry(LivingEntity huguan, LivingEntity attacker) {
            // Guarding stops at once, so a second hit in the same window is not parried again.
            parriedAt = tick;
            DuelReads.clear(huguan, DuelReads.Kind.GUARD);
            DuelReads.log("parry {} turns {}", DuelReads.name(huguan), DuelReads.name(attacker));
            // The contact point is the midpoint of both eye positions, lowered by 0.3 blocks.
            Vec3 contact = huguan.m_146892_().m_82549_(attacker.m_146892_())
                    .m_82490_(0.5).m_82520_(0.0, -0.3, 0.0);
            ChampionArts.cue(huguan, LegionArtPacket.Cue.PARRY, 0, 0, contact, contact);
            level.m_5594_(null, huguan.m_20183_(), SoundEvents.f_12346_,
                    SoundSource.HOSTILE, 1.3F, 1.5F);
            level.m_5594_(null, huguan.m_20183_(), SoundEvents.f_11668_,
                    SoundSource.HOSTILE, 0.5F, 1.9F);
            Vec3 push = NewKingChampionAbilityRuntime.horizontal(attacker.m_20182_().m_82546_(huguan.m_20182_()));
            // The attacker is pushed straight away from Huguan, with a small lift.
            attacker.m_5997_(push.f_82479_ * 0.45, 0.12, push.f_82481_ * 0.45);
            attacker.f_19864_ = true;

            origin = huguan.m_20182_();
            facing = push;
            int left = 0;
            int right = 0;
            // On an invalid stage both counts stay 0 and side becomes 1.
            if (stage.valid()) {
                Vec3 leftward = new Vec3(-push.f_82481_, 0.0, push.f_82479_);
                for (LivingEntity foe : stage.foes(origin, 8.0)) {
                    // The dot product with (-z, 0, x), the perpendicular of push, sorts each foe
                    // within 8 blocks into left (positive) or right.
                    double s = foe.m_20182_().m_82546_(origin).m_82526_(leftward);
                    if (s > 0.0) {
                        left++;
                    } else {
                        right++;
                    }
                }
            }
            // Side is +1 when no more foes stand left than right, otherwise -1. Example: 2 left
            // and 3 right gives +1, and 4 left and 1 right gives -1.
            side = left <= right ? 1 : -1;
            ChampionArts.cue(huguan, LegionArtPacket.Cue.COUNTER, 3, side > 0 ? 1 : 0, origin, facing);
            level.m_5594_(null, huguan.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 1.3F, 1.2F);
            level.m_5594_(null, huguan.m_20183_(), SoundEvents.f_11949_,
                    SoundSource.HOSTILE, 0.8F, 1.5F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            // Before any parry, the cast only keeps facing the presser.
            if (parriedAt < 0) {
                Entity presser = level.m_8791_(presserId);
                if (presser instanceof LivingEntity living) {
                    NewKingChampionAbilityRuntime.face(actor, living);
                }
                return tick < 26; // no parry landed: the stance runs out
            }
            int into = tick - parriedAt;
            // Twelve ticks after the parry: the actor is made untouchable with a value of 5, and
            // an afterimage is sent to players within 96 blocks.
            if (into == 12) {
                ArenaModifiers.untouchable(actor, 5);
                ModMessages.sendToAllAround(
                        new TriggerAfterimageEffectPacket(actor.m_19879_(), 16),
                        level.m_46472_(),
                        actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_,
                        SoundSource.HOSTILE, 1.5F, 0.9F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12517_,
                        SoundSource.HOSTILE, 1.0F, 1.6F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11949_,
                        SoundSource.HOSTILE, 0.8F, 1.5F);
            }
            // Riposte: a three-step slide around the parry origin, cutting
            // each foe once anywhere along the swept arc.
            if (into > 12 && into <= 15) {
                // Riposte steps 1–3 fall on into 13, 14 and 15, with progress p of 1/3, 2/3 and 1.
                actor.f_19794_ = true;
                actor.m_20242_(true);
                int step = into - 12;
                double p = step / 3.0;
                double[] at = ChampionArtTimeline.counterPoint(origin.f_82479_, origin.f_82481_,
                        facing.f_82479_, facing.f_82481_, side, p);
                Vec3 next = new Vec3(at[0], origin.f_82480_, at[1]);
                float yaw = ChampionArtTimeline.counterYaw(origin.f_82479_, origin.f_82481_,
                        facing.f_82479_, facing.f_82481_, side, p);
                actor.m_7678_(next.f_82479_, next.f_82480_, next.f_82481_, yaw, 0.0F);
                actor.m_5616_(yaw);
                actor.m_5618_(yaw);
                actor.f_19864_ = true;
                // Sample the stretch from the previous step to this one at
                // quarter phases; the very first sample reaches a little wider.
                for (int k = 0; k <= 4; k++) {
                    // For step 2 the samples sit at phases 1/3, 5/12, 1/2, 7/12 and 2/3, so each
                    // step repeats the previous step's end point; the cut set keeps a foe from
                    // being struck twice.
                    double[] q = ChampionArtTimeline.counterPoint(origin.f_82479_, origin.f_82481_,
                            facing.f_82479_, facing.f_82481_, side, (step - 1 + k / 4.0) / 3.0);
                    Vec3 point = new Vec3(q[0], origin.f_82480_, q[1]);
                    double reach = step == 1 && k == 0 ? 2.6 : 2.1;
                    // The query radius is one block over the reach, and the flat-distance test
                    // then trims it.
                    for (LivingEntity foe : stage.foes(point, reach + 1.0)) {
                        if (horizontalDistance(foe.m_20182_(), point) <= reach
                                && Math.abs(foe.m_20186_() - point.f_82480_) <= 2.5 && cut.add(foe.m_20148_())) {
                            stage.strike(actor, foe, stage.scale(COUNTER_PHYSICAL), stage.scale(COUNTER_MAGIC));
                        }
                    }
                }
                // Physics comes back on the last step, and settle pulls the actor back toward
                // origin if it ended inside blocks.
                if (step == 3) {
                    actor.f_19794_ = false;
                    actor.m_20242_(false);
                    ChampionArts.settle(actor, origin);
                    level.m_8767_(ParticleTypes.f_123796_,
                            next.f_82479_, next.f_82480_ + 0.1, next.f_82481_, 10, 0.4, 0.05, 0.4, 0.02);
                }
            }
            if (into < 12) {
                // Until the riposte, keep facing the presser.
                Entity presser = level.m_8791_(presserId);
                if (presser instanceof LivingEntity living) {
                    NewKingChampionAbilityRuntime.face(actor, living);
                }
            }
            // The cast ends 29 ticks after the parry.
            return into < 29;
        }
    }

    /**
     * Dash run: 12 windup ticks with an aim line that tracks the mark until tick 8, an eased
     * 6-tick dash from tick 12, and cuts along the covered path through tick 24; the cast ends at
     * tick 30.
     */
    private static final class ShadowDashCast extends BladeCast implements NewKingChampionAbilityRuntime.Windup {
        private final UUID markId;
        private Vec3 from;
        private Vec3 to;
        /**
         * Count of landed cuts per foe, capped at SHADOW_MAX_CUTS.
         */
        private final Map<UUID, Integer> cuts = new HashMap<>();

        ShadowDashCast(ArtStage stage, LivingEntity huguan, LivingEntity mark) {
            super(stage, huguan);
            this.markId = mark.m_20148_();
        }

        private Vec3 aim(LivingEntity actor) {
            Entity raw = level.m_8791_(markId);
            // With the mark dead or missing, the dash aims 10 blocks along the actor's look
            // direction.
            Vec3 at = raw instanceof LivingEntity mark && mark.m_6084_()
                    ? mark.m_20182_() : actor.m_20182_().m_82549_(actor.m_20154_().m_82490_(10.0));
            Vec3 along = NewKingChampionAbilityRuntime.horizontal(at.m_82546_(from));
            // Run a little past the mark, capped at 22 blocks.
            double length = Math.min(22.0, horizontalDistance(at, from) + 2.5);
            // The landing is clamped to the stage.
            Vec3 end = stage.clamp(from.m_82549_(along.m_82490_(length)));
            // The dash stays at the starting height.
            return new Vec3(end.f_82479_, from.f_82480_, end.f_82481_);
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            // begin is what sets from; if it returns early, from stays null and tick() ends the
            // cast.
            if (actor == null || !stage.valid()) {
                return;
            }
            lock(actor);
            draw(actor);
            from = actor.m_20182_();
            to = aim(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.SHADOW_READY, 12, 0, from, to);
            showLine(actor);
        }

        private void showLine(LivingEntity actor) {
            Entity mark = level.m_8791_(markId);
            // The line stays shown until two ticks after the dash starts; at tick 8 that means now
            // + 6.
            DuelReads.line(actor, mark instanceof LivingEntity living ? living : null, from, to,
                    level.m_46467_() + (12 - tick) + 2L);
        }

        @Override
        public boolean winding() {
            // The windup lasts through tick 11.
            return tick < 12;
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) {
                return false;
            }
            tick++;
            lock(actor);
            if (tick < 12) {
                // The line tracks the mark until tick 8, then locks and is
                // sent again.
                if (tick <= 8) {
                    to = aim(actor);
                    if (tick == 8) {
                        ChampionArts.cue(actor, LegionArtPacket.Cue.SHADOW_READY, 4, 1, from, to);
                        showLine(actor);
                    }
                }
                Vec3 look = to.m_82546_(from);
                // Turns the X–Z direction into a yaw in degrees, with 90 subtracted to match
                // entity yaw.
                float yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90.0F;
                actor.m_146922_(yaw);
                actor.m_5618_(yaw);
                actor.m_5616_(yaw);
                return true;
            }
            if (tick == 12) {
                // At tick 12, into is 0, so the first dash position is still from.
                ChampionArts.cue(actor, LegionArtPacket.Cue.SHADOW_DASH, 6, 0, from, to);
                ModMessages.sendToAllAround(
                        new TriggerAfterimageEffectPacket(actor.m_19879_(), 14),
                        level.m_46472_(),
                        actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11953_,
                        SoundSource.HOSTILE, 1.3F, 1.2F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_,
                        SoundSource.HOSTILE, 1.2F, 1.5F);
            }
            int into = tick - 12;
            // A 6-tick eased dash; cuts land along the path travelled so far.
            double run = Math.min(1.0, into / 6.0);
            Vec3 now = from.m_165921_(to, ChampionArtTimeline.easeOut(run));
            if (into <= 6) {
                actor.f_19794_ = true;
                actor.m_20242_(true);
                actor.m_7678_(now.f_82479_, now.f_82480_, now.f_82481_, actor.m_146908_(), 0.0F);
                actor.f_19864_ = true;
                if (into == 6) {
                    actor.f_19794_ = false;
                    actor.m_20242_(false);
                    ChampionArts.settle(actor, from);
                }
            }
            // Cuts are tried every tick from into 0 to 12. After into 6 the path is the full line,
            // so foes standing on it keep being cut until the cap.
            if (into >= 0 && into <= 12) {
                cutAlong(actor, now);
            }
            // Trailing slash sounds play at into 8, 10 and 12, from the middle of the path.
            if (into > 0 && into <= 12 && into % 2 == 0 && into > 6) {
                level.m_5594_(null, BlockPos.m_274446_(from.m_165921_(to, 0.5)),
                        SoundEvents.f_12317_, SoundSource.HOSTILE, 0.5F, 1.7F + actor.m_217043_().m_188501_() * 0.2F);
            }
            // Ends at tick 30.
            return tick < 12 + 18;
        }

        private void cutAlong(LivingEntity actor, Vec3 reached) {
            Vec3 path = reached.m_82546_(from);
            double length = path.m_82553_();
            Vec3 mid = from.m_165921_(reached, 0.5);
            // Candidates come from a circle around the path's midpoint, wide enough to hold the
            // 1.6-block band plus a block.
            for (LivingEntity foe : stage.foes(mid, length / 2.0 + 1.6 + 1.0)) {
                Vec3 rel = foe.m_20182_().m_82546_(from);
                // Projects the foe onto the path, clamped to its ends; a path shorter than 0.001
                // uses the start. Example: from (0,0,0) to (10,0,0) with a foe at (4,0,1) gives
                // along = 0.4 and closest = (4,0,0), a flat distance of 1, so the foe is cut.
                double along = length < 1.0e-3 ? 0.0
                        : Mth.m_14008_(rel.m_82526_(path) / (length * length), 0.0, 1.0);
                Vec3 closest = from.m_82549_(path.m_82490_(along));
                if (horizontalDistance(foe.m_20182_(), closest) <= 1.6
                        && Math.abs(foe.m_20186_() - closest.f_82480_) <= 2.5) {
                    int count = cuts.getOrDefault(foe.m_20148_(), 0);
                    // A cut that the strike did not land does not count toward the cap.
                    if (count >= SHADOW_MAX_CUTS || !stage.strike(actor, foe, stage.scale(SHADOW_CUT), 0.0F)) {
                        continue;
                    }
                    cuts.put(foe.m_20148_(), count + 1);
                }
            }
        }
    }

    // ===================================================================
    // Fox Squad escape arrows
    // ===================================================================

    static void startFoxEscape(NewKingEncounter encounter, OldKingdomLegionEntity hunter,
            LivingEntity attacker, Vec3 destination) {
        // In the sandbox the landing is steered toward the warden.
        if (encounter.isSandbox()) {
            destination = TeamTactics.towardWarden(encounter, hunter, destination);
        }
        // Outside the sandbox the destination is used as given.
        NewKingChampionAbilityRuntime.put(new FoxEscapeCast(encounter, hunter, attacker, destination));
    }

    private static final class FoxEscapeCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final Vec3 from;
        private final Vec3 to;
        private final UUID attackerId;
        /**
         * UUIDs of up to three volley targets, picked once after the landing.
         */
        private final List<UUID> volley = new ArrayList<>();

        FoxEscapeCast(NewKingEncounter encounter, LivingEntity actor, LivingEntity attacker,
                Vec3 destination) {
            super(encounter, actor);
            this.from = actor.m_20182_();
            // The landing height is forced to the encounter centre's Y rather than the
            // destination's.
            this.to = new Vec3(destination.f_82479_, encounter.center().m_123342_(), destination.f_82481_);
            this.attackerId = attacker.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            // Collision and gravity are off from begin so the leap can pass over blocks.
            actor.f_19794_ = true;
            actor.m_20242_(true);
            ChampionArts.cue(actor, LegionArtPacket.Cue.ESCAPE, 9, 0, from, to);
            ModMessages.sendToAllAround(
                    new TriggerAfterimageEffectPacket(actor.m_19879_(), 16),
                    level.m_46472_(),
                    actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11953_,
                    SoundSource.HOSTILE, 1.1F, 1.1F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11874_,
                    SoundSource.HOSTILE, 0.7F, 1.6F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter = encounter();
            if (actor == null || encounter == null || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            Entity attacker = level.m_8791_(attackerId);
            if (tick <= 9) {
                // A 9-tick arcing leap to the destination.
                double p = tick / 9.0;
                // Eased flat travel plus a sine arc that peaks 2.2 blocks up at the midpoint.
                Vec3 at = from.m_165921_(to, ChampionArtTimeline.easeOut(p))
                        .m_82520_(0.0, Math.sin(p * Math.PI) * 2.2, 0.0);
                actor.f_19794_ = true;
                actor.m_20242_(true);
                // The look vector points from the destination back to the start, so the actor
                // faces where it came from while leaping away.
                Vec3 look = from.m_82546_(to);
                float yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90.0F;
                actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
                actor.m_5616_(yaw);
                actor.m_5618_(yaw);
                actor.f_19864_ = true;
                if (tick == 9) {
                    actor.f_19794_ = false;
                    actor.m_20242_(false);
                    actor.f_19789_ = 0.0F;
                    // If the landing is inside blocks, settle walks the actor back toward the
                    // start.
                    ChampionArts.settle(actor, from);
                    level.m_8767_(ParticleTypes.f_123796_,
                            to.f_82479_, to.f_82480_ + 0.1, to.f_82481_, 12, 0.5, 0.05, 0.5, 0.02);
                    level.m_5594_(null, BlockPos.m_274446_(to), SoundEvents.f_11678_,
                            SoundSource.HOSTILE, 1.0F, 1.4F);
                }
                return true;
            }
            // Briefly face the attacker after landing.
            if (attacker instanceof LivingEntity living && tick < 9 + 2) {
                NewKingChampionAbilityRuntime.face(actor, living);
            }
            // Targets are picked from valid targets within 28 blocks of the landing point.
            if (tick == 9 + 2) {
                // The volley picks the three nearest targets around the landing.
                encounter.validTargets(actor.m_20182_(), 28.0).stream()
                        .sorted(Comparator.comparingDouble(actor::m_20280_))
                        .limit(3).forEach(picked -> volley.add(picked.m_20148_()));
                // Unloaded targets are left out of the cue's id list but stay in volley.
                int[] ids = volley.stream().map(level::m_8791_)
                        .filter(e -> e != null).mapToInt(Entity::m_19879_).toArray();
                ChampionArts.cue(actor, LegionArtPacket.Cue.ESCAPE_VOLLEY, 3, 0,
                        actor.m_146892_(), actor.m_146892_(), ids);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11687_,
                        SoundSource.HOSTILE, 1.2F, 1.3F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11705_,
                        SoundSource.HOSTILE, 0.5F, 1.8F);
            }
            // Damage lands 3 ticks after the volley cue, as 4 physical and 2 magic through
            // hurtSplit, to targets still alive.
            if (tick == 9 + 5) {
                for (UUID id : volley) {
                    Entity raw = level.m_8791_(id);
                    if (raw instanceof LivingEntity target && target.m_6084_()
                            && NewKingChampionAbilityRuntime.hurtSplit(encounter, actor,
                                    target, 4.0F, 2.0F)) {
                        // Those hit are marked for the Spirit Fox ambush.
                        SpiritFoxBowHandler.scheduleAmbush(actor, target);
                    }
                }
            }
            // Ends at tick 22.
            return tick < 9 + 13;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19789_ = 0.0F;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    // ===================================================================
    // Hooks
    // ===================================================================

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        // Runs at HIGH priority, on the server only.
        LivingEntity legion = event.getEntity();
        if (legion.m_9236_().m_5776_()) {
            return;
        }
        // A guarding parry cancels the hit before it lands.
        if (NewKingChampionAbilityRuntime.activeCast(legion) instanceof FoxParryCast parry
                && parry.guarding() && parryable(event.getSource())
                && event.getSource().m_7639_() instanceof LivingEntity attacker) {
            // Only a guarding parry, facing a parryable hit from a living causer, turns it; the
            // whole hit is then cancelled.
            event.setCanceled(true);
            parry.parry(legion, attacker);
            return;
        }
        // The falling moon can only be hit by damage tagged with the
        // excepted damage type.
        if (NewKingChampionAbilityRuntime.activeCast(legion) instanceof FullMoonCast moon
                && moon.falling() && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || event.getAmount() <= 0) {
            return;
        }
        // Damage to the king or a champion feeds the encounter's pressure gauge.
        boolean weighty = entity instanceof NewKingBossEntity
                || entity instanceof OldKingdomLegionEntity legion && legion.isChampion();
        // Only the king and champions count, keyed by encounter id. Each hit decays the stored
        // total to the current time and adds its damage, so 30 stored 40 ticks ago plus a 10-point
        // hit gives about 21.0.
        if (weighty && entity instanceof BossFactionEntity faction) {
            long now = entity.m_9236_().m_46467_();
            double[] p = PRESSURE.computeIfAbsent(faction.getEncounterId(),
                    id -> new double[]{0.0, now});
            p[0] = p[0] * Math.exp(-(now - p[1]) / 40.0) + event.getAmount();
            p[1] = now;
        }
    }

    /// While the ward holds, damage chips the ward before the body; during
    /// the fall the hit is cancelled unless it carries the excepted damage
    /// type. Returns true when the hit was fully stopped.
    static boolean moonWardFirst(LivingHurtEvent event) {
        // Handles only hits with a positive amount on an entity that is running a full moon.
        if (!(event.getAmount() <= 0.0F)
                && NewKingChampionAbilityRuntime.activeCast(event.getEntity()) instanceof FullMoonCast moon) {
            LivingEntity legion = event.getEntity();
            if (moon.falling() && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
                event.setCanceled(true);
                return true;
            }
            float left = moon.absorb(legion, event.getAmount());
            // The absorbed part, the amount minus what got through, is recorded with
            // EmberArenaStats.
            EmberArenaStats.shield(legion, event.getSource(), event.getAmount() - left);
            event.setAmount(left);
            if (left > 0.0F) {
                return false;
            }
            // A hit absorbed in full is cancelled.
            event.setCanceled(true);
            return true;
        }
        return false;
    }

    /// Applies the moon ward to entities outside the boss faction.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLegionHurt(LivingHurtEvent event) {
        // Server only; boss-faction entities are skipped by this hook.
        if (event.getEntity().m_9236_().m_5776_()
                || event.getEntity() instanceof BossFactionEntity
                || !moonWardFirst(event)) {
            return;
        }
    }

    /// True while the entity runs any champion art.
    public static boolean performing(LivingEntity entity) {
        return NewKingChampionAbilityRuntime.activeCast(entity) != null;
    }

    /// Ward left on an active full moon, or 0.
    static float moonWard(LivingEntity performer) {
        return NewKingChampionAbilityRuntime.activeCast(performer) instanceof FullMoonCast moon
                ? moon.wardLeft() : 0.0F;
    }

    static boolean moonRunning(LivingEntity performer) {
        return NewKingChampionAbilityRuntime.activeCast(performer) instanceof FullMoonCast;
    }

    static void startFullMoon(ArtStage stage, LivingEntity caster, LivingEntity mark) {
        NewKingChampionAbilityRuntime.put(new FullMoonCast(stage, caster, mark));
    }

    static boolean parryReady(LivingEntity unit, long now) {
        // Picks the king's or the champion's parry slot by type, and also needs no cast to be
        // running.
        return ChampionArts.ready(unit, unit instanceof NewKingBossEntity
                ? KING_PARRY : NEXT_PARRY, now)
                && NewKingChampionAbilityRuntime.activeCast(unit) == null;
    }

    /// Parry a read attack whenever the parry is ready and the unit is idle
    /// and unmounted; the cooldown is armed here.
    static boolean readParry(NewKingEncounter encounter, LivingEntity unit,
            LivingEntity attacker, long now) {
        if (!hardcore(encounter) || !parryReady(unit, now) || unit.m_20159_()) {
            return false;
        }
        boolean king = unit instanceof NewKingBossEntity;
        // The king's cooldown is 360 ticks; others use PARRY_COOLDOWN, 300.
        arm(unit, king ? KING_PARRY : NEXT_PARRY, now
                + (king ? 360L : PARRY_COOLDOWN));
        NewKingChampionAbilityRuntime.put(new FoxParryCast(ArtStage.of(encounter), unit, attacker));
        return true;
    }

    /**
     * Starts a parry directly, with no checks and no cooldown.
     */
    static void startParry(ArtStage stage, LivingEntity hunter, LivingEntity presser) {
        NewKingChampionAbilityRuntime.put(new FoxParryCast(stage, hunter, presser));
    }

    /// Shadow dash on demand, when ready and the lane to the mark is clear.
    static boolean readShadow(NewKingEncounter encounter, LivingEntity hunter,
            LivingEntity mark, long now) {
        // Uses the NEXT_SHADOW slot with ready(), so a slot that was never used fires at once.
        if (hardcore(encounter) && ready(hunter, NEXT_SHADOW, now)
                && hunter.m_142582_(mark) && clearLine(hunter, mark)) {
            arm(hunter, NEXT_SHADOW, now + SHADOW_COOLDOWN);
            NewKingChampionAbilityRuntime.put(new ShadowDashCast(ArtStage.of(encounter), hunter, mark));
            return true;
        }
        return false;
    }

    /**
     * Starts a dash directly, with no checks and no cooldown.
     */
    static void startShadow(ArtStage stage, LivingEntity hunter, LivingEntity mark) {
        NewKingChampionAbilityRuntime.put(new ShadowDashCast(stage, hunter, mark));
    }

    /**
     * Drops the encounter's pressure gauge and every veil registered under its id.
     */
    static void forget(UUID encounterId) {
        PRESSURE.remove(encounterId);
        VEILS.removeIf(v -> v.encounterId().equals(encounterId));
    }
}
