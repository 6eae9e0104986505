/*
 * Runs a kneeling sniper stance for encounter foxes. It keeps one State per fox in a shared static
 * map keyed by the fox's UUID. The encounter calls tick each tick: it decides whether the stance
 * applies, kneels the fox once it has been quiet long enough, picks a target, draws for 32 ticks
 * and fires through loose. A server-tick handler stands up foxes the encounter has stopped
 * ticking, and an attack handler breaks the stance. forget and clearAll discard state.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sniping stance for the fox: when no foe is close, the fox kneels, slows down and fires
 * drawn shots at targets it can see at range. A direct melee blow breaks the stance.
 * Only active in sandbox encounters.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
final class FoxSniper {
    /** Movement speed modifier applied while the fox kneels. */
    private static final UUID SLOW = UUID.fromString("5c3b8f8e-6a41-4e93-9a2b-7f1d0e6c4a11");
    /**
     * Base damage of each shot, passed through RoyalDamage.fixed.
     */
    private static final float DAMAGE = 5.0F;
    /** The fox only kneels while no foe stands within this distance. */
    private static final double QUIET = 8.0;
    /** Minimum distance to a target for opening the stance. */
    private static final double NEAREST = 12.0;
    /**
     * Upper range for every shot, and the radius searched for fallback targets.
     */
    private static final double FARTHEST = 35.0;
    /**
     * Fraction handed to RoyalDamage.withArmorPierced for each shot.
     */
    private static final double PIERCE = 0.20;
    private static final long COOLDOWN = 300L;
    /** Ticks after kneeling during which the fox counts as committed to the stance. */
    private static final long COMMIT = 160L;
    /** Ticks without anything to shoot before the fox stands up. */
    private static final long LOST = 20L;

    /**
     * Per-fox bookkeeping; tick values are world game times, and -1 marks "not set".
     */
    private static final class State {
        /**
         * Tick since which no foe has been close; reset to -1 while one is near.
         */
        long quietSince = -1L;
        /**
         * Tick the current draw began; -1 means no draw is running, so the next tick starts one.
         */
        long drawAt = -1L;
        /**
         * Last tick on which tick ran; a gap of more than two ticks means the encounter stopped
         * driving this fox.
         */
        long seen = -1L;
        /**
         * Earliest tick at which the fox may kneel again.
         */
        long readyAt;
        long commitUntil;
        long lostSince = -1L;
        boolean stance;
        /**
         * UUID of the target currently being drawn at.
         */
        UUID aim;
        /**
         * Last fox seen by tick, kept so the server-tick handler can reach it.
         */
        LivingEntity unit;
    }

    /**
     * Shared by all handlers and never cleared of entries that are out of stance except by forget
     * or clearAll.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private FoxSniper() {
    }

    static boolean inStance(LivingEntity mob) {
        State s = STATES.get(mob.m_20148_());
        return s != null && s.stance;
    }

    /**
     * True only in the COMMIT window after kneeling: kneeling at 1000 keeps it true through 1159.
     */
    static boolean committed(LivingEntity mob) {
        State s = STATES.get(mob.m_20148_());
        return s != null && s.stance && mob.m_9236_().m_46467_() < s.commitUntil;
    }

    /**
     * Example: a target 9 blocks away can be shot while kneeling (at least 7) but cannot open the
     * stance (under 12).
     */
    private static boolean shootable(LivingEntity fox, LivingEntity target, boolean stancing) {
        return target != null && target.m_6084_()
                // once kneeling, the fox keeps shooting at closer range than it needs to open the stance
                && fox.m_20270_(target) >= (stancing ? 7.0 : NEAREST)
                && fox.m_20270_(target) <= FARTHEST
                && fox.m_142582_(target);
    }

    /** Returns true while the stance controls the fox this tick. Sandbox encounters only. */
    static boolean tick(NewKingEncounter encounter, OldKingdomLegionEntity fox, LivingEntity claim, long now) {
        // Outside sandbox encounters the stance never takes control and no state is created.
        if (!encounter.isSandbox()) return false;
        State s = STATES.computeIfAbsent(fox.m_20148_(), i -> new State());
        // A stale stance is dropped first: seen at 100 and now at 104 gives a gap of 4, so the fox
        // stands.
        if (s.stance && s.seen >= 0L && now - s.seen > 2L) exit(fox, s, now);
        s.seen = now;
        // Candidates come from within QUIET; kneeling raises tolerance so only a foe within 7
        // blocks breaks it, otherwise within 8.
        boolean ground = encounter.validTargets(fox.m_20182_(), QUIET).stream().noneMatch(t ->
                t.m_20270_(fox) <= (s.stance ? 7.0 : QUIET));
        if (!ground) {
            if (s.stance) exit(fox, s, now);
            s.quietSince = -1L;
            return false;
        }
        // Starts the quiet count only on the first quiet tick, so the count runs across ticks.
        if (s.quietSince < 0L) s.quietSince = now;
        s.unit = fox;
        LivingEntity mark = null;
        // keep the target already being drawn at while it stays shootable
        if (s.stance && s.aim != null && fox.m_9236_() instanceof ServerLevel sl
                && sl.m_8791_(s.aim) instanceof LivingEntity held && shootable(fox, held, true)) {
            mark = held;
        }
        // The encounter's claim is tried next, using the opening or kneeling minimum range as
        // fits.
        if (mark == null && shootable(fox, claim, s.stance)) mark = claim;
        // Only a kneeling fox falls back to the closest shootable candidate within FARTHEST.
        if (mark == null && s.stance) {
            mark = encounter.validTargets(fox.m_20182_(), FARTHEST).stream()
                    .filter(t -> shootable(fox, t, true))
                    .min(Comparator.comparingDouble(fox::m_20280_)).orElse(null);
        }
        if (!s.stance) {
            // Kneeling needs 30 quiet ticks, a mark and an expired cooldown: quiet since 200 means
            // 230 at the earliest.
            if (now - s.quietSince < 30L || mark == null || now < s.readyAt) return false;
            // Blocks kneeling again for 270 ticks from now.
            s.readyAt = now + 270L;
            enter(fox, s, now);
            fox.m_21563_().m_24960_(mark, 30.0F, 30.0F);
            NewKingChampionAbilityRuntime.face(fox, mark);
            // The opening shot fires at once; enter has left drawAt at -1, so this same tick also
            // starts a fresh draw below.
            loose(fox, mark);
        }
        fox.m_21573_().m_26573_();
        // With nothing to shoot the fox keeps control for LOST ticks: losing its mark at 500 makes
        // it stand at 520.
        if (mark == null) {
            if (s.lostSince < 0L) s.lostSince = now;
            if (now - s.lostSince >= LOST) {
                exit(fox, s, now);
                DuelReads.log("snipe {} stands: nothing to shoot", DuelReads.name(fox));
                return false;
            }
            return true;
        }
        s.lostSince = -1L;
        fox.m_21563_().m_24960_(mark, 30.0F, 30.0F);
        NewKingChampionAbilityRuntime.face(fox, mark);
        // A new draw starts when none is running or the mark changed, so switching targets
        // restarts the full 32-tick draw.
        if (s.drawAt < 0L || !mark.m_20148_().equals(s.aim)) {
            s.drawAt = now;
            s.aim = mark.m_20148_();
            ChampionArts.cue(fox, LegionArtPacket.Cue.SNIPE_AIM, 32, 0, fox.m_146892_(), mark.m_146892_(), new int[]{mark.m_19879_()});
            DuelReads.line(fox, mark, fox.m_20182_(), mark.m_20182_(), now + 32L);
            fox.m_9236_().m_5594_(null, fox.m_20183_(), SoundEvents.f_11843_, SoundSource.HOSTILE,
                    0.8F, 0.8F);
        }
        // A draw begun at 600 fires at 632; clearing drawAt makes the next tick start another
        // draw.
        if (now - s.drawAt >= 32L) {
            loose(fox, mark);
            s.drawAt = -1L;
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Works only in the END phase and skips the loop when no fox has state.
        if (e.phase != TickEvent.Phase.END || STATES.isEmpty()) return;
        var it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            State s = it.next().getValue();
            // Entries out of stance are left in the map here.
            if (!s.stance || s.unit == null) continue;
            LivingEntity mob = s.unit;
            // Drops the entry for a fox that is removed or no longer alive.
            if (mob.m_213877_() || !mob.m_6084_()) { it.remove(); continue; }
            long now = mob.m_9236_().m_46467_();
            // the fox is no longer being ticked by the encounter
            if (s.seen >= 0L && now - s.seen > 2L) {
                exit(mob, s, now);
                DuelReads.log("snipe {} stands: left idle", DuelReads.name(mob));
            }
        }
    }

    /**
     * Arms the commitment window; a fox kneeling at 1000 is committed until 1160.
     */
    private static void enter(LivingEntity fox, State s, long now) {
        s.stance = true;
        s.drawAt = -1L;
        s.commitUntil = now + COMMIT;
        AttributeInstance sp = fox.m_21051_(Attributes.f_22279_);
        // Added only when absent, so repeated kneeling never stacks; -0.6 with MULTIPLY_TOTAL
        // scales speed to 40%.
        if (sp != null && sp.m_22111_(SLOW) == null) {
            sp.m_22118_(new AttributeModifier(SLOW, "fox_snipe", -0.6,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        ChampionArts.cue(fox, LegionArtPacket.Cue.SNIPE_STANCE, 0, 1, fox.m_20182_(), fox.m_20182_());
        fox.m_9236_().m_5594_(null, fox.m_20183_(), SoundEvents.f_11678_, SoundSource.HOSTILE,
                1.0F, 0.8F);
        DuelReads.log("snipe {} kneels", DuelReads.name(fox));
    }

    private static void exit(LivingEntity fox, State s, long now) {
        s.stance = false;
        s.drawAt = -1L;
        s.commitUntil = 0L;
        s.lostSince = -1L;
        s.aim = null;
        // the quiet period restarts from the moment the fox stands up
        s.quietSince = now;
        AttributeInstance sp = fox.m_21051_(Attributes.f_22279_);
        if (sp != null) sp.m_22120_(SLOW);
        ChampionArts.cue(fox, LegionArtPacket.Cue.SNIPE_STANCE, 0, 0, fox.m_20182_(),
                fox.m_20182_());
        DuelReads.clear(fox, DuelReads.Kind.LINE);
    }

    private static void loose(LivingEntity fox, LivingEntity target) {
        Vec3 mouth = fox.m_146892_();
        ChampionArts.cue(fox, LegionArtPacket.Cue.SNIPE_LOOSE, 0, 0, mouth, target.m_20191_().m_82399_(), new int[]{target.m_19879_()});
        fox.m_9236_().m_5594_(null, fox.m_20183_(), SoundEvents.f_11847_, SoundSource.HOSTILE,
                1.4F, 0.7F);
        fox.m_9236_().m_5594_(null, fox.m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE,
                0.6F, 1.6F);
        // the shot ignores the target's hurt invulnerability window
        target.f_19802_ = 0;
        // A one-slot array lets the nested lambdas report whether the damage landed.
        boolean[] hit = new boolean[1];
        final var snipeSrc = new DamageSource(fox.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.FOX_SNIPE), fox, fox);
        EmberArenaStats.label("snipe", () -> hit[0] = RoyalDamage.withArmorPierced(target, PIERCE,
                () -> target.m_6469_(snipeSrc, RoyalDamage.fixed(fox, DAMAGE))));
        if (hit[0]) {
            // The ambush is scheduled only when the shot actually dealt damage.
            SpiritFoxBowHandler.scheduleAmbush(fox, target);
            fox.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11685_,
                    SoundSource.HOSTILE, 1.2F, 0.8F);
        }
        DuelReads.log("snipe {} on {} hit={}", DuelReads.name(fox), DuelReads.name(target), hit[0]);
    }

    /** A direct, non-projectile blow breaks the stance. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity fox = event.getEntity();
        // Only the server side tracks the stance.
        if (fox.m_9236_().m_5776_()) return;
        State s = STATES.get(fox.m_20148_());
        if (s == null || !s.stance) return;
        DamageSource source = event.getSource();
        // Breaks only when the direct and causing entity are the same and the source lacks the
        // checked damage-type tag.
        if (source.m_7640_() != null && source.m_7640_() == source.m_7639_()
                && !source.m_269533_(DamageTypeTags.f_268524_)) {
            exit(fox, s, fox.m_9236_().m_46467_());
            DuelReads.log("snipe {} broken by a blow", DuelReads.name(fox));
            // The break is counted for the fox's encounter side only when it is a
            // BossFactionEntity.
            if (fox instanceof BossFactionEntity faction) {
                EmberArenaFeed.counter(fox, EmberArena.sideIndex(faction.getEncounterId()), "snipe");
            }
        }
    }

    static void forget(LivingEntity mob) {
        State s = STATES.remove(mob.m_20148_());
        // The speed modifier is removed only if the fox was kneeling, since only enter adds it.
        if (s != null && s.stance) {
            AttributeInstance sp = mob.m_21051_(Attributes.f_22279_);
            if (sp != null) sp.m_22120_(SLOW);
        }
    }

    /**
     * Discards every entry without touching any fox's speed modifier.
     */
    static void clearAll() {
        STATES.clear();
    }
}
