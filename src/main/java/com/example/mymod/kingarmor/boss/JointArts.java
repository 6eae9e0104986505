/*
 * Runs a two-unit shield vault. A qualifying fox is paired with a nearby guard champion and a mark
 * is chosen, then two linked casts are registered with NewKingChampionAbilityRuntime. VaultBase
 * holds the guard in place, facing back toward the fox. Vault runs the fox onto the guard for 10
 * ticks, arcs it to a landing point over 24 more, marks five impact points at tick 14, looses at
 * 22 and strikes at 28. Before the launch, each cast checks that the other is still active. Both
 * units share the NEXT_VAULT cooldown, which is armed on both at once.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

final class JointArts {
    private JointArts() {}

    /**
     * Per-unit key that ChampionArts.arm and the readiness checks use for the vault cooldown, so
     * fox and guard are gated by the same entry.
     */
    private static final String NEXT_VAULT = "fantasyweapons:joint_vault_ready_at";
    /**
     * Ticks added to now when both units are armed after a successful vault.
     */
    private static final long VAULT_COOLDOWN = 640L;
    /**
     * Per-arrow damage before stage.scale, split into a physical part and a magic part.
     */
    private static final float ARROW_PHYSICAL = 8.0F;
    private static final float ARROW_MAGIC = 4.0F;

    // Shield vault: a guard champion braces while the fox runs in, launches off
    // the shield and rains arrows on the chosen mark and nearby foes.
    static boolean tryShieldVault(NewKingEncounter encounter, OldKingdomLegionEntity fox, long now) {
        // This check only passes in hardcore outside practice, on ticks where f_19797_ is a
        // multiple of 10, and when m_20159_ is false. Outside the sandbox it also needs a free
        // major slot, plus the fox's own readyAt check.
        if (!ChampionArts.hardcore(encounter) || encounter.isPractice() || fox.f_19797_ % 10 != 0 || fox.m_20159_()
                || !(encounter.isSandbox() || encounter.majorAvailable())
                || !ChampionArts.readyAt(fox, NEXT_VAULT, now, 240L)) {
            return false;
        }
        OldKingdomLegionEntity guard = partner(encounter, fox, now);
        if (guard == null) {
            return false;
        }
        ArtStage stage = ArtStage.of(encounter);
        LivingEntity mark = mark(stage, guard, fox);
        if (mark == null) {
            return false;
        }
        // dir is the flat direction from the guard to the mark, and every later position is
        // derived from it.
        Vec3 dir = NewKingChampionAbilityRuntime.horizontal(mark.m_20182_().m_82546_(guard.m_20182_()));
        // The dot product measures how far the fox stands past the guard toward the mark. A fox 5
        // blocks behind scores -5 and passes; one 3 blocks ahead scores 3 and is refused, because
        // it would have to run backward to the shield.
        if (fox.m_20182_().m_82546_(guard.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82526_(dir) > 2.0) {
            return false;
        }
        // Random roll: 45% pass chance in the sandbox, 30% otherwise.
        if (fox.m_217043_().m_188501_() >= (encounter.isSandbox() ? 0.45F : 0.30F)) {
            return false;
        }
        // The major slot is reserved only after every cheaper check has passed, so a failed roll
        // never holds it.
        if (!encounter.isSandbox() && !encounter.tryReserveMajor(fox, 49)) {
            return false;
        }
        // Arming the guard as well stops it from being picked as a partner again until the same
        // tick.
        ChampionArts.arm(fox, NEXT_VAULT, now + VAULT_COOLDOWN);
        ChampionArts.arm(guard, NEXT_VAULT, now + VAULT_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new VaultBase(stage, guard, fox, dir));
        NewKingChampionAbilityRuntime.put(new Vault(stage, fox, guard, mark, dir));
        DuelReads.log("vault {} off {} at {}", DuelReads.name(fox), DuelReads.name(guard), DuelReads.name(mark));
        return true;
    }

    /**
     * Returns the nearest eligible guard, or null. In the sandbox every side unit is a candidate;
     * otherwise only the single JINJUN champion is.
     */
    private static OldKingdomLegionEntity partner(NewKingEncounter encounter, LivingEntity fox, long now) {
        List<LivingEntity> side = new ArrayList<>();
        if (encounter.isSandbox()) {
            side.addAll(encounter.sideUnits());
        } else {
            OldKingdomLegionEntity guard = encounter.champion(OldKingdomLegionKind.JINJUN);
            if (guard != null) {
                side.add(guard);
            }
        }
        OldKingdomLegionEntity best = null;
        for (LivingEntity unit : side) {
            // A candidate must be an alive JINJUN champion with m_20159_ false, no super armor and
            // not pinned. It must be between 2 and 18 blocks from the fox, with its own vault
            // cooldown elapsed.
            if (!(unit instanceof OldKingdomLegionEntity guard) || !guard.isChampion()
                    || guard.getLegionKind() != OldKingdomLegionKind.JINJUN || !guard.m_6084_() || guard.m_20159_()
                    || NewKingAbilityRuntime.hasSuperArmor(guard) || DuelReads.pinned(guard)
                    || guard.m_20270_(fox) > 18.0 || guard.m_20270_(fox) < 2.0
                    || !ChampionArts.ready(guard, NEXT_VAULT, now)) {
                continue;
            }
            // The closest guard is chosen by squared distance, which orders the same as true
            // distance without a square root.
            if (best == null || fox.m_20280_(guard) < fox.m_20280_(best)) {
                best = guard;
            }
        }
        return best;
    }

    /**
     * Picks the foe worth vaulting at, or null if none is 7 to 24 blocks from the guard and in its
     * line of sight.
     */
    private static LivingEntity mark(ArtStage stage, LivingEntity guard, LivingEntity fox) {
        LivingEntity best = null;
        double score = 0.0;
        for (LivingEntity foe : stage.foes(guard.m_20182_(), 24.0)) {
            double d = guard.m_20270_(foe);
            if (d < 7.0 || d > 24.0 || !guard.m_142582_(foe)) {
                continue;
            }
            // A foe with two others counted within 5 blocks that is also the fox's current target
            // scores 1 + 1.2 + 0.5 = 2.7. Because each weight is at least 1, the first qualifying
            // foe always beats the starting score of 0, and ties keep the earlier foe.
            double weight = 1.0 + stage.foes(foe.m_20182_(), 5.0).size() * 0.6
                    + (fox instanceof Mob mob && mob.m_5448_() == foe ? 0.5 : 0.0);
            if (weight > score) {
                score = weight;
                best = foe;
            }
        }
        return best;
    }

    /**
     * Fox side of the vault. Guard and mark are kept as UUIDs and looked up through the level each
     * time, so a removed entity simply fails the lookup. hits counts arrows per foe across all
     * points.
     */
    private static final class Vault extends NewKingChampionAbilityRuntime.BaseCast implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage; private final UUID guardId; private final UUID markId;
        private final Vec3 dir; private Vec3 start; private Vec3 step; private Vec3 launch; private Vec3 land;
        private List<Vec3> points = List.of();
        private final Map<UUID, Integer> hits = new HashMap<>();

        Vault(ArtStage stage, LivingEntity actor, LivingEntity guard, LivingEntity mark, Vec3 dir) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage; this.guardId = guard.m_20148_(); this.markId = mark.m_20148_(); this.dir = dir;
        }

        /**
         * Reports winding only during the 10-tick run-up.
         */
        @Override public boolean winding() { return tick < 10; }

        /**
         * Turns a flat direction into a yaw in degrees (the constant is 180/π), offset by 90 to
         * match the entity yaw convention.
         */
        private float yaw(Vec3 along) { return (float) (Mth.m_14136_(along.f_82481_, along.f_82479_) * 57.2957763671875) - 90.0F; }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            Entity guard = level.m_8791_(guardId);
            if (actor == null || guard == null) {
                return;
            }
            lock(actor);
            start = actor.m_20182_();
            // The run-up ends 1.1 blocks short of the guard on the fox's side, opposite the mark.
            step = guard.m_20182_().m_82546_(dir.m_82490_(1.1));
            ChampionArts.cue(actor, LegionArtPacket.Cue.VAULT, 10, 0, start, guard.m_20182_(), new int[]{guard.m_19879_()});
            ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 12), level.m_46472_(),
                    actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11949_, SoundSource.HOSTILE, 0.8F, 1.4F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11678_, SoundSource.HOSTILE, 1.0F, 1.3F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            // A null start means begin returned early, so the cast ends on its first tick.
            if (actor == null || !stage.valid() || !actor.m_6084_() || start == null) {
                return false;
            }
            tick++;
            lock(actor);
            if (tick <= 10) {
                double p = tick / 10.0;
                // The eased factor p·(0.55+0.45p) makes the run accelerate: p = 0.5 gives 0.3875
                // of the way, p = 1 gives the full distance.
                Vec3 at = start.m_165921_(step, p * (0.55 + 0.45 * p));
                actor.f_19794_ = true;
                // If step and start nearly coincide, the run direction is degenerate, so dir
                // supplies the yaw instead.
                float runYaw = yaw(step.m_82546_(start).m_82556_() < 0.001 ? dir : step.m_82546_(start));
                actor.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, runYaw, 0.0F);
                actor.m_5618_(runYaw); actor.m_5616_(runYaw); actor.f_19864_ = true;
                // Launch fails if the guard is gone, dead, or no longer running VaultBase. The fox
                // is then returned to start and the cast ends.
                if (tick == 10 && !launch(actor)) { actor.f_19794_ = false; ChampionArts.settle(actor, start); return false; }
                return true;
            }
            // into runs 1 to 24 over ticks 11 to 34, and vaultArc receives into/24 as the flight
            // fraction.
            int into = tick - 10;
            if (into <= 24) {
                double[] q = ChampionArtTimeline.vaultArc(launch.f_82479_, launch.f_82480_, launch.f_82481_,
                        land.f_82479_, land.f_82480_, land.f_82481_, into / 24.0);
                actor.f_19794_ = true; actor.m_20242_(true);
                float flyYaw = yaw(dir); actor.m_7678_(q[0], q[1], q[2], flyYaw, 0.0F);
                actor.m_5618_(flyYaw); actor.m_5616_(flyYaw); actor.f_19864_ = true;
                // On landing, the movement flags and f_19789_ are reset before settling.
                if (into == 24) {
                    actor.f_19794_ = false; actor.m_20242_(false); actor.f_19789_ = 0.0F;
                    ChampionArts.settle(actor, launch);
                    level.m_8767_(ParticleTypes.f_123796_, land.f_82479_, land.f_82480_ + 0.1, land.f_82481_, 12, 0.5, 0.05, 0.5, 0.03);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11678_, SoundSource.HOSTILE, 1.0F, 1.2F);
                }
            }
            // Marks go down 4 ticks into the flight with a 14-tick warning, so the warned time
            // lands exactly on the tick-28 impact.
            if (tick == 14) mark(actor);
            if (tick == 22 && !points.isEmpty()) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.VAULT_LOOSE, 6, 0, actor.m_146892_(), actor.m_146892_(), points, new int[0]);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11687_, SoundSource.HOSTILE, 1.4F, 1.2F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 0.7F, 1.6F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11949_, SoundSource.HOSTILE, 0.7F, 1.6F);
            }
            if (tick == 28) impact(actor);
            // The cast lingers until tick 44, ten ticks after landing.
            return tick < 44;
        }

        private boolean launch(LivingEntity actor) {
            if (!(level.m_8791_(guardId) instanceof LivingEntity guard) || !guard.m_6084_()
                    || !(NewKingChampionAbilityRuntime.activeCast(guard) instanceof VaultBase)) {
                return false;
            }
            // The launch point sits 0.6 blocks behind the guard and 1 block up, on the shield.
            launch = guard.m_20182_().m_82546_(dir.m_82490_(0.6)).m_82520_(0.0, 1.0, 0.0);
            Entity mark = level.m_8791_(markId);
            Vec3 aim = mark instanceof LivingEntity living && living.m_6084_() ? living.m_20182_()
                    : guard.m_20182_().m_82549_(dir.m_82490_(14.0));
            // Flight length is the guard-to-aim distance minus 3.5, clamped to 6..18. A mark 20
            // blocks away gives 16.5; one 8 away gives 4.5, raised to 6.
            double reach = Mth.m_14008_(ChampionArts.horizontalDistance(aim, guard.m_20182_()) - 3.5, 6.0, 18.0);
            Vec3 flat = stage.clamp(guard.m_20182_().m_82549_(dir.m_82490_(reach)));
            // The landing keeps the guard's height, while x and z come from the stage-clamped
            // point.
            land = new Vec3(flat.f_82479_, guard.m_20186_(), flat.f_82481_);
            ChampionArts.cue(actor, LegionArtPacket.Cue.VAULT_LAUNCH, 24, 0, launch, land);
            level.m_5594_(null, guard.m_20183_(), SoundEvents.f_12057_, SoundSource.HOSTILE, 0.9F, 1.3F);
            level.m_5594_(null, guard.m_20183_(), SoundEvents.f_12346_, SoundSource.HOSTILE, 1.0F, 0.9F);
            level.m_5594_(null, guard.m_20183_(), SoundEvents.f_11932_, SoundSource.HOSTILE, 0.8F, 0.9F);
            level.m_8767_(ParticleTypes.f_123796_, guard.m_20185_(), guard.m_20186_() + 0.1, guard.m_20189_(),
                    14, 0.6, 0.05, 0.6, 0.04);
            return true;
        }

        private void mark(LivingEntity actor) {
            Entity raw = level.m_8791_(markId);
            // If the mark is dead or gone, the volley centres 3.5 blocks beyond the landing point.
            Vec3 centre = raw instanceof LivingEntity mark && mark.m_6084_() ? mark.m_20182_() : land.m_82549_(dir.m_82490_(3.5));
            List<Vec3> marks = new ArrayList<>();
            marks.add(centre);
            // Up to four nearest foes within 7 blocks are added, skipping any within 2.6 of the
            // centre, since the centre's strike radius already covers them.
            stage.foes(centre, 7.0).stream().filter(foe -> ChampionArts.horizontalDistance(foe.m_20182_(), centre) > 2.6)
                    .sorted(Comparator.comparingDouble(foe -> foe.m_20238_(centre))).limit(4).forEach(foe -> marks.add(foe.m_20182_()));
            double turn = actor.m_217043_().m_188500_() * Math.PI * 2.0;
            // The point list is topped up to five with points on a 3.2-block ring at a random
            // rotation, spaced a quarter turn apart. With one extra foe, k = 0..2 adds three ring
            // points.
            for (int k = 0; marks.size() < 5; k++) {
                double a = turn + k * Math.PI * 2.0 / 4.0;
                marks.add(centre.m_82520_(Math.cos(a) * 3.2, 0.0, Math.sin(a) * 3.2));
            }
            List<Vec3> clamped = new ArrayList<>();
            // Only x and z are clamped to the stage; each point keeps its own height.
            for (Vec3 p : marks) { Vec3 c = stage.clamp(p); clamped.add(new Vec3(c.f_82479_, p.f_82480_, c.f_82481_)); }
            points = List.copyOf(clamped);
            long impactAt = level.m_46467_() + 14L;
            ChampionArts.cue(actor, LegionArtPacket.Cue.VAULT_MARK, 14, 0, centre, centre, points, new int[0]);
            // The 2.6 danger radius matches the horizontal hit radius in impact.
            for (Vec3 p : points) ChampionGuardArts.danger(stage.id(), p, 2.6, impactAt);
        }

        /**
         * Strikes every point at once. The stage.foes radius of 3.6 is a loose prefilter; the 2.6
         * horizontal and 3 vertical checks decide hits. The shared sound plays once.
         */
        private void impact(LivingEntity actor) {
            boolean first = true;
            for (Vec3 p : points) {
                level.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_, 16, 0.6, 0.2, 0.6, 0.05);
                level.m_8767_(ParticleTypes.f_123756_, p.f_82479_, p.f_82480_ + 0.2, p.f_82481_, 3, 0.3, 0.1, 0.3, 0.0);
                if (first) {
                    level.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6F, 1.7F);
                    first = false;
                }
                level.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.8F, 1.3F);
                for (LivingEntity foe : stage.foes(p, 3.6)) {
                    if (ChampionArts.horizontalDistance(foe.m_20182_(), p) > 2.6 || Math.abs(foe.m_20186_() - p.f_82480_) > 3.0) {
                        continue;
                    }
                    int count = hits.getOrDefault(foe.m_20148_(), 0);
                    // Overlapping points can hit one foe again, but the count caps it at two. A
                    // strike that fails is not counted.
                    if (count >= 2 || !stage.strike(actor, foe, stage.scale(ARROW_PHYSICAL), stage.scale(ARROW_MAGIC))) {
                        continue;
                    }
                    // Each foe takes at most two arrows; only the first schedules an ambush.
                    if (count == 0) SpiritFoxBowHandler.scheduleAmbush(actor, foe);
                    hits.put(foe.m_20148_(), count + 1);
                    foe.m_20254_(3);
                    EmberArenaStats.ignite(foe, actor);
                }
            }
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Releases the actor from the stage and restores the movement flags, whatever tick the
            // cast ended on.
            stage.release(actorId);
            if (actor != null) { actor.f_19794_ = false; actor.m_20242_(false); actor.f_19789_ = 0.0F; ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_()); }
        }
    }

    /**
     * Guard side of the vault: the guard stays locked and faces the fox for 25 ticks.
     */
    private static final class VaultBase extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage; private final UUID foxId; private final Vec3 dir;

        VaultBase(ArtStage stage, LivingEntity actor, LivingEntity fox, Vec3 dir) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage; this.foxId = fox.m_20148_(); this.dir = dir;
        }

        private void face(LivingEntity actor) {
            // The guard faces opposite dir, back toward the fox's approach.
            Vec3 toward = dir.m_82490_(-1.0);
            float yaw = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_) * 57.2957763671875) - 90.0F;
            actor.m_146922_(yaw); actor.m_5618_(yaw); actor.m_5616_(yaw);
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            face(actor);
            // Raise the off-hand shield if one is held.
            if (actor.m_21206_().m_150930_(Items.f_42740_)) {
                actor.m_6672_(InteractionHand.OFF_HAND);
            }
            ChampionArts.cue(actor, LegionArtPacket.Cue.VAULT_SET, 25, 0, actor.m_20182_(), dir);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2F, 0.8F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            face(actor);
            // Only before the launch does the guard abort if the fox's Vault has ended; after that
            // the stance plays out regardless.
            if (tick < 10 && (!(level.m_8791_(foxId) instanceof LivingEntity fox)
                    || !(NewKingChampionAbilityRuntime.activeCast(fox) instanceof Vault))) {
                return false;
            }
            // The guard stops using its item at tick 15, five ticks after the launch. Cleanup
            // repeats the call in case the cast ended earlier.
            if (tick == 15) {
                actor.m_5810_();
            }
            return tick < 25;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.m_5810_();
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Nothing is held here to clear; vault state lives on the units and in the casts.
     */
    static void clearAll() {}
}
