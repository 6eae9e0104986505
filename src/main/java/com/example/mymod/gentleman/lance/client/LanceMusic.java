/*
 * Decides each client tick whether court music should play, and eases one looping track's volume
 * toward a target. The local player's own court (skill 3, stage below 3) means full volume;
 * otherwise the loudest nearby court performance by another player sets it, scaled by 0.85. When
 * the music is no longer wanted the track is marked leaving and fades itself out in its own tick,
 * and a fresh track replaces it if it is wanted again. Each new track starts at a random point in
 * the theme by skipping audio bytes.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.ClientPrefs;
import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.client.GentlemanMusic;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Court music: plays while the local player holds court, or, more quietly, while
 * another player nearby does, and fades out when neither is the case or the duel
 * music is playing.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceMusic {

    /**
     * Length of the theme in seconds; start points are drawn from the first 88.4 of them.
     */
    private static final double THEME_SECONDS = 96.4D;
    private static final double TAIL_SECONDS = 8D;
    private static Track track;
    /**
     * Static, so the hint is shown at most once while the client runs.
     */
    private static boolean hinted;

    private LanceMusic() { }

    /** Whether the court music is currently sounding. */
    public static boolean playing() {
        return track != null && !track.m_7801_() && !track.leaving
                && Minecraft.m_91087_().m_91106_().m_120403_(track);
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            if (track != null) track.end();
            track = null;
            return;
        }
        LancePackets.State state = LanceClient.snapshot();
        // Own court takes precedence, so other players are not scanned while it is on.
        boolean own = state.skill() == 3 && state.stage() < 3;
        float others = own ? 0F : othersCourt(mc);
        boolean want = (own || others > 0.01F) && !GentlemanMusic.duelPlaying();
        if (want) {
            // A leaving track is not revived: it keeps fading and a new one starts in its place.
            if (track == null || track.m_7801_() || track.leaving) {
                if (track != null) track.end();
                // Start somewhere in the theme, short of its tail.
                double at = mc.f_91073_.f_46441_.m_188500_() * (THEME_SECONDS - 8D);
                track = new Track(at);
                mc.m_91106_().m_120367_(track);
            }
            // Another player at loudness 0.5 gives a target of 0.425.
            track.target = own ? 1F : 0.85F * others;
            // A loudness above 0.3 means another performer within 52 blocks.
            if (own || others > 0.3F) mc.m_91397_().m_120186_();
            if (!own && !hinted) {
                // Once per session, tell the player where the music comes from.
                hinted = true;
                mc.f_91074_.m_5661_(Component.m_237115_("hud.fantasyweapons.lance.court_music.hint")
                        .m_130940_(ChatFormatting.GRAY), false);
            }
        } else if (track != null) {
            track.leaving = true;
        }
        // Drops the reference once the track has stopped, so the next wanted tick builds a new
        // one.
        if (track != null && track.m_7801_()) track = null;
    }

    /**
     * The loudest court performance by another player, 0..1: full volume within
     * 24 blocks, fading to nothing at 64. Always 0 when the player has turned
     * other players' court music off.
     */
    private static float othersCourt(Minecraft mc) {
        // Sampled at partial tick 0, since this runs on the tick rather than a frame.
        if (!ClientPrefs.hearOthersCourtMusic()) return 0F;
        double now = LancePresentation.now(0F);
        float loudest = 0F;
        for (Player player : mc.f_91073_.m_6907_()) {
            if (player == mc.f_91074_) continue;
            LancePresentation.Performance perf = LancePresentation.performance(player.m_19879_());
            if (perf == null || perf.finished(now)) continue;
            LanceAction action = perf.action;
            if (action != LanceAction.COURT_CALL
                    && action != LanceAction.COURT_LEAP
                    && action != LanceAction.COURT_STAND
                    && action != LanceAction.COURT_WAVE
                    && action != LanceAction.COURT_FINALE) continue;
            double far = player.m_20270_(mc.f_91074_);
            // Loudness is 1 − (distance − 24) / 40 clamped to 0..1: 24 blocks or closer gives 1,
            // 44 gives 0.5, and 64 or more gives 0.
            loudest = Math.max(loudest,
                    (float) Mth.m_14008_(1D - (far - 24D) / 40D, 0D, 1D));
        }
        return loudest;
    }

    /** A looping, non-positional music track whose volume eases toward {@link #target}. */
    private static final class Track extends AbstractTickableSoundInstance {
        private final double seconds;
        boolean leaving;
        float target = 1F;

        Track(double seconds) {
            // Plays the duel music sound event, looping and without distance attenuation, starting
            // almost silent at 0.001.
            super(GentlemanSounds.MUSIC_DUEL.get(), SoundSource.RECORDS, RandomSource.m_216327_());
            this.seconds = seconds;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.001F;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
        }

        /**
         * Rising is capped at 0.12 a tick and falling at 0.06, so reaching full volume from near
         * silence takes about nine ticks; leaving drops 0.09 a tick, about twelve ticks from 1.
         */
        @Override public void m_7788_() {
            if (leaving) {
                f_119573_ -= 0.09F;
                if (f_119573_ <= 0.001F) m_119609_();
            } else {
                f_119573_ += Mth.m_14036_(target - f_119573_, -0.06F, 0.12F);
            }
            // The floor keeps volume above zero while the track is still meant to play.
            f_119573_ = Math.max(0.001F, f_119573_);
        }

        void end() { m_119609_(); }

        @Override public boolean m_7784_() { return true; }

        /** Starts the track {@code seconds} in, by reading past the audio before it. */
        @Override public CompletableFuture<AudioStream> getStream(
                SoundBufferLibrary buffers, Sound sound, boolean looping) {
            return buffers.m_120204_(sound.m_119790_(), looping)
                    .thenApplyAsync(stream -> {
                try {
                    AudioFormat format = stream.m_6206_();
                    // The skip is whole frames of seconds × sample rate; 44.2 seconds at 44100 Hz
                    // with 4-byte frames is 7,796,880 bytes, read in chunks of at most 65,536.
                    long skip = (long) (seconds * format.getSampleRate()) * format.getFrameSize();
                    while (skip > 0) {
                        ByteBuffer read = stream.m_7118_((int) Math.min(skip, 65536L));
                        // Nothing more to read: play from here.
                        if (read == null || !read.hasRemaining()) break;
                        skip -= read.remaining();
                    }
                } catch (IOException ignored) {
                    // plays from wherever the skip stopped
                }
                return stream;
            }, Util.m_183991_());
        }
    }
}
