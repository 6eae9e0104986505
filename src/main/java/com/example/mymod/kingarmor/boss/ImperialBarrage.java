/*
 * Runs a timed, multi-stage ranged attack for a legion commander inside a boss encounter. tryStart
 * checks hardcore mode, the commander's cooldown, a free major-art slot and the number of nearby
 * foes. It then reserves the slot, arms the cooldown and hands a Cast to
 * NewKingChampionAbilityRuntime. The Cast fixes its geometry from the foes' centroid and the
 * king's position when it is built. Its tick counter then drives the schedule: lane salvos are
 * cued and stored by impact tick, fire patches are marked, struck and then burned, and crows are
 * launched and later land. Each hazard gets a cue and a danger zone before it hits, and
 * cleanupCast gives back the reserved slot.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.networking.LegionArtPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class ImperialBarrage {
    /**
     * Key under which ChampionArts keeps the commander's next allowed start time for this art.
     */
    private static final String READY_AT_KEY = "fantasyweapons:art_barrage_ready_at";
    /**
     * Added to gameTime when the art starts. It is separate from the 300 passed to readyAt and
     * restless.
     */
    private static final long COOLDOWN = 1000L;
    private static final double REACH = 40.0;
    private static final float LANE_DAMAGE = 6.5f;
    private static final float FIRE_DAMAGE = 4.0f;
    private static final float FIRE_MAGIC = 1.5f;
    private static final float BURN_DAMAGE = 1.5f;
    private static final float CROW_DAMAGE = 5.0f;
    private static final float CROW_MAGIC = 5.0f;

    /**
     * Only static members are used, so instances are blocked.
     */
    private ImperialBarrage() {
    }

    /**
     * Returns true only after every gate passes and the Cast has been queued. Any false return
     * leaves the cooldown and the major slot untouched.
     */
    static boolean tryStart(NewKingEncounter encounter, OldKingdomLegionEntity commander, long gameTime) {
        // Checks run in order and stop at the first failure. The f_19797_ modulo means at most one
        // attempt every ten values of that counter, and readyAt runs last.
        if (!ChampionArts.hardcore(encounter)
                || commander.f_19797_ % 10 != 0
                || !encounter.majorAvailable()
                || !ChampionArts.readyAt(commander, READY_AT_KEY, gameTime, 300L)) {
            return false;
        }
        // validTargets is filtered again by actual distance to the commander, so only foes within
        // REACH count.
        List<LivingEntity> foes = encounter.validTargets(commander.m_20182_(), REACH).stream()
                .filter(foe -> foe.m_20270_(commander) <= REACH)
                .toList();
        long players = foes.stream().filter(foe -> foe instanceof Player).count();
        // In sandbox mode one foe is enough if the commander is restless; two foes are enough on
        // their own.
        boolean arena = encounter.isSandbox()
                && !foes.isEmpty()
                && (foes.size() >= 2
                || ChampionArts.restless(encounter, commander, READY_AT_KEY, gameTime, 300L));
        // Needs at least three foes, or two players, or the sandbox case. For example, one player
        // and one mob outside the sandbox gives 2 foes and 1 player, so the art is refused.
        if (foes.size() < 3 && players < 2L && !arena) {
            return false;
        }
        // The slot is reserved before the cooldown is armed. If reservation fails, the commander
        // can try again on the next tenth value.
        if (!encounter.tryReserveMajor(commander, ChampionArtTimeline.BARRAGE_END)) {
            return false;
        }
        ChampionArts.arm(commander, READY_AT_KEY, gameTime + COOLDOWN);
        NewKingChampionAbilityRuntime.put(new Cast(encounter, commander, foes));
        return true;
    }

    /**
     * Plain mean of foe coordinates. An empty list returns fallback, so no division by zero
     * happens.
     */
    private static Vec3 centroid(List<LivingEntity> foes, Vec3 fallback) {
        if (foes.isEmpty()) {
            return fallback;
        }
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (LivingEntity foe : foes) {
            x += foe.m_20185_();
            y += foe.m_20186_();
            z += foe.m_20189_();
        }
        return new Vec3(x / foes.size(), y / foes.size(), z / foes.size());
    }

    /**
     * One live barrage. Its tick count starts at zero and rises by one per call to tick().
     */
    private static final class Cast extends NewKingChampionAbilityRuntime.BaseCast {
        // Geometry fixed when the cast starts.
        private final Vec3 stand;
        /**
         * Point beside the commander where the banner cue is drawn and where the tick-20 sounds
         * play.
         */
        private final Vec3 banner;
        /**
         * Horizontal direction in which the barrage travels, from the king's side toward the foes.
         */
        private final Vec3 flight;
        /**
         * Launch point 64 blocks behind the foes' centroid on the king's side and 30 blocks up.
         */
        private final Vec3 source;
        /**
         * Facing in degrees toward the foes' centroid, applied every tick by hold.
         */
        private final float yaw;
        // Current lane centre and its sideways offset.
        private Vec3 laneCentre;
        /**
         * Sideways lane offset of the last salvo, either 0.0 or 3.5. A negative request toggles
         * it.
         */
        private double laneOffset;
        // Pending lane strikes keyed by impact tick, fire patches, crow impacts.
        private final Map<Integer, double[]> salvos = new HashMap<>();
        private final List<Vec3> fires = new ArrayList<>();
        private final List<Vec3> crows = new ArrayList<>();
        /**
         * Game time of each foe's last burn, so overlapping patches cannot burn the same foe twice
         * in one pulse.
         */
        private final Map<UUID, Long> burnHit = new HashMap<>();

        Cast(NewKingEncounter encounter, LivingEntity commander, List<LivingEntity> foes) {
            super(encounter, commander);
            this.stand = commander.m_20182_();
            Vec3 middle = ImperialBarrage.centroid(foes, stand);
            NewKingBossEntity boss = encounter.boss();
            // Uses the living boss's position if the boss exists and is alive; otherwise uses the
            // encounter centre.
            Vec3 king = boss != null && boss.m_6084_() ? boss.m_20182_() : Vec3.m_82539_(encounter.center());
            Vec3 back = NewKingChampionAbilityRuntime.horizontal(king.m_82546_(middle));
            // If the king is within 2 blocks of the centroid, the king-to-foes direction is
            // unreliable, so the commander's side is used instead.
            if (king.m_82554_(middle) < 2.0) {
                back = NewKingChampionAbilityRuntime.horizontal(stand.m_82546_(middle));
            }
            this.flight = back.m_82490_(-1.0);
            this.source = middle.m_82549_(back.m_82490_(64.0)).m_82520_(0.0, 30.0, 0.0);
            Vec3 toward = NewKingChampionAbilityRuntime.horizontal(middle.m_82546_(stand));
            // Converts the heading to degrees and subtracts 90. For toward = (0,0,1), atan2(1,0)
            // gives 90°, so yaw is 0. Then left is (1,0,0) and forward is (0,0,1), which matches
            // toward.
            this.yaw = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F;
            float radians = yaw * ((float) Math.PI / 180F);
            Vec3 left = new Vec3(Mth.m_14089_(radians), 0.0, Mth.m_14031_(radians));
            Vec3 forward = new Vec3(-Mth.m_14031_(radians), 0.0, Mth.m_14089_(radians));
            // The banner sits 0.75 to the commander's left and 0.55 ahead.
            this.banner = stand.m_82549_(left.m_82490_(0.75)).m_82549_(forward.m_82490_(0.55));
        }

        /**
         * Locks the actor and sets all three yaw values each tick, so the commander keeps facing
         * the original centroid.
         */
        private void hold(LivingEntity actor) {
            lock(actor);
            actor.m_146922_(yaw);
            actor.m_5618_(yaw);
            actor.m_5616_(yaw);
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            hold(actor);
            // The 20-tick cue lines up with the banner sounds that tick() plays at tick 20.
            ChampionArts.cue(actor, LegionArtPacket.Cue.BARRAGE, 20, 0, banner, source);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                    SoundSource.HOSTILE, 0.9F, 0.85F);
            GuardVoiceHandler.playRandomAttackVoice(actor);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter = encounter();
            // Returning false ends the cast early if the actor or encounter is gone or the actor
            // is no longer alive.
            if (actor == null || encounter == null || !actor.m_6084_()) {
                return false;
            }
            tick++;
            hold(actor);

            if (tick == 20) {
                BlockPos at = BlockPos.m_274446_(banner);
                level.m_5594_(null, at, SoundEvents.f_11668_, SoundSource.HOSTILE, 0.8F, 0.55F);
                level.m_5594_(null, at, SoundEvents.f_11874_, SoundSource.HOSTILE, 1.1F, 0.7F);
            }
            if (tick == 26) {
                // Salvos are planned at ticks 26, 44, 90 and 124 and land at 54, 72, 118 and 152.
                // Each gets 28 ticks of warning. The 44 and 124 salvos reuse the previous lane
                // centre.
                salvo(actor, encounter, 54, true, 0.0);
            }
            if (tick == 44) {
                salvo(actor, encounter, 72, false, 3.5);
            }
            if (tick == 90) {
                // Offset 0.0 or 3.5 chosen at random. Tick 124 then passes -1.0 to toggle it.
                salvo(actor, encounter, 118, true, level.f_46441_.m_188499_() ? 0.0 : 3.5);
            }
            if (tick == 124) {
                salvo(actor, encounter, 152, false, -1.0);
            }
            // Any impact scheduled for this tick is taken out of the map and resolved.
            double[] struck = salvos.remove(tick);
            if (struck != null) {
                strikeLanes(encounter, actor, new Vec3(struck[0], struck[1], struck[2]), struck[3]);
            }
            // Launch sounds at ticks 32, 50, 84, 96 and 130, each shortly after a salvo or fire
            // mark.
            if (tick == 32 || tick == 50 || tick == 96 || tick == 130 || tick == 84) {
                loose(1.0F);
            }

            if (tick == 82) {
                markFires(encounter, actor);
            }
            if (tick == 106) {
                strikeFires(encounter, actor);
            }
            // Burn pulses land at ticks 116, 126, 136, 146, 156 and 166, six in all after the
            // tick-106 strike.
            if (tick > 106 && tick <= 166 && (tick - 106) % 10 == 0) {
                burn(encounter, actor);
            }

            if (tick == 118) {
                launchCrows(encounter, actor);
            }
            if (tick == 148) {
                strikeCrows(encounter, actor);
            }
            // Runs until BARRAGE_END, the same end tick given to tryReserveMajor.
            return tick < ChampionArtTimeline.BARRAGE_END;
        }

        private void loose(float pitch) {
            // Plays 24 blocks back along the flight from the lane, or from the stand if no lane
            // exists yet, so the sound comes from the launch side.
            Vec3 at = (laneCentre != null ? laneCentre : stand).m_82549_(flight.m_82490_(-24.0));
            BlockPos pos = BlockPos.m_274446_(at);
            level.m_5594_(null, pos, SoundEvents.f_11847_, SoundSource.HOSTILE, 2.5F, 0.55F * pitch);
            level.m_5594_(null, pos, SoundEvents.f_11687_, SoundSource.HOSTILE, 2.5F, 0.7F * pitch);
        }

        // Places the lane (re-aimed or kept from the previous salvo), picks its offset
        // (a negative offset alternates the previous one) and schedules its strike.
        private void salvo(LivingEntity actor, NewKingEncounter encounter, int impact, boolean aim, double offset) {
            if (aim || laneCentre == null) {
                List<LivingEntity> foes = encounter.validTargets(stand, 48.0);
                // With no foes, the lane falls 10 blocks along the flight from the stand. It is
                // then clamped into the arena.
                laneCentre = ImperialBarrage.centroid(foes, stand.m_82549_(flight.m_82490_(10.0)));
                laneCentre = NewKingChampionAbilityRuntime.clampToArena(encounter, laneCentre);
                // Height comes from the foes' centroid, or from the stand if there are no foes.
                // The clamp does not decide the height.
                laneCentre = new Vec3(laneCentre.f_82479_,
                        foes.isEmpty() ? stand.f_82480_ : centroid(foes, stand).f_82480_,
                        laneCentre.f_82481_);
            }
            // A negative offset toggles: if the previous offset was 0.0 the new one is 3.5,
            // otherwise it is 0.0.
            laneOffset = offset >= 0.0 ? offset : (laneOffset == 0.0 ? 3.5 : 0.0);
            salvos.put(impact, new double[]{laneCentre.f_82479_, laneCentre.f_82480_,
                    laneCentre.f_82481_, laneOffset});
            // The cue carries the flight direction with the offset packed into its y component.
            // Its duration is the ticks left until impact.
            ChampionArts.cue(actor, LegionArtPacket.Cue.BARRAGE_LANES, impact - tick, 5, laneCentre,
                    new Vec3(flight.f_82479_, laneOffset, flight.f_82481_));
            // Danger radius 6 around the lane centre, expiring at the impact game time.
            ChampionGuardArts.danger(encounterId, laneCentre, 6.0, level.m_46467_() + (impact - tick));
        }

        // Hits foes standing in the lanes at impact time.
        private void strikeLanes(NewKingEncounter encounter, LivingEntity actor, Vec3 centre, double offset) {
            // Flight turned 90° in the horizontal plane, giving the across-lane axis.
            Vec3 side = new Vec3(-flight.f_82481_, 0.0, flight.f_82479_);
            for (LivingEntity foe : encounter.validTargets(centre, 30.0)) {
                Vec3 rel = foe.m_20182_().m_82546_(centre);
                // Foes more than 4 blocks above or below the lane centre are skipped.
                if (Math.abs(rel.f_82480_) > 4.0) {
                    continue;
                }
                // inLane decides using the foe's distance along the flight, its distance across
                // the lane, and the lane offset.
                if (ChampionArtTimeline.inLane(rel.m_82526_(flight), rel.m_82526_(side), offset)) {
                    ChampionArts.strike(encounter, actor, foe, ChampionArts.scaled(encounter, LANE_DAMAGE), 0.0F);
                }
            }
            BlockPos at = BlockPos.m_274446_(centre);
            level.m_5594_(null, at, SoundEvents.f_11685_, SoundSource.HOSTILE, 2.0F, 0.8F);
            level.m_5594_(null, at, SoundEvents.f_12515_, SoundSource.HOSTILE, 1.5F, 1.4F);
        }

        // Marks burning patches at the feet of up to eight foes.
        private void markFires(NewKingEncounter encounter, LivingEntity actor) {
            // Patches from any earlier call are dropped before new ones are placed.
            fires.clear();
            for (LivingEntity foe : encounter.validTargets(stand, 48.0)) {
                if (fires.size() >= 8) {
                    break;
                }
                // Each patch is jittered up to 0.8 blocks on x and z, clamped into the arena, and
                // kept at the foe's own height.
                Vec3 at = foe.m_20182_().m_82520_((level.f_46441_.m_188500_() - 0.5) * 1.6, 0.0,
                        (level.f_46441_.m_188500_() - 0.5) * 1.6);
                at = NewKingChampionAbilityRuntime.clampToArena(encounter, at);
                fires.add(new Vec3(at.f_82479_, foe.m_20186_(), at.f_82481_));
            }
            if (fires.isEmpty()) {
                return;
            }
            ChampionArts.cue(actor, LegionArtPacket.Cue.BARRAGE_FIRE, 24, 0, stand, source, fires, new int[0]);
            for (Vec3 fire : fires) {
                // Each patch gets a 2.5-radius danger zone expiring 24 ticks later, matching the
                // cue.
                ChampionGuardArts.danger(encounterId, fire, 2.5, level.m_46467_() + 24L);
            }
        }

        /**
         * Resolves the patches marked at tick 82. The hit is a cylinder of horizontal radius 3 and
         * height ±3 around each patch.
         */
        private void strikeFires(NewKingEncounter encounter, LivingEntity actor) {
            Set<UUID> struck = new HashSet<>();
            for (Vec3 at : fires) {
                for (LivingEntity foe : encounter.validTargets(at, 4.0)) {
                    if (ChampionArts.horizontalDistance(foe.m_20182_(), at) > 3.0
                            || Math.abs(foe.m_20186_() - at.f_82480_) > 3.0 || !struck.add(foe.m_20148_())) {
                        continue;
                    }
                    if (ChampionArts.strike(encounter, actor, foe, ChampionArts.scaled(encounter, FIRE_DAMAGE),
                            ChampionArts.scaled(encounter, FIRE_MAGIC))) {
                        // Raises the foe's burn value to at least 80 without lowering a larger
                        // one. The burn pulses use 40 and crows use 60.
                        foe.m_7311_(Math.max(foe.m_20094_(), 80));
                        EmberArenaStats.ignite(foe, actor);
                    }
                }
                BlockPos pos = BlockPos.m_274446_(at);
                level.m_5594_(null, pos, SoundEvents.f_11874_, SoundSource.HOSTILE, 1.2F, 0.8F);
            }
        }

        // The burn ticks every half second, magic only.
        private void burn(NewKingEncounter encounter, LivingEntity actor) {
            long now = level.m_46467_();
            for (Vec3 at : fires) {
                for (LivingEntity foe : encounter.validTargets(at, 3.0)) {
                    // Burn uses a smaller area than the strike: horizontal 2.6 and vertical 2.0.
                    if (ChampionArts.horizontalDistance(foe.m_20182_(), at) > 2.6
                            || Math.abs(foe.m_20186_() - at.f_82480_) > 2.0) {
                        continue;
                    }
                    Long last = burnHit.get(foe.m_20148_());
                    // Only a hit at the same game time is skipped. Later pulses, 10 ticks apart,
                    // can burn the foe again.
                    if (last != null && last == now) {
                        continue;
                    }
                    burnHit.put(foe.m_20148_(), now);
                    if (ChampionArts.strike(encounter, actor, foe, 0.0F, ChampionArts.scaled(encounter, BURN_DAMAGE))) {
                        foe.m_7311_(Math.max(foe.m_20094_(), 40));
                        EmberArenaStats.ignite(foe, actor);
                    }
                }
            }
        }

        // Crows land where foes stand now, one per foe up to eight, padded to four.
        private void launchCrows(NewKingEncounter encounter, LivingEntity actor) {
            crows.clear();
            List<LivingEntity> foes = encounter.validTargets(stand, 48.0);
            for (LivingEntity foe : foes) {
                if (crows.size() >= 8) {
                    break;
                }
                crows.add(new Vec3(foe.m_20185_(), foe.m_20186_(), foe.m_20189_()));
            }
            // The fallback sits 10 blocks along the flight from the stand. It is only used by the
            // loop below when foes exist, and that loop never runs on an empty list.
            Vec3 middle = centroid(foes, stand.m_82549_(flight.m_82490_(10.0)));
            // For example, two foes give two crows plus two random points 3 to 6 blocks from the
            // centroid. With no foes there are no crows and the method returns.
            while (crows.size() < 4 && !foes.isEmpty()) {
                double ang = level.f_46441_.m_188500_() * ((float) Math.PI * 2.0F);
                double d = 3.0 + level.f_46441_.m_188500_() * 3.0;
                Vec3 at = NewKingChampionAbilityRuntime.clampToArena(encounter,
                        middle.m_82520_(Math.cos(ang) * d, 0.0, Math.sin(ang) * d));
                crows.add(new Vec3(at.f_82479_, middle.f_82480_, at.f_82481_));
            }
            if (crows.isEmpty()) {
                return;
            }
            ChampionArts.cue(actor, LegionArtPacket.Cue.BARRAGE_CROWS, 30, 0, source, source, crows, new int[0]);
            for (Vec3 crow : crows) {
                ChampionGuardArts.danger(encounterId, crow, 3.0, level.m_46467_() + 30L);
            }
            // The sound plays 20 blocks back along the flight from the centroid.
            Vec3 at = middle.m_82549_(flight.m_82490_(-20.0));
            BlockPos pos = BlockPos.m_274446_(at);
            level.m_5594_(null, pos, SoundEvents.f_11932_, SoundSource.HOSTILE, 3.0F, 0.6F);
            level.m_5594_(null, pos, SoundEvents.f_11931_, SoundSource.HOSTILE, 2.0F, 0.6F);
        }

        /**
         * Lands the crows launched at tick 118, 30 ticks later. Unlike strikeFires, a foe inside
         * several impact areas is hit once per crow.
         */
        private void strikeCrows(NewKingEncounter encounter, LivingEntity actor) {
            for (Vec3 at : crows) {
                for (LivingEntity foe : encounter.validTargets(at, 4.5)) {
                    double d = ChampionArts.horizontalDistance(foe.m_20182_(), at);
                    if (d > 3.5 || Math.abs(foe.m_20186_() - at.f_82480_) > 3.0) {
                        continue;
                    }
                    if (ChampionArts.strike(encounter, actor, foe, ChampionArts.scaled(encounter, CROW_DAMAGE),
                            ChampionArts.scaled(encounter, CROW_MAGIC))) {
                        foe.m_7311_(Math.max(foe.m_20094_(), 60));
                        EmberArenaStats.ignite(foe, actor);
                        Vec3 away = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(at));
                        // Knockback fades with distance: 0.8 at the centre and 0.48 at the 3.5
                        // edge, always with 0.4 upward.
                        double strength = 0.8 * (1.0 - 0.4 * d / 3.5);
                        foe.m_5997_(away.f_82479_ * strength, 0.4, away.f_82481_ * strength);
                        // Set together with the push.
                        foe.f_19864_ = true;
                    }
                }
                BlockPos pos = BlockPos.m_274446_(at);
                level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.3F, 0.9F);
                level.m_5594_(null, pos, SoundEvents.f_11928_, SoundSource.HOSTILE, 1.6F, 0.7F);
            }
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            NewKingEncounter encounter = encounter();
            if (encounter != null) {
                encounter.releaseMajor(actorId);
            }
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0,
                        actor.m_20182_(), actor.m_20182_());
            }
        }
    }
}
