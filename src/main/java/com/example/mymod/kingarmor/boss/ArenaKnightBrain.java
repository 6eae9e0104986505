/*
 * Runs the server-side mind of each arena knight boss, with one Mind per knight kept in a static
 * map keyed by the knight's UUID. prepare creates the mind, live wakes or parks it, tick drives it
 * once per server tick, and dispose or the knight's death removes it. On each tick a Mind advances
 * its current Skill, a multi-tick state machine subclass, or else reacts to telegraphed attacks,
 * salutes, picks a new skill, or runs single lance moves that chain into combos. Lethal blows go
 * through intercept, which moves the knight through the phases KNIGHT, ASCENDING, CHOSEN and
 * DEPARTING instead of letting it die. Outgoing hits pass through blow and deal, incoming hits
 * through incoming, and three event handlers adjust damage, healing and deaths.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.DulcineaDaisEntity;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.lance.LanceSweep;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Brain of the arena knight: a lance fighter that rises into the Chosen form on its first
 * lethal blow and departs in a time-stopped finale on its second.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private ArenaKnightBrain() {
    }

    /**
     * Lines gated on CHECK are debug output, while skill starts, Court results, falls and motes
     * are logged regardless.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Base health applied by prepare; storyLeft and storyMax add it to CHOSEN_HEALTH, so the two
     * forms read as one 570-point pool.
     */
    public static final float HEALTH = 270.0F;
    /**
     * Written to two attributes in prepare, so both receive the same value of 15.
     */
    public static final float ARMOR = 15.0F;
    /**
     * Set as the new max and current health at the AscendSkill GROW tick, and restored to full
     * again when the ascent finishes.
     */
    public static final float CHOSEN_HEALTH = 300.0F;
    public static final float CHOSEN_ARMOR = 20.0F;
    /**
     * Passed to growTo at the ascent's GROW tick; reach() and several radii scale with the
     * knight's size after that.
     */
    public static final float CHOSEN_SIZE = 2.0F;
    /**
     * Multiplies the base part of a physical hit in deal and the magic hit in blow, only while the
     * phase is CHOSEN.
     */
    private static final float CHOSEN_POWER = 1.3F;

    // ---------------------------------------------------------------- phase rules

    /** Damage taken while riding. */
    private static final float RIDE_TAKEN = 0.5F;
    /** Damage dealt while the Valor statue stands. */
    private static final float VALOR_BONUS = 1.25F;
    /** Damage taken while the Constancy statue stands. */
    private static final float CONSTANCY_TAKEN = 0.75F;
    /** Damage taken from the foe named by the Noble Challenge. */
    private static final float NOBLE_TAKEN = 0.75F;
    private static final float STATUE_SHARE = 0.2F;
    private static final float STATUE_BONUS = 0.024F;
    /** Per mote: less damage taken, more damage dealt. */
    private static final float MOTE_SHARE = 0.03F;
    /** Court speed-up per wave that landed. */
    private static final float COURT_HASTE = 0.05F;

    // ---------------------------------------------------- the dais (arena prop)

    /** Health of the dais heart; breaking it ends the Court. */
    static final float DAIS_HEALTH = 100.0F;

    // ---------------------------------------------------------------- court

    private static final int COURT_WAVES = 8;           // the last is the finale
    /**
     * With the growth values below, a Court hit on a foe at 40 health after two landed waves deals
     * base 10 scaled by phase power, plus (40 × 0.03 + 3 × 2 = 7.2) divided by the arena
     * multiplier, then a separate magic hit of 2 divided by that multiplier.
     */
    private static final float COURT_FLAT = 10.0F;      // physical damage per hit
    private static final float COURT_CURRENT = 0.03F;   // fraction of target current health
    private static final float COURT_GROWTH_PHYSICAL = 3.0F;  // per growth: flat bonus
    private static final float COURT_GROWTH_MAGIC = 1.0F;     // per growth: magic bonus

    // ---------------------------------------------------------------- the farewells

    private static final int SPENT_TICKS = 100;

    private static final float RADIANCE_TOTAL = 300.0F; // five strikes of sixty
    /**
     * RadianceSkill strikes once every EVERY ticks from TOUCH while fewer than this many strikes
     * have passed, which gives strikes at frames 90, 98, 106, 114 and 122.
     */
    private static final int RADIANCE_STRIKES = 5;

    // ---------------------------------------------------------------- sizes & tuning

    private static final double MELEE = 4.4;            // blocks, horizontal
    /**
     * A valid target is kept for at most this many ticks before target() scores every foe again,
     * unless a preyed-on foe appears nearby first.
     */
    private static final int RETARGET = 60;             // target stickiness, ticks
    /**
     * When a lance chain ends, openUntil is pushed this many ticks ahead (nine in the Chosen
     * form), and no new move opens until it passes.
     */
    private static final int RECOVERY = 14;
    private static final int CHOSEN_RECOVERY = 9;
    /**
     * follow() returns NONE once chain reaches this count, which caps the length of a combo.
     */
    private static final int MAX_CHAIN = 5;

    /** Damage boost after a salute. */
    private static final float GLORY = 1.12F;
    /**
     * Length of the Glory window that a salute opens; glory() returns GLORY until it passes.
     */
    private static final int GLORY_TICKS = 120;
    private static final int SPACING = 70;

    /**
     * Crimson dust of size 1.4, used for evade trails, salutes, flurry tips, the noble mark and
     * the Radiance roses.
     */
    private static final DustParticleOptions PETAL = new DustParticleOptions(new Vector3f(0.82F, 0.08F, 0.16F), 1.4F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.45F), 1.2F);

    // ---------------------------------------------------------------- debug & switches

    private static final boolean CHECK = System.getenv("FW_ARENA_KNIGHT_CHECK") != null;
    /**
     * Both switches are read once when the class loads. CHECK turns on debug logging and shorter
     * opening timers in wake, and CHECK_LONG, honoured only when CHECK is also set, replaces those
     * timers with a long-form set.
     */
    private static final boolean CHECK_LONG = CHECK
            && System.getenv("FW_ARENA_KNIGHT_CHECK_LONG") != null;

    // ---------------------------------------------------------------- state

    static final class Mind {
        /**
         * Kept so dispose and the event handlers can resolve the knight again from the level
         * without holding the entity.
         */
        final UUID knightId;
        /**
         * The encounter id, used for the arena side in told and RadianceSkill and for encounter
         * lookups inside the skills.
         */
        final UUID squadId;

        /** The current skill, or null. */
        Skill skill;
        /** The lance move in progress. */
        KnightMove move = KnightMove.NONE;
        /**
         * runMove gets the move's frame as now minus this value; start resets it, and incoming
         * uses it to time parries.
         */
        long moveStart;
        /**
         * While locked, runMove holds the knight at this yaw, so strike() tests hit shapes against
         * a fixed direction rather than the current one.
         */
        float lockedYaw;
        boolean locked;
        /**
         * Set when incoming parries a hit during GUARD or TWIRL; follow() answers a countered
         * GUARD with a THRUST, and start clears it.
         */
        boolean countered;
        /**
         * Counts the moves finished in the current combo; finishMove resets it to zero, and
         * follow() stops chaining once it reaches MAX_CHAIN.
         */
        int chain;
        /**
         * No new lance move opens and the knight does not path while now is below this tick; it is
         * set after chains and skills end.
         */
        long openUntil;
        /**
         * Keys of the form "uuid/beat" for foes already hit by the current move; beat is 0 except
         * for TWIRL, so a victim is hit once per move, or once per twirl beat.
         */
        final Set<String> struck = new HashSet<>();

        /** Ready-at ticks, by key. */
        final Map<String, Long> ready = new HashMap<>();
        /** Earliest tick a new skill may be chosen. */
        long spacedAt;

        // ---- targeting

        UUID target;
        /**
         * Tick the current target was chosen; target() keeps that target for RETARGET ticks from
         * here.
         */
        long targetSince;
        /**
         * Damage taken per attacker, summed in incoming and multiplied by 0.85 every 20 ticks, so
         * 100 threat falls to about 20 after ten seconds without new hits; target() and
         * nobleChoice read it.
         */
        final Map<UUID, Float> threat = new HashMap<>();

        // ---- statues

        UUID valor;
        /**
         * UUIDs of the two statue props raised by StatueSkill; null before a raise and after
         * breakStatues.
         */
        UUID constancy;

        // ---- dais + noble

        UUID heart;   // the dais heart prop — foes are drawn to it while it stands
        /**
         * Orbit angle in degrees, advanced by 2.6 per tick while either statue stands; the two
         * statues sit 180 degrees apart on it.
         */
        double orbit;
        /**
         * True from the statue raise until both statues are gone, which stops choose() from
         * picking StatueSkill again in the meantime.
         */
        boolean statuesUp;
        /**
         * UUID of the foe named by the Noble Challenge, with the tick it expires; incoming, onHeal
         * and tick read both.
         */
        UUID noble;
        long nobleUntil;

        // ---- motes and blows

        int motes;
        /**
         * Most recent damage source seen by incoming; it is copied into lastBlowAtFall when a
         * transformation begins and handed to release at the end of Radiance.
         */
        DamageSource lastBlow;
        /** The blow that triggered the latest fall. */
        DamageSource lastBlowAtFall;
        /** Tick the Chosen phase began. */
        long choseAt = -1;
        /** steeds leaving: steed uuid \u2192 discard-at tick */
        final Map<UUID, Long> leaving = new HashMap<>();
        /** The Court's dais entity. */
        UUID dais;

        /**
         * Earliest ticks for a guard, an evade, a punishing lunge and a salute; each is pushed
         * ahead when used, by 120, 70, 100 and 400 ticks.
         */
        long guardReady;
        long evadeReady;
        long punishReady;
        long saluteReady;
        /** Glory: a brief damage boost after a salute. */
        long gloryUntil;
        /** Salute pending: armed when a foe falls to the knight. */
        long saluteDue;
        /** A lethal blow that landed while time was frozen — answered on the next live frame. */
        boolean lethalWaiting;
        /**
         * True during the sidestep half of an evade; runMove moves the knight along evadeDir and
         * then ripostes against riposteOn at frame 9.
         */
        boolean evading;
        Vec3 evadeDir = Vec3.f_82478_;
        UUID riposteOn;
        /**
         * Signature "source/hitAt" of the last tell read, so one incoming attack is rolled against
         * only once even though it is seen on many ticks.
         */
        String lastRead;

        /**
         * The mind starts with no ready times, so nothing is chosen until wake fills them, since a
         * missing key reads as never ready.
         */
        Mind(UUID knightId, UUID squadId) {
            this.knightId = knightId;
            this.squadId = squadId;
        }

        /**
         * Resets the skill timers from the start of the round; in normal mode statues open at
         * +100, flurry at +140, ride at +220 and court at +440. Keys such as plunge, noble and
         * dash stay absent and therefore unavailable until AscendSkill.finish sets them.
         */
        void wake(long now) {
            ready.clear();
            ready.put("statues", now + (CHECK_LONG ? 500 : CHECK ? 30 : 100));
            ready.put("flurry", now + (CHECK_LONG ? 600 : CHECK ? 60 : 140));
            ready.put("ride", now + (CHECK_LONG ? 400 : CHECK ? 110 : 220));
            ready.put("court", now + (CHECK_LONG ? 20 : CHECK ? 220 : 440));
            // The first skill choice waits three seconds even when a timer is already due.
            spacedAt = now + 60;
            openUntil = now;
        }

        /**
         * Missing keys default to Long.MAX_VALUE, so an unset skill key is never ready; readyMove
         * uses the opposite default of 0.
         */
        boolean ready(String key, long now) {
            return now >= ready.getOrDefault(key, Long.MAX_VALUE);
        }

        /**
         * A prop counts as standing only when its UUID is set, resolves to an ArenaPropEntity and
         * that entity passes the m_6084_ check.
         */
        boolean standing(ServerLevel level, UUID prop) {
            return prop != null && level.m_8791_(prop) instanceof ArenaPropEntity p && p.m_6084_();
        }

        /** Reports an art to the arena feed. */
        private void told(ArenaKnightEntity knight, String key) {
            // A negative side index means the squad is not on an arena side, and nothing is
            // reported.
            int side = EmberArena.sideIndex(squadId);
            if (side >= 0) EmberArenaFeed.art(knight, side, key);
        }

        /**
         * Returns the 1.12 multiplier while the Glory window is open and 1 otherwise; every hit in
         * blow and deal applies it.
         */
        float glory(ServerLevel level) {
            return level.m_46467_() < gloryUntil ? GLORY : 1.0F;
        }

        void felled(ArenaKnightEntity knight, long now) {
            // Called when a hit kills a foe; with a 70 percent chance it opens a 60-tick window in
            // which salute() may fire.
            if (knight.m_217043_().m_188501_() < 0.7F) saluteDue = now + 60;
        }

        /** A staggered, pinned or channeling foe is worth going after. */
        static boolean prey(LivingEntity foe, long now) {
            // Used both to choose targets and to trigger the punishing lunge in open().
            return DuelReads.staggered(foe) || DuelReads.pinned(foe)
                    || DuelReads.channeling(foe, now);
        }

        // ---------------------------------------------------------------- reading incoming attacks

        private boolean read(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                             long now) {
            // Reading is off while a sponsor holds the knight or while it transforms. A move
            // already started can be dropped only in its first max(3, min(lockTick, 6)) frames,
            // for example three frames when lockTick is 0 and six when it is 10; GUARD and
            // CHALLENGE are never dropped.
            if (ArenaSponsors.held(knight)
                    || knight.phase() == ArenaKnightEntity.Phase.ASCENDING
                    || knight.phase() == ArenaKnightEntity.Phase.DEPARTING) return false;
            // A move can only be abandoned in its first few frames.
            if (move != KnightMove.NONE && (move == KnightMove.GUARD
                    || move == KnightMove.CHALLENGE
                    || now - moveStart >= Math.max(3, Math.min(move.lockTick, 6)))) return false;

            // A null tell means no attack is currently telegraphed at the knight in the window
            // DuelReads is asked about.
            DuelReads.Tell tell = DuelReads.incoming(knight, now, 2, 16);
            if (tell == null) return false;
            String sig = tell.source + "/" + tell.hitAt;
            if (sig.equals(lastRead)) return false;
            lastRead = sig;
            // The attacker must resolve to a live LivingEntity, because both the evade and the
            // guard turn toward it.
            if (!(level.m_8791_(tell.source) instanceof LivingEntity by) || !by.m_6084_()) return false;

            // One roll drives both choices. Line attacks are evaded 70 percent of the time, great
            // blows 55 and others 38, and a roll that misses the evade can still pass the guard
            // chance; a roll of 0.6 against a great blow skips the evade but guards, since 0.6 <
            // 0.85.
            double roll = knight.m_217043_().m_188500_();
            boolean line = tell.kind == DuelReads.Kind.LINE;
            double chance = line ? 0.70 : (tell.great ? 0.55 : 0.38);
            if (now >= evadeReady && roll < chance) {
                evade(level, knight, by, tell, now);
                return true;
            }
            // Line attacks can only be evaded, not guarded.
            if (!line && now >= guardReady
                    && flatDistance(knight.m_20182_(), by.m_20182_())
                    <= MELEE * reach(knight) + 3.0
                    && roll < (tell.great ? 0.85 : 0.55)) {
                // The guard needs the attacker within melee reach plus 3 blocks and has a 120-tick
                // cooldown; the current move is closed first so start begins from a clean state.
                guardReady = now + 120;
                finishMove(knight);
                turnToward(knight, by.m_20182_(), 180.0F);
                start(knight, by, KnightMove.GUARD, now);
                if (CHECK) LOGGER.info("ARENA KNIGHT {} guards against {}",
                        knight.m_19879_(), DuelReads.name(by));
                return true;
            }
            return false;
        }

        /**
         * Starts a GUARD-shaped move flagged as evading; runMove then slides the knight sideways
         * for the first frames and ripostes at frame 9.
         */
        private void evade(ServerLevel level, ArenaKnightEntity knight, LivingEntity by,
                           DuelReads.Tell tell, long now) {
            evadeReady = now + 70;
            finishMove(knight);

            Vec3 away;
            // Against a line attack the knight steps perpendicular to the line, on the side it
            // already stands on, so it never crosses the line.
            if (tell.kind == DuelReads.Kind.LINE) {
                Vec3 run = flat(tell.to.m_82546_(tell.from));
                Vec3 side = run.m_82556_() < 0.0001 ? new Vec3(1, 0, 0)
                        : new Vec3(-run.f_82481_, 0, run.f_82479_).m_82541_();
                if (flat(knight.m_20182_().m_82546_(tell.from)).m_82526_(side) < 0) side = side.m_82490_(-1);
                away = side;
            } else {
                // Against other attacks the step mixes 0.85 sideways with 0.5 away from the
                // attacker; for an attacker to the west the side is (0, 0, ±1) and the normalised
                // step is about (0.51, 0, ±0.86).
                Vec3 to = flat(knight.m_20182_().m_82546_(by.m_20182_()));
                to = to.m_82556_() < 0.0001 ? forward(knight.m_146908_()).m_82490_(-1) : to.m_82541_();
                Vec3 side = new Vec3(-to.f_82481_, 0, to.f_82479_);
                if (knight.m_217043_().m_188499_()) side = side.m_82490_(-1);
                // Slip sideways while giving ground.
                away = side.m_82490_(0.85).m_82549_(to.m_82490_(0.5)).m_82541_();
            }

            // Facing the attacker with a 180-degree turn cap lets start record that yaw as the
            // guard direction.
            turnToward(knight, by.m_20182_(), 180.0F);
            start(knight, by, KnightMove.GUARD, now);  // the sidestep plays out as a guard
            evading = true;
            evadeDir = away;
            // Remembered so the riposte at frame 9 targets the same attacker, if it is still a
            // live foe.
            riposteOn = by.m_20148_();

            sound(level, knight.m_20182_(), SoundEvents.f_11674_, 1.2F, 1.5F);
            sound(level, knight.m_20182_(), SoundEvents.f_12230_, 0.7F, 1.7F);
            level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + 1.0, knight.m_20189_(),
                    16, 0.4, 0.6, 0.4, 0.02);
            if (CHECK) LOGGER.info("ARENA KNIGHT {} steps out of {}'s {}",
                    knight.m_19879_(), DuelReads.name(by), tell.kind);
            told(knight, "knight_evade");
        }

        /** A salute shortly after felling a foe, when nobody is close. */
        private boolean salute(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                               long now) {
            // A salute needs no move in progress, an open salute window, its 400-tick cooldown
            // passed and a phase other than DEPARTING.
            if (move != KnightMove.NONE || saluteDue <= now || now < saluteReady
                    || knight.phase() == ArenaKnightEntity.Phase.DEPARTING) return false;
            // Nobody may stand within six times the knight's reach, so the salute only plays out
            // with room around it.
            if (!foes(squad, knight.m_20182_(), 6 * reach(knight)).isEmpty()) return false;

            // The window closes and Glory starts before the CHALLENGE pose, so the boost lasts 120
            // ticks from the salute itself.
            saluteDue = 0;
            saluteReady = now + 400;
            gloryUntil = now + GLORY_TICKS;
            start(knight, null, KnightMove.CHALLENGE, now);
            sound(level, knight.m_20182_(), SoundEvents.f_11699_, 1.4F, 1.2F);
            sound(level, knight.m_20182_(), SoundEvents.f_276532_, 1.2F, 1.3F);
            level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + knight.m_20206_(), knight.m_20189_(),
                    30, 0.6, 0.4, 0.6, 0.03);
            level.m_8767_(GOLD, knight.m_20185_(), knight.m_20186_() + 1.0, knight.m_20189_(),
                    24, 0.5, 0.8, 0.5, 0.0);
            if (CHECK) LOGGER.info("ARENA KNIGHT {} salutes", knight.m_19879_());
            told(knight, "knight_salute");
            return true;
        }

        // ---------------------------------------------------------------- the tick

        void tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            // Leaving steeds are discarded on time even outside live rounds, because this runs
            // before the live check returns.
            tickLeaving(level, now);

            // Outside a live round the knight does nothing else, and health is topped up only in
            // the base KNIGHT phase.
            if (!squad.sandboxLive()) {
                knight.m_21573_().m_26573_();
                // Outside a live round the knight rests at full health.
                if (knight.m_21223_() < knight.m_21233_()
                        && knight.phase() == ArenaKnightEntity.Phase.KNIGHT) {
                    knight.m_21153_(knight.m_21233_());
                }
                return;
            }

            // Statues are moved and their loss noted before anything else reads statuesUp.
            tickStatues(level, knight, now);
            // The challenge ends when it expires or the named foe is gone.
            if (noble != null && (now >= nobleUntil
                    || !(level.m_8791_(noble) instanceof LivingEntity n) || !n.m_6084_())) {
                endNoble(knight);
            }
            // Threat decays once per second, on every 20th tick.
            if (now % 20 == 0) threat.replaceAll((id, v) -> v * 0.85F);

            // Pinned, or held by a sponsor: interruptible skills break off, except mobile
            // ones when only held.
            boolean held = DuelReads.pinned(knight) || ArenaSponsors.held(knight);
            // A non-interruptible skill keeps ticking no matter what. An interruptible one keeps
            // ticking unless the knight is pinned, or is held by a sponsor while the skill is not
            // mobile; a ride therefore continues while held but not while pinned. A false return
            // from the skill ends it cleanly through endSkill.
            if (skill != null) {
                if (!skill.interruptible() || (!DuelReads.pinned(knight)
                        && !(ArenaSponsors.held(knight) && !skill.mobile()))) {
                    if (!skill.tick(level, squad, knight, now)) endSkill(level, squad, knight, now);
                    return;
                }
                // Reaching here means an interruptible skill met a pin, or a hold while not
                // mobile; it is aborted and the tick goes on with normal behaviour.
                abortSkill(level, knight, now);
            }
            // A pinned knight stands still with no move, and nothing else happens this tick.
            if (DuelReads.pinned(knight)) {
                knight.m_21573_().m_26573_();
                finishMove(knight);
                return;
            }

            // The target is refreshed on every tick, even when a read or salute takes over, so the
            // RETARGET timing keeps running.
            LivingEntity t = target(level, squad, knight, now);
            // Reacting to incoming attacks and saluting come first.
            if (read(level, squad, knight, now) || salute(level, squad, knight, now)) return;

            // Skills are considered only between moves, after the spacing time, and only on ticks
            // divisible by 5.
            if (move == KnightMove.NONE && now >= spacedAt && now % 5 == 0) {
                Skill next = choose(level, squad, knight, t, now);
                if (next != null) {
                    begin(level, knight, next, now);
                    return;
                }
            }

            // A move in progress owns the tick, and the move handles its own turning and
            // follow-ups.
            if (move != KnightMove.NONE) {
                runMove(level, squad, knight, now, t);
                return;
            }

            if (t == null) {
                knight.m_21573_().m_26573_();
                return;
            }
            // Turning toward the target goes on even during recovery, capped at 12 degrees per
            // tick.
            turnToward(knight, t.m_20182_(), 12.0F);
            if (now < openUntil || held) {
                knight.m_21573_().m_26573_();
                return;
            }
            double reach = reach(knight);
            double dist = flatDistance(knight.m_20182_(), t.m_20182_());

            // Guard against a heavy blow that is about to land.
            if (dist <= MELEE * reach + 2.0 && now >= guardReady
                    && DuelReads.greatComing(knight, now) && knight.m_217043_().m_188501_() < 0.5f) {
                // A heavy blow about to land is guarded half the time when the target is within
                // melee reach plus 2; this shares guardReady with read().
                guardReady = now + 120;
                start(knight, t, KnightMove.GUARD, now);
                return;
            }

            // When open() returns NONE, the pathing call repeats every 10 ticks, or whenever
            // m_26571_ reports true, at speed 1.25 in the Chosen form and 1.05 otherwise.
            KnightMove next = open(knight, squad, t, dist, now);
            if (next != KnightMove.NONE) {
                start(knight, t, next, now);
            } else if (now % 10 == 0 || knight.m_21573_().m_26571_()) {
                knight.m_21573_().m_5624_(t, knight.phase() == ArenaKnightEntity.Phase.CHOSEN
                        ? 1.25 : 1.05);
            }
        }

        /** Discards steeds whose leaving time has passed. */
        private void tickLeaving(ServerLevel level, long now) {
            // An explicit iterator lets entries be removed while walking the map; an entry whose
            // steed no longer resolves is removed as well.
            Iterator<Map.Entry<UUID, Long>> it = leaving.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> entry = it.next();
                if (now < entry.getValue()) continue;
                it.remove();
                if (level.m_8791_(entry.getKey()) instanceof GentlemanSteedEntity steed) {
                    level.m_8767_(ParticleTypes.f_123810_, steed.m_20185_(), steed.m_20186_() + 1.2, steed.m_20189_(),
                            30, 0.7, 0.8, 0.9, 0.04);
                    level.m_8767_(GOLD, steed.m_20185_(), steed.m_20186_() + 1, steed.m_20189_(),
                            30, 0.7, 0.7, 0.9, 0.0);
                    steed.m_146870_();
                }
            }
        }

        /**
         * When neither statue stands, statuesUp is cleared once and the statue skill is put 520
         * ticks out; otherwise the standing statues are moved round the knight.
         */
        private void tickStatues(ServerLevel level, ArenaKnightEntity knight, long now) {
            boolean v = standing(level, valor);
            boolean c = standing(level, constancy);
            if (!v && !c) {
                if (statuesUp) {
                    statuesUp = false;
                    ready.put("statues", now + 520);
                }
                return;
            }
            // The statues orbit the knight.
            orbit += 2.6;
            // The orbit radius is 2.3 blocks times the knight's size, so it widens in the Chosen
            // form.
            double r = 2.3 * knight.size(0);
            Vec3 at = knight.m_20182_();
            for (int i = 0; i < 2; i++) {
                UUID id = i == 0 ? valor : constancy;
                if (!(level.m_8791_(id == null ? knightId : id) instanceof ArenaPropEntity prop)
                        || !prop.m_6084_()) continue;
                // The second statue sits 180 degrees from the first, and each is turned tangent to
                // the circle by adding 90 degrees.
                double a = Math.toRadians(orbit + i * 180);
                prop.place(new Vec3(at.f_82479_ + Math.cos(a) * r, at.f_82480_, at.f_82481_ + Math.sin(a) * r));
                prop.m_146922_((float) Math.toDegrees(a) + 90);
                prop.m_5618_(prop.m_146908_());
            }
        }

        // ---------------------------------------------------------------- targeting

        private LivingEntity target(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                                    long now) {
            // The stored target is reused only while valid: resolvable, alive, a sandbox foe and
            // not a prop.
            LivingEntity current = target == null ? null
                    : level.m_8791_(target) instanceof LivingEntity l ? l : null;
            boolean valid = current != null && current.m_6084_() && squad.isSandboxFoe(current)
                    && !(current instanceof ArenaPropEntity);

            // Any preyed-on foe within 18 blocks forces a rescore, unless the current target is
            // prey itself.
            boolean preyNear = false;
            for (LivingEntity f : foes(squad, knight.m_20182_(), 18)) {
                if (!(f instanceof ArenaPropEntity) && prey(f, now)) { preyNear = true; break; }
            }
            if (valid && now - targetSince < RETARGET && (!preyNear || prey(current, now))) {
                return current;
            }

            LivingEntity best = null;
            double bestScore = -Double.MAX_VALUE;
            // Each foe within 96 scores minus its flat distance, +10 if prey, +0.35 per point of
            // threat, up to +6 for missing health and +4 for being the current target. A prey foe
            // 10 blocks away with 20 threat at half health scores −10 + 10 + 7 + 3 = 10.
            for (LivingEntity f : foes(squad, knight.m_20182_(), 96)) {
                double score = -flatDistance(knight.m_20182_(), f.m_20182_())
                        + (prey(f, now) ? 10 : 0)
                        + (double) threat.getOrDefault(f.m_20148_(), 0f) * 0.35
                        + (1.0 - f.m_21223_() / Math.max(1.0f, f.m_21233_())) * 6.0
                        + (f == current ? 4 : 0);
                if (score > bestScore) {
                    bestScore = score;
                    best = f;
                }
            }
            // Rescoring restarts targetSince even when the same foe wins, and clears the target
            // when no foe is in range.
            target = best == null ? null : best.m_20148_();
            targetSince = now;
            return best;
        }

        // ---------------------------------------------------------------- skill choice

        private Skill choose(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                             LivingEntity t, long now) {
            // No skill is chosen without a target or while a sponsor holds the knight.
            if (t == null || ArenaSponsors.held(knight)) return null;
            double dist = flatDistance(knight.m_20182_(), t.m_20182_());
            double roll = knight.m_217043_().m_188500_();
            boolean chosen = knight.phase() == ArenaKnightEntity.Phase.CHOSEN;

            // In the KNIGHT phase the checks run in a fixed priority: statues, court, ride,
            // flurry. Each needs its timer, and all but statues also need the shared roll to fall
            // under its bar.
            if (knight.phase() == ArenaKnightEntity.Phase.KNIGHT) {
                if (!statuesUp && ready("statues", now) && dist < 20)
                    return new StatueSkill(this, now);
                if (ready("court", now) && !foes(squad, knight.m_20182_(), 16).isEmpty() && roll < 0.6)
                    return new CourtSkill(this, knight, now);
                // Ride also needs the target at least 7 blocks away, or two or more foes within 8.
                if (ready("ride", now) && (dist >= 7 || foes(squad, knight.m_20182_(), 8).size() >= 2) && roll < 0.7)
                    return new RideSkill(this, knight, now);
                if (ready("flurry", now) && dist <= 5.5 * reach(knight) && roll < 0.8)
                    return new FlurrySkill(this, t, now);
            } else if (chosen) {
                // The Chosen form raises statues on only half of rolls and calls the court on 40
                // percent; plunge, noble and dash follow without a roll.
                if (!statuesUp && ready("statues", now) && dist < 20 && roll < 0.5)
                    return new StatueSkill(this, now);
                if (ready("court", now) && !foes(squad, knight.m_20182_(), 16).isEmpty() && roll < 0.4)
                    return new CourtSkill(this, knight, now);
                // Plunge is ready at once when the Chosen phase begins, and it takes any target
                // within 40 blocks.
                if (ready("plunge", now) && dist <= 40)
                    return new PlungeSkill(this, knight, t, now);
                // Only one challenge runs at a time; nobleChoice falls back to the current target
                // when nobody has any threat.
                if (noble == null && ready("noble", now)) {
                    LivingEntity named = nobleChoice(level, squad, knight, t);
                    if (named != null) return new NobleSkill(this, named, now);
                }
                if (ready("dash", now)) {
                    // Dash at a far target, or away out of a crowd.
                    int crowd = foes(squad, knight.m_20182_(), 4.5).size();
                    // With three or more foes within 4.5 blocks and the target under 10 away, the
                    // dash runs away from the target; with the target 10 or more away it runs at
                    // it.
                    if (dist >= 10 || crowd >= 3)
                        return new DashSkill(this, knight, t, crowd >= 3 && dist < 10, now);
                }
            }
            return null;
        }

        /** The foe with the most accumulated threat, else the current target. */
        private LivingEntity nobleChoice(ServerLevel level, NewKingEncounter squad,
                                         ArenaKnightEntity knight, LivingEntity t) {
            // Starts from the current target and replaces it only with a foe within 40 blocks
            // whose threat is above zero and strictly higher than every earlier one.
            LivingEntity best = t;
            float most = 0;
            for (LivingEntity f : foes(squad, knight.m_20182_(), 40)) {
                float v = threat.getOrDefault(f.m_20148_(), 0f);
                if (v > most) { most = v; best = f; }
            }
            return best;
        }

        // ---------------------------------------------------------------- skills

        private void begin(ServerLevel level, ArenaKnightEntity knight, Skill next, long now) {
            // Any move in progress is closed so its telegraph and pose do not overlap the skill.
            if (move != KnightMove.NONE) finishMove(knight);
            knight.m_21573_().m_26573_();
            skill = next;
            // Logged without the CHECK switch, so every skill start is recorded.
            LOGGER.info("ARENA KNIGHT {} begins {}", knight.m_19879_(), next.key);
            next.begin(level, knight, now);
        }

        /** Broken from the outside. */
        void abortSkill(ServerLevel level, ArenaKnightEntity knight, long now) {
            // The skill field is cleared before abort runs, so anything the abort triggers sees no
            // active skill.
            if (skill == null) return;
            Skill was = skill;
            skill = null;
            was.abort(level, knight, now);
            after(knight, was, now);
        }

        private void endSkill(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                              long now) {
            // Same order as abortSkill: clear the field, finish, then after() applies the
            // cooldown.
            Skill was = skill;
            skill = null;
            was.finish(level, knight, now);
            after(knight, was, now);
            // A flowing great skill ends in a follow-up strike.
            if (was.great && was.flows()) {
                // Only great skills whose flows() is true end in a FLICK or THRUST, and only when
                // the target is within melee reach.
                LivingEntity t = target(level, squad, knight, now);
                if (t != null && flatDistance(knight.m_20182_(), t.m_20182_()) <= MELEE * reach(knight)) {
                    turnToward(knight, t.m_20182_(), 180.0F);
                    start(knight, t, knight.m_217043_().m_188499_() ? KnightMove.FLICK : KnightMove.THRUST, now);
                }
            }
        }

        /**
         * Records the skill's cooldown (skipped when zero), spaces the next choice by 70 ticks for
         * great skills, grants at least six ticks of recovery, and clears the floor mark and this
         * knight's DuelReads telegraphs.
         */
        private void after(ArenaKnightEntity knight, Skill was, long now) {
            if (was.cooldown > 0) ready.put(was.key, now + was.cooldown);
            if (was.great) spacedAt = now + 70;
            openUntil = Math.max(openUntil, now + 6);
            knight.m_20242_(false);
            knight.clearMark();
            DuelReads.clear(knight.m_20148_());
        }

        // ---------------------------------------------------------------- flow / combo

        double reach(ArenaKnightEntity knight) {
            // KNIGHT reach is 1; other phases use 0.8 times the knight's size, for example 1.6 at
            // a size of 2. Most ranges in the mind are multiplied by this.
            return knight.phase() == ArenaKnightEntity.Phase.KNIGHT
                    ? 1.0 : 0.8 * knight.size(0);
        }

        private KnightMove open(ArenaKnightEntity knight, NewKingEncounter squad, LivingEntity t,
                                double dist, long now) {
            double reach = reach(knight);
            double roll = knight.m_217043_().m_188500_();

            // Punish a staggered, pinned or channeling target.
            if (t != null && prey(t, now) && dist > MELEE * reach && dist <= 11.0 * reach
                    && now >= punishReady) {
                punishReady = now + 100;
                if (CHECK) LOGGER.info("ARENA KNIGHT {} goes in for {}", knight.m_19879_(),
                        DuelReads.name(t));
                told(knight, "knight_punish");
                return KnightMove.LUNGE;
            }

            // Heavy blows answer a raised guard.
            if (t != null && dist <= MELEE * reach && DuelReads.guardOf(t, now) != null) {
                if (readyMove(KnightMove.HEAVY, now)) return KnightMove.HEAVY;
                if (readyMove(KnightMove.PLANT, now)) return KnightMove.PLANT;
            }

            // In melee one roll decides. With two or more foes close and GRAND_SPIN ready, rolls
            // under 0.6 spin; otherwise under 0.45 is FLICK, under 0.62 THRUST, under 0.76 SWEEP,
            // under 0.88 HEAVY if ready, then PLANT if ready, else FLICK. A roll of 0.8 with HEAVY
            // cooling and PLANT ready gives PLANT.
            if (dist <= MELEE * reach) {
                if (foes(squad, knight.m_20182_(), MELEE * reach + 0.5).size() >= 2
                        && readyMove(KnightMove.GRAND_SPIN, now) && roll < 0.6)
                    return KnightMove.GRAND_SPIN;
                if (roll < 0.45) return KnightMove.FLICK;
                if (roll < 0.62) return KnightMove.THRUST;
                if (roll < 0.76) return KnightMove.SWEEP;
                if (roll < 0.88 && readyMove(KnightMove.HEAVY, now)) return KnightMove.HEAVY;
                if (readyMove(KnightMove.PLANT, now)) return KnightMove.PLANT;
                return KnightMove.FLICK;
            }
            // Between 5.5 and 11 reach a ready LUNGE opens on 70 percent of rolls; outside these
            // bands the knight keeps walking.
            if (dist >= 5.5 * reach && dist <= 11.0 * reach && readyMove(KnightMove.LUNGE, now)
                    && roll < 0.7)
                return KnightMove.LUNGE;
            return KnightMove.NONE;
        }

        private KnightMove follow(ArenaKnightEntity knight, KnightMove last, double dist, long now) {
            // The chain ends at the cap, or once the target drifts beyond melee reach plus 0.8
            // blocks.
            if (chain >= MAX_CHAIN || dist > MELEE * reach(knight) + 0.8) return KnightMove.NONE;
            double r = knight.m_217043_().m_188500_();
            // Fixed combo table: FLICK usually leads to BACKHAND, BACKHAND to TWIRL or SWEEP, and
            // TWIRL to GRAND_SPIN or PLANT; a parried GUARD answers with a THRUST.
            KnightMove next = switch (last) {
                case FLICK -> r < 0.8 ? KnightMove.BACKHAND : KnightMove.NONE;
                case BACKHAND -> r < 0.6 ? KnightMove.TWIRL : r < 0.85 ? KnightMove.SWEEP : KnightMove.NONE;
                case TWIRL -> r < 0.5 ? KnightMove.GRAND_SPIN : KnightMove.PLANT;
                case THRUST -> r < 0.5 ? KnightMove.SWEEP : r < 0.8 ? KnightMove.FLICK : KnightMove.NONE;
                case SWEEP -> r < 0.35 ? KnightMove.HEAVY : KnightMove.NONE;
                case LUNGE -> r < 0.65 ? KnightMove.FLICK : KnightMove.NONE;
                case GUARD -> countered ? KnightMove.THRUST : KnightMove.NONE;
                default -> KnightMove.NONE;
            };
            // A follow-up that is still cooling ends the chain rather than being swapped for
            // another move.
            return next == KnightMove.NONE || readyMove(next, now) ? next : KnightMove.NONE;
        }

        private boolean readyMove(KnightMove m, long now) {
            // Unset move cooldowns default to 0, so a move without a recorded cooldown is ready.
            return now >= ready.getOrDefault("move." + m.name(), 0L);
        }

        /**
         * Only these five moves have cooldowns; start() records them when the move begins.
         */
        private static int moveCooldown(KnightMove m) {
            return switch (m) {
                case LUNGE -> 80;
                case GUARD -> 120;
                case GRAND_SPIN -> 90;
                case HEAVY -> 70;
                case PLANT -> 60;
                default -> 0;
            };
        }

        /**
         * Resets all per-move state, records the move's cooldown and telegraphs its first hit
         * through DuelReads at now plus firstHit. A lockTick of 0 locks the yaw from the first
         * frame.
         */
        void start(ArenaKnightEntity knight, LivingEntity t, KnightMove next, long now) {
            move = next;
            moveStart = now;
            locked = next.lockTick == 0;
            lockedYaw = knight.m_146908_();
            countered = false;
            evading = false;
            struck.clear();
            knight.m_21573_().m_26573_();
            knight.setMove(next);
            int cd = moveCooldown(next);
            if (cd > 0) ready.put("move." + next.name(), now + cd);

            int hit = firstHit(next);
            if (t != null && hit >= 0) {
                // HEAVY, GRAND_SPIN and PLANT are telegraphed with the great flag, at a range of
                // melee reach plus one block.
                boolean grand = next == KnightMove.HEAVY || next == KnightMove.GRAND_SPIN
                        || next == KnightMove.PLANT;
                DuelReads.strike(knight, t, now + hit, MELEE * reach(knight) + 1.0, grand);
            } else if (next == KnightMove.GUARD) {
                // A guard without a strike registers a 20-tick guard facing the knight's current
                // yaw.
                DuelReads.guard(knight, forward(knight.m_146908_()), now + 20);
            }
            cue((ServerLevel) knight.m_9236_(), knight, next);
        }

        void finishMove(ArenaKnightEntity knight) {
            // Closing an idle mind does nothing; otherwise the combo count resets and DuelReads
            // forgets this knight's telegraphs.
            if (move == KnightMove.NONE) return;
            move = KnightMove.NONE;
            chain = 0;
            evading = false;
            knight.setMove(KnightMove.NONE);
            DuelReads.clear(knight.m_20148_());
        }

        /**
         * For FLICK, BACKHAND, TWIRL, GRAND_SPIN and PLANT this equals the first entry of beats(),
         * so the telegraph names the frame the strike lands; other moves use their hitFrom.
         */
        private static int firstHit(KnightMove m) {
            return switch (m) {
                case FLICK, BACKHAND -> 5;
                case TWIRL -> 4;
                case GRAND_SPIN, PLANT -> 11;
                default -> m.hitFrom;
            };
        }

        private void runMove(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                             long now, LivingEntity t) {
            // Frame within the current move, counted from the tick start() ran.
            int tick = (int) (now - moveStart);
            knight.m_21573_().m_26573_();

            // Before lockTick the knight tracks the target at up to 15 degrees per tick; at
            // lockTick the yaw freezes, and later frames force the knight back to it.
            if (!locked) {
                if (t != null) turnToward(knight, t.m_20182_(), 15.0F);
                if (tick >= move.lockTick) {
                    locked = true;
                    lockedYaw = knight.m_146908_();
                }
            } else {
                face(knight, lockedYaw);
            }

            // An evade moves the knight 0.55 × reach per frame along evadeDir through frame 5,
            // then at frame 9 picks a riposte.
            if (evading && move == KnightMove.GUARD) {
                // Evasion: the sidestep, then the riposte.
                if (tick <= 5) {
                    double s = 0.55 * reach(knight);
                    knight.m_6478_(MoverType.SELF, new Vec3(evadeDir.f_82479_ * s, 0, evadeDir.f_82481_ * s));
                    if (tick % 2 == 0) level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + 0.8,
                            knight.m_20189_(), 4, 0.3, 0.4, 0.3, 0);
                }
                if (tick == 9) {
                    evading = false;
                    // The riposte is THRUST or FLICK within melee reach, LUNGE within 11 reach, or
                    // nothing, in which case the guard plays out to its end.
                    LivingEntity foe = riposteOn != null
                            && level.m_8791_(riposteOn) instanceof LivingEntity l
                            && l.m_6084_() && squad.isSandboxFoe(l) ? l : null;
                    double d = foe == null ? Double.MAX_VALUE
                            : flatDistance(knight.m_20182_(), foe.m_20182_());
                    KnightMove answer = d <= MELEE * reach(knight)
                            ? (knight.m_217043_().m_188499_() ? KnightMove.THRUST : KnightMove.FLICK)
                            : d <= 11.0 * reach(knight) ? KnightMove.LUNGE : KnightMove.NONE;
                    if (answer != KnightMove.NONE) {
                        turnToward(knight, foe.m_20182_(), 180.0F);
                        int c = chain;
                        start(knight, foe, answer, now);
                        chain = c;   // the riposte keeps the chain count
                        return;
                    }
                }
            }

            // The lunge carries the knight forward through its hit frames.
            if (move == KnightMove.LUNGE && tick >= move.hitFrom && tick < move.hitTo) {
                // The lunge covers 7 × reach blocks in total along the locked yaw, split evenly
                // across its hit frames whatever their number.
                Vec3 f = forward(lockedYaw);
                double step = 7.0 * reach(knight) / (move.hitTo - move.hitFrom);
                knight.m_6478_(MoverType.SELF, new Vec3(f.f_82479_ * step, 0, f.f_82481_ * step));
                level.m_8767_(ParticleTypes.f_123796_, knight.m_20185_(), knight.m_20186_() + 0.1,
                        knight.m_20189_(), 2, 0.2, 0.02, 0.2, 0.01);
            }

            // beats() may hold several frames, and each matching frame resolves hits once.
            for (int beat : beats(move)) {
                if (tick == beat) strike(level, squad, knight, beat);
            }

            // At the move's end chain grows by one and follow() may chain on, with the new move
            // keeping the count. Otherwise the move closes and recovery sets openUntil 14 ticks
            // ahead, or 9 in the Chosen form.
            if (tick >= move.length) {
                KnightMove last = move;
                chain++;
                KnightMove next = t == null ? KnightMove.NONE
                        : follow(knight, last, flatDistance(knight.m_20182_(), t.m_20182_()), now);
                if (next != KnightMove.NONE) {
                    int c = chain;
                    start(knight, t, next, now);
                    chain = c;
                    return;
                }
                finishMove(knight);
                openUntil = now + (knight.phase() == ArenaKnightEntity.Phase.CHOSEN
                        ? CHOSEN_RECOVERY : RECOVERY);
            }
        }

        /**
         * Frames, counted from the move's start, on which strike() resolves hits; TWIRL hits three
         * times and LUNGE four.
         */
        private static int[] beats(KnightMove m) {
            return switch (m) {
                case FLICK, BACKHAND -> new int[]{5};
                case TWIRL -> new int[]{4, 7, 10};
                case THRUST -> new int[]{10};
                case SWEEP -> new int[]{14};
                case LUNGE -> new int[]{10, 12, 14, 16};
                case GRAND_SPIN, PLANT -> new int[]{11};
                case HEAVY -> new int[]{26};
                case SPIN -> new int[]{14};
                default -> new int[0];
            };
        }

        /**
         * Base physical damage per move before phase power, Valor, Glory and motes; TWIRL is the
         * lowest and can hit the same foe on each of its three beats.
         */
        private static float damageOf(KnightMove m) {
            return switch (m) {
                case FLICK, BACKHAND -> 4.0F;
                case THRUST -> 5.0F;
                case SWEEP -> 5.0F;
                case TWIRL -> 1.5F;
                case LUNGE -> 5.5F;
                case GRAND_SPIN -> 6.5F;
                case HEAVY -> 8.0F;
                case PLANT -> 7.0F;
                case SPIN -> 5.0F;
                default -> 0.0F;
            };
        }

        /**
         * Magic part per move, dealt by blow() as a separate hit after the physical one.
         */
        private static float magicOf(KnightMove m) {
            return switch (m) {
                case FLICK, BACKHAND -> 0.8F;
                case TWIRL -> 0.4F;
                case THRUST, SWEEP -> 1.0F;
                case LUNGE -> 1.2F;
                case GRAND_SPIN -> 1.4F;
                case HEAVY -> 1.8F;
                case PLANT -> 1.6F;
                case SPIN -> 1.0F;
                default -> 0.0F;
            };
        }

        /**
         * dx and dz are the victim's offset, and half its width widens each range. along is the
         * distance ahead and angle the bearing off the facing; a foe 3 blocks straight to the side
         * has angle 90, outside both FLICK's 55 and BACKHAND's 85, unless it is within 1.2 blocks.
         */
        private static boolean inShape(KnightMove m, double dx, double dz, Vec3 f,
                                       double half, double reach) {
            double along = dx * f.f_82479_ + dz * f.f_82481_;  // forward distance, negative behind
            double distance = Math.sqrt(dx * dx + dz * dz);
            double angle = distance < 0.001 ? 0
                    : Math.toDegrees(Math.acos(Mth.m_14008_(along / distance, -1, 1)));
            return switch (m) {
                case FLICK -> distance <= MELEE * reach + half && (distance < 1.2 || angle <= 55);
                case BACKHAND -> distance <= 4.6 * reach + half && (distance < 1.2 || angle <= 85);
                case TWIRL -> distance <= 3.4 * reach + half;
                case GRAND_SPIN -> distance <= 5.2 * reach + half;
                // PLANT hits a forward strip from 0.5 blocks behind to 5.6 reach ahead and 1.6
                // reach to each side.
                case PLANT -> {
                    double across = Math.abs(-dx * f.f_82481_ + dz * f.f_82479_);
                    yield along > -0.5 && along <= 5.6 * reach + half && across <= 1.6 * reach + half;
                }
                // Other moves defer to KnightMove.inShape with offsets divided by reach, so their
                // shapes scale with the knight's size.
                default -> // other moves use their own shape
                        m.inShape(dx / reach, dz / reach, f.f_82479_, f.f_82481_, half / reach);
            };
        }

        /**
         * Resolves one beat of the current move against every foe within 9 reach, using the locked
         * yaw.
         */
        private void strike(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, int beat) {
            Vec3 f = forward(lockedYaw);
            double reach = reach(knight);
            boolean landed = false;
            for (LivingEntity victim : foes(squad, knight.m_20182_(), 9 * reach)) {
                double dx = victim.m_20185_() - knight.m_20185_();
                double dz = victim.m_20189_() - knight.m_20189_();
                double dy = victim.m_20186_() - knight.m_20186_();
                // Foes more than 2 blocks below or 3.5 reach above the knight's feet are skipped.
                if (dy < -2 || dy > 3.5 * reach) continue;
                if (!inShape(move, dx, dz, f, victim.m_20205_() / 2.0, reach)) continue;
                // Twirl may catch the same target each beat; others once per move.
                if (!struck.add(victim.m_20148_() + "/" + (move == KnightMove.TWIRL ? beat : 0))) continue;

                // Heavy blows and the plant break a raised guard.
                if ((move == KnightMove.HEAVY || move == KnightMove.PLANT)
                        && DuelReads.breakGuard(victim, knight, 30)) {
                    // The guard break is reported on its own; the blow below still follows.
                    sound(level, victim.m_20182_(), SoundEvents.f_11699_, 1.2F, 0.7F);
                    if (CHECK) LOGGER.info("ARENA KNIGHT {} breaks {}'s guard",
                            knight.m_19879_(), DuelReads.name(victim));
                    told(knight, "knight_break");
                }
                // A shove follows only a hit that landed, with strength chosen per move; FLICK
                // lifts more than it pushes.
                if (blow(this, level, squad, knight, victim, damageOf(move), magicOf(move))) {
                    landed = true;
                    switch (move) {
                        case FLICK -> shove(victim, knight.m_20182_(), 0.25, 0.32);
                        case BACKHAND, SWEEP -> shove(victim, knight.m_20182_(), 0.60, 0.08);
                        case TWIRL -> shove(victim, knight.m_20182_(), 0.20, 0.05);
                        case GRAND_SPIN, HEAVY -> shove(victim, knight.m_20182_(), 0.95, 0.20);
                        case PLANT -> shove(victim, knight.m_20182_(), 0.35, 0.45);
                        default -> shove(victim, knight.m_20182_(), 0.60, 0.08);
                    }
                }
            }
            // Effects play once per beat whether or not anything was hit; landed adds a hit sound.
            impact(level, knight, f, beat, landed);
        }

        /** Sound and particles for a strike beat. */
        private void impact(ServerLevel level, ArenaKnightEntity knight, Vec3 f, int beat, boolean landed) {
            double x = knight.m_20185_(), y = knight.m_20186_(), z = knight.m_20189_();
            double reach = reach(knight);
            Vec3 at = new Vec3(x, y, z);
            switch (move) {
                case FLICK, BACKHAND, SWEEP -> {
                    // A fan of slash particles across the blade's arc.
                    sound(level, at, SoundEvents.f_12317_, 1.2F, move == KnightMove.FLICK ? 1.3F : 0.9F);
                    for (int i = 0; i < 5; i++) {
                        // Five particles fan from −0.84 to +0.84 radians around the facing, 2.8
                        // reach out.
                        double a = Math.atan2(f.f_82481_, f.f_82479_) + (i - 2) * 0.42;
                        level.m_8767_(ParticleTypes.f_123766_, x + Math.cos(a) * 2.8 * reach,
                                y + 1.3 * reach, z + Math.sin(a) * 2.8 * reach, 1, 0, 0, 0, 0);
                    }
                }
                case TWIRL, GRAND_SPIN, SPIN -> {
                    // A ring of slash particles, and petals for the grand spin.
                    sound(level, at, SoundEvents.f_12317_, 1.4F, move == KnightMove.TWIRL ? 1.2F : 0.7F);
                    int n = move == KnightMove.TWIRL ? 6 : 12;
                    for (int i = 0; i < n; i++) {
                        // Adding the beat number turns the ring a little on each beat, so
                        // successive twirl rings are offset.
                        double a = Math.PI * 2 * i / n + beat;
                        double r = (move == KnightMove.TWIRL ? 2.2 : 3.6) * reach;
                        level.m_8767_(ParticleTypes.f_123766_, x + Math.cos(a) * r, y + 1.1 * reach,
                                z + Math.sin(a) * r, 1, 0, 0, 0, 0);
                    }
                    if (move == KnightMove.GRAND_SPIN) level.m_8767_(PETAL, x, y + 1.2 * reach, z,
                            30, 2.4 * reach, 0.4, 2.4 * reach, 0);
                }
                case THRUST, LUNGE -> {
                    // The thrust tip sits 3.4 reach ahead and 1.4 reach up; the thrust sound plays
                    // only on the first beat, so a lunge's four beats do not repeat it.
                    Vec3 tip = at.m_82549_(f.m_82490_(3.4 * reach)).m_82520_(0, 1.4 * reach, 0);
                    if (beat == firstHit(move)) sound(level, at, SoundEvents.f_12316_, 1.2F, 0.8F);
                    level.m_8767_(ParticleTypes.f_123797_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 10, 0.3, 0.2, 0.3, 0.2);
                }
                case HEAVY, PLANT -> {
                    // The heavy blow lands: a crack and a cloud of ground debris.
                    Vec3 p = at.m_82549_(f.m_82490_(3.6 * reach));
                    sound(level, p, SoundEvents.f_11668_, 1.0F, 0.55F);
                    sound(level, p, SoundEvents.f_11913_, 0.6F, 1.3F);
                    // Debris uses the block half a block below the impact point, so the particles
                    // match the floor.
                    BlockState ground = level.m_8055_(BlockPos.m_274561_(p.f_82479_, y - 0.5, p.f_82481_));
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), p.f_82479_, y + 0.1, p.f_82481_,
                            40, 1.2, 0.1, 1.2, 0.2);
                    level.m_8767_(ParticleTypes.f_123797_, p.f_82479_, y + 0.3, p.f_82481_, 20, 1.0, 0.2, 1.0, 0.3);
                }
                default -> {
                }
            }
            if (landed) sound(level, at, SoundEvents.f_12316_, 0.8F, 0.9F + knight.m_217043_().m_188501_() * 0.2F);
        }

        private void cue(ServerLevel level, ArenaKnightEntity knight, KnightMove next) {
            // Cue sound per move, played as the move starts, with a low pitch for the two heavy
            // blows.
            SoundEvent sound = switch (next) {
                case GUARD -> SoundEvents.f_12346_;
                case HEAVY, PLANT -> SoundEvents.f_11676_;
                case LUNGE -> SoundEvents.f_12516_;
                case TWIRL, GRAND_SPIN -> SoundEvents.f_11674_;
                default -> SoundEvents.f_11677_;
            };
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(), sound,
                    SoundSource.HOSTILE, 1.0F, next == KnightMove.HEAVY || next == KnightMove.PLANT ? 0.6F : 1.0F);
        }

        // ---------------------------------------------------------------- taking & giving

        float motesDealt() {
            // Each mote adds 3 percent to damage dealt, so 5 motes give 1.15.
            return 1 + MOTE_SHARE * motes;
        }

        float incoming(ArenaKnightEntity knight, DamageSource source, float amount, long now) {
            // Every source is recorded, including ones that later skip mitigation, and the
            // attacker's threat grows by the raw amount.
            lastBlow = source;
            Entity by = source.m_7639_();
            if (by != null && by != knight) threat.merge(by.m_20148_(), amount, Float::sum);
            // Unmitigable and true damage skip every reduction below.
            if (DamageTraits.unmitigable(source) || TrueDamageService.isTrueDamage(source)) return 1.0F;

            // Reductions multiply: with 5 motes, riding and Constancy standing, 0.85 × 0.5 × 0.75
            // ≈ 0.32. The mote part stops at zero from 34 motes on.
            float m = Math.max(0.0F, 1.0F - MOTE_SHARE * motes);
            if (skill != null) m *= skill.incoming(knight, source, now);
            if (knight.m_9236_() instanceof ServerLevel level && standing(level, constancy)) m *= CONSTANCY_TAKEN;
            // The named foe's hits are reduced only while the challenge window lasts.
            if (noble != null && by != null && noble.equals(by.m_20148_()) && now < nobleUntil)
                m *= NOBLE_TAKEN;

            // Frontal hits during a twirl or a guard are parried.
            int tick = (int) (now - moveStart);
            // Frontal hits in TWIRL frames 0 to 10 keep 30 percent and in GUARD frames 4 to 20
            // keep 40 percent; both mark the move countered.
            boolean frontal = by != null && front(knight, by);
            if (frontal && (move == KnightMove.TWIRL && tick <= 10
                    || move == KnightMove.GUARD && tick >= 4 && tick <= 20)) {
                m *= move == KnightMove.TWIRL ? 0.30F : 0.40F;
                countered = true;
                parried(knight, by);
            }
            return m;
        }

        /**
         * A hit counts as frontal when the attacker lies within about 72 degrees of the facing
         * (dot product at least 0.3), or stands on the knight's own spot.
         */
        private static boolean front(ArenaKnightEntity knight, Entity by) {
            Vec3 to = flat(by.m_20182_().m_82546_(knight.m_20182_()));
            if (to.m_82556_() < 0.0001) return true;
            return forward(knight.m_146908_()).m_82526_(to.m_82541_()) >= 0.3;
        }

        /** Parry feedback: sounds, particles and a client cue. */
        private void parried(ArenaKnightEntity knight, Entity by) {
            if (!(knight.m_9236_() instanceof ServerLevel level)) return;
            // Sparks appear one block from the knight toward the attacker, at 60 percent of the
            // knight's height.
            Vec3 to = flat(by.m_20182_().m_82546_(knight.m_20182_()));
            to = to.m_82556_() < 0.0001 ? forward(knight.m_146908_()) : to.m_82541_();
            double h = knight.m_20206_() * 0.6;
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_12346_, SoundSource.HOSTILE, 1.1F, 0.9F);
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11669_, SoundSource.HOSTILE, 0.6F, 1.7F);
            level.m_8767_(ParticleTypes.f_123808_, knight.m_20185_() + to.f_82479_, knight.m_20186_() + h,
                    knight.m_20189_() + to.f_82481_, 14, 0.15, 0.25, 0.15, 0.3);

            // The client cue goes to players tracking the knight.
            ModMessages.sendToTrackingEntity(new LancePackets.Cue(knight.m_19879_(), 1, 0), knight);
        }

        // ---------------------------------------------------------------- the statues share its damage

        void mirror(ServerLevel level, ArenaKnightEntity knight, float amount) {
            // When both statues stand, a coin flip picks which one takes the mirrored damage.
            boolean v = standing(level, valor);
            boolean c = standing(level, constancy);
            if (!v && !c) return;
            UUID pick = v && c ? (knight.m_217043_().m_188499_() ? valor : constancy)
                    : v ? valor : constancy;
            if (level.m_8791_(pick) instanceof ArenaPropEntity prop) {
                // The amount is handed to the statue with a damage source built from the level;
                // the sparks show on every mirror.
                prop.mirrored(level.m_269111_().m_269264_(), amount);
                // A statue that breaks is announced.
                level.m_8767_(ParticleTypes.f_123797_, prop.m_20185_(), prop.m_20186_() + 1.2,
                        prop.m_20189_(), 6, 0.2, 0.4, 0.2, 0.2);
                // The break effects play only when the statue fails the m_6084_ check after taking
                // the amount.
                if (!prop.m_6084_()) {
                    level.m_6263_(null, prop.m_20185_(), prop.m_20186_(), prop.m_20189_(),
                            SoundEvents.f_11983_, SoundSource.HOSTILE, 1.4F, 0.7F);
                    level.m_6263_(null, prop.m_20185_(), prop.m_20186_(), prop.m_20189_(),
                            SoundEvents.f_144050_, SoundSource.HOSTILE, 1.2F, 0.8F);
                    level.m_8767_(GOLD, prop.m_20185_(), prop.m_20186_() + 1.0, prop.m_20189_(),
                            40, 0.4, 0.8, 0.4, 0);
                }
            }
        }

        // ---------------------------------------------------------------- the lethal blow

        /** Returns true if the blow was swallowed into a transformation. */
        boolean lethal(ServerLevel level, ArenaKnightEntity knight, long now) {
            // Swallows the blow in every listed phase: the first lethal blow starts the ascent,
            // the second starts the departure, and any blow during either is absorbed.
            switch (knight.phase()) {
                case KNIGHT -> {
                    clearAll(level, knight, now);
                    begin(level, knight, new AscendSkill(this, now), now);
                    return true;
                }
                case ASCENDING, DEPARTING -> {
                    return true;   // mid-transformation: shielded, and not answered twice
                }
                case CHOSEN -> {
                    clearAll(level, knight, now);
                    begin(level, knight, new RadianceSkill(this, now), now);
                    return true;
                }
            }
            // Reached only if the phase matches none of the cases.
            return false;
        }

        /** Clears every skill, move, statue and mark before a transformation. */
        private void clearAll(ServerLevel level, ArenaKnightEntity knight, long now) {
            // Aborts without after(), so no cooldown or spacing is recorded for the interrupted
            // skill.
            if (skill != null) {
                Skill was = skill;
                skill = null;
                was.abort(level, knight, now);
            }
            finishMove(knight);
            knight.m_20242_(false);
            knight.clearMark();
            if (knight.m_20159_()) knight.m_8127_();
            breakStatues(level);
            endNoble(knight);
            DuelReads.clear(knight.m_20148_());
            DuelReads.unpin(knight);
        }

        void breakStatues(ServerLevel level) {
            // Discards each statue that still resolves, then clears both ids and the flag even if
            // neither resolved.
            for (UUID id : new UUID[]{valor, constancy}) {
                if (id != null && level.m_8791_(id) instanceof ArenaPropEntity prop) {
                    level.m_8767_(GOLD, prop.m_20185_(), prop.m_20186_() + 1.0, prop.m_20189_(),
                            30, 0.4, 0.8, 0.4, 0);
                    prop.m_146870_();
                }
            }
            valor = constancy = null;
            statuesUp = false;
        }

        void endNoble(ArenaKnightEntity knight) {
            // Ending the challenge resets the knight's target and stack display and keeps the
            // noble timer at least 300 ticks ahead.
            if (noble == null) return;
            noble = null;
            knight.setSkillTarget(-1);
            knight.setChallengeStacks(0);
            ready.put("noble", Math.max(ready.getOrDefault("noble", 0L),
                    knight.m_9236_().m_46467_() + 300));
        }

        // ---------------------------------------------------------------- steeds

        GentlemanSteedEntity callSteed(ServerLevel level, ArenaKnightEntity knight, Vec3 at, float yaw) {
            // Returns null when the entity cannot be created or the level will not add it; callers
            // must handle a missing steed.
            GentlemanSteedEntity steed = ModEntityTypes.GENTLEMAN_STEED.get().m_20615_(level);
            if (steed == null) return null;
            steed.setLook(GentlemanSteedEntity.Look.BLESSED);
            steed.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
            if (!level.m_7967_(steed)) return null;
            steed.standAt(at, yaw);
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_,
                    30, 0.7, 0.8, 0.9, 0.05);
            level.m_8767_(GOLD, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 24, 0.7, 0.7, 0.9, 0);
            sound(level, at, SoundEvents.f_11972_, 2.5F, 1.2F);
            return steed;
        }

        /** The steed gallops away and is discarded a moment later. */
        void releaseSteed(ServerLevel level, GentlemanSteedEntity steed, long now) {
            // The steed heads 12 blocks along its heading, and tickLeaving discards it 16 ticks
            // later.
            if (steed == null || !steed.m_6084_()) return;
            steed.clearAim();
            Vec3 away = steed.m_20182_().m_82549_(steed.heading().m_82490_(12));
            steed.gallopTo(away, steed.m_146908_(), 0.9);
            leaving.put(steed.m_20148_(), now + 16);
        }

        // ---------------------------------------------------------------- cleanup

        void dispose(ServerLevel level) {
            // The skill is aborted only if the knight still resolves; leaving steeds, statues,
            // heart and dais are discarded by id, and each non-null id is released from
            // DulcineaDaisEntity.hold.
            if (skill != null && level.m_8791_(knightId) instanceof ArenaKnightEntity knight) {
                Skill was = skill;
                skill = null;
                was.abort(level, knight, level.m_46467_());
            }
            for (UUID id : leaving.keySet()) {
                Entity e = level.m_8791_(id);
                if (e != null) e.m_146870_();
            }
            leaving.clear();
            for (UUID id : new UUID[]{valor, constancy, heart, dais}) {
                Entity e = id == null ? null : level.m_8791_(id);
                if (e != null) e.m_146870_();
                if (id != null) DulcineaDaisEntity.hold(id, false);
            }
        }
    }

    // =====================================================================================
    //  Skills
    // =====================================================================================

    static abstract class Skill {
        /**
         * The owning mind; skills write its statue, noble, dais and ready fields directly.
         */
        final Mind mind;
        /**
         * Key for the ready() timer that after() sets, and the name skillKey reports.
         */
        final String key;
        /**
         * Great skills space the next choice by 70 ticks and may end in a follow-up strike.
         */
        final boolean great;
        /**
         * Start tick; elapsed() counts from here.
         */
        final long start;
        /**
         * Not final, so a skill can change it before after() reads it, as the Court does when
         * broken.
         */
        int cooldown;

        Skill(Mind mind, String key, boolean great, long start, int cooldown) {
            this.mind = mind;
            this.key = key;
            this.great = great;
            this.start = start;
            this.cooldown = cooldown;
        }

        /** Starting animation and setup. */
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
        }

        /** True while the skill continues. */
        abstract boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now);

        /** Clean ending. */
        void finish(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.NONE);
        }

        /** Ended from the outside. */
        void abort(ServerLevel level, ArenaKnightEntity knight, long now) {
            finish(level, knight, now);
        }

        /** Damage taken multiplier while the skill is live. */
        float incoming(ArenaKnightEntity knight, DamageSource source, long now) {
            return 1.0F;
        }

        /**
         * Reported through ArenaKnightBrain.steadfast only in the KNIGHT phase, since every other
         * phase counts as steadfast already.
         */
        boolean steadfast() {
            return false;
        }

        /**
         * False keeps the skill ticking through pins, holds and veto.
         */
        boolean interruptible() {
            return true;
        }

        /** Skills that may keep running while a sponsor holds the knight. */
        boolean mobile() {
            return false;
        }

        /** Whether a great skill chains into a follow-through strike. */
        boolean flows() {
            return true;
        }

        /**
         * Ticks since the skill began; an int suffices for the few hundred ticks a skill lasts.
         */
        int elapsed(long now) {
            return (int) (now - start);
        }

        /** The key reported for the skill right now. */
        String keyNow() {
            return key;
        }
    }

    // ---------------------------------------------------------------- Statues

    static final class StatueSkill extends Skill {
        /**
         * A cooldown of 0 makes after() record nothing; the next use is gated by statuesUp and by
         * the 520-tick timer that tickStatues sets once both statues fall.
         */
        StatueSkill(Mind mind, long now) {
            super(mind, "statues", true, now, 0);
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.SUMMON);
            sound(level, knight.m_20182_(), SoundEvents.f_11700_, 1.4F, 1.1F);
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            int t = elapsed(now);
            // Statues appear 16 frames into the SUMMON animation, and the skill ends when that
            // animation's length is reached.
            if (t == 16) raise(level, knight);
            return t < KnightMove.SUMMON.length;
        }

        private void raise(ServerLevel level, ArenaKnightEntity knight) {
            // Each statue gets 22.4 percent of the knight's max health, 60.48 at 270.
            float health = knight.m_21233_() * 0.224F;
            for (int i = 0; i < 2; i++) {
                ArenaPropEntity prop = ModEntityTypes.ARENA_PROP.get().m_20615_(level);
                if (prop == null) continue;
                ArenaPropEntity.Kind kind = i == 0 ? ArenaPropEntity.Kind.VALOR
                        : ArenaPropEntity.Kind.CONSTANCY;
                double a = Math.toRadians(mind.orbit + i * 180);
                // Spawned 2.3 blocks out on the current orbit angle; tickStatues then scales the
                // radius by size.
                Vec3 at = knight.m_20182_().m_82520_(Math.cos(a) * 2.3, 0, Math.sin(a) * 2.3);
                prop.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                prop.setup(kind, knight, health);
                // An id is stored only for a statue the level accepted.
                if (level.m_7967_(prop)) {
                    if (i == 0) mind.valor = prop.m_20148_();
                    else mind.constancy = prop.m_20148_();
                    level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                            24, 0.3, 0.8, 0.3, 0.04);
                    level.m_8767_(GOLD, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 20, 0.3, 0.8, 0.3, 0);
                }
            }
            mind.statuesUp = true;
            sound(level, knight.m_20182_(), SoundEvents.f_276532_, 1.6F, 0.9F);
            sound(level, knight.m_20182_(), SoundEvents.f_12447_, 1.4F, 0.6F);
        }
    }

    // ---------------------------------------------------------------- Flurry

    static final class FlurrySkill extends Skill {
        /**
         * Jabs land at elapsed 6, 10, ..., 46, eleven in all, and the closing flick at 50.
         */
        private static final int FIRST = 6;
        private static final int EVERY = 4;   // jabs every four ticks
        private static final int JABS = 11;
        private static final int LAST = 50;   // flick

        private final UUID mark;

        FlurrySkill(Mind mind, LivingEntity target, long now) {
            // Cooldown 240 ticks.
            super(mind, "flurry", true, now, 240);
            mark = target.m_20148_();
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.FLURRY);
            if (level.m_8791_(mark) instanceof LivingEntity t) {
                // The first jab is telegraphed as a non-great strike at range 5.5.
                DuelReads.strike(knight, t, now + FIRST, 5.5, false);
            }
            sound(level, knight.m_20182_(), SoundEvents.f_11674_, 1.2F, 1.3F);
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            int t = elapsed(now);
            LivingEntity target = level.m_8791_(mark) instanceof LivingEntity l && l.m_6084_() ? l : null;

            // Close in to a short distance and hold it.
            if (target != null && t < LAST) {
                // The knight turns at 6 degrees per tick and steps 0.10 blocks a tick while more
                // than 2.6 blocks from the mark.
                turnToward(knight, target.m_20182_(), 6.0F);
                if (flatDistance(knight.m_20182_(), target.m_20182_()) > 2.6) {
                    Vec3 f = forward(knight.m_146908_());
                    knight.m_6478_(MoverType.SELF, new Vec3(f.f_82479_ * 0.10, 0, f.f_82481_ * 0.10));
                }
            }

            // At elapsed 44 the flick is telegraphed as a great strike landing 6 ticks later, at
            // elapsed 50.
            if (t == LAST - 6 && target != null)
                DuelReads.strike(knight, target, now + FIRST, 5.5, true);

            // The jab index k = (t − 6) / 4 runs from 0 to 10.
            if (t >= FIRST && t < LAST && (t - FIRST) % EVERY == 0) {
                jab(level, squad, knight, (t - FIRST) / EVERY);
            }
            if (t == LAST) flick(level, squad, knight);
            return t < KnightMove.FLURRY.length;
        }

        /**
         * Collects foes within radius plus half their width and within halfAngle of the facing;
         * anyone within 1.2 blocks counts whatever the angle.
         */
        private List<LivingEntity> inFront(NewKingEncounter squad, ArenaKnightEntity knight,
                                           double radius, double halfAngle) {
            Vec3 f = forward(knight.m_146908_());
            List<LivingEntity> out = new ArrayList<>();
            for (LivingEntity foe : foes(squad, knight.m_20182_(), radius + 1)) {
                Vec3 to = flat(foe.m_20182_().m_82546_(knight.m_20182_()));
                double d = to.m_82553_();
                if (d > radius + foe.m_20205_() / 2.0) continue;
                if (d > 1.2 && Math.toDegrees(Math.acos(Mth.m_14008_(f.m_82526_(to.m_82541_()), -1, 1))) > halfAngle)
                    continue;
                out.add(foe);
            }
            return out;
        }

        /** One jab of the flurry; the fourth and eighth also slow and may stagger. */
        private void jab(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, int k) {
            double reach = mind.reach(knight);
            Vec3 f = forward(knight.m_146908_());
            // The tip sways from side to side: k = 0, 1, 2, 3 give +0.25, −0.35, +0.45, −0.25
            // blocks, and the height steps by 0.15 in the same cycle of three.
            double sway = (k % 2 == 0 ? 1 : -1) * (0.25 + 0.1 * (k % 3));
            Vec3 tip = knight.m_20182_().m_82549_(f.m_82490_(3.4 * reach))
                    .m_82549_(new Vec3(-f.f_82481_, 0, f.f_82479_).m_82490_(sway))
                    .m_82520_(0, 1.3 + 0.15 * (k % 3), 0);
            level.m_8767_(ParticleTypes.f_123797_, tip.f_82479_, tip.f_82480_, tip.f_82481_, 6, 0.15, 0.15, 0.15, 0.25);
            level.m_8767_(PETAL, tip.f_82479_, tip.f_82480_, tip.f_82481_, 4, 0.3, 0.2, 0.3, 0);
            sound(level, knight.m_20182_(), SoundEvents.f_12318_, 0.9F, 1.1F + 0.04F * k);

            // Jabs 3 and 7, at elapsed 18 and 34, are the control jabs.
            boolean control = k == 3 || k == 7;
            for (LivingEntity foe : inFront(squad, knight, 5.0 * reach, 34)) {
                if (!blow(mind, level, squad, knight, foe, 2.0F, 0.8F)) continue;
                shove(foe, knight.m_20182_(), 0.08, 0);
                if (control) {
                    // Each foe hit by a control jab gets a 24-tick effect at amplifier 2, applied
                    // with the knight as source.
                    foe.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 24, 2, false, true), knight);
                    // Only bosses and champions without super armor are staggered.
                    if (!NewKingAbilityRuntime.hasSuperArmor(foe) && !ArenaKnightBrain.superArmor(foe)
                            && (foe instanceof NewKingBossEntity
                                || foe instanceof OldKingdomLegionEntity legion && legion.isChampion())) {
                        // The stagger points from the knight to the foe, falling back to the
                        // knight's facing when they overlap.
                        Vec3 dir = flat(foe.m_20182_().m_82546_(knight.m_20182_()));
                        DuelReads.stagger(foe, 8, foe.m_20182_().m_82520_(0, 1, 0),
                                dir.m_82556_() < 0.0001 ? f : dir.m_82541_(), true);
                    }
                }
            }
            // The control sound plays even if nobody was hit.
            if (control) {
                sound(level, knight.m_20182_(), SoundEvents.f_12314_, 1.0F, 0.9F);
            }
        }

        /** The closing flick: a wider arc and a harder push. */
        private void flick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight) {
            double reach = mind.reach(knight);
            // Wider (45 degrees, 5.2 reach) and harder than a jab: 4 base plus 2 magic, with lift
            // on the shove.
            for (LivingEntity foe : inFront(squad, knight, 5.2 * reach, 45)) {
                if (blow(mind, level, squad, knight, foe, 4.0F, 2.0F))
                    shove(foe, knight.m_20182_(), 0.40, 0.6);
            }
            Vec3 f = forward(knight.m_146908_());
            Vec3 at = knight.m_20182_().m_82549_(f.m_82490_(3.0 * reach));
            level.m_8767_(PETAL, at.f_82479_, at.f_82480_ + 1.5, at.f_82481_, 40, 1.2, 1.0, 1.2, 0);
            level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_ + 1.6, at.f_82481_, 1, 0, 0, 0, 0);
            sound(level, knight.m_20182_(), SoundEvents.f_12317_, 1.5F, 1.4F);
            sound(level, knight.m_20182_(), SoundEvents.f_12313_, 1.2F, 0.8F);
        }
    }

    // ---------------------------------------------------------------- Ride

    static final class RideSkill extends Skill {
        /**
         * CALL waits at most 18 ticks for the steed, AIM lasts 8, the leap moves after frame 4 and
         * touches down at 21, RUNOUT lasts 9 and DISMOUNT 12; the cleave pose starts 5 ticks
         * before touchdown.
         */
        private static final int CALL_MAX = 18;
        private static final int AIM = 8;
        private static final int RUNOUT = 9;
        private static final int DISMOUNT = 12;
        private static final int LIFT_OFF = 4;
        private static final int TOUCHDOWN = 21;
        private static final int CLEAVE_LEAD = 5;
        /**
         * Jumps per set; a set with any hit adds three more, up to nine.
         */
        private static final int JUMPS = 3;
        private static final int MAX_JUMPS = 9;

        private enum Stage { CALL, AIM, LEAP, RUNOUT, DISMOUNT }

        /**
         * tick() dispatches on stage, and each stage times itself from stageStart.
         */
        private Stage stage = Stage.CALL;
        private long stageStart;
        private UUID steedId;
        private int jump;
        private int total = JUMPS;
        /**
         * Hits landed in the current set by landings and cleaves; it decides whether the set is
         * extended.
         */
        private int setHits;
        private Vec3 from;
        private Vec3 landing;
        private UUID mark;
        /**
         * Tick the cleave pose began, or −1; the cleave lands RIDE_CLEAVE.hitFrom ticks later.
         */
        private long cleaveAt = -1;
        /**
         * Foes already leapt at, so later landings favour others.
         */
        private final Set<UUID> chosen = new HashSet<>();   // foes already leapt at
        /**
         * Victims of the current cleave, cleared at each cleave.
         */
        private final Set<UUID> cleft = new HashSet<>();

        RideSkill(Mind mind, ArenaKnightEntity knight, long now) {
            // Cooldown 420 ticks.
            super(mind, "ride", true, now, 420);
            stageStart = now;
        }

        private boolean heavy() {
            // Every third jump is heavy, at jump indexes 2, 5 and 8, with a wider radius, a higher
            // arc, more damage and a cleave.
            return (jump + 1) % 3 == 0;
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.NONE);
            // The steed appears 5 blocks out at 120 degrees from the facing, clamped into the
            // arena when the encounter resolves, then gallops to the knight's side.
            Vec3 side = forward(knight.m_146908_() + 120).m_82490_(5);
            NewKingEncounter squad = squad();
            Vec3 at = squad == null ? knight.m_20182_().m_82549_(side)
                    : NewKingChampionAbilityRuntime.clampToArena(squad, knight.m_20182_().m_82549_(side));
            GentlemanSteedEntity steed = mind.callSteed(level, knight, at, knight.m_146908_());
            if (steed != null) {
                steedId = steed.m_20148_();
                steed.gallopTo(knight.m_20182_().m_82549_(forward(knight.m_146908_() + 90).m_82490_(1.2)),
                        knight.m_146908_(), 1.3);
            }
            sound(level, knight.m_20182_(), SoundEvents.f_215702_.get(0).m_203334_(), 1.4F, 1.1F);
        }

        private NewKingEncounter squad() {
            return NewKingEncounterManager.encounter(mind.squadId).orElse(null);
        }

        private GentlemanSteedEntity steed(ServerLevel level) {
            return steedId != null && level.m_8791_(steedId) instanceof GentlemanSteedEntity s
                    && s.m_6084_() ? s : null;
        }

        @Override
        float incoming(ArenaKnightEntity knight, DamageSource source, long now) {
            // Half damage for the whole skill, including the call before mounting.
            return RIDE_TAKEN;
        }

        @Override
        boolean steadfast() {
            return stage != Stage.CALL;   // steadfast once mounted
        }

        @Override
        boolean mobile() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            // Frame within the current stage.
            int t = (int) (now - stageStart);
            GentlemanSteedEntity steed = steed(level);
            // Losing the steed ends the skill; finish then dismounts the knight and releases
            // whatever remains.
            if (steed == null) return false;

            // The cleave resolves only on heavy jumps; the pose shows on every jump and clears
            // after RIDE_CLEAVE.length.
            if (cleaveAt >= 0 && now - cleaveAt == KnightMove.RIDE_CLEAVE.hitFrom && heavy())
                cleave(level, squad, knight);
            if (cleaveAt >= 0 && now - cleaveAt >= KnightMove.RIDE_CLEAVE.length) {
                cleaveAt = -1;
                knight.setMove(KnightMove.NONE);
            }

            switch (stage) {
                case CALL -> {
                    knight.m_21573_().m_26573_();
                    // Mounts when the steed arrives, or after 18 ticks at the latest.
                    if (steed.arrived() || t >= CALL_MAX) mount(level, steed, knight, now);
                }
                case AIM -> {
                    // During AIM the steed runs toward the landing, then LEAP begins.
                    steed.runToward(landing, 0.55, 16);
                    if (t >= AIM) next(Stage.LEAP, level, squad, knight, steed, now);
                }
                case LEAP -> leap(level, squad, knight, steed, t, now);
                case RUNOUT -> {
                    // Run out after landing, slowing down.
                    double pace = 0.7 * (1.0 - 0.6 * t / RUNOUT);
                    // Pace falls from 0.7 to 0.28 over the runout, toward a clamped point 4 blocks
                    // ahead.
                    steed.runToward(NewKingChampionAbilityRuntime.clampToArena(squad,
                            steed.m_20182_().m_82549_(steed.heading().m_82490_(4))), pace, 10);
                    // Waits for any cleave pose to finish before moving on.
                    if (t >= RUNOUT && cleaveAt < 0) {
                        jump++;
                        // A set that hit anyone earns three more jumps, up to the cap.
                        if (jump == total && total < MAX_JUMPS && setHits > 0) {
                            // A first set of three with one hit raises total to 6; a second set
                            // with a hit makes 9, after which no extension happens.
                            total += JUMPS;
                            setHits = 0;
                            sound(level, steed.m_20182_(), SoundEvents.f_11972_, 3.0F, 1.3F);
                        }
                        next(jump < total ? Stage.AIM : Stage.DISMOUNT, level, squad, knight, steed, now);
                    }
                }
                case DISMOUNT -> {
                    // The skill ends 12 ticks after dismounting.
                    return t < DISMOUNT;
                }
            }
            return true;
        }

        private void mount(ServerLevel level, GentlemanSteedEntity steed, ArenaKnightEntity knight,
                           long now) {
            // Mounting sets the steed's action and seats the knight; AIM then picks the first
            // landing when the encounter resolves.
            steed.ridden();
            steed.setAction(2);
            knight.m_7998_(steed, true);
            level.m_8767_(ParticleTypes.f_123810_, steed.m_20185_(), steed.m_20186_() + 1.8,
                    steed.m_20189_(), 24, 0.6, 0.6, 0.8, 0.05);
            sound(level, steed.m_20182_(), SoundEvents.f_12034_, 1.5F, 0.9F);
            NewKingEncounter squad = squad();
            if (squad != null) next(Stage.AIM, level, squad, knight, steed, now);
        }

        private void next(Stage to, ServerLevel level, NewKingEncounter squad,
                          ArenaKnightEntity knight, GentlemanSteedEntity steed, long now) {
            stage = to;
            stageStart = now;
            switch (to) {
                case AIM -> {
                    chooseLanding(level, squad, knight, steed, now);
                    steed.setAction(2);
                }
                case LEAP -> {
                    from = steed.m_20182_();
                    steed.setAction(4);
                }
                case RUNOUT -> steed.setAction(2);
                // The knight drops 1.6 blocks to the steed's side at the steed's height, and the
                // steed is released.
                case DISMOUNT -> {
                    // The knight steps down beside the steed, which then runs off.
                    knight.m_8127_();
                    knight.setMove(KnightMove.NONE);
                    Vec3 at = steed.m_20182_().m_82549_(forward(steed.m_146908_() + 90).m_82490_(1.6));
                    knight.m_6021_(at.f_82479_, steed.m_20186_(), at.f_82481_);
                    level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_,
                            12, 0.5, 0.1, 0.5, 0.02);
                    mind.releaseSteed(level, steed, now);
                }
            }
        }

        private void chooseLanding(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                                   GentlemanSteedEntity steed, long now) {
            // Prefer foes not yet leapt at.
            List<LivingEntity> fresh = new ArrayList<>();
            // Foes within 48 split into fresh and already chosen; fresh ones are used when there
            // are no repeats or on 70 percent of rolls, otherwise repeats.
            List<LivingEntity> again = new ArrayList<>();
            for (LivingEntity f : foes(squad, knight.m_20182_(), 48)) {
                (chosen.contains(f.m_20148_()) ? again : fresh).add(f);
            }
            List<LivingEntity> pool = !fresh.isEmpty() && (again.isEmpty()
                    || knight.m_217043_().m_188501_() < 0.7F) ? fresh : again;
            // A random foe from the pool; with none, the steed lands 10 blocks along its heading.
            LivingEntity victim = pool.isEmpty() ? null
                    : pool.get(knight.m_217043_().m_188503_(pool.size()));
            if (victim != null) chosen.add(victim.m_20148_());
            mark = victim == null ? null : victim.m_20148_();
            Vec3 point = victim == null ? steed.m_20182_().m_82549_(steed.heading().m_82490_(10))
                    : victim.m_20182_();
            landing = NewKingChampionAbilityRuntime.clampToArena(squad, point);
            steed.aim(landing);

            // Warn of the landing zone.
            long impact = now + AIM + TOUCHDOWN;
            // The danger zone covers the radius plus half a block and expires at now + 8 + 21, the
            // touchdown of the coming leap.
            ChampionGuardArts.danger(squad.id(), landing, radius() + 0.5, impact);
            if (victim != null)
                DuelReads.line(knight, victim, steed.m_20182_(), landing, impact);

            // The lower pitch announces a heavy jump.
            sound(level, steed.m_20182_(), SoundEvents.f_11972_, 2.0F, heavy() ? 0.8F : 1.0F);
        }

        private double radius() {
            // Heavy landings hit within 4.6 blocks, others within 3.6.
            return heavy() ? 4.6 : 3.6;
        }

        private void leap(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                          GentlemanSteedEntity steed, int t, long now) {
            // Between lift-off and touchdown the steed follows the straight line plus a bump of
            // 4·h·f·(1−f), which peaks at height h when f is 0.5: 5 blocks for a normal jump and
            // 6.5 for a heavy one.
            if (t > LIFT_OFF && t <= TOUCHDOWN) {
                double f = (t - LIFT_OFF) / (double) (TOUCHDOWN - LIFT_OFF);
                double height = heavy() ? 6.5 : 5.0;
                double y = from.f_82480_ + (landing.f_82480_ - from.f_82480_) * f + 4 * height * f * (1 - f);
                Vec3 at = new Vec3(from.f_82479_ + (landing.f_82479_ - from.f_82479_) * f, y,
                        from.f_82481_ + (landing.f_82481_ - from.f_82481_) * f);
                steed.flyTo(at, Vec3.f_82478_);
                steed.steer(landing.m_82546_(from), 20);
                steed.f_19789_ = 0;
                knight.f_19789_ = 0;   // no fall damage from the leap
                // Damage resolves on the touchdown frame itself.
                if (t == TOUCHDOWN) land(level, squad, knight, steed);
            } else if (t <= LIFT_OFF) {
                // Before lift-off the steed turns toward the landing.
                steed.steer(landing.m_82546_(steed.m_20182_()), 25);
            }
            // At frame 16 the cleave pose starts; its damage lands hitFrom ticks later if the jump
            // is heavy.
            if (t == TOUCHDOWN - CLEAVE_LEAD) {
                cleaveAt = now;
                knight.setMove(KnightMove.RIDE_CLEAVE);
                sound(level, knight.m_20182_(), SoundEvents.f_11676_, 1.4F, 0.7F);
            }
            // Runout begins two frames after touchdown.
            if (t >= TOUCHDOWN + 2) next(Stage.RUNOUT, level, squad, knight, steed, now);
        }

        private void land(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                          GentlemanSteedEntity steed) {
            steed.clearAim();
            boolean hard = heavy();
            Vec3 at = landing;
            double r = radius();
            // Foes within the radius plus half their width are hit for 6 + 2, or 12 + 4 on heavy
            // jumps, and each one is shoved outward whether or not the hit landed.
            for (LivingEntity victim : foes(squad, at, r + 1)) {
                if (flatDistance(victim.m_20182_(), at) > r + victim.m_20205_() / 2.0) continue;
                if (blow(mind, level, squad, knight, victim,
                        hard ? 12.0F : 6.0F, hard ? 4.0F : 2.0F)) setHits++;
                // Shove radially outward.
                shove(victim, at, hard ? 1.7 : 1.15, hard ? 0.55 : 0.3);
            }
            BlockState ground = level.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                    at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, hard ? 120 : 70, r * 0.6, 0.1, r * 0.6, 0.25);
            level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                    hard ? 6 : 3, r * 0.4, 0.1, r * 0.4, 0);
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                    hard ? 50 : 30, r * 0.5, 0.2, r * 0.5, 0.1);
            for (int i = 0; i < (hard ? 36 : 20); i++) {
                double a = Math.PI * 2 * i / (hard ? 36 : 20);
                level.m_8767_(ParticleTypes.f_123796_, at.f_82479_ + Math.cos(a) * r * 0.8,
                        at.f_82480_ + 0.2, at.f_82481_ + Math.sin(a) * r * 0.8, 1,
                        Math.cos(a) * 0.4, 0.02, Math.sin(a) * 0.4, 0.3);
            }
            if (hard) level.m_8767_(PETAL, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 40, r * 0.5, 0.6, r * 0.5, 0);
            sound(level, at, SoundEvents.f_11980_, 3.0F, hard ? 0.5F : 0.6F);
            sound(level, at, SoundEvents.f_11913_, hard ? 1.8F : 1.1F, hard ? 0.8F : 1.0F);
            if (hard) sound(level, at, SoundEvents.f_11668_, 1.0F, 0.5F);
        }

        private void cleave(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight) {
            // The cleave hits foes within 7 blocks inside RIDE_CLEAVE's shape for 7 base plus 2.5
            // magic, and each landed hit counts toward setHits.
            cleft.clear();
            Vec3 f = forward(knight.m_146908_());
            for (LivingEntity victim : foes(squad, knight.m_20182_(), 7)) {
                double dx = victim.m_20185_() - knight.m_20185_();
                double dz = victim.m_20189_() - knight.m_20189_();
                if (!KnightMove.RIDE_CLEAVE.inShape(dx, dz, f.f_82479_, f.f_82481_, victim.m_20205_() / 2.0)) continue;
                if (!cleft.add(victim.m_20148_())) continue;
                if (blow(mind, level, squad, knight, victim, 7.0F, 2.5F)) setHits++;
                shove(victim, knight.m_20182_(), 1.2, 0.25);
            }
            sound(level, knight.m_20182_(), SoundEvents.f_12317_, 2.0F, 0.5F);
            for (int i = 0; i < 9; i++) {
                double a = Math.atan2(f.f_82481_, f.f_82479_) + (i - 4) * 0.4;
                level.m_8767_(ParticleTypes.f_123766_, knight.m_20185_() + Math.cos(a) * 3.8,
                        knight.m_20186_() + 0.4, knight.m_20189_() + Math.sin(a) * 3.8, 1, 0, 0, 0, 0);
            }
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long now) {
            // On any ending the knight dismounts beside the steed and the steed is released; a
            // missing steed is passed along as null.
            knight.setMove(KnightMove.NONE);
            GentlemanSteedEntity steed = steed(level);
            if (knight.m_20159_()) {
                knight.m_8127_();
                if (steed != null) knight.m_6021_(steed.m_20185_(), steed.m_20186_(), steed.m_20189_());
            }
            mind.releaseSteed(level, steed, now);
        }
    }

    // ---------------------------------------------------------------- Court

    static final class CourtSkill extends Skill {
        /**
         * CALL raises the dais, LEAP puts the knight on top, STAND runs the waves, DOWN leaps off
         * after the last wave, and BROKEN plays if the heart falls first.
         */
        private enum Stage { CALL, LEAP, STAND, DOWN, BROKEN }

        /**
         * Ticks from the skill's start: a sound at 12, dais and heart raised at 22, leap at 30.
         */
        private static final int BEAM = 12;
        private static final int RISE = 22;
        private static final int LEAP = 30;
        private static final int LAND = 46;
        private static final int PERIOD = 26;
        /**
         * Base gap from a wave cycle's start to its swing, which waveAt() shortens as the Court
         * grows.
         */
        private static final int WAVE_AT = 9;
        private static final int DOWN = 14;

        /**
         * Ground point of the Court, clamped into the arena at construction; top, 2 blocks above
         * it, is where the knight stands.
         */
        private final Vec3 spot;
        private final Vec3 top;

        private Stage stage = Stage.CALL;
        private long stageStart;
        private Vec3 leapFrom;

        /**
         * Waves finished so far; the eighth is the finale.
         */
        private int waves;
        /**
         * cycleStart is when the next wave's gather beat begins, and waveStart is when the current
         * wave began, or −1 between waves.
         */
        private long cycleStart = -1;
        private long waveStart = -1;
        /**
         * Start angle of the sweep and its turning direction (±1), both taken from LanceSweep at
         * each wave's start.
         */
        private double ray;
        private int dir = 1;
        private boolean finale;
        /**
         * Foes already hit in the current wave, so each foe is hit at most once per wave.
         */
        private final Set<UUID> struckWave = new HashSet<>();
        private UUID daisId;
        private UUID heartId;
        /** Waves that landed a hit; each speeds up the later waves and adds damage. */
        private int grown;
        /**
         * Whether the current wave hit anyone; a landed wave raises grown at its end.
         */
        private boolean waveLanded;
        /**
         * Landing point for the descent, computed once and then reused.
         */
        private Vec3 downTo;

        CourtSkill(Mind mind, ArenaKnightEntity knight, long now) {
            // Cooldown 680 ticks, raised to 900 if the Court breaks.
            super(mind, "court", true, now, 680);
            stageStart = now;
            // Keep the knight's height but clamp the spot into the arena.
            NewKingEncounter squad = NewKingEncounterManager.encounter(mind.squadId).orElse(null);
            Vec3 at = squad == null ? knight.m_20182_()
                    : NewKingChampionAbilityRuntime.clampToArena(squad, knight.m_20182_());
            // The spot keeps the knight's own height; only x and z are clamped.
            this.spot = new Vec3(at.f_82479_, knight.m_20186_(), at.f_82481_);
            this.top = spot.m_82520_(0, 2.0, 0);
        }

        private LanceSweep.Timing timing() {
            // The finale wave uses LanceSweep's FINALE timing.
            return finale ? LanceSweep.FINALE : LanceSweep.NORMAL;
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.COURT_TWIRL);
            visual(knight, LanceAction.COURT_CALL, 0, spot, knight.m_146908_());
            sound(level, spot, SoundEvents.f_11736_, 1.6F, 1.3F);
            sound(level, spot, SoundEvents.f_11700_, 1.2F, 1.2F);
        }

        @Override
        boolean steadfast() {
            // Steadfast only while leaping up or standing.
            return stage == Stage.LEAP || stage == Stage.STAND;
        }

        /**
         * Read by holdingCourt; every stage but BROKEN counts, so the knight is untouchable from
         * the call through the descent.
         */
        boolean guarded() {
            return stage != Stage.BROKEN;
        }

        @Override
        boolean flows() {
            // A broken Court does not end in a follow-up strike.
            return stage != Stage.BROKEN;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            int t = elapsed(now);
            int st = (int) (now - stageStart);

            // Losing the dais heart while up on it breaks the Court.
            if ((stage == Stage.LEAP || stage == Stage.STAND) && heartGone(level)) {
                // Losing the heart during the leap or stand collapses the Court, and the skill
                // keeps running in BROKEN.
                collapse(level, squad, knight, now);
                return true;
            }

            switch (stage) {
                case CALL -> {
                    knight.m_21573_().m_26573_();
                    // The knight stays put and turns toward its target at 8 degrees per tick while
                    // the dais rises.
                    LivingEntity t0 = mind.target(level, squad, knight, now);
                    if (t0 != null) turnToward(knight, t0.m_20182_(), 8.0F);
                    if (t == BEAM) sound(level, spot, SoundEvents.f_11739_, 1.8F, 0.9F);
                    if (t == RISE) raise(level, knight, now);
                    // At 30 ticks the leap begins from the knight's current position.
                    if (t >= LEAP) {
                        stage = Stage.LEAP;
                        stageStart = now;
                        leapFrom = knight.m_20182_();
                        knight.m_20242_(true);
                        knight.setMove(KnightMove.COURT_LEAP);
                        visual(knight, LanceAction.COURT_LEAP, 0, spot, knight.m_146908_());
                        sound(level, knight.m_20182_(), SoundEvents.f_11674_, 1.4F, 0.8F);
                    }
                }
                case LEAP -> {
                    // A 16-tick leap: the move follows a smoothstep, plus an arc of height 2.2
                    // plus 30 percent of any climb, 2.8 blocks when climbing 2.
                    double f = Math.min(1, st / 16.0);
                    double e = f * f * (3 - 2 * f);
                    double h = 2.2 + Math.max(0, top.f_82480_ - leapFrom.f_82480_) * 0.3;
                    Vec3 at = new Vec3(leapFrom.f_82479_ + (top.f_82479_ - leapFrom.f_82479_) * e,
                            leapFrom.f_82480_ + (top.f_82480_ - leapFrom.f_82480_) * e + 4 * h * f * (1 - f),
                            leapFrom.f_82481_ + (top.f_82481_ - leapFrom.f_82481_) * e);
                    knight.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                    knight.m_20256_(Vec3.f_82478_);
                    // Keeps fall distance at zero, since positions are set directly.
                    knight.f_19789_ = 0;
                    // On landing the knight snaps to the top, rallies foes to the heart, and the
                    // first wave cycle starts 4 ticks later.
                    if (f >= 1) {
                        stage = Stage.STAND;
                        stageStart = now;
                        knight.m_6034_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
                        knight.setMove(KnightMove.COURT_TWIRL);
                        visual(knight, LanceAction.COURT_STAND, 0, spot, knight.m_146908_());
                        sound(level, top, SoundEvents.f_276532_, 1.6F, 1.0F);
                        rally(level, squad, knight, now);
                        cycleStart = now + 4;
                    }
                }
                case STAND -> {
                    root(knight);
                    // Foes are rallied again every 40 ticks while the knight stands.
                    if (st % 40 == 0) rally(level, squad, knight, now);
                    stand(level, squad, knight, now);
                }
                case DOWN -> {
                    // A 14-tick descent toward the landing point with an arc 1.6 blocks high;
                    // returning false ends the skill through endSkill.
                    double f = Math.min(1, st / 14.0);
                    Vec3 to = landingBelow(squad, knight);
                    double h = 1.6;
                    Vec3 at = new Vec3(top.f_82479_ + (to.f_82479_ - top.f_82479_) * f,
                            top.f_82480_ + (to.f_82480_ - top.f_82480_) * f + 4 * h * f * (1 - f),
                            top.f_82481_ + (to.f_82481_ - top.f_82481_) * f);
                    knight.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                    knight.m_20256_(Vec3.f_82478_);
                    knight.f_19789_ = 0;
                    if (f >= 1) {
                        knight.m_20242_(false);
                        return false;
                    }
                }
                case BROKEN -> {
                    // Dazed: the pose clears at 60 ticks and the skill ends at 100.
                    knight.m_21573_().m_26573_();
                    if (st == 60) knight.setMove(KnightMove.NONE);
                    return st < 100;
                }
            }
            return true;
        }

        private Vec3 landingBelow(NewKingEncounter squad, ArenaKnightEntity knight) {
            // Fixed on the first descent tick, 3.4 blocks ahead of the spot along the facing, so
            // later turning does not move it.
            if (downTo == null) {
                Vec3 f = forward(knight.m_146908_());
                Vec3 to = spot.m_82549_(f.m_82490_(3.4));
                downTo = squad == null ? to : NewKingChampionAbilityRuntime.clampToArena(squad, to);
            }
            return downTo;
        }

        private void raise(ServerLevel level, ArenaKnightEntity knight, long now) {
            // The dais is the raised structure; the heart is a separate ArenaPropEntity with
            // DAIS_HEALTH whose loss breaks the Court.
            DulcineaDaisEntity dais = ModEntityTypes.DULCINEA_DAIS.get().m_20615_(level);
            if (dais != null) {
                dais.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
                dais.raise(knight);
                // Hold the dais while the Court stands.
                DulcineaDaisEntity.hold(dais.m_20148_(), true);
                // The hold is set before the dais is added and undone if the level refuses it.
                if (level.m_7967_(dais)) {
                    daisId = dais.m_20148_();
                    mind.dais = daisId;
                } else {
                    DulcineaDaisEntity.hold(dais.m_20148_(), false);
                }
            }
            ArenaPropEntity heart = ModEntityTypes.ARENA_PROP.get().m_20615_(level);
            if (heart != null) {
                heart.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0, 0);
                heart.setup(ArenaPropEntity.Kind.DAIS, knight, DAIS_HEALTH);
                // The heart id is kept only if the level accepted the heart; without it heartGone
                // stays false.
                if (level.m_7967_(heart)) {
                    heartId = heart.m_20148_();
                    mind.heart = heartId;
                }
            }
            // Anyone standing where the dais rises is tossed up.
            for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    new AABB(spot, spot).m_82377_(1.6, 0.5, 1.6).m_82363_(0, 2, 0),
                    e -> e != knight && !(e instanceof ArenaPropEntity))) {
                // Each living entity in the box around the spot, other than the knight and props,
                // gets 0.6 added to the y of its motion.
                e.m_20256_(e.m_20184_().m_82520_(0, 0.6, 0));
                e.f_19864_ = true;
            }
            sound(level, spot, SoundEvents.f_12447_, 1.6F, 0.6F);
            sound(level, spot, SoundEvents.f_144243_, 1.6F, 0.8F);
        }

        private boolean heartGone(ServerLevel level) {
            // With no heart id the Court cannot break; otherwise an unresolvable or dead heart
            // counts as gone.
            return heartId != null && (!(level.m_8791_(heartId) instanceof ArenaPropEntity p)
                    || !p.m_6084_());
        }

        /** Foes near the dais are drawn to attack its heart. */
        private void rally(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            // Each foe within 28 of the spot has a 60 percent chance to be set to focus the heart
            // for 60 ticks.
            if (heartId == null || !(level.m_8791_(heartId) instanceof ArenaPropEntity heart))
                return;
            if (!heart.m_6084_()) return;
            for (LivingEntity foe : foes(squad, spot, 28)) {
                if (foe.m_217043_().m_188501_() < 0.6F)
                    DuelReads.focus(foe, heart, now + 60);
            }
        }

        /** Planted on the dais. */
        private void root(ArenaKnightEntity knight) {
            // Snaps the knight back to the top when it drifts more than 0.3 blocks sideways (0.09
            // squared) or 0.45 vertically, and zeroes its motion each tick.
            double dx = knight.m_20185_() - top.f_82479_;
            double dz = knight.m_20189_() - top.f_82481_;
            if (dx * dx + dz * dz > 0.09 || Math.abs(knight.m_20186_() - top.f_82480_) > 0.45)
                knight.m_6034_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
            knight.m_20256_(Vec3.f_82478_);
            knight.f_19789_ = 0;
        }

        private void stand(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            // Nothing happens before the cycle's start.
            if (cycleStart < 0 || now < cycleStart) return;
            int c = (int) (now - cycleStart);

            // The first tick of each cycle decides whether this wave is the finale, the eighth,
            // and faces the current target.
            if (c == 0) {
                finale = waves == COURT_WAVES - 1;
                LivingEntity t = mind.target(level, squad, knight, now);
                if (t != null) face(knight, yawOf(flat(t.m_20182_().m_82546_(knight.m_20182_()))));
                knight.setMove(KnightMove.COURT_COIL);
                sound(level, top, SoundEvents.f_11674_, 1.4F, 0.9F);
            }
            // The wave starts waveAt() ticks into the cycle.
            if (c == waveAt()) startWave(level, knight, now);

            if (waveStart < 0) return;
            LanceSweep.Timing tm = timing();
            int wt = (int) (now - waveStart);

            // Wave progress advances by the haste each tick; an event fires on the tick
            // whose progress interval crosses it.
            double h = waveHaste;
            // Progress runs faster than ticks by the wave's haste: at 1.1, tick 10 covers progress
            // (9.9, 11.0], so an event set at 10 fires then.
            double v0 = (wt - 1) * h;
            double v1 = wt * h;
            // The swing pose and sounds come at the end of the windup.
            if (passed(v0, v1, tm.windup())) {
                knight.setMove(KnightMove.COURT_SWING);
                sound(level, top, SoundEvents.f_12519_, 1.2F, 1.2F * (float) h);
                sound(level, top, SoundEvents.f_11699_, 0.8F, 1.4F + waves * 0.05F);
            }
            // A whoosh plays at the middle of each round; with 2 rounds and a turn of 20 the marks
            // fall at windup + 4 and windup + 14.
            for (int r = 0; r < tm.rounds(); r++) {
                if (passed(v0, v1, tm.windup() + (2 * r + 1) * tm.turn()
                        / (2 * tm.rounds()) - 1)) {
                    sound(level, top, SoundEvents.f_11893_, 2.2F, 0.7F * (float) h);
                    sound(level, top, SoundEvents.f_12317_, 1.6F, 0.6F * (float) h);
                }
            }
            // The finale plays its return stroke half a turn in.
            if (finale && passed(v0, v1, tm.windup() + tm.turn() / 2))
                knight.setMove(KnightMove.COURT_SWING);   // the return stroke

            // Hits only land within the swing's span.
            if (v1 > tm.windup() && v0 < tm.end())
                sweep(level, squad, knight, tm,
                        Math.max(v0, tm.windup()), Math.min(v1, tm.end()));
            // The finale takes the plant pose at progress 22 and plants at 33.
            if (finale && passed(v0, v1, 22)) knight.setMove(KnightMove.PLANT);
            if (finale && passed(v0, v1, 33))
                plant(level, squad, knight);
            // A wave counts as done when progress passes the timing's end, and only a wave that
            // hit anyone grows the Court.
            if (passed(v0, v1, tm.end())) {
                waves++;
                if (waveLanded) grown++;
            }

            // The wave's length in ticks shrinks with haste, ceil(17 / 1.15) = 15 ticks at three
            // growth steps; the finale spans 40 progress units.
            int length = (int) Math.ceil((finale ? 40 : 17) / h);
            if (wt >= length) {
                waveStart = -1;
                knight.clearWave();
                knight.setMove(KnightMove.COURT_TWIRL);
                visual(knight, LanceAction.COURT_STAND, 0, spot, knight.m_146908_());
                // After the eighth wave the knight leaves the dais; otherwise the next cycle
                // starts one tick later.
                if (waves >= COURT_WAVES) {
                    exit(level, knight, now);
                    return;
                }
                cycleStart = now + 1;
            }
        }

        /** Speed: +5% per wave that landed. */
        private float haste() {
            // Used only for the gather beat; the wave's own speed goes through hasteSteps instead.
            return 1.0F + COURT_HASTE * grown;
        }

        /** The gather beat shrinks with the speed. */
        private int waveAt() {
            // Two grown waves give haste 1.1 and a beat of round(9 / 1.1) = 8 ticks, with 3 as the
            // floor.
            return Math.max(3, Math.round(WAVE_AT / haste()));
        }

        /**
         * Fixed at each wave's start, so the progress mapping does not change mid-wave.
         */
        private double waveHaste = 1.0;

        private static boolean passed(double v0, double v1, double at) {
            // A half-open interval (v0, v1], so over consecutive ticks each mark falls in exactly
            // one tick.
            return v0 < at && at <= v1;
        }

        private int hasteSteps() {
            // Growth counted for speed and client flags is capped at 7, so haste tops out at 1.35.
            return Math.min(7, grown);
        }

        private void startWave(ServerLevel level, ArenaKnightEntity knight, long now) {
            waveStart = now;
            // Each wave starts its ray from the knight's current yaw and takes its direction from
            // the wave count.
            ray = LanceSweep.startFromYaw(knight.m_146908_());
            dir = LanceSweep.direction(waves);
            struckWave.clear();
            waveLanded = false;
            // The haste is fixed for the whole wave.
            waveHaste = 1.0 + COURT_HASTE * hasteSteps();
            // Visual flags are 8 for reverse, 16 for finale, and the haste steps from bit 5 up;
            // setWave packs the same facts in bits 0 and 1 and from bit 2. A reverse finale at 3
            // steps gives 120 and 15.
            int flags = (dir < 0 ? 8 : 0) | (finale ? 16 : 0)
                    | (hasteSteps() << 5);
            visual(knight, finale ? LanceAction.COURT_FINALE : LanceAction.COURT_WAVE, flags, spot, (float) ray);
            knight.setWave(now, (float) ray, (dir < 0 ? 1 : 0) | (finale ? 2 : 0)
                    | (hasteSteps() << 2));
            if (finale) sound(level, top, SoundEvents.f_11700_, 1.8F, 0.8F);
        }

        private void sweep(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight,
                           LanceSweep.Timing tm, double from, double to) {
            int landed = 0;
            // Foes within 18 of the spot, skipping those more than 4 blocks below or 10 above it.
            for (LivingEntity foe : foes(squad, spot, 18.0)) {
                double dy = foe.m_20186_() - spot.f_82480_;
                if (dy < -4 || dy > 10) continue;  // a different floor entirely
                double dx = foe.m_20185_() - spot.f_82479_;
                double dz = foe.m_20189_() - spot.f_82481_;
                // Hit anyone the blade swept past this tick, or anyone right at the dais.
                double bearing = Math.toDegrees(Math.atan2(dz, dx));
                boolean close = flatDistance(foe.m_20182_(), spot) < 1.6;
                // A negative round means the blade did not pass the foe's bearing in this slice of
                // progress; foes within 1.6 blocks of the spot are hit anyway.
                int round = LanceSweep.round(tm, ray, dir, from, to, bearing);
                if (round < 0 && !close) continue;
                // Each foe is hit at most once per wave.
                if (!struckWave.add(foe.m_20148_())) continue;

                // Physical hit; a grown court adds magic damage.
                boolean landed0 = ArenaKnightBrain.deal(mind, level, squad, knight, foe,
                        COURT_FLAT, foe.m_21223_() * COURT_CURRENT
                                + COURT_GROWTH_PHYSICAL * grown);
                // A grown Court adds a separate magic hit of 1 per growth, divided by the arena
                // multiplier.
                if (grown > 0 && foe.m_6084_() && squad.isSandboxFoe(foe)) {
                    foe.f_19802_ = 0;
                    landed0 = foe.m_6469_(RoyalDamage.magicSource(knight),
                            COURT_GROWTH_MAGIC * grown
                                    / Math.max(1.0F, EmberArena.multiplier())) || landed0;
                }
                // Only foes actually hit are dragged and shown.
                if (!landed0) continue;
                waveLanded = true;
                drag(foe, bearing);

                Vec3 c = foe.m_20191_().m_82399_();
                level.m_8767_(ParticleTypes.f_123797_, c.f_82479_, c.f_82480_, c.f_82481_,
                        14, 0.3, 0.4, 0.3, 0.6);
                level.m_8767_(ParticleTypes.f_123766_, c.f_82479_, c.f_82480_, c.f_82481_, 1, 0, 0, 0, 0);
                // At most three hit sounds play per tick.
                if (landed++ < 3) {
                    sound(level, c, SoundEvents.f_12316_, 1.2F,
                            0.7F + level.f_46441_.m_188501_() * 0.25F);
                }
            }
        }

        /** The sweep drags foes along its turning direction. */
        private void drag(LivingEntity foe, double bearingDeg) {
            // The push is tangent to the circle in the sweep's direction: a foe due east (bearing
            // 0) with dir 1 is pushed toward +z by 0.5 × 0.35.
            double a = Math.toRadians(bearingDeg);
            double dx = -Math.sin(a) * dir * 0.5;
            double dz = Math.cos(a) * dir * 0.5;
            double k = NewKingAbilityRuntime.hasSuperArmor(foe) ? 0.10 : 0.35;
            foe.m_5997_(dx * k, 0.04, dz * k);
            foe.f_19864_ = true;
        }

        /** The finale's plant: knocks back, staggers and debuffs everyone around the dais. */
        private void plant(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight) {
            // Every foe within 9 of the spot is shoved and given two 60-tick effects; non-players
            // without super armor are also staggered for 30.
            for (LivingEntity foe : foes(squad, spot, 9)) {
                ArenaKnightBrain.shove(foe, spot, 0.60, 0.65);
                Vec3 dir = flat(foe.m_20182_().m_82546_(spot));
                dir = dir.m_82556_() < 0.0001 ? forward(knight.m_146908_()) : dir.m_82541_();
                if (!(foe instanceof Player)
                        && !NewKingAbilityRuntime.hasSuperArmor(foe))
                    DuelReads.stagger(foe, 30, foe.m_20182_(), dir, true);
                foe.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 2), knight);
                foe.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 60, 0), knight);
            }
            sound(level, top, SoundEvents.f_11913_, 1.8F, 0.8F);
            sound(level, top, SoundEvents.f_12513_, 1.0F, 1.2F);
            sound(level, top, SoundEvents.f_11699_, 2.0F, 0.6F);
            sound(level, top, SoundEvents.f_11668_, 0.7F, 0.6F);
            level.m_8767_(PETAL, top.f_82479_, top.f_82480_ + 1, top.f_82481_, 80, 3.0, 1.0, 3.0, 0);
        }

        private void exit(ServerLevel level, ArenaKnightEntity knight, long now) {
            // Logged without the CHECK switch.
            LOGGER.info("ARENA KNIGHT {} court done after {} waves", knight.m_19879_(), waves);
            // Moves to DOWN, and fade removes the dais and heart.
            stage = Stage.DOWN;
            stageStart = now;
            knight.setMove(KnightMove.COURT_LEAP);
            visual(knight, LanceAction.COURT_EXIT, 0, spot, knight.m_146908_());
            fade(level);
            sound(level, top, SoundEvents.f_144050_, 1.2F, 1.1F);
        }

        /** The dais heart fell: the knight is left dazed and the Court is spent. */
        private void collapse(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            // Turns the Court into a 100-tick dazed BROKEN stage and stops the current wave.
            stage = Stage.BROKEN;
            stageStart = now;
            waveStart = -1;
            knight.clearWave();
            knight.m_20242_(false);
            knight.setMove(KnightMove.DAZED);
            visual(knight, LanceAction.COURT_EXIT, 0, spot, knight.m_146908_());
            fade(level);
            // after() reads this raised value when the skill ends.
            cooldown = 900;   // a broken Court takes longer to return
            sound(level, top, SoundEvents.f_11983_, 2.0F, 0.6F);
            sound(level, top, SoundEvents.f_144050_, 1.8F, 0.6F);
            sound(level, top, SoundEvents.f_12601_, 1.0F, 0.7F);
            level.m_8767_(GOLD, spot.f_82479_, spot.f_82480_ + 1, spot.f_82481_, 60, 1.4, 0.8, 1.4, 0);
            level.m_8767_(ParticleTypes.f_123813_, spot.f_82479_, spot.f_82480_ + 1, spot.f_82481_, 4, 1, 0.5, 1, 0);
            EmberArenaFeed.art(knight, EmberArena.sideIndex(mind.squadId), "court_broken");
            LOGGER.info("ARENA KNIGHT {} dais broken, spent", knight.m_19879_());
        }

        @Override
        String keyNow() {
            // Reported as "spent" through skillKey while broken.
            return stage == Stage.BROKEN ? "spent" : key;
        }

        private void fade(ServerLevel level) {
            // Dissolves the dais and discards the heart if it still stands.
            if (daisId != null && level.m_8791_(daisId) instanceof DulcineaDaisEntity dais)
                dais.dissolve();
            if (heartId != null && level.m_8791_(heartId) instanceof ArenaPropEntity heart
                    && heart.m_6084_()) heart.m_146870_();
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long now) {
            // Runs on a clean end and on abort; it releases the dais hold and clears mind.heart,
            // so props() stops reporting the heart.
            knight.setMove(KnightMove.NONE);
            knight.clearWave();
            knight.m_20242_(false);
            fade(level);
            if (daisId != null) DulcineaDaisEntity.hold(daisId, false);
            mind.heart = null;
            visual(knight, LanceAction.NONE, 0, spot, knight.m_146908_());
        }

        @Override
        void abort(ServerLevel level, ArenaKnightEntity knight, long now) {
            // Sends the exit visual only when exit or collapse has not sent it already.
            if (stage != Stage.DOWN && stage != Stage.BROKEN)
                visual(knight, LanceAction.COURT_EXIT, 0, spot, knight.m_146908_());
            finish(level, knight, now);
        }
    }

    // ---------------------------------------------------------------- Ascend (first lethal blow)

    static final class AscendSkill extends Skill {
        /**
         * LENGTH ties the skill to the ASCEND animation, and GROW is the tick the knight turns
         * Chosen.
         */
        static final int LENGTH = KnightMove.ASCEND.length;
        static final int GROW = 80;

        AscendSkill(Mind mind, long now) {
            // Cooldown 0; lethal reaches the ascent only from the KNIGHT phase.
            super(mind, "ascend", true, now, 0);
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setPhase(ArenaKnightEntity.Phase.ASCENDING);
            knight.setMove(KnightMove.ASCEND);
            knight.m_21573_().m_26573_();
            // Keeps the blow that caused the fall, since later hits overwrite lastBlow.
            mind.lastBlowAtFall = mind.lastBlow;
            sound(level, knight.m_20182_(), SoundEvents.f_11738_, 1.6F, 0.6F);
            sound(level, knight.m_20182_(), SoundEvents.f_11700_, 1.4F, 0.7F);
            // Logged without the CHECK switch.
            LOGGER.info("ARENA KNIGHT {} falls: \u5347\u683c", knight.m_19879_());
        }

        @Override
        boolean interruptible() {
            return false;   // the ascent cannot be broken
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        boolean flows() {
            return false;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            int t = elapsed(now);
            knight.m_21573_().m_26573_();
            // Horizontal motion is zeroed and upward motion dropped each tick, so the knight stays
            // in place.
            knight.m_20334_(0, Math.min(0, knight.m_20184_().f_82480_), 0);

            if (t == 20) sound(level, knight.m_20182_(), SoundEvents.f_11736_, 2.0F, 0.8F);
            if (t == 60) {
                sound(level, knight.m_20182_(), SoundEvents.f_12513_, 1.4F, 1.1F);
                sound(level, knight.m_20182_(), SoundEvents.f_11699_, 2.0F, 0.5F);
            }
            if (t >= 20 && t < 80 && t % 3 == 0)
                level.m_8767_(ParticleTypes.f_123810_, knight.m_20185_(), knight.m_20186_() + 6,
                        knight.m_20189_(), 6, 0.4, 3, 0.4, 0.02);

            // At tick 80 the knight grows, takes the Chosen health and armor attributes, and is
            // set to full Chosen health.
            if (t == GROW) {
                knight.growTo(CHOSEN_SIZE);
                setAttribute(knight, Attributes.f_22276_, CHOSEN_HEALTH);
                setAttribute(knight, Attributes.f_22284_, CHOSEN_ARMOR);
                knight.m_21153_(CHOSEN_HEALTH);
                knight.setChosen(true);
                sound(level, knight.m_20182_(), SoundEvents.f_12275_, 1.4F, 0.6F);
                sound(level, knight.m_20182_(), SoundEvents.f_276532_, 2.0F, 0.6F);
                level.m_8767_(GOLD, knight.m_20185_(), knight.m_20186_() + 1.5, knight.m_20189_(),
                        80, 1.2, 1.6, 1.2, 0);
            }
            return t < LENGTH;
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long now) {
            // Sets the CHOSEN phase, heals to max and seeds the Chosen timers: plunge now, dash at
            // +60 and noble at +100, with no spacing.
            knight.setMove(KnightMove.NONE);
            knight.setPhase(ArenaKnightEntity.Phase.CHOSEN);
            knight.m_21153_(knight.m_21233_());
            mind.choseAt = now;

            // The Chosen open with the plunge ready.
            mind.ready.put("plunge", now);
            mind.ready.put("noble", now + 100);
            mind.ready.put("dash", now + 60);
            mind.spacedAt = now;

            NewKingEncounter squad = NewKingEncounterManager.encounter(mind.squadId).orElse(null);
            if (squad != null) {
                // Finishing the ascent hits every foe within 8 for 6 + 2 and shoves them outward.
                for (LivingEntity foe : foes(squad, knight.m_20182_(), 8.0)) {
                    blow(mind, level, squad, knight, foe, 6.0F, 2.0F);
                    shove(foe, knight.m_20182_(), 1.3, 0.40);
                }
            }
            Vec3 at = knight.m_20182_();
            for (int i = 0; i < 40; i++) {
                double a = Math.PI * 2 * i / 40;
                level.m_8767_(ParticleTypes.f_123796_, at.f_82479_ + Math.cos(a) * 2, at.f_82480_ + 0.2,
                        at.f_82481_ + Math.sin(a) * 2, 1, Math.cos(a) * 0.6, 0.02, Math.sin(a) * 0.6, 0.4);
            }
            level.m_8767_(PETAL, at.f_82479_, at.f_82480_ + 2, at.f_82481_, 80, 3, 1.5, 3, 0);
            sound(level, at, SoundEvents.f_11913_, 1.6F, 0.9F);
            sound(level, at, SoundEvents.f_11893_, 2.0F, 0.6F);
        }

        @Override
        void abort(ServerLevel level, ArenaKnightEntity knight, long now) {
            // Abort completes the transformation the same way, so the knight is not left
            // half-ascended.
            finish(level, knight, now);
        }
    }

    // ---------------------------------------------------------------- Dash

    static final class DashSkill extends Skill {
        /**
         * WIND ticks of turning, a RUN-tick charge and DISMOUNT ticks after it; the run covers at
         * most 16 blocks.
         */
        private static final int WIND = 8;
        private static final int RUN = 14;
        private static final int DISMOUNT = 4;
        private static final double DISTANCE = 16;

        private final UUID mark;
        private final boolean away;
        private UUID steedId;
        private Vec3 from;
        private Vec3 to;
        private final Set<UUID> trampled = new HashSet<>();

        DashSkill(Mind mind, ArenaKnightEntity knight, LivingEntity target, boolean away, long now) {
            // Not great, so it neither spaces the next choice nor ends in a follow-up; cooldown
            // 120 ticks.
            super(mind, "dash", false, now, 120);
            mark = target.m_20148_();
            this.away = away;
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            GentlemanSteedEntity steed = mind.callSteed(level, knight, knight.m_20182_(), knight.m_146908_());
            // Without a steed, steedId stays null and the first tick ends the skill.
            if (steed == null) return;
            steedId = steed.m_20148_();
            steed.ridden();
            steed.setAction(2);
            knight.m_7998_(steed, true);
            sound(level, knight.m_20182_(), SoundEvents.f_12034_, 1.5F, 0.8F);
        }

        private GentlemanSteedEntity steed(ServerLevel level) {
            return steedId != null && level.m_8791_(steedId) instanceof GentlemanSteedEntity s
                    && s.m_6084_() ? s : null;
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        boolean mobile() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            int t = elapsed(now);
            GentlemanSteedEntity steed = steed(level);
            if (steed == null) return false;
            LivingEntity target = level.m_8791_(mark) instanceof LivingEntity l && l.m_6084_() ? l : null;

            // Wind up: turn toward the mark (or away from it), then fix the line.
            if (t < WIND) {
                // During the wind-up the steed steers at up to 30 degrees per tick, toward the
                // mark or straight away from it.
                if (target != null) {
                    Vec3 d = flat(target.m_20182_().m_82546_(steed.m_20182_()));
                    steed.steer(away ? d.m_82548_() : d, 30);
                }
                // On the last wind-up tick the line is fixed: 16 blocks when running away or
                // without a target, else the target's distance plus 3, capped at 16 (9 blocks for
                // a target 6 away), then clamped into the arena.
                if (t == WIND - 1) {
                    from = steed.m_20182_();
                    Vec3 dir = forward(steed.m_146908_());
                    double reach = target == null || away ? DISTANCE
                            : Math.min(DISTANCE, flatDistance(from, target.m_20182_()) + 3);
                    to = NewKingChampionAbilityRuntime.clampToArena(squad,
                            from.m_82549_(dir.m_82490_(reach)));
                    if (target != null && !away)
                        DuelReads.line(knight, target, from, to, now + WIND - 1);
                    sound(level, from, SoundEvents.f_11972_, 2.6F, 0.9F);
                }
                return true;
            }

            // Run: an eased line, trampling whoever is on it.
            int r = t - WIND;
            if (r <= RUN) {
                double f = r / (double) RUN;
                // Eased progress: 92 percent of the line in the first 80 percent of the run and
                // the last 8 percent slower; f = 0.5 gives 0.575.
                double e = f < 0.8 ? f / 0.8 * 0.92 : 0.92 + (f - 0.8) / 0.2 * 0.08;
                Vec3 at = from.m_165921_(to, e);
                steed.flyTo(new Vec3(at.f_82479_, from.f_82480_, at.f_82481_), to.m_82546_(from));
                // Each foe within 2.4 × size of the steed is trampled at most once per dash.
                for (LivingEntity foe : foes(squad, steed.m_20182_(), 2.4 * knight.size(0))) {
                    if (!trampled.add(foe.m_20148_())) continue;
                    if (!blow(mind, level, squad, knight, foe, 5.0F, 2.0F)) continue;
                    // Cast clear of the line.
                    Vec3 along = flat(to.m_82546_(from)).m_82541_();
                    Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_);
                    // Thrown to whichever side of the line the foe stands on, 0.9 sideways and 0.4
                    // along the line, with 0.3 lift.
                    double s = Math.signum(side.m_82526_(foe.m_20182_().m_82546_(steed.m_20182_())));
                    foe.m_5997_(side.f_82479_ * s * 0.9 + along.f_82479_ * 0.4, 0.3,
                            side.f_82481_ * s * 0.9 + along.f_82481_ * 0.4);
                    foe.f_19864_ = true;
                    sound(level, foe.m_20182_(), SoundEvents.f_12314_, 1.2F, 0.7F);
                }
                if (r % 2 == 0) {
                    // Dust from the hooves and a trail of gold.
                    BlockState ground = level.m_8055_(BlockPos.m_274561_(steed.m_20185_(),
                            steed.m_20186_() - 0.5, steed.m_20189_()));
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                            steed.m_20185_(), steed.m_20186_() + 0.1, steed.m_20189_(), 8, 0.6, 0.05, 0.6, 0.15);
                    level.m_8767_(GOLD, steed.m_20185_(), steed.m_20186_() + 1.4, steed.m_20189_(), 3, 0.4, 0.4, 0.4, 0);
                }
                return true;
            }
            // After the run the skill holds for DISMOUNT ticks before ending.
            return r < RUN + DISMOUNT;
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long now) {
            GentlemanSteedEntity steed = steed(level);
            if (knight.m_20159_()) {
                knight.m_8127_();
                if (steed != null) knight.m_6021_(steed.m_20185_(), steed.m_20186_(), steed.m_20189_());
            }
            knight.setMove(KnightMove.NONE);
            mind.releaseSteed(level, steed, now);
        }
    }

    // ---------------------------------------------------------------- Plunge

    static final class PlungeSkill extends Skill {
        /**
         * Frames: rise until 12, hover, aim at 17, dive from 21, impact at 25, end at 55; the apex
         * is 14 blocks up and the impact radius is 8.25.
         */
        private static final int RISE = 12;
        private static final int AIM = 17;
        private static final int DIVE = 21;
        private static final int IMPACT = 25;
        private static final int END = 55;
        private static final double HEIGHT = 14;
        private static final double RADIUS = 8.25;
        private static final double THROW = 2.4;
        private static final double THROW_LIFT = 1.15;

        private final UUID mark;
        private Vec3 from;
        private Vec3 apex;
        private Vec3 landing;

        PlungeSkill(Mind mind, ArenaKnightEntity knight, LivingEntity target, long now) {
            // Cooldown 270 ticks.
            super(mind, "plunge", true, now, 270);
            mark = target.m_20148_();
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            from = knight.m_20182_();
            knight.setMove(KnightMove.PLUNGE_AIR);
            knight.m_20242_(true);
            LivingEntity t = level.m_8791_(mark) instanceof LivingEntity l ? l : null;
            // The apex sits over the midpoint between the knight and its target, or over the
            // knight without a target.
            Vec3 over = t == null ? from : from.m_165921_(t.m_20182_(), 0.5);
            apex = new Vec3(over.f_82479_, from.f_82480_ + HEIGHT, over.f_82481_);
            if (t != null) face(knight, yawOf(flat(t.m_20182_().m_82546_(from))));

            level.m_8767_(ParticleTypes.f_123796_, from.f_82479_, from.f_82480_ + 0.2, from.f_82481_,
                    30, 1.2, 0.1, 1.2, 0.08);
            sound(level, from, SoundEvents.f_11893_, 2.4F, 0.8F);
            sound(level, from, SoundEvents.f_11674_, 1.6F, 0.6F);
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            int t = elapsed(now);
            LivingEntity target = level.m_8791_(mark) instanceof LivingEntity l && l.m_6084_() ? l : null;
            // Fall distance is cleared every tick, since positions are set directly.
            knight.f_19789_ = 0;

            if (t <= RISE) {
                // Ease-out rise: at frame 6, f = 0.5 and the knight is 75 percent of the way up.
                double f = t / (double) RISE;
                double e = 1 - (1 - f) * (1 - f);
                Vec3 at = from.m_165921_(apex, e);
                knight.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                knight.m_20256_(Vec3.f_82478_);
                if (t % 2 == 0) level.m_8767_(GOLD, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 4, 0.5, 0.5, 0.5, 0);
            } else if (t < DIVE) {
                // Hover at the apex, facing the target.
                double bob = Math.sin((t - RISE) * 0.6) * 0.15;
                knight.m_6034_(apex.f_82479_, apex.f_82480_ + bob, apex.f_82481_);
                knight.m_20256_(Vec3.f_82478_);
                if (target != null) face(knight, yawOf(flat(target.m_20182_().m_82546_(apex))));

                // At frame 17 the landing locks onto the target's position, or 6 blocks ahead, at
                // the starting height; the floor mark, danger zone and great strike telegraph all
                // point at the impact frame.
                if (t == AIM) {
                    // Lock the landing spot and warn of it.
                    Vec3 point = target == null ? apex.m_82549_(forward(knight.m_146908_()).m_82490_(6))
                            : target.m_20182_();
                    landing = NewKingChampionAbilityRuntime.clampToArena(squad, point);
                    landing = new Vec3(landing.f_82479_, from.f_82480_, landing.f_82481_);
                    knight.mark(landing, (float) RADIUS);
                    ChampionGuardArts.danger(squad.id(), landing, RADIUS + 0.5, start + IMPACT);
                    if (target != null)
                        DuelReads.strike(knight, target, start + IMPACT, RADIUS + 1.0, true);
                    sound(level, apex, SoundEvents.f_12521_, 1.4F, 1.2F);
                    sound(level, landing, SoundEvents.f_11700_, 1.6F, 1.4F);
                }
            } else if (t <= IMPACT) {
                // Fallback landing below the apex when the aim frame never set one.
                if (landing == null) landing = new Vec3(apex.f_82479_, from.f_82480_, apex.f_82481_);
                // Quadratic ease-in dive, a quarter of the way down at f = 0.5.
                double f = (t - DIVE) / (double) (IMPACT - DIVE);
                Vec3 at = apex.m_165921_(landing, f * f);
                knight.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                knight.m_20256_(Vec3.f_82478_);
                level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1.5, at.f_82481_, 6, 0.3, 0.8, 0.3, 0.02);
                if (t == IMPACT) impact(level, squad, knight);
            }
            // After impact the skill lingers until frame 55.
            return t < END;
        }

        private void impact(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight) {
            knight.m_20242_(false);
            knight.clearMark();
            knight.setMove(KnightMove.PLUNGE);
            Vec3 at = landing;

            // Foes within the radius are hit for 28 base plus 10 magic and thrown outward; the
            // throw shrinks from full at the center to 65 percent at the edge, 0.825 halfway.
            for (LivingEntity foe : foes(squad, at, RADIUS + 1)) {
                if (flatDistance(foe.m_20182_(), at) > RADIUS + foe.m_20205_() / 2.0) continue;
                if (!blow(mind, level, squad, knight, foe, 28.0F, 10.0F)) continue;
                // Thrown radially outward, harder near the center.
                double near = 1.0 - 0.35 * Mth.m_14008_(flatDistance(foe.m_20182_(), at) / RADIUS, 0, 1);
                shove(foe, at, THROW * near, THROW_LIFT * near);
            }

            BlockState ground = level.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                    at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 220,
                    4.5, 0.2, 4.5, 0.3);
            level.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 80, 1.0, 4.0, 1.0, 0.06);
            level.m_8767_(PETAL, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 120, 5.0, 1.2, 5.0, 0);
            for (int i = 0; i < 64; i++) {
                double a = Math.PI * 2 * i / 64;
                level.m_8767_(ParticleTypes.f_123796_, at.f_82479_ + Math.cos(a) * 3.5, at.f_82480_ + 0.2,
                        at.f_82481_ + Math.sin(a) * 3.5, 1, Math.cos(a) * 0.7, 0.03, Math.sin(a) * 0.7, 0.8);
            }
            sound(level, at, SoundEvents.f_11913_, 2.4F, 0.7F);
            sound(level, at, SoundEvents.f_11668_, 1.4F, 0.5F);
            sound(level, at, SoundEvents.f_11699_, 2.0F, 0.6F);
            sound(level, at, SoundEvents.f_12513_, 0.8F, 1.3F);
        }

        @Override
        void finish(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.NONE);
            // Restores the flags set in begin, even when the skill is aborted before impact.
            knight.m_20242_(false);
            knight.clearMark();
        }
    }

    // ---------------------------------------------------------------- Noble Challenge

    static final class NobleSkill extends Skill {
        /**
         * Length of the challenge window once a foe is named.
         */
        static final int DURATION = 600;

        private final UUID named;

        NobleSkill(Mind mind, LivingEntity named, long now) {
            // Cooldown 1020 ticks.
            super(mind, "noble", true, now, 1020);
            this.named = named.m_20148_();
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setMove(KnightMove.CHALLENGE);
            if (level.m_8791_(named) instanceof LivingEntity n)
                face(knight, yawOf(flat(n.m_20182_().m_82546_(knight.m_20182_()))));
            sound(level, knight.m_20182_(), SoundEvents.f_11700_, 1.4F, 1.3F);
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            int t = elapsed(now);
            LivingEntity n = level.m_8791_(named) instanceof LivingEntity l && l.m_6084_() ? l : null;
            // If the named foe is gone before frame 12, the skill ends without naming anyone.
            if (n == null) return false;

            if (t < 12) turnToward(knight, n.m_20182_(), 20.0F);
            // At frame 12 the challenge takes effect for 600 ticks; incoming and onHeal read it.
            if (t == 12) {
                mind.noble = named;
                mind.nobleUntil = now + DURATION;
                knight.setSkillTarget(n.m_19879_());
                knight.setChallengeStacks(0);
                // Petals mark the named foe.
                level.m_8767_(PETAL, n.m_20185_(), n.m_20186_() + n.m_20206_() + 0.4, n.m_20189_(),
                        30, 0.4, 0.3, 0.4, 0);
                sound(level, n.m_20182_(), SoundEvents.f_276532_, 1.6F, 1.2F);
                sound(level, knight.m_20182_(), SoundEvents.f_12275_, 0.8F, 1.6F);
            }
            return t < KnightMove.CHALLENGE.length;
        }
    }

    // ---------------------------------------------------------------- Radiance (second lethal blow)

    static final class RadianceSkill extends Skill {
        /**
         * Timeline: five strikes from frame 90 every 8 frames, roses from 92, release at 142.
         */
        static final int TOUCH = 90;
        static final int EVERY = 8;
        static final int ROSES = 92;
        static final int LENGTH = 142;

        RadianceSkill(Mind mind, long now) {
            // Cooldown 0; the departure ends with the knight's release.
            super(mind, "radiance", true, now, 0);
        }

        @Override
        void begin(ServerLevel level, ArenaKnightEntity knight, long now) {
            knight.setPhase(ArenaKnightEntity.Phase.DEPARTING);
            knight.setMove(KnightMove.INVOKE);
            knight.m_21573_().m_26573_();
            // Keeps the blow behind the second fall for release.
            mind.lastBlowAtFall = mind.lastBlow;
            // Time stops for the departure.
            ArenaTimeStop.begin(level, knight);
            sound(level, knight.m_20182_(), SoundEvents.f_11736_, 2.0F, 0.6F);
            // Logged without the CHECK switch.
            LOGGER.info("ARENA KNIGHT {} falls again: \u300c\u59b3\u300d\u7684\u5149\u8292", knight.m_19879_());
        }

        @Override
        boolean interruptible() {
            return false;
        }

        @Override
        boolean steadfast() {
            return true;
        }

        @Override
        boolean flows() {
            return false;
        }

        @Override
        boolean tick(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, long now) {
            int t = elapsed(now);
            knight.m_21573_().m_26573_();
            knight.m_20334_(0, Math.min(0, knight.m_20184_().f_82480_), 0);

            if (t == TOUCH - 60) {
                sound(level, knight.m_20182_(), SoundEvents.f_11700_, 2.0F, 0.5F);
            }
            if (t == TOUCH - 10) {
                sound(level, knight.m_20182_(), SoundEvents.f_11739_, 2.0F, 0.7F);
            }
            // Strikes land at frames 90, 98, 106, 114 and 122, indexed 0 to 4.
            if (t >= TOUCH && t < TOUCH + RADIANCE_STRIKES * EVERY && (t - TOUCH) % EVERY == 0) {
                strike(level, squad, knight, (t - TOUCH) / EVERY);
            }
            if (t >= ROSES && t < LENGTH && t % 2 == 0) {
                double h = knight.m_20206_();
                // Roses descend from the head toward the feet over fifty frames.
                level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + h * (1 - (t - ROSES) / 50.0),
                        knight.m_20189_(), 18, 0.6 * knight.size(0), 0.3, 0.6 * knight.size(0), 0.05);
            }
            if (t >= LENGTH) {
                // Release gets the blow behind the second fall, falling back to the latest blow.
                knight.release(mind.lastBlowAtFall != null ? mind.lastBlowAtFall : mind.lastBlow);
                return false;
            }
            return true;
        }

        private void strike(ServerLevel level, NewKingEncounter squad, ArenaKnightEntity knight, int k) {
            int side = EmberArena.sideIndex(mind.squadId);
            List<LivingEntity> them = new ArrayList<>();
            // Targets are the opposing side's fighters that are also sandbox foes; other side
            // indexes strike nobody.
            if (side >= 0 && side <= 1) for (LivingEntity f : EmberArena.fighters(
                    EmberArenaKinds.Side.values()[side].other(), true)) {
                if (squad.isSandboxFoe(f)) them.add(f);
            }
            if (k == 0) {
                sound(level, knight.m_20182_(), SoundEvents.f_12513_, 2.0F, 0.9F);
                sound(level, knight.m_20182_(), SoundEvents.f_11913_, 2.0F, 0.6F);
                level.m_8767_(ParticleTypes.f_123747_, knight.m_20185_(), knight.m_20186_() + knight.m_20206_() + 2.0,
                        knight.m_20189_(), 2, 0, 0, 0, 0);
            }
            sound(level, knight.m_20182_(), SoundEvents.f_11699_, 2.0F, 0.5F + 0.1F * k);
            if (them.isEmpty()) return;
            // Each strike's 60 damage is split evenly, then divided by the arena multiplier, so
            // three foes at a multiplier of 2 take 10 each.
            float each = 60.0F / them.size()
                    / Math.max(1.0F, EmberArena.multiplier());
            for (LivingEntity f : them) {
                f.f_19802_ = 0;
                // True damage that spares the target at 1 health (see onDamage).
                sparing = true;
                // try/finally clears sparing even if the damage call throws, so later damage is
                // not capped.
                try { TrueDamageService.deal(f,
                        new DamageSource(level.m_9598_()
                        .m_175515_(Registries.f_268580_)
                        .m_246971_(ModDamageSources.ARENA_WHITE_ASH), knight),
                        each); } finally { sparing = false; }
                Vec3 c = f.m_20191_().m_82399_();
                level.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_ + 3, c.f_82481_, 10, 0.1, 2.0, 0.1, 0.02);
                level.m_8767_(GOLD, c.f_82479_, c.f_82480_, c.f_82481_, 10, 0.4, 0.5, 0.4, 0);
            }
        }

        @Override
        void abort(ServerLevel level, ArenaKnightEntity knight, long now) {
            // An abort still releases the knight with the fall's blow.
            knight.release(mind.lastBlowAtFall != null ? mind.lastBlowAtFall : mind.lastBlow);
        }
    }

    // =====================================================================================
    //  Wiring — server tick, damage, and event relays
    // =====================================================================================

    private static final Map<UUID, Mind> MINDS = new HashMap<>();

    /**
     * Sets the base attributes and registers a fresh Mind for the knight; calling it again for the
     * same knight replaces the mind.
     */
    static void prepare(ArenaKnightEntity knight, NewKingEncounter squad) {
        setAttribute(knight, Attributes.f_22276_, HEALTH);
        setAttribute(knight, Attributes.f_22284_, ARMOR);
        setAttribute(knight, Attributes.f_22285_, ARMOR);
        setAttribute(knight, Attributes.f_22279_, 0.30);
        setAttribute(knight, Attributes.f_22277_, 96.0);
        knight.setLook(GentlemanKnightEntity.Look.BLESSED);
        knight.setStance(GentlemanKnightEntity.Stance.STAND);
        knight.m_274367_(1.1F);
        knight.m_21153_(HEALTH);
        // The knight waits without AI until the round goes live.
        knight.m_21557_(true);
        MINDS.put(knight.m_20148_(), new Mind(knight.m_20148_(), squad.id()));
    }

    /** Round gate: the knight's AI runs only while the round is live. */
    static void live(ArenaKnightEntity knight, boolean live, long now) {
        // Going live restores full health and resets the timers through wake; going off keeps the
        // mind and its timers in place.
        knight.m_21557_(!live);
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null) return;
        if (live) {
            knight.m_21153_(knight.m_21233_());
            mind.wake(now);
        } else {
            knight.m_21573_().m_26573_();
        }
    }

    /**
     * Called once per server tick for the knight; a dead knight's mind is disposed and removed
     * here.
     */
    static void tick(NewKingEncounter squad, ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null || !(knight.m_9236_() instanceof ServerLevel level)) return;
        if (!knight.m_6084_()) {
            mind.dispose(level);
            MINDS.remove(knight.m_20148_());
            return;
        }

        // The Chosen regenerate one health per second, except while time is stopped.
        if (knight.phase() == ArenaKnightEntity.Phase.CHOSEN
                && knight.f_19797_ % 20 == 0 && !ArenaTimeStop.frozen(knight) && knight.m_21223_() < knight.m_21233_()) {
            // The heal runs through ArenaModifiers.healBy, as the noble heal does in onHeal.
            ArenaModifiers.healBy(knight, () -> knight.m_5634_(1.0F));
        }

        // Nothing acts while time is stopped.
        if (ArenaTimeStop.frozen(knight)) return;
        // A lethal blow that arrived during a time stop is answered on the first tick after it; a
        // swallowed blow skips the normal tick.
        if (mind.lethalWaiting) {
            mind.lethalWaiting = false;
            if (mind.lethal(level, knight, level.m_46467_())) return;
        }
        mind.tick(level, squad, knight, level.m_46467_());
    }

    /**
     * The mind is removed first, and its props are cleaned up even when the knight is gone.
     */
    static void dispose(ServerLevel level, UUID knightId) {
        if (knightId == null) return;
        Mind mind = MINDS.remove(knightId);
        if (mind != null) mind.dispose(level);
    }

    /**
     * Only the dais heart is reported, and only while it stands.
     */
    static List<LivingEntity> props(ServerLevel level, UUID knightId) {
        Mind mind = MINDS.get(knightId);
        if (mind == null) return List.of();
        List<LivingEntity> out = new ArrayList<>(1);
        for (UUID id : new UUID[]{mind.heart})
            if (id != null && level.m_8791_(id) instanceof ArenaPropEntity prop && prop.m_6084_()) out.add(prop);
        return out;
    }

    static boolean known(ArenaKnightEntity knight) {
        return MINDS.containsKey(knight.m_20148_());
    }

    /** Rising, departing, or holding an unbroken Court. */
    static boolean untouchable(ArenaKnightEntity knight) {
        // True while ascending or departing, and from the Court's call until it ends, unless the
        // Court broke.
        return inLight(knight) || holdingCourt(knight);
    }

    /** Rising or departing. */
    static boolean inLight(ArenaKnightEntity knight) {
        ArenaKnightEntity.Phase p = knight.phase();
        return p == ArenaKnightEntity.Phase.ASCENDING || p == ArenaKnightEntity.Phase.DEPARTING;
    }

    static boolean holdingCourt(ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        return mind != null && mind.skill instanceof CourtSkill court && court.guarded();
    }

    /** Whether the knight resists interruption right now. */
    static boolean steadfast(ArenaKnightEntity knight) {
        // Any phase other than KNIGHT is steadfast; in KNIGHT it depends on the current skill.
        if (knight.phase() != ArenaKnightEntity.Phase.KNIGHT) return true;
        Mind mind = MINDS.get(knight.m_20148_());
        return mind != null && mind.skill != null && mind.skill.steadfast();
    }

    /**
     * True for an arena knight in any phase but KNIGHT; shove cuts knockback to 15 percent for
     * such units.
     */
    public static boolean superArmor(LivingEntity unit) {
        // Outside the knight phase nothing moves him.
        return unit instanceof ArenaKnightEntity knight && knight.phase() != ArenaKnightEntity.Phase.KNIGHT;
    }

    /** Whether an effect takes hold on the knight. */
    static boolean affected(ArenaKnightEntity knight, MobEffectInstance effect) {
        // Nothing takes hold while untouchable, and the Chosen form also ignores the royal spear
        // pin and one further effect.
        if (untouchable(knight)) return false;
        if (knight.phase() == ArenaKnightEntity.Phase.CHOSEN
                && (effect.m_19544_() == MyMod.ROYAL_SPEAR_PIN.get()
                        || effect.m_19544_() == MobEffects.f_19620_))
            return false;
        return true;
    }

    /** Incoming damage multiplier. */
    static float incoming(ArenaKnightEntity knight, DamageSource source, float amount) {
        Mind mind = MINDS.get(knight.m_20148_());
        // Without a mind, damage passes unchanged.
        return mind == null ? 1.0F : mind.incoming(knight, source, amount, knight.m_9236_().m_46467_());
    }

    /** A hit that would end him: true means the story disposed of it. */
    static boolean intercept(ArenaKnightEntity knight) {
        // During a time stop a lethal blow in KNIGHT or CHOSEN is swallowed and deferred, and tick
        // answers it later.
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null || !(knight.m_9236_() instanceof ServerLevel level)) return false;
        // While time is stopped the lethal blow waits for the next live tick.
        if (ArenaTimeStop.frozen(knight) && (knight.phase() == ArenaKnightEntity.Phase.KNIGHT
                || knight.phase() == ArenaKnightEntity.Phase.CHOSEN)) {
            mind.lethalWaiting = true;
            return true;
        }
        return mind.lethal(level, knight, level.m_46467_());
    }

    /** The key of what the knight is doing right now. */
    static String skillKey(ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null) return null;
        if (mind.skill != null) return mind.skill.keyNow();
        // "lance" reports a bare move in progress, and null means idle.
        return mind.move != KnightMove.NONE ? "lance" : null;
    }

    /** Breaks off the current skill, if interruptible, and the current move. */
    static void veto(ArenaKnightEntity knight, long now) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null || !(knight.m_9236_() instanceof ServerLevel level)) return;
        // Non-interruptible skills keep running, but the lance move is closed regardless.
        if (mind.skill != null && mind.skill.interruptible())
            mind.abortSkill(level, knight, now);
        mind.finishMove(knight);
    }

    /** Health left across both forms; other units report health plus absorption. */
    static float storyLeft(LivingEntity unit) {
        // Counts health left across both forms: a knight at 100 health with no absorption reports
        // 400, an ascending one 300, a departing one 0.
        if (!(unit instanceof ArenaKnightEntity knight))
            return unit.m_21223_() + unit.m_6103_();
        if (!knight.m_6084_()) return 0;
        float now = knight.m_21223_() + knight.m_6103_();
        return switch (knight.phase()) {
            case KNIGHT -> now + CHOSEN_HEALTH;
            case ASCENDING -> CHOSEN_HEALTH;
            case CHOSEN -> now;
            case DEPARTING -> 0;
        };
    }

    /** Health across both forms; other units report their max health. */
    static float storyMax(LivingEntity unit) {
        // 570 for any arena knight, whatever its phase.
        return unit instanceof ArenaKnightEntity ? HEALTH + CHOSEN_HEALTH : unit.m_21233_();
    }

    /** While set, damage cannot take a target below 1 health. */
    private static boolean sparing;

    /** Applies sparing, and mirrors damage to the knight onto a standing statue. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        // Runs at low priority, so it works on the amount that earlier handlers have already set.
        LivingEntity hurt = event.getEntity();
        if (sparing && event.getAmount() > 0.0F) {
            // While sparing, damage is capped at health minus 1: 10 damage on a 5-health target
            // becomes 4, and a target at 1 health takes 0.
            event.setAmount(Math.max(0.0F, Math.min(event.getAmount(), hurt.m_21223_() - 1.0F)));
        }
        // Any positive final amount the knight takes is also mirrored to a standing statue.
        if (hurt instanceof ArenaKnightEntity knight && !(event.getAmount() <= 0)
                && knight.m_9236_() instanceof ServerLevel level) {
            Mind mind = MINDS.get(knight.m_20148_());
            if (mind != null) mind.mirror(level, knight, event.getAmount());
        }
    }

    /** While the challenge lasts, healing the named foe heals the Chosen knight as well. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHeal(LivingHealEvent event) {
        // Lowest priority, and canceled or empty heals are skipped.
        if (event.isCanceled() || event.getAmount() <= 0 || MINDS.isEmpty()) return;
        LivingEntity healed = event.getEntity();
        if (!(healed.m_9236_() instanceof ServerLevel level)) return;
        for (Mind mind : MINDS.values()) {
            if (mind.noble == null || !mind.noble.equals(healed.m_20148_())) continue;
            if (level.m_46467_() >= mind.nobleUntil) continue;
            if (!(level.m_8791_(mind.knightId) instanceof ArenaKnightEntity knight)
                    || !knight.m_6084_() || knight.phase() != ArenaKnightEntity.Phase.CHOSEN
                    || knight == healed) continue;
            // The knight heals by the full amount the named foe received, once for each mind whose
            // challenge names that foe.
            float share = event.getAmount();
            ArenaModifiers.healBy(knight, () -> knight.m_5634_(share));
            level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + knight.m_20206_() * 0.6,
                    knight.m_20189_(), 6, 0.4, 0.5, 0.4, 0);
        }
    }

    /** A fallen fighter of the knight's own side grants the knight a mote. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Knights and props never grant motes.
        LivingEntity dead = event.getEntity();
        if (MINDS.isEmpty() || dead instanceof ArenaKnightEntity || dead instanceof ArenaPropEntity)
            return;
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        // Only fighters on an arena roster count; the mote goes to each live, non-departing knight
        // on the same side.
        int side = EmberArena.rosterSide(dead.m_20148_());
        if (side < 0) return;
        for (Mind mind : MINDS.values()) {
            if (!(level.m_8791_(mind.knightId) instanceof ArenaKnightEntity knight)) continue;
            if (!knight.m_6084_() || knight.phase() == ArenaKnightEntity.Phase.DEPARTING) continue;
            if (EmberArena.rosterSide(knight.m_20148_()) != side) continue;
            // Stored in the mind and copied to the entity for display.
            mind.motes++;
            knight.setMotes(mind.motes);
            level.m_8767_(GOLD, dead.m_20185_(), dead.m_20186_() + dead.m_20206_() * 0.6,
                    dead.m_20189_(), 24, 0.3, 0.6, 0.3, 0);
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.HOSTILE, 1.6F, 0.7F);
            LOGGER.info("ARENA KNIGHT {} mote {} from {}", knight.m_19879_(), mind.motes,
                    dead.m_6095_().m_20675_());
        }
    }

    /** Damage multiplier for the dais: motes and a standing Constancy statue reduce it;
     *  unmitigable and true damage pass untouched. */
    static float daisTaken(ServerLevel level, UUID knightId, DamageSource source) {
        // Same mote and Constancy reductions as the knight's own incoming, without the ride, noble
        // or parry factors.
        Mind mind = MINDS.get(knightId);
        if (mind == null || DamageTraits.unmitigable(source) || TrueDamageService.isTrueDamage(source))
            return 1.0F;
        float mult = Math.max(0.0F, 1.0F - MOTE_SHARE * mind.motes);
        if (mind.standing(level, mind.constancy)) mult *= CONSTANCY_TAKEN;
        return Math.max(0.0F, mult);
    }

    // =====================================================================================
    //  Utilities
    // =====================================================================================

    private static void setAttribute(LivingEntity unit, Attribute attribute, double value) {
        // Units lacking the attribute are left unchanged.
        AttributeInstance instance = unit.m_21051_(attribute);
        if (instance != null) instance.m_22100_(value);
    }

    static Vec3 forward(float yaw) {
        // Yaw 0 faces +z and yaw 90 faces −x, so forward(90) = (−1, 0, 0).
        float rad = yaw * 0.017453292F;
        return new Vec3(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
    }

    static float yawOf(Vec3 dir) {
        // Inverse of forward: (0, 0, 1) gives 0 and (−1, 0, 0) gives 90.
        return (float) (Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90);
    }

    private static Vec3 flat(Vec3 v) {
        // Drops y so distances and directions work on the ground plane.
        return new Vec3(v.f_82479_, 0, v.f_82481_);
    }

    private static void face(LivingEntity unit, float yaw) {
        // The same yaw goes through all three setters, so nothing is left facing the old way.
        unit.m_146922_(yaw);
        unit.m_5618_(yaw);
        unit.m_5616_(yaw);
    }

    private static void turnToward(LivingEntity unit, Vec3 point, float rate) {
        // Turns by at most rate degrees toward the point; points within 0.01 blocks are skipped,
        // where the angle is undefined.
        double dx = point.f_82479_ - unit.m_20185_();
        double dz = point.f_82481_ - unit.m_20189_();
        if (dx * dx + dz * dz < 0.0001) return;
        float want = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
        face(unit, Mth.m_14148_(unit.m_146908_(), want, rate));
    }

    private static double flatDistance(Vec3 a, Vec3 b) {
        // Height is ignored.
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static List<LivingEntity> foes(NewKingEncounter squad, Vec3 around, double radius) {
        // Props and dead units are dropped, and the radius is checked again on the ground plane,
        // so height never counts.
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity unit : squad.validTargets(around, radius)) {
            if (unit instanceof ArenaPropEntity) continue;
            if (!unit.m_6084_() || flatDistance(unit.m_20182_(), around) > radius) continue;
            out.add(unit);
        }
        return out;
    }

    private static void shove(LivingEntity target, Vec3 from, double along, double lift) {
        // Pushes away from the point, or along +x when standing on it; super-armored units get 15
        // percent.
        Vec3 d = flat(target.m_20182_().m_82546_(from));
        d = d.m_82556_() < 0.0001 ? new Vec3(1, 0, 0) : d.m_82541_();
        double k = NewKingAbilityRuntime.hasSuperArmor(target) || superArmor(target) ? 0.15 : 1.0;
        target.m_5997_(d.f_82479_ * along * k, lift * k, d.f_82481_ * along * k);
        target.f_19864_ = true;
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // All effects here use the HOSTILE sound source.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
    }

    private static void visual(ArenaKnightEntity knight, LanceAction action, int flags, Vec3 point, float yaw) {
        // Sent to clients tracking the knight with the action's ordinal, so LanceAction's order
        // must match on both sides.
        ModMessages.sendToTrackingEntity(
                new LancePackets.Visual(knight.m_19879_(), action.ordinal(), flags, point, yaw), knight);
    }

    /** A physical hit, then a separate magic hit when the target is still a live foe. */
    private static boolean blow(Mind mind, ServerLevel level, NewKingEncounter squad,
                                ArenaKnightEntity knight, LivingEntity target,
                                float base, float magic) {
        // The physical part goes through deal with no unscaled extra. The magic hit follows only
        // when magic is positive and the target is still a live sandbox foe, with the same
        // multipliers but no arena division; 2 magic in the Chosen form with Valor gives 2 × 1.3 ×
        // 1.25 = 3.25 before Glory and motes.
        boolean hit = deal(mind, level, squad, knight, target, base, 0);

        if (magic > 0 && target.m_6084_() && squad.isSandboxFoe(target)) {
            float amplify = knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? CHOSEN_POWER : 1.0F;
            // A standing Valor statue boosts damage.
            float valor = mind.standing(level, mind.valor) ? VALOR_BONUS : 1.0F;
            target.f_19802_ = 0;
            hit |= target.m_6469_(RoyalDamage.magicSource(knight), magic * amplify * valor * mind.glory(level) * mind.motesDealt());
            // A kill by the magic part can open a salute window too.
            if (!target.m_6084_()) mind.felled(knight, level.m_46467_());
        }
        return hit;
    }

    /** Physical hit: the base scales with phase power, the unscaled part is divided by the
     *  arena multiplier, then Valor, glory and motes apply. */
    private static boolean deal(Mind mind, ServerLevel level, NewKingEncounter squad,
                                ArenaKnightEntity knight, LivingEntity target,
                                float base, float unscaled) {
        // Amount = (base × power + unscaled / max(1, multiplier)) × Valor × Glory × motes; base 5
        // in the Chosen form with Valor, Glory and 2 motes gives 6.5 × 1.25 × 1.12 × 1.06 ≈ 9.65.
        if (!target.m_6084_() || !squad.isSandboxFoe(target)) return false;
        float amplify = knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? CHOSEN_POWER : 1.0F;
        float valor = mind.standing(level, mind.valor) ? VALOR_BONUS : 1.0F;
        float amount = (base * amplify + unscaled
                / Math.max(1.0F, EmberArena.multiplier())) * valor
                * mind.glory(level)
                * mind.motesDealt();
        target.f_19802_ = 0;
        boolean hit = target.m_6469_(knight.m_269291_().m_269333_(knight), amount);
        // A kill gives the chance of a salute.
        if (hit && !target.m_6084_()) mind.felled(knight, level.m_46467_());
        return hit;
    }

}
