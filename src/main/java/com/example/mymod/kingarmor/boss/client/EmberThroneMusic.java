/*
 * Runs the throne room's music from the client tick. Each tick, cue() picks a Cue from the open
 * screen, the dimension and the nearest live boss's encounter phase. tick() then either fades the
 * current Track or starts a fresh one. The shared statics hold the playing Track and Cue, a cached
 * boss id with its scan schedule, and a grace window that keeps the last cue when the boss briefly
 * goes missing. Track ramps its f_119573_ value toward a target on each update and stops itself
 * once a fade-out reaches the floor.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.EmberThroneSounds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the throne room's three authored tracks in one client-side state machine.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberThroneMusic {
    private enum Cue { LOBBY, WAR, LONE_KING, QUIET, VICTORY }

    private static final double LOOKUP_RADIUS = 192.0;
    /**
     * With a boss missing, its last cue is held for 100 ticks before the music fades.
     */
    private static final int LOST_GRACE_TICKS = 100;
    private static Track current;
    private static Cue playing;
    private static int bossId = -1;
    private static long nextLookup;
    private static net.minecraft.client.multiplayer.ClientLevel lookupLevel;
    private static long lostSince = -1L;
    private static Cue lastCue;

    private EmberThroneMusic() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        Cue cue = cue(mc);
        if (cue == null) {
            // At 0.02 per step, a track at 1.0 needs 50 updates to fade.
            fade(current, 0.02f);
            playing = null;
        } else if (cue == Cue.QUIET) {
            // Quiet beat between phases: fade out whatever is playing.
            fade(current, 0.03f);
        } else if (cue == Cue.VICTORY) {
            // Victory fades the current track out slowly instead of cutting it.
            fade(current, 0.004f);
        } else if (cue != playing || !playing(current)) {
            // A new Track starts whenever the cue changes or the old one has stopped; the old one
            // fades in parallel rather than being reused.
            fade(current, 0.02f);
            current = play(mc, event(cue));
            current.target = 1f;
            current.speed = 0.02f;
            playing = cue;
        }
        // Recording QUIET or VICTORY as playing makes the next real cue differ, so WAR to QUIET to
        // WAR starts the war track afresh.
        if (cue == Cue.QUIET || cue == Cue.VICTORY) playing = cue;
        // Vanilla's music schedule must not pull in a second track during authored cues.
        if (playing(current) && !current.leaving) mc.m_91397_().m_120186_();
    }

    private static Cue cue(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return null;
        // The lobby screen forces the LOBBY cue before any dimension or boss check.
        if (mc.f_91080_ instanceof EmberThroneLobbyScreen) return Cue.LOBBY;
        if (!mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION) || EmberArenaClient.inArena()) {
            return null;
        }
        NewKingBossEntity boss = boss(mc);
        long now = mc.f_91073_.m_46467_();
        if (boss == null) {
            if (lostSince < 0L) lostSince = now;
            // lastCue starts null, so a boss never seen means silence; lost at tick 1000, the old
            // cue holds through tick 1099.
            return now - lostSince < LOST_GRACE_TICKS ? lastCue : null;
        }
        lostSince = -1L;
        lastCue = switch (boss.getEncounterPhase()) {
            case INTRO -> Cue.LOBBY;
            case THREE_ARMIES, THRONE_UNSTEADY -> Cue.WAR;
            case LONE_KING_TRANSITION -> Cue.QUIET;
            case LONE_KING -> Cue.LONE_KING;
            case VICTORY -> Cue.VICTORY;
            // RESETTING yields null, which also clears lastCue, so a later loss of the boss gets
            // no grace cue.
            case RESETTING -> null;
        };
        return lastCue;
    }

    private static NewKingBossEntity boss(Minecraft mc) {
        // The cached id is reused only while it still resolves to a live, non-epilogue king within
        // the radius (squared 36864).
        Entity cached = mc.f_91073_.m_6815_(bossId);
        if (cached instanceof NewKingBossEntity king && king.m_6084_() && !king.isEpilogueNpc()
                && mc.f_91074_.m_20280_(king) <= LOOKUP_RADIUS * LOOKUP_RADIUS) {
            return king;
        }
        long now = mc.f_91073_.m_46467_();
        // The scan starts over when the client's level changes: another world's clock may be younger.
        if (lookupLevel != mc.f_91073_) { lookupLevel = mc.f_91073_; nextLookup = now; }
        // Full scans run at most every 20 ticks; between them a miss returns null.
        if (now < nextLookup) return null;
        nextLookup = now + 20L;
        bossId = -1;
        double best = LOOKUP_RADIUS * LOOKUP_RADIUS;
        NewKingBossEntity found = null;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof NewKingBossEntity king && king.m_6084_() && !king.isEpilogueNpc()) {
                double d = mc.f_91074_.m_20280_(king);
                // best starts at the squared radius, so only kings within 192 blocks count; with
                // <=, a later king at equal distance replaces the earlier one.
                if (d <= best) {
                    best = d;
                    found = king;
                }
            }
        }
        if (found != null) bossId = found.m_19879_();
        return found;
    }

    private static SoundEvent event(Cue cue) {
        return switch (cue) {
            // Only LOBBY reaches this switch in practice, since tick() handles QUIET and VICTORY
            // before calling it.
            case LOBBY, QUIET, VICTORY -> EmberThroneSounds.MUSIC_LOBBY.get();
            case WAR -> EmberThroneSounds.MUSIC_WAR.get();
            case LONE_KING -> EmberThroneSounds.MUSIC_LONE_KING.get();
        };
    }

    private static boolean playing(Track track) {
        // False for null, for a track whose stop check is set, and for one the sound manager does
        // not report as active.
        return track != null && !track.m_7801_()
                && Minecraft.m_91087_().m_91106_().m_120403_(track);
    }

    private static void fade(Track track, float speed) {
        if (track == null) return;
        track.target = 0f;
        track.speed = speed;
        // leaving lets the Track stop itself once its value reaches the floor.
        track.leaving = true;
    }

    private static Track play(Minecraft mc, SoundEvent event) {
        Track track = new Track(event);
        mc.m_91106_().m_120367_(track);
        return track;
    }

    private static final class Track extends AbstractTickableSoundInstance {
        float target;
        float speed = 0.02f;
        boolean leaving;

        Track(SoundEvent event) {
            super(event, SoundSource.RECORDS, RandomSource.m_216327_());
            f_119578_ = true;
            f_119579_ = 0;
            // f_119573_ starts at the 0.001 floor and is ramped from there.
            f_119573_ = 0.001f;
            f_119582_ = true;
            f_119580_ = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            // One step of speed toward target per update, clamped so it never overshoots.
            if (f_119573_ < target) f_119573_ = Math.min(target, f_119573_ + speed);
            else if (f_119573_ > target) f_119573_ = Math.max(target, f_119573_ - speed);
            // Fading from 0.5 at 0.02 reaches 0 after 25 steps and stops the track there; a track
            // not marked leaving never stops itself.
            if (leaving && target <= 0f && f_119573_ <= 0.001f) m_119609_();
            // The floor is reapplied after the stop check, so the value never drops below 0.001.
            f_119573_ = Math.max(0.001f, f_119573_);
        }

        @Override
        public boolean m_7784_() {
            // Always true for Track.
            return true;
        }
    }
}
