/*
 * Plays the client sounds of the Victory weapon. handle forwards each VictoryVisualPacket to
 * VictoryVisualRenderer, plays immediate sounds at the packet position according to the effect
 * type, and records timed state in three per-actor maps and a list of delayed one-shots.
 * onClientTick drains these at the end of each client tick: delayed sounds that are due, the pulse
 * and release cues of a charge, impacts two ticks after a strike, and repeating self-charge
 * pulses. All timing uses the level's game time in whole ticks. Every stored entry is dropped when
 * the level goes away or changes.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.VictoryVisualPacket;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryClientEffects {
    /**
     * Keyed by actor id, so a new charge from the same actor replaces the old entry.
     */
    private static final Map<Integer, ChargeSoundState> CHARGE_SOUNDS = new HashMap<>();
    private static final Map<Integer, SelfChargeSoundState> SELF_CHARGE_SOUNDS = new HashMap<>();
    private static final Map<Integer, ImpactSoundState> IMPACT_SOUNDS = new HashMap<>();
    private static final List<DelayedSound> DELAYED = new ArrayList<>();
    /**
     * The level the stored entries belong to; onClientTick clears everything when this differs
     * from the current level.
     */
    private static ClientLevel soundLevel;

    private VictoryClientEffects() {
    }

    public static void handle(VictoryVisualPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        // The renderer receives every packet, including types that have no sound branch.
        VictoryVisualRenderer.handle(packet);
        switch (packet.effectType()) {
            case 0 -> {
                play(level, packet, SoundEvents.f_12317_, 0.95F, 0.72F);
                playTraceAccent(level, packet);
            }
            case 1 -> {
                // Starting a main charge ends the actor's self-charge pulses before the charge
                // cues are scheduled.
                SELF_CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12376_, 0.62F, 0.58F);
                scheduleCharge(level, packet);
            }
            case 2 -> {
                // A strike cancels any pending charge cues and schedules its impact; type 3 takes
                // the follow-up impact path.
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12316_, 0.94F, 0.52F);
                scheduleImpact(level, packet, false);
            }
            case 3 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12519_, 0.62F, 0.64F);
                scheduleImpact(level, packet, true);
            }
            case 4 -> play(level, packet, SoundEvents.f_276532_, 0.46F, 0.58F);
            // Type 5 only drops the charge cues and plays nothing.
            case 5 -> CHARGE_SOUNDS.remove(packet.actorId());
            // Type 6 goes through scheduleCharge, which treats type 6 as the follow-up charge with
            // its own cue timing.
            case 6 -> {
                play(level, packet, SoundEvents.f_12376_, 0.48F, 0.66F);
                scheduleCharge(level, packet);
            }
            case 7 -> {
                CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_11738_, 0.34F, 0.82F);
            }
            case 8 -> {
                play(level, packet, SoundEvents.f_12376_, 0.34F, 0.72F);
                play(level, packet, SoundEvents.f_144052_, 0.28F, 0.86F);
                SELF_CHARGE_SOUNDS.put(packet.actorId(), new SelfChargeSoundState(packet, level.m_46467_()));
            }
            case 9 -> {
                // computeIfAbsent lets a raise arrive without an earlier type 8 start; in that
                // case the pulse pitch counts from this tick.
                SelfChargeSoundState state = SELF_CHARGE_SOUNDS.computeIfAbsent(packet.actorId(),
                    id -> new SelfChargeSoundState(packet, level.m_46467_()));
                state.raise(packet, level.m_46467_());
                play(level, packet, SoundEvents.f_11736_, 0.56F, 0.72F);
                play(level, packet, SoundEvents.f_11700_, 0.52F, 0.92F);
            }
            case 10 -> SELF_CHARGE_SOUNDS.remove(packet.actorId());
            case 11 -> {
                play(level, packet, SoundEvents.f_12520_, 0.55F, 1.25F);
                play(level, packet, SoundEvents.f_144243_, 0.5F, 0.8F);
            }
            case 12 -> {
                SELF_CHARGE_SOUNDS.remove(packet.actorId());
                play(level, packet, SoundEvents.f_12376_, 0.7F, 0.85F);
                play(level, packet, SoundEvents.f_11736_, 0.55F, 1.35F);
                play(level, packet, SoundEvents.f_11679_, 0.9F, 0.8F);
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so each tick is processed once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            CHARGE_SOUNDS.clear();
            SELF_CHARGE_SOUNDS.clear();
            IMPACT_SOUNDS.clear();
            DELAYED.clear();
            soundLevel = null;
            return;
        }
        // A different level object means stored tick times refer to another world's clock, so they
        // are discarded.
        if (soundLevel != level) {
            CHARGE_SOUNDS.clear();
            SELF_CHARGE_SOUNDS.clear();
            IMPACT_SOUNDS.clear();
            DELAYED.clear();
            soundLevel = level;
        }

        long now = level.m_46467_();
        // Delayed sounds play on the first tick at or after their due time and are removed in the
        // same pass.
        DELAYED.removeIf(sound -> {
            if (now < sound.at) return false;
            level.m_7785_(sound.x, sound.y, sound.z, sound.sound, SoundSource.PLAYERS,
                sound.volume, sound.pitch, false);
            return true;
        });

        Iterator<Map.Entry<Integer, ChargeSoundState>> iterator = CHARGE_SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            ChargeSoundState state = iterator.next().getValue();
            long elapsed = now - state.startedAt;
            // Each cue plays once, on the first tick whose elapsed count reaches its mark, so a
            // skipped tick still plays it late.
            if (!state.pulsePlayed && elapsed >= state.pulseTick) {
                play(level, state.packet, SoundEvents.f_11700_,
                    state.followUp ? 0.64F : 0.76F, state.followUp ? 0.88F : 0.78F);
                state.pulsePlayed = true;
            }
            if (!state.releasePlayed && elapsed >= state.releaseTick) {
                play(level, state.packet, state.followUp ? SoundEvents.f_11739_ : SoundEvents.f_11736_,
                    state.followUp ? 0.54F : 0.58F, state.followUp ? 0.80F : 1.08F);
                state.releasePlayed = true;
            }
            // Entries stay two ticks past the duration and are then dropped.
            if (elapsed >= state.duration + 2L) {
                iterator.remove();
            }
        }

        Iterator<Map.Entry<Integer, ImpactSoundState>> impactIterator = IMPACT_SOUNDS.entrySet().iterator();
        while (impactIterator.hasNext()) {
            ImpactSoundState state = impactIterator.next().getValue();
            // Impacts that are not yet due stay in the map for a later tick.
            if (now < state.impactAt) continue;
            if (state.followUp) {
                play(level, state.packet, SoundEvents.f_12316_, 1.18F, 0.44F);
                play(level, state.packet, SoundEvents.f_11860_, 0.48F, 0.82F);
            } else {
                play(level, state.packet, SoundEvents.f_11860_, 0.62F, 0.68F);
                play(level, state.packet, SoundEvents.f_215771_, 0.28F, 1.16F);
            }
            impactIterator.remove();
        }

        // Self-charge entries are never removed here; only packet types 1, 10 and 12, a replacing
        // type 8 or a level change end them.
        for (SelfChargeSoundState state : SELF_CHARGE_SOUNDS.values()) {
            if (now >= state.nextPulseAt) {
                long elapsed = now - state.startedAt;
                // Pitch rises from 0.76 by 1 per 240 ticks and is capped at 1.28. At 120 ticks it
                // is 1.26, and from tick 125 on it stays at 1.28.
                float pitch = Math.min(1.28F, 0.76F + elapsed / 240.0F);
                play(level, state.packet, SoundEvents.f_276532_, state.raised ? 0.24F : 0.18F, pitch);
                if (state.raised) {
                    play(level, state.packet, SoundEvents.f_12517_, 0.13F, 0.62F);
                }
                // Pulses repeat every 20 ticks, or every 16 once the charge is raised.
                state.nextPulseAt = now + (state.raised ? 16L : 20L);
            }
            // The ready cue plays once, on the first tick after the raise duration has passed.
            if (state.raised && !state.readyPlayed && now >= state.readyAt) {
                state.readyPlayed = true;
                play(level, state.packet, SoundEvents.f_11859_, 0.58F, 1.24F);
                play(level, state.packet, SoundEvents.f_11739_, 0.52F, 1.08F);
            }
        }
    }

    /**
     * Cue timing comes from the packet duration, with a minimum of 1. A normal charge pulses at
     * half the duration and releases 5 ticks before the end; a follow-up pulses at a third and
     * releases 3 ticks before. Duration 30 gives 15 and 25, or 10 and 27 for a follow-up. The
     * release is always kept after the pulse, so duration 1 gives 4 and 5.
     */
    private static void scheduleCharge(ClientLevel level, VictoryVisualPacket packet) {
        soundLevel = level;
        int duration = Math.max(1, packet.duration());
        boolean followUp = packet.effectType() == 6;
        int pulseTick = followUp ? Math.max(2, duration / 3) : Math.max(4, duration / 2);
        int releaseTick = Math.max(pulseTick + 1, duration - (followUp ? 3 : 5));
        CHARGE_SOUNDS.put(packet.actorId(), new ChargeSoundState(packet, level.m_46467_(),
            duration, pulseTick, releaseTick, followUp));
    }

    /**
     * The impact sound lands two ticks after the strike packet; there is one entry per actor, so a
     * second strike before then replaces it.
     */
    private static void scheduleImpact(ClientLevel level, VictoryVisualPacket packet, boolean followUp) {
        soundLevel = level;
        IMPACT_SOUNDS.put(packet.actorId(), new ImpactSoundState(packet, level.m_46467_() + 2L, followUp));
    }

    private record ImpactSoundState(VictoryVisualPacket packet, long impactAt, boolean followUp) {
    }

    private static final class ChargeSoundState {
        private final VictoryVisualPacket packet;
        private final long startedAt;
        private final int duration;
        private final int pulseTick;
        private final int releaseTick;
        private final boolean followUp;
        private boolean pulsePlayed;
        private boolean releasePlayed;

        private ChargeSoundState(VictoryVisualPacket packet, long startedAt, int duration,
                                 int pulseTick, int releaseTick, boolean followUp) {
            this.packet = packet;
            this.startedAt = startedAt;
            this.duration = duration;
            this.pulseTick = pulseTick;
            this.releaseTick = releaseTick;
            this.followUp = followUp;
        }
    }

    private static final class SelfChargeSoundState {
        private VictoryVisualPacket packet;
        private final long startedAt;
        private long nextPulseAt;
        /**
         * Long.MAX_VALUE keeps the ready cue off until raise sets a real time.
         */
        private long readyAt = Long.MAX_VALUE;
        private boolean raised;
        private boolean readyPlayed;

        private SelfChargeSoundState(VictoryVisualPacket packet, long startedAt) {
            this.packet = packet;
            this.startedAt = startedAt;
            // The first pulse comes 12 ticks after the start.
            this.nextPulseAt = startedAt + 12L;
        }

        /**
         * Takes the newer packet so later pulses play at its position. The next pulse is moved to
         * at most 8 ticks away and never pushed later.
         */
        private void raise(VictoryVisualPacket packet, long now) {
            this.packet = packet;
            this.raised = true;
            this.readyAt = now + Math.max(1, packet.duration());
            this.nextPulseAt = Math.min(nextPulseAt, now + 8L);
        }
    }

    private static void playTraceAccent(ClientLevel level, VictoryVisualPacket packet) {
        // Only when the actor is a LivingEntity whose m_21205_ item matches MyMod.VICTORY does the
        // blade trace name pick extra immediate or delayed sounds; unknown names add nothing.
        if (level.m_6815_(packet.actorId()) instanceof LivingEntity living && living.m_21205_().m_150930_(MyMod.VICTORY.get())) {
            switch (VictoryAppearanceResolver.bladeTrace(living.m_21205_())) {
                case "heavy_edge" -> play(level, packet, SoundEvents.f_12314_, 0.7F, 0.6F);
                case "level_sever" -> {
                    delay(level, packet, SoundEvents.f_12313_, 0.7F, 1.7F, 2);
                    delay(level, packet, SoundEvents.f_144052_, 0.6F, 1.8F, 2);
                }
                case "sun_splitter" -> play(level, packet, SoundEvents.f_11874_, 0.3F, 1.35F);
                case "falling_petals" -> play(level, packet, SoundEvents.f_271307_, 0.9F, 1.1F);
                case "thunder_strike" -> play(level, packet, SoundEvents.f_12089_, 0.22F, 1.9F);
                case "heaven_sunder" -> {
                    play(level, packet, SoundEvents.f_12052_, 0.45F, 0.8F);
                    delay(level, packet, SoundEvents.f_144243_, 0.5F, 1.4F, 6);
                }
                case "legion" -> {
                    play(level, packet, SoundEvents.f_12516_, 0.5F, 1.2F);
                    delay(level, packet, SoundEvents.f_12317_, 0.4F, 0.9F, 2);
                }
                case "frost" -> {
                    play(level, packet, SoundEvents.f_144053_, 0.6F, 1.5F);
                    delay(level, packet, SoundEvents.f_11983_, 0.35F, 1.6F, 13);
                }
                default -> {
                }
            }
        }
    }

    /**
     * The position is taken from the packet now; the due tick is the current game time plus ticks.
     */
    private static void delay(ClientLevel level, VictoryVisualPacket packet, SoundEvent sound, float volume, float pitch, int ticks) {
        soundLevel = level;
        DELAYED.add(new DelayedSound(packet.x(), packet.y(), packet.z(), sound, volume, pitch,
            level.m_46467_() + ticks));
    }

    private record DelayedSound(double x, double y, double z, SoundEvent sound, float volume, float pitch, long at) {
    }

    /**
     * Every sound plays at the packet coordinates in the PLAYERS category, so a sound follows the
     * packet rather than the entity's later position.
     */
    private static void play(ClientLevel level, VictoryVisualPacket packet, SoundEvent sound, float volume, float pitch) {
        level.m_7785_(packet.x(), packet.y(), packet.z(), sound, SoundSource.PLAYERS,
            volume, pitch, false);
    }
}
