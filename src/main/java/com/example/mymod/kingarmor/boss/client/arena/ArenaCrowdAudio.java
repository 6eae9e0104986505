package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The crowd: looping beds faded toward a target volume by the arena's state, and one-shot
 * reactions played after a short delay.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCrowdAudio {
    /** Calm bed volume, between bouts. */
    private static final float CALM = 0.55f;
    /** Fight bed volume, during countdown and fight. */
    private static final float FIGHT = 0.50f;

    /**
     * Each bed is null until wanted. keep() forgets it once it has stopped.
     */
    private static Bed calm;
    private static Bed fight;
    private static Bed drums;
    private static Bed war;
    private static Bed chant;

    private static long cheerAt;
    private static long ohAt;
    private static long gaspAt;

    private ArenaCrowdAudio() {
    }

    /** A looping, unattenuated bed, eased toward a target volume and pitch. */
    private static final class Bed extends AbstractTickableSoundInstance {
        float want;
        float pitchWant = 1f;

        Bed(SoundEvent sound) {
            super(sound, SoundSource.MASTER, RandomSource.m_216327_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;         // relative to the listener
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            // Starts almost silent, so every bed fades in from its first tick.
            this.f_119573_ = 0.001f;
        }

        @Override
        public void m_7788_() {
            // asymmetric: rises by at most 0.015 a tick, falls by up to 0.025
            f_119573_ += Mth.m_14036_(want - f_119573_, -0.025f, 0.015f);
            f_119574_ += Mth.m_14036_(pitchWant - f_119574_, -0.03f, 0.03f);
            // A bed stops only with a zero target and a volume of 0.002 or less. A bed that is
            // still wanted never stops itself.
            if (want <= 0f && f_119573_ <= 0.002f) m_119609_();
        }

        /** Fade out; the bed stops itself once silent. */
        void end() {
            this.want = 0f;
        }

        boolean over() {
            return m_7801_();
        }
    }

    private static boolean on() {
        return ArenaBroadcast.shown() && Minecraft.m_91087_().f_91073_ != null;
    }

    // -- the beds ----------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        EmberArenaStatePacket s = EmberArenaClient.state;
        boolean bout = s != null && (s.state() == EmberArenaKinds.State.COUNTDOWN || s.state() == EmberArenaKinds.State.FIGHT);
        // In a series the crowd plays in every state; outside one, not while editing. With no
        // state there is no crowd.
        boolean wanted = on() && s != null && (ArenaSeries.active() || s.state() != EmberArenaKinds.State.EDIT);
        // quieter under a replay
        float quiet = ArenaReplay.playing() ? 0.55f : 1f;
        // slowed time lowers the beds' pitch
        float slow = 1f - 0.25f * ArenaTimeClient.depth();

        calm = keep(calm, ArenaSounds.CROWD_CALM.get(), wanted && !bout ? CALM * quiet : 0f, slow, mc);
        fight = keep(fight, ArenaSounds.CROWD_FIGHT.get(), wanted && bout ? FIGHT * quiet : 0f, slow, mc);
        // drums under an ordinary fight, war drums once it is tense
        boolean fighting = wanted && s.state() == EmberArenaKinds.State.FIGHT;
        boolean tense = fighting && tense();
        var series = ArenaSeries.state();
        double afterTicks = series == null ? 0.0
                : (Util.m_137550_() - ArenaSeries.stageAt()) / 50.0;
        boolean after = wanted && ArenaSeries.active() && series != null
                && series.stage() == EmberArenaKinds.Stage.AFTER;
        // 475 ticks into the after stage the drums and the chant come back up
        boolean coaches = after && afterTicks >= 475;
        drums = keep(drums, ArenaSounds.CROWD_DRUMS.get(),
                fighting && !tense ? 0.32f * quiet
                        : coaches ? 0.24f : 0f,
                slow, mc);
        if (after) afterBeats(series, afterTicks);
        war = keep(war, ArenaSounds.CROWD_DRUMS_WAR.get(), tense ? 0.50f * quiet : 0f, slow, mc);
        // the chant belongs to the series stages between bouts
        var prev = ArenaSeries.state();
        float chanting = 0f;
        if (wanted && ArenaSeries.active() && prev != null) {
            chanting =
                    switch (prev.stage()) {
                        case OPENING -> 0.50f;
                        case INTERMISSION -> 0.50f;
                        case DRAW -> 0.22f;
                        case AFTER -> coaches ? 0.48f : 0.30f;
                        default -> 0f;
                    };
        }
        chant =
                keep(chant, ArenaSounds.CROWD_CHANT.get(), chanting, 1f, mc);

        // play the delayed reactions that are due
        long now = Util.m_137550_();
        Iterator<Later> it = LATER.iterator();
        while (it.hasNext()) {
            Later later = it.next();
            // The list is not in time order, so every entry is checked.
            if (now < later.at) continue;
            it.remove();
            // A due reaction is removed even when on() is false. It is dropped, not deferred.
            if (on()) ArenaBroadcast.play(later.sound, later.pitch, later.volume);
            if (ArenaSeriesCheck.running()) {
                LogUtils.getLogger()
                        .info("ARENA SERIES crowd {} {}", later.sound.m_11660_().m_135815_(),
                                String.format("%.2f", later.volume));
            }
        }
    }

    private record Later(long at, SoundEvent sound, float volume, float pitch) {
    }

    private static final List<Later> LATER = new ArrayList<>();
    /** The after stage the beats were counted for, and how many of them have played. */
    private static long afterFor = Long.MIN_VALUE;

    private static int afterDone;

    private static long oohAt;

    private static void afterBeats(EmberTournamentPacket s, double ticks) {
        // A new after stage has a new stageAt, so the count resets. The initial Long.MIN_VALUE
        // forces the first reset.
        if (afterFor != ArenaSeries.stageAt()) {
            afterFor = ArenaSeries.stageAt();
            afterDone = 0;
        }
        // ticks into the after stage: the result sheet, then the loser
        final int sheet = 495;
        final int loser = 605;
        // afterDone only climbs 0 → 1 → 2, so each beat plays once per stage and in order. Both
        // can fire in one call if ticks jump past 605.
        if (afterDone == 0 && ticks >= sheet) {
            afterDone = 1;
            later(200, ArenaSounds.CROWD_CHEER.get(), 0.5f, vary());
            ArenaCrowd.roar(0.45f);
        }
        if (afterDone == 1 && ticks >= loser) {
            afterDone = 2;
            // a soft, low reaction over the loser
            later(150, ArenaSounds.CROWD_REACT.get(), 0.32f, 0.92f);
        }
    }

    private static Bed keep(Bed bed, SoundEvent sound, float want, float pitch, Minecraft mc) {
        // A fading bed with a zero target is kept and keeps fading. If it is wanted again, it
        // rises instead of a second copy starting.
        if (bed != null && bed.over()) bed = null;
        // A zero target never starts a sound.
        if (want > 0f && bed == null) {
            bed = new Bed(sound);
            mc.m_91106_().m_120367_(bed);
        }
        if (bed != null) {
            bed.want = want;
            bed.pitchWant = pitch;
        }
        return bed;
    }

    /**
     * Overtime, the plate clock under 1200, or either side one win from taking the series.
     */
    private static boolean tense() {
        var s = ArenaSeries.state();
        if (!ArenaSeries.active() || s == null) return false;
        if (ArenaSeries.overtime()) return true;
        Double bell = ArenaSeries.plateClock(ArenaBroadcast.clock(0f));
        if (bell != null && bell < 1200) return true;
        // one win away on either side
        return s.winsLeft() == s.winsNeeded() - 1 || s.winsRight() == s.winsNeeded() - 1;
    }

    static void stop() {
        // Beds fade out rather than cutting. If the next tick still wants one, keep() raises its
        // target again.
        if (calm != null) calm.end();
        if (fight != null) fight.end();
        if (drums != null) drums.end();
        if (war != null) war.end();
        if (chant != null) chant.end();
        LATER.clear();
    }

    private static void later(long delay, SoundEvent sound, float volume, float pitch) {
        LATER.add(new Later(Util.m_137550_() + delay, sound, volume, pitch));
    }

    // -- the reactions ------------------------------------------------------------------------------

    /** Per-cue pitch spread: a real crowd does not cheer in perfect unison. */
    private static float vary() {
        return 0.94f + RandomSource.m_216327_().m_188501_() * 0.12f;
    }

    /** A fall: a gasp first when it is the king, then a cheer. */
    static void fall(boolean king) {
        if (!on()) return;
        long now = Util.m_137550_();
        // gaspAt is shared with gasp(), so either call throttles the other.
        if (king && now - gaspAt > 2500L) {
            gaspAt = now;
            later(60, ArenaSounds.CROWD_GASP.get(), 0.7f, 1.0f);
        }
        // The king's gasp can still play when the cheer is throttled. The king's cheer at 650 ms
        // follows the gasp at 60 ms.
        if (now - cheerAt < 1400L) return;
        cheerAt = now;
        later(king ? 650 : 220, ArenaSounds.CROWD_CHEER.get(), king ? 0.62f : 0.5f, vary());
    }

    /** "Oh!", at most once every five seconds. */
    static void blow() {
        if (!on()) return;
        long now = Util.m_137550_();
        if (now - ohAt < 5000L) return;
        ohAt = now;
        // either "Oh!" or the other reaction, at random
        boolean other = RandomSource.m_216327_().m_188499_();
        later(
                120,
                other ? ArenaSounds.CROWD_REACT.get() : ArenaSounds.CROWD_OH.get(),
                other ? 0.42f : 0.48f,
                vary());
    }

    /** An "ooh", at most once every 1.8 seconds. */
    static void ooh(float volume) {
        if (!on()) return;
        long now = Util.m_137550_();
        if (now - oohAt < 1800L) return;
        oohAt = now;
        later(0, ArenaSounds.CROWD_OOH.get(), volume, vary());
    }

    /** The gong. */
    static void gong() {
        if (!on()) return;
        later(0, ArenaSounds.GONG.get(), 0.85f, 1.0f);
    }

    /** The horn, or the far horn a little later. */
    static void horn(boolean far) {
        if (!on()) return;
        later(far ? 200 : 0, far ? ArenaSounds.HORN_FAR.get() : ArenaSounds.HORN.get(), far ? 0.8f : 0.7f, 1.0f);
    }

    /** A crowd surge, 0.9 seconds later. */
    static void surge() {
        if (!on()) return;
        later(900, ArenaSounds.CROWD_SURGE.get(), 0.75f, 1.0f);
    }

    /** The lineups: a roar from the stands and a cheer. */
    static void lineups() {
        // The stands react even when on() is false; only the sound is gated.
        ArenaCrowd.roar(0.5f);
        if (!on()) return;
        later(350, ArenaSounds.CROWD_CHEER.get(), 0.42f, vary());
    }

    /** A roar; the stands get a slightly stronger one. */
    static void roar(float volume) {
        // For example, 0.8 becomes 1.0 for the stands.
        ArenaCrowd.roar(Math.min(1f, volume + 0.3f));
        if (!on()) return;
        later(150, ArenaSounds.CROWD_ROAR.get(), volume, 1f);
    }

    /** A gasp, with an "ooh". */
    static void gasp() {
        ArenaCrowd.roar(0.6f);
        // ooh() has its own 1.8 s limit, so a gasp may sound without an ooh.
        ooh(0.6f);
        if (!on()) return;
        long now = Util.m_137550_();
        if (now - gaspAt < 1500L) return;
        gaspAt = now;
        later(0, ArenaSounds.CROWD_GASP.get(), 0.6f, 1.05f);
    }
}
