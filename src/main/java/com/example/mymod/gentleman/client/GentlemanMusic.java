/*
 * On the end of each client tick, the arena state held by GentlemanHud steers three looping or
 * one-shot tracks: battle, answer and duel. Outside the arena dimension, or when the state is
 * inactive, the phase becomes null, so every track is faded. Each Track moves its own volume
 * toward a target by a fixed step per update. fade sets that target to zero and marks the track as
 * leaving, so it stops itself once near silence. While any track is playing, vanilla music is
 * stopped every tick.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.GentlemanStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client music for the arena: the battle track during defense, the answer track at the
 *  response, and the duel track through the duel, ducked and faded at victory. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanMusic {

    /**
     * The duel volume is held at this level for the first 230 ticks of victory.
     */
    private static final float VICTORY_DUCK = 0.35F;
    /**
     * The victory fade step is VICTORY_DUCK / VICTORY_FADE_TICKS, about 0.0022 per update, so the
     * ducked volume reaches silence in 160 updates.
     */
    private static final float VICTORY_FADE_TICKS = 160.0F;
    /**
     * The battle track starts only once this many ticks of the defense phase have passed.
     */
    private static final float BATTLE_FROM = 1600.0F;

    private GentlemanMusic() {}

    /** Whether the duel track is playing and not fading out. */
    public static boolean duelPlaying() { return playing(duel) && !duel.leaving; }

    /**
     * prayer holds the battle track.
     */
    private static Track prayer;
    private static Track answer;
    private static Track duel;
    /**
     * Records the phaseStart of the response phase already answered, so the answer track plays
     * once per phase; Long.MIN_VALUE means none has been answered yet.
     */
    private static long answeredAt = Long.MIN_VALUE;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The check on the END phase keeps the logic to one run per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        GentlemanStatePacket state = GentlemanHud.state();
        // here requires a loaded world in the arena dimension and an active state; otherwise phase
        // is null and elapsed is 0.
        boolean here = mc.f_91073_ != null
                && mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION) && state.active();
        GentlemanRun.Phase phase = here ? state.phaseValue() : null;
        float elapsed = here ? (float) (mc.f_91073_.m_46467_() - state.phaseStart()) : 0F;

        // ---- Battle track: starts partway into the defense and hushes near its end. ----
        if (phase == GentlemanRun.Phase.DEFENSE) {
            // The argument to smooth runs from 0 at elapsed 3470 to 1 at elapsed 3530.
            float hush = GentlemanSkyTimeline.smooth((elapsed - 3470F) / 60F);
            boolean begun = elapsed >= BATTLE_FROM;
            // A new instance starts only after BATTLE_FROM, when none is playing and the track is
            // not fully hushed; it starts at volume 0 and ramps up.
            if (begun && !playing(prayer) && hush < 1F)
                prayer = play(mc, GentlemanSounds.MUSIC_BATTLE.get(), true, 0F);
            if (prayer != null) {
                // For example, hush 0.5 gives a target of 0.5, and before BATTLE_FROM the target
                // is 0.
                prayer.target = begun ? 1F - hush : 0F;
                // The step becomes faster once hushing has begun.
                prayer.speed = hush > 0F ? 0.020F : 0.012F;
                // leaving is set only at full hush, so the track stops itself once its volume has
                // fallen to the floor.
                prayer.leaving = hush >= 1F;
            }
        } else fade(prayer, 0.020F);

        // ---- Answer track: played once per response phase. ----
        if (phase == GentlemanRun.Phase.RESPONSE && state.phaseStart() != answeredAt) {
            // A new phaseStart counts as a new response phase, so re-entering the response phase
            // plays the answer again.
            answeredAt = state.phaseStart();
            answer = play(mc, GentlemanSounds.MUSIC_ANSWER.get(), false, 1F);
        } else if (phase != GentlemanRun.Phase.RESPONSE && phase != GentlemanRun.Phase.DUEL) {
            fade(answer, 0.04F);
        }

        // ---- Duel track: full volume in the duel, ducked at victory, then faded out. ----
        if (phase == GentlemanRun.Phase.DUEL) {
            // Every duel tick restores full target and clears leaving, cancelling any fade in
            // progress; at step 0.05 the volume rises from 0 to 1 in 20 updates.
            if (!playing(duel)) duel = play(mc, GentlemanSounds.MUSIC_DUEL.get(), true, 0F);
            duel.target = 1F; duel.leaving = false; duel.speed = 0.05F;
        } else if (phase == GentlemanRun.Phase.VICTORY && duel != null) {
            // During the first 230 ticks of victory, the duel track eases toward VICTORY_DUCK at
            // 0.012 per update.
            if (elapsed < 230F) {
                duel.target = VICTORY_DUCK; duel.speed = 0.012F; duel.leaving = false;
            } else {
                // Fades from the ducked volume over VICTORY_FADE_TICKS.
                fade(duel, VICTORY_DUCK / VICTORY_FADE_TICKS);
            }
        } else if (duel == null || !duel.leaving || duel.speed >= 0.03F) fade(duel, 0.03F);

        // Keep vanilla music stopped while any track plays.
        if (playing(prayer) || playing(answer) || playing(duel))
            mc.m_91397_().m_120186_();
    }

    /**
     * A track counts as playing only if it exists, has not stopped, and the sound manager still
     * reports it as active.
     */
    private static boolean playing(Track track) {
        return track != null && !track.m_7801_()
                && Minecraft.m_91087_().m_91106_().m_120403_(track);
    }

    /**
     * A null track is ignored; leaving makes Track stop itself once the volume reaches the floor.
     */
    private static void fade(Track track, float speed) {
        if (track == null) return;
        track.target = 0F;
        track.speed = speed;
        track.leaving = true;
    }

    /**
     * The sound is handed to the sound manager immediately, and the caller keeps the returned
     * track so it can steer its volume later.
     */
    private static Track play(Minecraft mc, net.minecraft.sounds.SoundEvent event,
                              boolean loop, float volume) {
        Track track = new Track(event, loop, volume);
        mc.m_91106_().m_120367_(track);
        return track;
    }

    /** A fading track: leaving runs it to silence and stops it for good. */
    private static final class Track extends AbstractTickableSoundInstance {
        /**
         * target, speed and leaving are set by GentlemanMusic and read on every update of the
         * track.
         */
        float target;
        float speed = 0.03F;
        boolean leaving;

        Track(net.minecraft.sounds.SoundEvent event, boolean loop, float volume) {
            // The track plays in the records sound category.
            super(event, net.minecraft.sounds.SoundSource.RECORDS,
                    net.minecraft.util.RandomSource.m_216327_());
            this.f_119578_ = loop;
            this.f_119579_ = 0;
            // The starting volume is clamped to 0.001, while target keeps the requested value, so
            // a track asked for at 0 starts at the floor.
            this.f_119573_ = Math.max(0.001F, volume);
            this.target = volume;
            this.f_119582_ = true;
            // With no attenuation, the volume does not fall with distance from the listener.
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            // For example, volume 0.2, target 1 and step 0.05 give 0.25; the step never overshoots
            // the target.
            if (this.f_119573_ < target) this.f_119573_ = Math.min(target, f_119573_ + speed);
            else if (f_119573_ > target) f_119573_ = Math.max(target, f_119573_ - speed);
            // Stopping requires leaving, a zero target and the volume at the floor; a non-leaving
            // track aimed at 0 keeps playing at the floor.
            if (leaving && target <= 0F && f_119573_ <= 0.001F) m_119609_();
            // Volume never drops below a small floor.
            f_119573_ = Math.max(0.001F, f_119573_);
        }

        @Override public boolean m_7784_() { return true; }
    }
}
